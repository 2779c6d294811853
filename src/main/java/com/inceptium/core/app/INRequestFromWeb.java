package com.inceptium.core.app;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classloaderapi.INClassDef;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.SQL_EXECUTE_STATUS;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.INBaseRecord;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.util.INJSonUtility;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;

/**
 * A command of a client to the app loaded in its session, on the records of the app's classes in the database of
 * the session. Parameters:
 * <ul>
 * <li>{@code command=getrecords}, {@code recordclass} (canonical name of a record class of the app), {@code where} and
 * {@code orderby} (Base64 of the SQL clauses with their keywords, optional: comparisons of the class's columns with numbers
 * or quoted texts, joined by and/or, in parentheses or not; columns to order by), {@code limit} ("n" or "offset,n",
 * optional): the JSON array of the records;</li>
 * <li>{@code command=deleterecord}, {@code recordclass}, {@code id} (primary key): the row is deleted, the answer is the
 * SQL_EXECUTE_STATUS.</li>
 * </ul>
 */
public class INRequestFromWeb {

    /**
     * answers the request into response
     *
     * @return false when the request is not one that can be served, or is not answered within timeoutMs
     */
    public boolean execute(WebInceptiumID incID, INHttpRequestParams params, HttpResponse response, INWebSession web_session, int timeoutMs) {
        // Record classes are looked up through the loaded app, so a session without one is
        // refused.
        if (web_session == null || web_session.getCurrentApp() == null) {
            return false;
        }
        // The answer is built on its own thread, so the caller waits at most timeoutMs.
        FutureTask<String> task = new FutureTask<>(() -> answer(params, web_session));
        new Thread(task, "INRequestFromWeb").start();
        String answer;
        try {
            answer = task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            // cancel(true) only interrupts the worker thread. Nothing is written to the response
            // after a timeout or failure.
            task.cancel(true);
            return false;
        }
        // null means the class, command or parameters were refused.
        if (answer == null) {
            return false;
        }
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(new NStringEntity(answer, ContentType.create("text/json", "UTF-8")));
        return true;
    }

    /**
     * @return the answer to the request, null when it is not one that can be served
     */
    private String answer(INHttpRequestParams params, INWebSession web_session) {
        Class recordClass = null;
        // Only classes registered for the session's app can be used. If a name repeats, the last
        // match wins.
        for (INClassDef def : INBridge.containerINBaseRecordClass.getClasses(web_session.getCurrentApp().getClass())) {
            if (def.getClassInContainer().getCanonicalName().equals(params.getNoNullParamValue("recordclass"))) {
                recordClass = def.getClassInContainer();
            }
        }
        if (recordClass == null) {
            return null;
        }
        Connection cnn = web_session.getCnn_sql();
        INJSonUtility json = INJSonUtility.getNewInstance();
        String answer;
        switch (params.getNoNullParamValue("command")) {
            case "getrecords":
                String limit = params.getNoNullParamValue("limit");
                // limit is empty, "n" or "offset,n", e.g. "20,10"; anything else is refused.
                if (!limit.matches("(\\d+(,\\d+)?)?")) {
                    return null;
                }
                String where = json.getDataFromBase64String(params.getNoNullParamValue("where"));
                String orderby = json.getDataFromBase64String(params.getNoNullParamValue("orderby"));
                // only comparisons of the class's columns with numbers or quoted texts (no backslash), and its columns to order by
                String column = INJSonUtility.getFields(recordClass).stream().map(Field::getName).collect(Collectors.joining("|", "(?:", ")"));
                // A condition is: optional parentheses, a column, one of = <= >= != <> < > like,
                // then a signed integer or a quoted text in which '' stands for a quote.
                String condition = "[(\\s]*" + column + "\\s*(?:[<>!]?=|<>|<|>|\\slike\\s)\\s*(?:-?\\d+|'(?:[^'\\\\]|'')*')[)\\s]*";
                // Each clause must match whole and ignores case, e.g. "where a=1 and b like 'x%'"
                // or "order by a desc, b".
                if (!where.matches("(?i)(where" + condition + "((and|or)" + condition + ")*)?")
                        || !orderby.matches("(?i)(order by " + column + "( asc| desc)?(\\s*,\\s*" + column + "( asc| desc)?)*)?")) {
                    return null;
                }
                // A failed query is logged by the factory and yields an empty list, not null.
                answer = json.getJSONArrayTOStringFiltering(INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, where, orderby, limit, recordClass));
                break;
            case "deleterecord":
                String id = params.getNoNullParamValue("id");
                // Only digits are accepted. A key past Long.MAX_VALUE throws inside the task, so
                // execute returns false.
                if (!id.matches("\\d+")) {
                    return null;
                }
                INBaseRecord record = (INBaseRecord) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, recordClass,
                        INBaseRecord.primaryKeyField(recordClass).getName(), Long.parseLong(id));
                // A missing row is answered with SQL_UPDATE_ERROR.
                answer = (record == null ? SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR : record.deleteRecordDefinitive()).toString();
                break;
            default:
                return null;
        }
        return answer;
    }
}
