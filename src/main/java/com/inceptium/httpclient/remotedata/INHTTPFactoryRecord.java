package com.inceptium.httpclient.remotedata;

import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.httpclient.INHTTPClient;

import java.util.List;

/**
 * Reads the records of a remote Inceptium server a page at a time.
 */
public class INHTTPFactoryRecord {

    private final INHTTPClient client;

    public INHTTPFactoryRecord(INHTTPClient client) {
        this.client = client;
    }

    public void executeRemoteQuery(String where, String orderBy, Class recordClass, int pageSize) {
    }

    /**
     * @return the next page of records, null when there are no more
     */
    public List<INAbstractRecordObject> nextINAbstractRecords(boolean verbose) {
        return null;
    }
}
