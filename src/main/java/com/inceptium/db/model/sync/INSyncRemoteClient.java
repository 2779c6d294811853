/*
 * Holds a registered remote client, identified by its code, together with a flag saying whether it
 * gets a full backup.
 */
package com.inceptium.db.model.sync;

import com.inceptium.db.model.INBaseRecord;

/**
 * A remote client registered for the changes of this database.
 */
public class INSyncRemoteClient extends INBaseRecord {

    private long id_INSyncRemoteClient;
    private String clientCode = "";
    /**
     * Starts false, so a new client is not marked for a full backup until it is set.
     */
    private boolean fullBackup;

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public void setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
    }
}
