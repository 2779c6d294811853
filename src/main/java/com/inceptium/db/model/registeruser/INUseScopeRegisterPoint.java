/*
 * Holds one register point row: the group ID meant for users registered through it and that
 * group's description, both defaulting to empty and reached only through plain accessors.
 */
package com.inceptium.db.model.registeruser;

import com.inceptium.db.model.INBaseRecord;

/**
 * A register point: the group that the users registered through it join.
 */
public class INUseScopeRegisterPoint extends INBaseRecord {

    private long id_INUseScopeRegisterPoint;
    private String groupIDForNewUser = "";
    private String groupDescription = "";

    public String getGroupIDForNewUser() {
        return groupIDForNewUser;
    }

    public void setGroupIDForNewUser(String groupIDForNewUser) {
        this.groupIDForNewUser = groupIDForNewUser;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }
}
