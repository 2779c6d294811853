/*
 * Record of a scheduled notification with a title, a description, a start time and a status that
 * starts as "unread". _getActionManagement loads its actions through the connection cnn() gives.
 */
package com.inceptium.core.scheduler;

import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import java.util.ArrayList;
import java.util.List;

import com.inceptium.db.model.INBaseRecord;

/**
 * A notification of the scheduler; its actions run when it is due.
 */
public class INNotification extends INBaseRecord {

    private long id_INNotification;
    private String title = "";
    private String description = "";
    private long start_Date;
    private String status = "unread";

    public long getId_INNotification() {
        return id_INNotification;
    }

    public void setId_INNotification(long id_INNotification) {
        this.id_INNotification = id_INNotification;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStart_Date(long start_Date) {
        this.start_Date = start_Date;
    }

    /**
     * @return the actions (INNotificationAction) of this notification
     */
    public List<INAbstractRecordObject> _getActionManagement() {
        try {
            // Selects the undeleted INNotificationAction rows of this notification, with no order
            // or limit; id 7 gives "where id_INNotification=7 and record_deleted=false".
            return INFactoryRecords.getNewIstance(cnn()).getRecordsObjects(cnn(), "where id_INNotification=" + id_INNotification
                    + " and record_deleted=false", "", "", INNotificationAction.class);
        } catch (java.sql.SQLException ex) {
            // getRecordsObjects logs its own errors, so only a SQLException from cnn() lands here
            // and yields an empty list.
            return new ArrayList<>();
        }
    }
}
