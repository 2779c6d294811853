/*
 * Holds the persisted record of one web session: the session id, its Inceptium ID, the user, the
 * class name of the current app, its start and last-access times, its timeout and whether it is
 * open. Accessors only read and write these fields. Any expiry logic that uses the times and the
 * timeout lives outside this class.
 */
package com.inceptium.db.model.session;

import com.inceptium.db.model.INBaseRecord;

/**
 * The record of a web session, kept so that a restarted server finds the session again.
 */
public class WebRecordSession extends INBaseRecord {

    private long id_WebRecordSession;
    /**
     * Strings default to "" and never to null, so an unset session, ID or user compares as empty.
     */
    private String sessionID = "";
    private String inceptiumID = "";
    private String user = "";
    private String class_current_app = "";
    /**
     * The three long values are stored exactly as given, and this class does not check that the
     * last access comes after the start or that the timeout is positive.
     */
    private long time_start;
    private long time_last_access;
    private long timeout;
    /**
     * Starts false, so a new record counts as closed until setOpen(true) is called.
     */
    private boolean open;

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getInceptiumID() {
        return inceptiumID;
    }

    public void setInceptiumID(String inceptiumID) {
        this.inceptiumID = inceptiumID;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setClass_current_app(String class_current_app) {
        this.class_current_app = class_current_app;
    }

    public long getTime_start() {
        return time_start;
    }

    public void setTime_start(long time_start) {
        this.time_start = time_start;
    }

    public long getTime_last_access() {
        return time_last_access;
    }

    public void setTime_last_access(long time_last_access) {
        this.time_last_access = time_last_access;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
