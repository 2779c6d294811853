/*
 * Record of one action tied to its notification through id_INNotification, with the action's
 * command class name kept as text and a flag for whether it has been performed.
 */
package com.inceptium.core.scheduler;

import com.inceptium.db.model.INBaseRecord;

/**
 * An action to run when its notification is due.
 */
public class INNotificationAction extends INBaseRecord {

    private long id_INNotificationAction;
    private long id_INNotification;
    private String actionCommandClass = "";
    /**
     * Starts false, so a new action counts as not yet performed.
     */
    private boolean actionPerformed;

    public long getId_INNotificationAction() {
        return id_INNotificationAction;
    }

    public long getId_INNotification() {
        return id_INNotification;
    }

    public void setId_INNotification(long id_INNotification) {
        this.id_INNotification = id_INNotification;
    }

    public String getActionCommandClass() {
        return actionCommandClass;
    }

    public void setActionCommandClass(String actionCommandClass) {
        this.actionCommandClass = actionCommandClass;
    }

    public boolean isActionPerformed() {
        return actionPerformed;
    }

    public void setActionPerformed(boolean actionPerformed) {
        this.actionPerformed = actionPerformed;
    }
}
