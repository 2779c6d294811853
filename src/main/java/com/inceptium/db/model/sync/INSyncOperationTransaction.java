/*
 * Holds one queued change of one record for sync: the source, target and device, the class name of
 * the table, the id of the changed master record, the operation type and the record data as a
 * string. The class only stores these values, and any other code that applies or removes the
 * change works from them.
 */
package com.inceptium.db.model.sync;

import com.inceptium.db.model.INBaseRecord;

/**
 * One change of a record, kept for a remote client until it has applied it.
 */
public class INSyncOperationTransaction extends INBaseRecord {

    private long id_INSyncOperationTransaction;
    private String device = "";
    private String syncFrom = "";
    private String syncTo = "";
    private String classTable = "";
    private long id_recordMaster;
    /**
     * This is a free string, and the class does not check it against any fixed set of operations.
     */
    private String syncOperationType = "";
    /**
     * The whole record payload is kept as one string. Its format is whatever the writer supplies.
     */
    private String dataRecord = "";

    public long getId_INSyncOperationTransaction() {
        return id_INSyncOperationTransaction;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setSyncFrom(String syncFrom) {
        this.syncFrom = syncFrom;
    }

    public void setSyncTo(String syncTo) {
        this.syncTo = syncTo;
    }

    public String getClassTable() {
        return classTable;
    }

    public void setClassTable(String classTable) {
        this.classTable = classTable;
    }

    public long getId_recordMaster() {
        return id_recordMaster;
    }

    public void setId_recordMaster(long id_recordMaster) {
        this.id_recordMaster = id_recordMaster;
    }

    public String getSyncOperationType() {
        return syncOperationType;
    }

    public void setSyncOperationType(String syncOperationType) {
        this.syncOperationType = syncOperationType;
    }

    public String getDataRecord() {
        return dataRecord;
    }

    public void setDataRecord(String dataRecord) {
        this.dataRecord = dataRecord;
    }
}
