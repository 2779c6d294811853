package com.inceptium.httpclient.remotedata;

import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.db.model.INBaseRecord;
import com.inceptium.httpclient.INHTTPClient;
import com.inceptium.util.INJSonUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;

/**
 * Reads the records of a remote Inceptium server a page at a time, through /callappcommand (command getrecords) of
 * the app loaded in the session of the client. Without an order the pages follow the primary key, each one after the
 * last key read, so that the rows the reader deletes meanwhile on the server make it skip none.
 */
public class INHTTPFactoryRecord {

    private final INHTTPClient client;
    private String where = "";
    private String orderBy = "";
    private Class recordClass;
    private int pageSize;
    private long lastID;
    private int read;
    /**
     * true until executeRemoteQuery, so nextINAbstractRecords returns null before a query is set.
     */
    private boolean ended = true;

    public INHTTPFactoryRecord(INHTTPClient client) {
        this.client = client;
    }

    /**
     * @param where SQL clause with its keyword ("where ...") or ""
     * @param orderBy SQL clause with its keyword ("order by ...") or "" (primary key order)
     */
    public void executeRemoteQuery(String where, String orderBy, Class recordClass, int pageSize) {
        this.where = where == null ? "" : where.trim();
        this.orderBy = orderBy == null ? "" : orderBy.trim();
        this.recordClass = recordClass;
        this.pageSize = pageSize;
        // A new query restarts both ways of paging: key 0 and offset 0.
        this.lastID = 0;
        this.read = 0;
        this.ended = false;
    }

    /**
     * @return the next page of records, null when there are no more
     */
    public List<INAbstractRecordObject> nextINAbstractRecords(boolean verbose) {
        if (ended) {
            return null;
        }
        String pageWhere = where;
        String pageOrder = orderBy;
        // With an order, paging uses an offset. Example: after two pages of 50 the limit is
        // "100,50".
        String limit = read + "," + pageSize;
        if (orderBy.isEmpty()) {
            // Example: WebUsers gives the key column id_WebUsers.
            String pk = "id_" + recordClass.getSimpleName();
            // Strips a leading "where" in any case (5 characters). Example: "where open=true" and
            // lastID 120 give "where (open=true) and id_X>120".
            String condition = where.toLowerCase().startsWith("where") ? where.substring(5).trim() : where;
            pageWhere = "where " + (condition.isEmpty() ? "" : "(" + condition + ") and ") + pk + ">" + lastID;
            pageOrder = "order by " + pk;
            // Keyset paging needs only the size, because the key condition already skips the rows
            // read.
            limit = String.valueOf(pageSize);
        }
        INJSonUtility json = INJSonUtility.getNewInstance();
        // where and order go as Base64, so the ':' characters they may hold cannot break the "::"
        // separators of the command.
        String answer = client.sendCommand("callappcommand?command=getrecords::recordclass=" + recordClass.getCanonicalName()
                + "::where=" + json.getBase64String(pageWhere) + "::orderby=" + json.getBase64String(pageOrder) + "::limit=" + limit + "::", false, verbose);
        List<INAbstractRecordObject> list = new ArrayList<>();
        try {
            for (Object item : JSONArray.fromObject(answer)) {
                // The record class needs a no-argument constructor callable from here; otherwise
                // the page fails as below.
                INBaseRecord record = (INBaseRecord) recordClass.getDeclaredConstructor().newInstance();
                json.setObjectFromJsonString(record, recordClass, item.toString());
                list.add(record);
                // Keeps the key of the last record, which is the highest because the page is
                // ordered by key.
                lastID = record._getPrimaryKeyID();
            }
        } catch (JSONException | ReflectiveOperationException ex) {
            Logger.getLogger(INHTTPFactoryRecord.class.getName()).log(Level.WARNING, recordClass.getSimpleName() + " -> " + answer, ex);
            list.clear();
        }
        read += list.size();
        // pageSize must be above 0 for reading to end. A full last page costs one more request,
        // which comes back empty.
        ended = list.size() < pageSize;
        // An empty page is returned as null, never as an empty list.
        return list.isEmpty() ? null : list;
    }
}
