package com.inceptium.db.model.user;

import com.inceptium.db.model.INBaseRecord;

/**
 * A user of an Inceptium ID in one of its groups (in the database of the ID). The group of an app has the app's
 * canonical name as its id: its users may use the app.
 */
public class WebUsersGroup extends INBaseRecord {

    private long id_WebUsersGroup;
    /**
     * The id_WebUsers of the user. With id_group it forms the pair WebUsers looks up, and
     * _addGroup adds at most one live row per pair.
     */
    private long id_WebUsers;
    private String id_group = "";
    private String groupName = "";

    public long getId_WebUsers() {
        return id_WebUsers;
    }

    public void setId_WebUsers(long id_WebUsers) {
        this.id_WebUsers = id_WebUsers;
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
}
