/*
 * Holds where an Inceptium server is and how to log in to it: the credential, IP, port, SSL flag
 * and reverse path. INHTTPClient reads these on each call to build URLs and session parameters, so
 * changes made here take effect on the client's next request.
 */
package com.inceptium.httpclient;

/**
 * Where an Inceptium server is and how a client logs in on it.
 */
public class INHTTPClientConfig {

    private INHTTPClientCredential inceptiumCredential;
    private String serverIP = "";
    private String serverPort = "";
    private boolean ssl_mode = false;
    /**
     * INHTTPClient.url trims this value, strips its trailing slashes and adds a leading "/" when
     * the result is not empty.
     */
    private String reversePath = "";

    /**
     * @param credential the login, or null to set it later
     */
    public INHTTPClientConfig(INHTTPClientCredential credential) {
        // A null credential must be replaced before INHTTPClient calls getNewWebSession or any
        // session command, because both read its fields.
        this.inceptiumCredential = credential;
    }

    public INHTTPClientCredential getInceptiumCredential() {
        return inceptiumCredential;
    }

    public void setInceptiumCredential(INHTTPClientCredential inceptiumCredential) {
        this.inceptiumCredential = inceptiumCredential;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isSsl_mode() {
        return ssl_mode;
    }

    public void setSsl_mode(boolean ssl_mode) {
        this.ssl_mode = ssl_mode;
    }

    public String getReversePath() {
        return reversePath;
    }

    public void setReversePath(String reversePath) {
        this.reversePath = reversePath;
    }
}
