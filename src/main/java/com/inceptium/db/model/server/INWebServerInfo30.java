/*
 * Holds the state row of one server: its code and name, the URL that requests go to along with an
 * SSL flag, and the load, open-session and request counters with the time of the last update. The
 * class only stores what its setters receive and computes nothing. Other code fills in a record
 * and persists it through the INBaseRecord parent.
 */
package com.inceptium.db.model.server;

import com.inceptium.db.model.INBaseRecord;

/**
 * The state of one Inceptium server, written by its watchdog.
 */
public class INWebServerInfo30 extends INBaseRecord {

    private long id_INWebServerInfo30;
    /**
     * Text fields start as "" rather than null, so a record that is only partly filled still reads
     * back empty strings for the unset values.
     */
    private String server_code = "";
    private String server_name = "";
    private String server_url_for_request = "";
    /**
     * This flag is stored apart from server_url_for_request, and nothing here checks it against
     * the URL's scheme.
     */
    private boolean server_url_for_request_ssl;
    private int server_load;
    /**
     * Stored exactly as passed to setLast_server_update, because nothing in this class stamps the
     * time itself.
     */
    private long last_server_update;
    private int currentOpenSession;
    private int currentRequestNumber;

    public void setServer_code(String server_code) {
        this.server_code = server_code;
    }

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public String getServer_url_for_request() {
        return server_url_for_request;
    }

    public void setServer_url_for_request(String server_url_for_request) {
        this.server_url_for_request = server_url_for_request;
    }

    public boolean isServer_url_for_request_ssl() {
        return server_url_for_request_ssl;
    }

    public void setServer_url_for_request_ssl(boolean server_url_for_request_ssl) {
        this.server_url_for_request_ssl = server_url_for_request_ssl;
    }

    public void setServer_load(int server_load) {
        this.server_load = server_load;
    }

    public void setLast_server_update(long last_server_update) {
        this.last_server_update = last_server_update;
    }

    public void setCurrentOpenSession(int currentOpenSession) {
        this.currentOpenSession = currentOpenSession;
    }

    public void setCurrentRequestNumber(int currentRequestNumber) {
        this.currentRequestNumber = currentRequestNumber;
    }
}
