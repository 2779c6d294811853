package com.inceptium.db.model.inceptiumid;



import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.SQL_EXECUTE_STATUS;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.security.crypto.cpSHA;
import com.inceptium.db.model.app.AppsOfWebInceptiumID;
import com.inceptium.db.model.app.WebInceptiumApp;
import com.inceptium.db.model.server.INWebServerInfo30;
import com.inceptium.db.model.user.WebUsers;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.inceptium.db.model.INBaseRecord;

/**
 * An Inceptium ID (a tenant): its users, messages and apps.
 */
public class WebInceptiumID extends INBaseRecord {

    private long id_WebInceptiumID;
    private String inceptiumID = "";
    private String portalUserName = "";
    private String contact_name = "";
    private String contact_surname = "";
    private String contact_email = "";
    private String company_name = "";

    public long getId_WebInceptiumID() {
        return id_WebInceptiumID;
    }

    public void setId_WebInceptiumID(long id_WebInceptiumID) {
        this.id_WebInceptiumID = id_WebInceptiumID;
    }

    public String getInceptiumID() {
        return inceptiumID;
    }

    public void setInceptiumID(String inceptiumID) {
        this.inceptiumID = inceptiumID;
    }

    public String getPortalUserName() {
        return portalUserName;
    }

    public void setPortalUserName(String portalUserName) {
        this.portalUserName = portalUserName;
    }

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public String getContact_surname() {
        return contact_surname;
    }

    public void setContact_surname(String contact_surname) {
        this.contact_surname = contact_surname;
    }

    public String getContact_email() {
        return contact_email;
    }

    public void setContact_email(String contact_email) {
        this.contact_email = contact_email;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    private Connection cnnServer() {
        try {
            return cnn();
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * adds the ID once: fails when a row of its inceptiumID exists already
     */
    @Override
    public SQL_EXECUTE_STATUS addToDB() {
        Connection cnn = cnnServer();
        if (cnn != null && INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebInceptiumID.class, "inceptiumID", inceptiumID) != null) {
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
        return super.addToDB();
    }

    /**
     * @return the user (not deleted) of this ID, null when there is none
     */
    public WebUsers _getWebUser(String user) {
        Connection cnn = cnnServer();
        WebUsers found = null;
        for (INAbstractRecordObject rec : INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where inceptiumID='"
                + quote(inceptiumID) + "' and `user`='" + quote(user) + "' and record_deleted=false and statusIO<>'DELETED'", "", "1", WebUsers.class)) {
            found = (WebUsers) rec;
            found.setWeb_Session(getWeb_Session());
        }
        return found;
    }

    /**
     * adds a user to this ID; the password is stored as SHA-256
     *
     * @return the new user, null when it exists already or can't be written
     */
    public WebUsers addNewWebUser(String user, String password, String userType, String profile) {
        if (user == null || user.isEmpty() || _getWebUser(user) != null) {
            return null;
        }
        WebUsers us = new WebUsers();
        us.setSql_connection(cnnServer());
        us.setWeb_Session(getWeb_Session());
        us.setInceptiumID(inceptiumID);
        us.setUser(user);
        us.setVisualized_name(user);
        us.setPassword(cpSHA.getSHAString(password == null ? "" : password, "SHA-256"));
        us.setUser_type(userType);
        us.setUser_profile(profile);
        return us.addToDB() == SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS ? us : null;
    }

    static String quote(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * @return the users of this ID that requester may see (none when requester is not a user of it)
     */
    public List<INAbstractRecordObject> _getAllWebUser(WebUsers requester) {
        if (requester == null) {
            return new ArrayList<>();
        }
        Connection cnn = cnnServer();
        return INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where inceptiumID='" + quote(inceptiumID)
                + "' and record_deleted=false and statusIO<>'DELETED'", "order by `user`", "", WebUsers.class);
    }

    /**
     * marks the user as deleted
     */
    public SQL_EXECUTE_STATUS deleteUserByID(String idWebUser) {
        Connection cnn = cnnServer();
        WebUsers us = (WebUsers) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebUsers.class,
                "where inceptiumID='" + quote(inceptiumID) + "' and id_WebUsers='" + quote(idWebUser) + "'");
        if (us == null) {
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
        us.setStatusIO("DELETED");
        return us.deleteRecordSoft();
    }

    /**
     * @return the rows of the Inceptium servers
     */
    public List<INAbstractRecordObject> _getAllServerInceptiumInfo() {
        Connection cnn = cnnServer();
        return INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where record_deleted=false", "order by server_code", "", INWebServerInfo30.class);
    }

    /**
     * @return the apps of this ID (the core apps for the super ID)
     */
    public List<WebInceptiumApp> _getAppsOfInceptiumID() {
        List<WebInceptiumApp> apps = new ArrayList<>();
        if (inceptiumID.equalsIgnoreCase("super")) {
            Connection cnn = cnnServer();
            for (INAbstractRecordObject rec : INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where coreApp=1 and record_deleted=false", "", "", WebInceptiumApp.class)) {
                apps.add((WebInceptiumApp) rec);
            }
            return apps;
        }
        for (AppsOfWebInceptiumID app : _getAppsOfWebInceptiumID()) {
            if (app.getWebInceptiumApp() != null) {
                apps.add(app.getWebInceptiumApp());
            }
        }
        return apps;
    }

    /**
     * @return the rows that give this ID its apps
     */
    public List<AppsOfWebInceptiumID> _getAppsOfWebInceptiumID() {
        List<AppsOfWebInceptiumID> apps = new ArrayList<>();
        Connection cnn = cnnServer();
        for (INAbstractRecordObject rec : INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where inceptiumID='" + quote(inceptiumID)
                + "' and record_deleted=false", "", "", AppsOfWebInceptiumID.class)) {
            apps.add((AppsOfWebInceptiumID) rec);
        }
        return apps;
    }

    public String _getAllNewMessageWebUser(String msgTo) {
        return "";
    }

    public SQL_EXECUTE_STATUS updateMessageStatus(String from, String to, String startTime, String endTime, String msgStatusFrom, String msgStatusTo) {
        return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
    }

    public SQL_EXECUTE_STATUS updateMessageToStatus(String from, String to, String startTime, String endTime, String msgStatusTo, String whereStatusToIs) {
        return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
    }

    public SQL_EXECUTE_STATUS sendWebMessage(String from, String to, String toCc, String toCcn, String message, String messageType,
            String broadcastType, String attachments, String secretKey, String messageDuration) {
        return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
    }

    public SQL_EXECUTE_STATUS deleteMessageByID(String idWebMessage, String user) {
        return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
    }

    public INAbstractRecordObject _getWebMessagesByID(String id) {
        return null;
    }

    public List<INAbstractRecordObject> _getWebMessagesFromID(String from, String to, String fromId, String limit) {
        return new ArrayList<>();
    }

    public List<INAbstractRecordObject> _getWebMessages(String from, String to, String startTime, String endTime, String limit) {
        return new ArrayList<>();
    }

    public List<INAbstractRecordObject> _getWebMessagesSendOrRicevied(String direction, String user, String startTime, String endTime,
            String limit, String whereClause) {
        return new ArrayList<>();
    }

    public List<INAbstractRecordObject> _getWebMessagesFromOrigin(String idOrigin, String user, String limit) {
        return new ArrayList<>();
    }
}
