/*
 * Holds the password, group id and group name that a token carries. The constructor fills the
 * fields from the token's JSON, and toJsonString writes them back so they can be stored again.
 */
package com.inceptium.core.security.db;

import com.inceptium.util.INJSonUtility;

/**
 * The values a token carries (JSON in INToken.varStringObject).
 */
public class INTokenVar {

    private String password = "";
    private String id_group = "";
    private String groupName = "";

    /**
     * @param json the JSON to read, null for an empty one
     */
    public INTokenVar(String json) {
        // A null or empty text leaves all three fields at "", so a token with no values still
        // gives a usable object.
        if (json != null && !json.isEmpty()) {
            INJSonUtility.getNewInstance().setObjectFromJsonString(this, INTokenVar.class, json);
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getId_group() {
        return id_group;
    }

    public void setId_group(String id_group) {
        this.id_group = id_group;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String toJsonString() {
        // This is the inverse of the constructor: its output can be passed back to new INTokenVar.
        return INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(this);
    }
}
