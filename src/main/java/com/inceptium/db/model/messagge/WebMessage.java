/*
 * Holds one message row between users of an Inceptium ID, with a status for each side so sender
 * and recipient can each delete their own view without touching the other's. WebInceptiumID writes
 * one row per recipient and filters its reads by inceptiumID, sides and created time.
 */
package com.inceptium.db.model.messagge;

import com.inceptium.db.model.INBaseRecord;

/**
 * A message between users of an Inceptium ID; each recipient's copy points at the first one through id_origin_WebMessage.
 */
public class WebMessage extends INBaseRecord {

    /** message_status_to of a message not read yet */
    public static final String STATUS_NEW = "NEW";
    /** message_status_from of a message sent */
    public static final String STATUS_SENT = "SENT";
    /** the side (message_status_from / message_status_to) that deleted the message */
    public static final String STATUS_DELETED = "DELETED";

    private long id_WebMessage;
    private String inceptiumID = "";
    private String msg_from = "";
    private String msg_to = "";
    private String to_cc = "";
    /**
     * Set by sendWebMessage only on a blind recipient's own copy, to that recipient's name; empty
     * on the others.
     */
    private String to_ccn = "";
    /**
     * Left empty for a SECRET_AND_VOLATILE message sent with a secret key, whose encrypted text
     * goes to a file named after the original's id.
     */
    private String message = "";
    private String message_type = "";
    private String broadcast_type = "";
    private String attachments = "";
    /**
     * Empty on the first row written for a send; later copies hold that row's id as a decimal
     * string, e.g. "42".
     */
    private String id_origin_WebMessage = "";
    private String message_status_from = "";
    private String message_status_to = "";
    /**
     * created is the send time in epoch milliseconds; deadline is created plus the given duration
     * in seconds times 1000, e.g. 60 gives created + 60000.
     */
    private long created;
    private long deadline;

    public long getId_WebMessage() {
        return id_WebMessage;
    }

    public String getInceptiumID() {
        return inceptiumID;
    }

    public void setInceptiumID(String inceptiumID) {
        this.inceptiumID = inceptiumID;
    }

    public String getMsg_from() {
        return msg_from;
    }

    public void setMsg_from(String msg_from) {
        this.msg_from = msg_from;
    }

    public String getMsg_to() {
        return msg_to;
    }

    public void setMsg_to(String msg_to) {
        this.msg_to = msg_to;
    }

    public void setTo_cc(String to_cc) {
        this.to_cc = to_cc;
    }

    public void setTo_ccn(String to_ccn) {
        this.to_ccn = to_ccn;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public void setBroadcast_type(String broadcast_type) {
        this.broadcast_type = broadcast_type;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getId_origin_WebMessage() {
        return id_origin_WebMessage;
    }

    public void setId_origin_WebMessage(String id_origin_WebMessage) {
        this.id_origin_WebMessage = id_origin_WebMessage;
    }

    public void setMessage_status_from(String message_status_from) {
        this.message_status_from = message_status_from;
    }

    public void setMessage_status_to(String message_status_to) {
        this.message_status_to = message_status_to;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }
}
