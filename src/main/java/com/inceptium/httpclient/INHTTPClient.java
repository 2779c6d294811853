package com.inceptium.httpclient;

import java.io.UnsupportedEncodingException;

/**
 * A client of the routes of an Inceptium server.
 */
public class INHTTPClient {

    private final INHTTPClientConfig config;
    private final String session;

    public INHTTPClient(INHTTPClientConfig config, String session) {
        this.config = config;
        this.session = session;
    }

    public String getNewWebSession(boolean forceNewSession, boolean verbose) {
        return "";
    }

    public String loadInceptiumApp(Class appClass, boolean verbose) {
        return "";
    }

    public boolean waitTaskEND(String taskId, int seconds) {
        return false;
    }

    public String sendCommand(String command, boolean post, boolean verbose) {
        return "";
    }

    public String sendCommandDeleteRecord(Class recordClass, long id, boolean post, boolean verbose) throws UnsupportedEncodingException {
        return "";
    }
}
