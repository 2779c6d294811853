/*
 * Holds the login of a client: the Inceptium ID, the user login and the password. INHTTPClient
 * sends them URL-encoded in the query string.
 */
package com.inceptium.httpclient;

/**
 * The login of a client on an Inceptium server.
 */
public class INHTTPClientCredential {

    private String inceptiumID = "";
    private String login = "";
    /**
     * Sent only in the getnewinceptiumsession query. INHTTPClient drops the query from the URL it
     * logs on failure.
     */
    private String password = "";

    public String getInceptiumID() {
        return inceptiumID;
    }

    public void setInceptiumID(String inceptiumID) {
        this.inceptiumID = inceptiumID;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
