package com.inceptium.db.model.messagge;

import com.inceptium.db.model.INBaseRecord;

/**
 * A file attached to a message (JSON bean).
 */
public class AttachedMessage extends INBaseRecord {

    private String fileName = "";
    private String remoteFileName = "";
    private long fileSize;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public void setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
