/*
 * Server identity fixed at construction, with two mutable counters written through setters.
 */
package com.inceptium.bridge;

/**
 * What /getinfoserver tells of the server.
 */
public class INInfoServer {

    private final String serverID;
    private final String server_name;
    private final String serverType;
    private final String build;
    private final long time_start;
    /**
     * Not final, unlike the identity fields, so they can be refreshed while the server runs.
     */
    private int currentOpenSessions;
    private int currentRequestNumber;

    public INInfoServer(String serverID, String server_name, String serverType, String build, long time_start) {
        this.serverID = serverID;
        this.server_name = server_name;
        this.serverType = serverType;
        this.build = build;
        this.time_start = time_start;
    }

    public String getServerID() {
        return serverID;
    }

    public void setCurrentOpenSessions(int currentOpenSessions) {
        this.currentOpenSessions = currentOpenSessions;
    }

    public void setCurrentRequestNumber(int currentRequestNumber) {
        this.currentRequestNumber = currentRequestNumber;
    }
}
