package com.inceptium.core.app;

import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;

import org.apache.http.HttpResponse;

/**
 * A command of a client to the app loaded in its session.
 */
public class INRequestFromWeb {

    /**
     * answers the request into response
     *
     * @return false when the request is not one that can be served
     */
    public boolean execute(WebInceptiumID incID, INHttpRequestParams params, HttpResponse response, INWebSession web_session, int timeoutMs) {
        return false;
    }
}
