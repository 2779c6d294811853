package com.inceptium.db.model.messagge;

/**
 * A file attached to a message (JSON bean of the base64 JSON array in WebMessage.attachments); remoteFileName is the path of the file under the users' home, starting with "homes".
 */
public class AttachedMessage {

    private String fileName = "";
    private String remoteFileName = "";
    /**
     * 0 until set. The two names start as empty strings rather than null.
     */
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
