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
import com.inceptium.bridge.INBridge;
import com.inceptium.core.security.crypto.AesCrypto;
import com.inceptium.core.security.crypto.cpString;
import com.inceptium.db.model.messagge.WebMessage;
import com.inceptium.db.model.messagge.WebMessageType;
import com.inceptium.util.INJSonUtility;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import libreriacpsoft.FunzioniVarie;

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

    public void setContact_surname(String contact_surname) {
        this.contact_surname = contact_surname;
    }

    public String getContact_email() {
        return contact_email;
    }

    public void setContact_email(String contact_email) {
        this.contact_email = contact_email;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    /**
     * Turns a SQLException from cnn() into null. Only addToDB checks for that null; the other
     * callers hand it on to INFactoryRecords.
     */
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
        // With no connection the duplicate check is skipped and super.addToDB() still runs.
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
        // The query asks for at most one row ("1"), so the loop keeps that row and passes this
        // ID's session on to it.
        Connection cnn = cnnServer();
        WebUsers found = null;
        for (INAbstractRecordObject rec : INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where inceptiumID='"
                + FunzioniVarie.AggiungiApostrofo(inceptiumID) + "' and `user`='" + FunzioniVarie.AggiungiApostrofo(user) + "' and record_deleted=false and statusIO<>'DELETED'", "", "1", WebUsers.class)) {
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
        // An empty or null name, or a name already in use, returns null before any write. A user
        // soft-deleted by deleteUserByID is not found here, so its name can be added again.
        if (user == null || user.isEmpty() || _getWebUser(user) != null) {
            return null;
        }
        WebUsers us = new WebUsers();
        us.setSql_connection(cnnServer());
        us.setWeb_Session(getWeb_Session());
        us.setInceptiumID(inceptiumID);
        us.setUser(user);
        // The visible name starts out equal to the user name.
        us.setVisualized_name(user);
        // A null password is hashed as if it were empty.
        us.setPassword(cpSHA.getSHAString(password == null ? "" : password, "SHA-256"));
        us.setUser_type(userType);
        us.setUser_profile(profile);
        // Any status other than SQL_UPDATE_SUCCESS gives null.
        return us.addToDB() == SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS ? us : null;
    }


    /**
     * @return the users of this ID that requester may see (none when requester is not a user of it)
     */
    public List<INAbstractRecordObject> _getAllWebUser(WebUsers requester) {
        // The ID comparison ignores case. A null requester, or one from another ID, gets an empty
        // list rather than null.
        if (requester == null || !inceptiumID.equalsIgnoreCase(requester.getInceptiumID())) {
            return new ArrayList<>();
        }
        Connection cnn = cnnServer();
        return INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumID)
                + "' and record_deleted=false and statusIO<>'DELETED'", "order by `user`", "", WebUsers.class);
    }

    /**
     * marks the user as deleted
     */
    public SQL_EXECUTE_STATUS deleteUserByID(String idWebUser) {
        Connection cnn = cnnServer();
        // The lookup is limited to this ID, so the id of another ID's user is not found. The id is
        // compared as a quoted string.
        WebUsers us = (WebUsers) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebUsers.class,
                "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumID) + "' and id_WebUsers='" + FunzioniVarie.AggiungiApostrofo(idWebUser) + "'");
        if (us == null) {
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
        // _getWebUser and _getAllWebUser leave out rows whose statusIO is DELETED, as well as rows
        // with record_deleted set.
        us.setStatusIO("DELETED");
        return us.deleteRecordSoft();
    }

    /**
     * @return the rows of the Inceptium servers
     */
    public List<INAbstractRecordObject> _getAllServerInceptiumInfo() {
        // Not filtered by this ID: every server row that is not deleted is returned.
        Connection cnn = cnnServer();
        return INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where record_deleted=false", "order by server_code", "", INWebServerInfo30.class);
    }

    /**
     * @return the apps of this ID (the core apps for the super ID)
     */
    public List<WebInceptiumApp> _getAppsOfInceptiumID() {
        List<WebInceptiumApp> apps = new ArrayList<>();
        // "super" is matched ignoring case. That ID gets every core app, and its own
        // AppsOfWebInceptiumID rows are ignored.
        if (inceptiumID.equalsIgnoreCase("super")) {
            Connection cnn = cnnServer();
            for (INAbstractRecordObject rec : INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where coreApp=1 and record_deleted=false", "", "", WebInceptiumApp.class)) {
                apps.add((WebInceptiumApp) rec);
            }
            return apps;
        }
        for (AppsOfWebInceptiumID app : _getAppsOfWebInceptiumID()) {
            // Rows whose app can't be read are skipped. When the first call finds the app, the
            // second call returns the cached object.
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
        // hideApp is not filtered, so hidden apps are included.
        for (INAbstractRecordObject rec : INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumID)
                + "' and record_deleted=false", "", "", AppsOfWebInceptiumID.class)) {
            apps.add((AppsOfWebInceptiumID) rec);
        }
        return apps;
    }

    /**
     * @return how many new messages msgTo has from each user, as a JSON object {"user": count}
     */
    public String _getAllNewMessageWebUser(String msgTo) {
        // A LinkedHashMap keeps the ORDER BY msg_from order for the JSON. After a SQLException,
        // whatever was counted before the error is still returned.
        Map<String, Long> counts = new LinkedHashMap<>();
        try (PreparedStatement st = cnn().prepareStatement("SELECT msg_from, count(*) FROM " + INBaseRecord.tableName(WebMessage.class)
                + " WHERE inceptiumID=? and msg_to=? and message_status_to=? and record_deleted=false GROUP BY msg_from ORDER BY msg_from")) {
            st.setString(1, inceptiumID);
            // The values are bound as parameters. A null msgTo is matched as an empty recipient.
            st.setString(2, msgTo == null ? "" : msgTo);
            st.setString(3, WebMessage.STATUS_NEW);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    counts.put(rs.getString(1), rs.getLong(2));
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(WebInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
        }
        return INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(counts);
    }

    /**
     * sets the status of the sender's side (msgStatusFrom) and of the recipient's side (msgStatusTo) of the messages
     * from, to, created between startTime and endTime (ms); a null or empty filter or status is not used. A side
     * already DELETED stays so.
     */
    public SQL_EXECUTE_STATUS updateMessageStatus(String from, String to, String startTime, String endTime, String msgStatusFrom, String msgStatusTo) {
        return updateMessages(msgStatusFrom, msgStatusTo, from, to, startTime, endTime, null);
    }

    /**
     * sets the status of the recipient's side of the messages from, to, created between startTime and endTime, whose
     * recipient's status is whereStatusToIs (any when null or empty)
     */
    public SQL_EXECUTE_STATUS updateMessageToStatus(String from, String to, String startTime, String endTime, String msgStatusTo, String whereStatusToIs) {
        return updateMessages(null, msgStatusTo, from, to, startTime, endTime, whereStatusToIs);
    }

    private SQL_EXECUTE_STATUS updateMessages(String statusFrom, String statusTo, String from, String to, String startTime, String endTime,
            String whereStatusToIs) {
        // time_lastupdate is always part of the SET clause, but it alone is not enough: with both
        // statuses empty nothing is written.
        StringBuilder set = new StringBuilder("time_lastupdate=" + System.currentTimeMillis());
        if (!empty(statusFrom)) {
            // MySQL IF keeps a DELETED side as it is. Example: a from side that is DELETED stays
            // DELETED with statusFrom "READ", while a SENT one becomes "READ".
            set.append(", message_status_from=if(message_status_from='").append(WebMessage.STATUS_DELETED).append("', message_status_from, '")
                    .append(FunzioniVarie.AggiungiApostrofo(statusFrom)).append("')");
        }
        if (!empty(statusTo)) {
            set.append(", message_status_to=if(message_status_to='").append(WebMessage.STATUS_DELETED).append("', message_status_to, '")
                    .append(FunzioniVarie.AggiungiApostrofo(statusTo)).append("')");
        }
        if (empty(statusFrom) && empty(statusTo)) {
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
        try (Statement st = cnn().createStatement()) {
            // A start or end time that is not a number throws NumberFormatException inside
            // messageWhere. That is caught below, so nothing is written. With every filter empty,
            // every message of this ID is updated.
            st.executeUpdate("UPDATE " + INBaseRecord.tableName(WebMessage.class) + " SET " + set + " "
                    + messageWhere(from, to, startTime, endTime) + (empty(whereStatusToIs) ? "" : " and message_status_to='" + FunzioniVarie.AggiungiApostrofo(whereStatusToIs) + "'"));
            // Success means the statement ran, even if no row matched.
            return SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS;
        } catch (SQLException | NumberFormatException ex) {
            Logger.getLogger(WebInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
    }

    /**
     * writes one message a recipient (to, toCc and toCcn: users separated by ',' or ';'); the first one is the
     * original, the copies of the other recipients point at it through id_origin_WebMessage. A SECRET_AND_VOLATILE
     * message with a secretKey keeps its text only, encrypted, in volatileMessagePath/msg_&lt;id of the original&gt;.cry.
     *
     * @param messageDuration seconds from now to the deadline of the message
     */
    public SQL_EXECUTE_STATUS sendWebMessage(String from, String to, String toCc, String toCcn, String message, String messageType,
            String broadcastType, String attachments, String secretKey, String messageDuration) {
        // A LinkedHashSet keeps the to, cc, ccn order and drops duplicates. Example: to "a;b",
        // toCc "b", toCcn "c" gives a, b, c, and only c's copy has to_ccn "c".
        Set<String> recipients = new LinkedHashSet<>(users(to));
        recipients.addAll(users(toCc));
        List<String> blind = users(toCcn);
        recipients.addAll(blind);
        if (recipients.isEmpty()) {
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
        // Both conditions are needed. A SECRET_AND_VOLATILE message without a key keeps its text
        // in the row.
        boolean crypto = WebMessageType.SECRET_AND_VOLATILE.toString().equals(messageType) && !empty(secretKey);
        long now = System.currentTimeMillis();
        long deadline;
        try {
            // The duration is in seconds: "90" gives now + 90000 ms, and an empty value gives a
            // deadline equal to created. A value that is not a number fails before any row is
            // written.
            deadline = now + (empty(messageDuration) ? 0 : Long.parseLong(messageDuration.trim()) * 1000L);
        } catch (NumberFormatException ex) {
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
        // An empty origin marks the first pass. The original row gets "" and each later copy gets
        // the original's id.
        String origin = "";
        for (String recipient : recipients) {
            WebMessage msg = new WebMessage();
            msg.setSql_connection(cnnServer());
            msg.setWeb_Session(getWeb_Session());
            msg.setInceptiumID(inceptiumID);
            msg.setMsg_from(from == null ? "" : from);
            msg.setMsg_to(recipient);
            msg.setTo_cc(toCc == null ? "" : toCc);
            // to_ccn holds only this recipient, so a blind recipient is not listed on the other
            // copies. to_cc is copied to every row.
            msg.setTo_ccn(blind.contains(recipient) ? recipient : "");
            // An encrypted message leaves the row's text empty; the text lives only in the file.
            msg.setMessage(crypto || message == null ? "" : message);
            msg.setMessage_type(messageType == null ? "" : messageType);
            msg.setBroadcast_type(broadcastType == null ? "" : broadcastType);
            msg.setAttachments(attachments == null ? "" : attachments);
            msg.setId_origin_WebMessage(origin);
            msg.setMessage_status_from(WebMessage.STATUS_SENT);
            msg.setMessage_status_to(WebMessage.STATUS_NEW);
            msg.setCreated(now);
            msg.setDeadline(deadline);
            // A failed write stops the loop and returns an error. Rows already written stay.
            if (msg.addToDB() != SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS) {
                return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
            }
            if (origin.isEmpty()) {
                // The id read after addToDB of the first row becomes id_origin_WebMessage for
                // every copy.
                origin = String.valueOf(msg.getId_WebMessage());
                // The file is written once, named after the original's id, and shared by all
                // copies. If writing it fails, the error is returned but the rows written so far
                // stay.
                if (crypto) {
                    try {
                        AesCrypto cry = new AesCrypto();
                        cry.setKeyPassword(cpString.setAndChangeToBitString(secretKey, 32));
                        File file = new File(INBridge.volatileMessagePath, "msg_" + origin + ".cry");
                        // The result of mkdirs is not checked; a missing folder shows up as an
                        // IOException from writeString.
                        file.getParentFile().mkdirs();
                        // Files.writeString with default options truncates an existing file of the
                        // same name.
                        Files.writeString(file.toPath(), "@[CRYPTO_MSG]{" + cry.encryptToHexString(message == null ? "" : message) + "}");
                    } catch (IOException | GeneralSecurityException ex) {
                        Logger.getLogger(WebInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
                        return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
                    }
                }
            }
        }
        return SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS;
    }

    /**
     * Splits on ',' or ';', trims each part and drops blanks; null gives an empty list. Example: "
     * a; ,b" gives [a, b].
     */
    private static List<String> users(String list) {
        List<String> users = new ArrayList<>();
        for (String user : (list == null ? "" : list).split("[,;]")) {
            if (!user.trim().isEmpty()) {
                users.add(user.trim());
            }
        }
        return users;
    }

    /**
     * True for null or whitespace only.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * marks the side of user (sender and/or recipient) of the message as DELETED; the other side still sees it
     */
    public SQL_EXECUTE_STATUS deleteMessageByID(String idWebMessage, String user) {
        WebMessage msg = (WebMessage) _getWebMessagesByID(idWebMessage);
        // The user must equal the sender or the recipient exactly (case-sensitive). A message sent
        // to oneself has both sides marked.
        if (msg == null || user == null || (!user.equals(msg.getMsg_from()) && !user.equals(msg.getMsg_to()))) {
            return SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
        }
        if (user.equals(msg.getMsg_from())) {
            msg.setMessage_status_from(WebMessage.STATUS_DELETED);
        }
        if (user.equals(msg.getMsg_to())) {
            msg.setMessage_status_to(WebMessage.STATUS_DELETED);
        }
        return msg.updateCurrentIDToDB(true);
    }

    /**
     * @return the message of this ID with that id, null when there is none
     */
    public INAbstractRecordObject _getWebMessagesByID(String id) {
        // A null id or one that is not a number fails inside the supplier. readMessages then
        // returns an empty list, so the result is null.
        List<INAbstractRecordObject> list = readMessages(() -> messageWhere(null, null, null, null) + " and id_WebMessage=" + Long.parseLong(id.trim()), "", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the messages from, to whose id comes after fromId, in the order they were written
     */
    public List<INAbstractRecordObject> _getWebMessagesFromID(String from, String to, String fromId, String limit) {
        // fromId is exclusive. Sides already deleted are not filtered out here.
        return readMessages(() -> messageWhere(from, to, null, null) + " and id_WebMessage>" + Long.parseLong(fromId.trim()),
                "order by id_WebMessage", limit);
    }

    /**
     * @return the messages from, to created between startTime and endTime (ms); a null or empty filter is not used
     */
    public List<INAbstractRecordObject> _getWebMessages(String from, String to, String startTime, String endTime, String limit) {
        // Copies from one send share the same created value, so id_WebMessage keeps them in write
        // order.
        return readMessages(() -> messageWhere(from, to, startTime, endTime), "order by created, id_WebMessage", limit);
    }

    /**
     * @param direction "SEND": the messages user sent; "RICEVIED": the ones user received; else both. The side that
     * user deleted is left out.
     * @param whereClause a further SQL condition ("" = none)
     */
    public List<INAbstractRecordObject> _getWebMessagesSendOrRicevied(String direction, String user, String startTime, String endTime,
            String limit, String whereClause) {
        // The direction is compared ignoring case and must be spelled "RICEVIED". Any other value
        // means both.
        String side = "SEND".equalsIgnoreCase(direction) ? sentBy(user) : "RICEVIED".equalsIgnoreCase(direction) ? receivedBy(user)
                : "(" + sentBy(user) + " or " + receivedBy(user) + ")";
        // The parentheses stop an "or" in whereClause from widening the other conditions.
        return readMessages(() -> messageWhere(null, null, startTime, endTime) + " and " + side
                + (empty(whereClause) ? "" : " and (" + whereClause + ")"), "order by created desc, id_WebMessage desc", limit);
    }

    /**
     * @return the original idOrigin and its copies that user sent or received (and did not delete)
     */
    public List<INAbstractRecordObject> _getWebMessagesFromOrigin(String idOrigin, String user, String limit) {
        return readMessages(() -> {
            long id = Long.parseLong(idOrigin.trim());
            // id_origin_WebMessage is a string column, so the id is compared quoted. This gives
            // the original plus its copies.
            return messageWhere(null, null, null, null) + " and (id_WebMessage=" + id + " or id_origin_WebMessage='" + id + "')"
                    + " and (" + sentBy(user) + " or " + receivedBy(user) + ")";
        }, "order by id_WebMessage", limit);
    }

    /**
     * the condition of the messages that user sent and did not delete
     */
    private static String sentBy(String user) {
        return "(msg_from='" + FunzioniVarie.AggiungiApostrofo(user) + "' and message_status_from<>'" + WebMessage.STATUS_DELETED + "')";
    }

    /**
     * the condition of the messages that user received and did not delete
     */
    private static String receivedBy(String user) {
        return "(msg_to='" + FunzioniVarie.AggiungiApostrofo(user) + "' and message_status_to<>'" + WebMessage.STATUS_DELETED + "')";
    }

    /**
     * the where clause of the messages of this ID from, to, created between startTime and endTime (ms)
     */
    private String messageWhere(String from, String to, String startTime, String endTime) {
        // Always restricted to this ID and to records not deleted. Time bounds are inclusive and
        // parsed as long. A bad value throws NumberFormatException, which readMessages or
        // updateMessages catches.
        StringBuilder where = new StringBuilder("where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumID) + "' and record_deleted=false");
        if (!empty(from)) {
            where.append(" and msg_from='").append(FunzioniVarie.AggiungiApostrofo(from)).append("'");
        }
        if (!empty(to)) {
            where.append(" and msg_to='").append(FunzioniVarie.AggiungiApostrofo(to)).append("'");
        }
        if (!empty(startTime)) {
            where.append(" and created>=").append(Long.parseLong(startTime.trim()));
        }
        if (!empty(endTime)) {
            where.append(" and created<=").append(Long.parseLong(endTime.trim()));
        }
        return where.toString();
    }

    /**
     * @param where gives the where clause; a number it can't read (or a null one) gives no messages
     */
    private List<INAbstractRecordObject> readMessages(Supplier<String> where, String orderBy, String limit) {
        String clause;
        try {
            // Building the clause here turns a parse error or a null argument into an empty list
            // instead of an exception.
            clause = where.get();
        } catch (NumberFormatException | NullPointerException ex) {
            return new ArrayList<>();
        }
        Connection cnn = cnnServer();
        // A null limit is passed on as "".
        List<INAbstractRecordObject> list = INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, clause, orderBy, limit == null ? "" : limit, WebMessage.class);
        for (INAbstractRecordObject rec : list) {
            ((WebMessage) rec).setWeb_Session(getWeb_Session());
        }
        return list;
    }
}
