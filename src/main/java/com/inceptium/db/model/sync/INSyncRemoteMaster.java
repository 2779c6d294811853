/*
 * Holds the settings for pulling changes from one master server: the flag that turns syncing on,
 * the address, port and reverse path, an SSL flag, the login (Inceptium ID, user and password) and
 * a full-backup flag. It has the same set of connection values as INHTTPClientConfig and
 * INHTTPClientCredential, but this class only stores them.
 */
package com.inceptium.db.model.sync;

import com.inceptium.db.model.INBaseRecord;

/**
 * A master server this database pulls its changes from.
 */
public class INSyncRemoteMaster extends INBaseRecord {

    private long id_INSyncRemoteMaster;
    /**
     * Starts false, so a new master record does not sync until it is activated.
     */
    private boolean activeSync;
    private String serverIP = "";
    /**
     * The port is kept as a String, like the one in INHTTPClientConfig. In that class an empty
     * port leaves the built URL without a ":port" part.
     */
    private String serverPort = "";
    /**
     * This path is stored exactly as entered. INHTTPClient.url trims trailing slashes and adds a
     * leading one, so "app/" and "/app" both become "/app" there.
     */
    private String reversePath = "";
    private String inceptiumID = "";
    private String userID = "";
    /**
     * Held exactly as set, because nothing in this class hashes or encodes it.
     */
    private String password = "";
    /**
     * Starts false, and this class offers only a getter for it.
     */
    private boolean sslMode;
    private boolean fullBackup;

    public boolean isActiveSync() {
        return activeSync;
    }

    public void setActiveSync(boolean activeSync) {
        this.activeSync = activeSync;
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

    public String getReversePath() {
        return reversePath;
    }

    public void setReversePath(String reversePath) {
        this.reversePath = reversePath;
    }

    public String getInceptiumID() {
        return inceptiumID;
    }

    public void setInceptiumID(String inceptiumID) {
        this.inceptiumID = inceptiumID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSslMode() {
        return sslMode;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public void setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
    }
}
