package com.inceptium.util;

import com.inceptium.core.websession.INWebSession;

import calreno.core.server.IncServer;

/**
 * Addresses under which clients reach this server.
 */
public class INUrlUtil {

    /**
     * @return the address of the server's web requests (server_url_for_request)
     */
    public static String getDomainName(INWebSession web_session) {
        String url = IncServer.preferences.getServer_url_for_request();
        int slash = url.indexOf('/');
        return (IncServer.preferences.isServer_url_for_request_ssl() ? "https://" : "http://") + (slash < 0 ? url : url.substring(0, slash));
    }

    /**
     * @return the base address, ending with '/', of the web requests for the Inceptium ID
     */
    public static String getBase_url_incID(String inceptiumID) {
        // The whole configured address, path included, followed by '/'.
        return (IncServer.preferences.isServer_url_for_request_ssl() ? "https://" : "http://") + IncServer.preferences.getServer_url_for_request() + "/";
    }
}
