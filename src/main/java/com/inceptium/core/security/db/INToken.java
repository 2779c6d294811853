package com.inceptium.core.security.db;

import com.inceptium.db.model.INBaseRecord;

/**
 * A token of the register, reset and invite flows.
 */
public class INToken extends INBaseRecord {

    /**
     * The primary key, found by INBaseRecord by the name id_ plus the class name.
     */
    private long id_INToken;
    /**
     * The defaults are non-null, so a new token writes empty strings instead of NULL to its
     * columns.
     */
    private String token = "";
    private String inceptiumID = "";
    private long time_expire;
    /** JSON of the values of the token (INTokenVar), "{}" when it has none */
    private String varStringObject = "{}";

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getInceptiumID() {
        return inceptiumID;
    }

    public void setInceptiumID(String inceptiumID) {
        this.inceptiumID = inceptiumID;
    }

    public void setTime_expire(long time_expire) {
        this.time_expire = time_expire;
    }

    public String getVarStringObject() {
        return varStringObject;
    }

    public void setVarStringObject(String varStringObject) {
        this.varStringObject = varStringObject;
    }
}
