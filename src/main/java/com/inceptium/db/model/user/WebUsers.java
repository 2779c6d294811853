/*
 * Holds a user of an Inceptium ID: the login, password, profile, connection data and personal
 * details. It also manages the user's membership rows in WebUsersGroup. The password can be set
 * raw with setPassword or hashed with _setPasswordSHA. Group methods build a query from
 * id_WebUsers and the group id on the Connection they are given. _addGroup inserts a row only when
 * no live row already exists. Because every group row is tied to id_WebUsers, that id must be set
 * before the group methods are used.
 */
package com.inceptium.db.model.user;

import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.security.crypto.cpSHA;
import com.inceptium.core.websession.INWebSession;
import java.sql.Connection;

import com.inceptium.db.model.INBaseRecord;

import libreriacpsoft.FunzioniVarie;

/**
 * A user of an Inceptium ID.
 */
public class WebUsers extends INBaseRecord {

    /**
     * This id is the key that findGroup and _addGroup put into WebUsersGroup rows. Left at 0, it
     * makes them query and write id_WebUsers=0.
     */
    private long id_WebUsers;
    private String inceptiumID = "";
    private String user = "";
    /**
     * Holds whatever setPassword stored, or the SHA-256 string left by _setPasswordSHA.
     */
    private String password = "";
    private String user_type = "";
    private String user_profile = "";
    /**
     * Kept as an int rather than a boolean, and stored exactly as given.
     */
    private int super_user;
    private String statusIO = "";
    private long time_connected;
    private String connected_user_device = "";
    private String connected_client_version = "";
    private String visualized_name = "";
    private String userWhoWrites = "";
    private String userWhoSentInvitation = "";
    private String user_email = "";
    private String user_name = "";
    private String user_surname = "";
    private String user_phone_number = "";
    private String user_photo = "";

    public long getId_WebUsers() {
        return id_WebUsers;
    }

    public void setId_WebUsers(long id_WebUsers) {
        this.id_WebUsers = id_WebUsers;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getUser_profile() {
        return user_profile;
    }

    public void setUser_profile(String user_profile) {
        this.user_profile = user_profile;
    }

    public int getSuper_user() {
        return super_user;
    }

    public void setSuper_user(int super_user) {
        this.super_user = super_user;
    }

    public void setStatusIO(String statusIO) {
        this.statusIO = statusIO;
    }

    public long getTime_connected() {
        return time_connected;
    }

    public void setTime_connected(long time_connected) {
        this.time_connected = time_connected;
    }

    public void setConnected_user_device(String connected_user_device) {
        this.connected_user_device = connected_user_device;
    }

    public void setConnected_client_version(String connected_client_version) {
        this.connected_client_version = connected_client_version;
    }

    public void setVisualized_name(String visualized_name) {
        this.visualized_name = visualized_name;
    }

    public void setUserWhoWrites(String userWhoWrites) {
        this.userWhoWrites = userWhoWrites;
    }

    public void setUserWhoSentInvitation(String userWhoSentInvitation) {
        this.userWhoSentInvitation = userWhoSentInvitation;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_surname() {
        return user_surname;
    }

    public void setUser_surname(String user_surname) {
        this.user_surname = user_surname;
    }

    public String getUser_phone_number() {
        return user_phone_number;
    }

    public void setUser_phone_number(String user_phone_number) {
        this.user_phone_number = user_phone_number;
    }

    public String getUser_photo() {
        return user_photo;
    }

    public void setUser_photo(String user_photo) {
        this.user_photo = user_photo;
    }

    /**
     * sets the password as the SHA-256 of newPassword, unless newPassword is empty or is the stored value itself
     */
    public void _setPasswordSHA(String newPassword) {
        // Null or "" leaves the password unchanged. The equality check means that passing back the
        // value already stored, such as the existing hash sent back by a form, does not hash it a
        // second time.
        if (newPassword != null && !newPassword.isEmpty() && !newPassword.equals(password)) {
            // The string form of the digest comes from cpSHA.getSHAString and replaces the old
            // value.
            password = cpSHA.getSHAString(newPassword, "SHA-256");
        }
    }

    /**
     * For example, id 42 and group "com.x.App" give: where id_WebUsers=42 and id_group='com.x.App'
     * and record_deleted=false. Rows flagged as deleted never match, and callers treat a null
     * result as having no row.
     */
    private WebUsersGroup findGroup(String idGroup, Connection cnn) {
        // The group id passes through FunzioniVarie.AggiungiApostrofo before it is put inside the
        // quotes. The number is put in directly.
        return (WebUsersGroup) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebUsersGroup.class,
                "where id_WebUsers=" + id_WebUsers + " and id_group='" + FunzioniVarie.AggiungiApostrofo(idGroup) + "' and record_deleted=false");
    }

    /**
     * @param cnn connection on the database of the user's Inceptium ID
     * @return true when the user is in the group of the app (the group whose id is the app's canonical name)
     */
    public boolean _isInGroup(String appCanonicalName, Connection cnn) {
        // The lookup runs on whichever database cnn points to, so the answer holds only for that
        // ID's database.
        return findGroup(appCanonicalName, cnn) != null;
    }

    /**
     * adds the user to the group, in the database of the session's Inceptium ID (once)
     */
    public void _addGroup(INWebSession web_session, String idGroup, String groupName) {
        // This one connection serves both the lookup and the insert, so both happen in the
        // database of the session's Inceptium ID.
        Connection cnn = web_session.getCnn_sql();
        // Returning early keeps one live row per user and group. A row marked deleted does not
        // count, so a new one gets added.
        if (findGroup(idGroup, cnn) != null) {
            return;
        }
        WebUsersGroup group = new WebUsersGroup();
        // The new record is bound to the session's connection before addToDB, so it is written to
        // the same database the check just read.
        group.setSql_connection(cnn);
        group.setId_WebUsers(id_WebUsers);
        group.setId_group(idGroup);
        group.setGroupName(groupName);
        // groupName is stored only on insert. If the row already exists, a different name passed
        // here is not applied.
        group.addToDB();
    }
}
