/*
 * Pulls changes from a remote master server into one local database for one inceptium ID,
 * reporting progress on a web task and writing a log through the same connection. remotePull logs
 * in over HTTP, loads the app remotely, asks the master to prepare sync operations for this
 * client's device code, then pages through MASTER-to-SLAVE INSyncOperationTransaction rows and
 * applies each one locally as a delete, update or add. Each operation that is applied, or
 * deliberately skipped, is acknowledged by deleting its transaction on the master; operations that
 * are not acknowledged stay there for a later pull. findChangesInAllTable marks local records
 * changed after a timestamp for sync. The connection, app class and task come from the caller, and
 * this class never closes the connection.
 */
package calreno.core.insync;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.INObject;
import com.inceptium.core.classloaderapi.INClassDef;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.SQL_EXECUTE_STATUS;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.task.INTask;
import com.inceptium.db.model.INBaseRecord;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.sync.INSyncOperationTransaction;
import com.inceptium.httpclient.INHTTPClient;
import com.inceptium.httpclient.INHTTPClientConfig;
import com.inceptium.httpclient.INHTTPClientCredential;
import com.inceptium.httpclient.remotedata.INHTTPFactoryRecord;
import com.inceptium.util.INJSonUtility;
import com.inceptium.util.log.INFactoryLog;
import com.inceptium.util.log.INSingleLogLevel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONObject;

public class INSyncProcess extends INObject {

    private final Connection cnn;
    private final Class inceptiumApp;
    private final INTask web_task;
    private final WebInceptiumID incIDFromSync;

    public INSyncProcess(Connection cnn, Class inceptiumapp, INTask web_task, WebInceptiumID incIDFromSync) {
        this.cnn = cnn;
        this.inceptiumApp = inceptiumapp;
        this.web_task = web_task;
        this.incIDFromSync = incIDFromSync;
    }

    /**
     * For every record class registered for the given app, streams the records whose lastupdate is
     * greater than startTime and calls markForSync("") on each, pausing 10 ms between records. A
     * failure on one record is logged and the scan continues, and each class's result set is
     * closed before the next class.
     */
    public void findChangesInAllTable(long startTime, Class inceptiumapp) {
        List<INClassDef> cla = INBridge.containerINBaseRecordClass.getClasses(inceptiumapp);
        for (INClassDef singleClass : cla) {
            INFactoryRecords factory = INFactoryRecords.getNewIstance(cnn);
            factory.loadFactoryResultSet("where lastupdate>" + startTime, "", "", singleClass.getClassInContainer());
            INBaseRecord momrec = factory.nextINAbstractRecord();
            while (momrec != null) {
                try {
                    momrec.markForSync("");
                    Thread.sleep(10);
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InterruptedException ex) {
                    Logger.getLogger(INSyncProcess.class.getName()).log(Level.SEVERE, null, ex);
                }
                momrec = factory.nextINAbstractRecord();
            }
            factory.closeResultSet();
        }
    }

    /**
     * Needs a non-null web task and incIDFromSync, which are used before any check. Nothing is
     * contacted when the app class is null, but the log is still created and closed.
     */
    public void remotePull(String serverIP, String serverPort, String reversePath, String inceptiumID, String userid, String password,
            boolean sslmode, boolean fullbackup) {
        this.web_task.setCurrentMessage("START Remote Pull to -> ID: " + incIDFromSync.getInceptiumID() + "" + " from - " + inceptiumID + " - " + serverIP);
        this.web_task.setProgressValue(0);
        //Use for log operation
        INFactoryLog localFactoryLog = INBridge.controllerFactoryLog.getNewFactoryLog(60, "sync_remote_pool",
                "InSyncPull_" + inceptiumID);
        // The log writes through the same local connection that is being synced.
        localFactoryLog.setCnnfactory(this.cnn);
        localFactoryLog.setClassCreator(this.getClass(), "admin");
        localFactoryLog.setVerboseMode(true);
        if (this.inceptiumApp != null) {
            localFactoryLog.log("START Remote Pull to -> ID: " + incIDFromSync.getInceptiumID() + "" + " from - " + inceptiumID + " - " + serverIP);
            INHTTPClientCredential credential = new INHTTPClientCredential();
            credential.setInceptiumID(inceptiumID);
            credential.setLogin(userid);
            credential.setPassword(password);
            INHTTPClientConfig config = new INHTTPClientConfig(null);
            config.setInceptiumCredential(credential);
            config.setServerIP(serverIP);
            config.setServerPort(serverPort);
            config.setSsl_mode(sslmode);
            config.setReversePath(reversePath);
            INHTTPClient client = new INHTTPClient(config, "");
            // An empty session string means login failed; the method then skips straight to the
            // END messages.
            String wsession = client.getNewWebSession(false, false);
            if (!wsession.isEmpty()) {
                String task = client.loadInceptiumApp(this.inceptiumApp, false);

                // Only a reply starting with "TASK" is taken as a remote task id, and the sync
                // request is sent only if waitTaskEND reports that task as ended.
                if (task.startsWith("TASK")) {
                    if (client.waitTaskEND(task, 20)) {
                        // The device code is server ID + "_" + inceptium ID. With server "S1" and
                        // ID "acme" the command is "remote_sync?clientcode=S1_acme::" or, for a
                        // full backup, "remote_sync?clientcode=S1_acme::fullbackup=1::".
                        client.sendCommand("remote_sync?clientcode="
                                + INBridge.infoServer.getServerID() + "_"
                                + incIDFromSync.getInceptiumID() + (fullbackup ? "::fullbackup=1" : "") + "::", false, false);

                        INHTTPFactoryRecord factory = new INHTTPFactoryRecord(client);
                        // The query filters on the same device code, so only operations queued for
                        // this client in the MASTER-to-SLAVE direction are fetched.
                        factory.executeRemoteQuery("where device='"
                                + INBridge.infoServer.getServerID() + "_"
                                + incIDFromSync.getInceptiumID() + "' "
                                + "and syncFrom='MASTER' and syncTo='SLAVE'", "",
                                INSyncOperationTransaction.class, 50);

                        List<INAbstractRecordObject> recordset = factory.nextINAbstractRecords(false);
                        // max_value is taken from the size of the first page only and is not
                        // updated for later pages.
                        int curren_value = 0;
                        int max_value = 0;
                        if (recordset != null) {
                            max_value = recordset.size();
                        }
                        // Pages are fetched until nextINAbstractRecords returns null.
                        while (recordset != null) {
                            curren_value = 0;
                            for (INAbstractRecordObject singlerecdord : recordset) {
                                web_task.setProgressValue(curren_value, max_value);
                                INSyncOperationTransaction tran = (INSyncOperationTransaction) singlerecdord;
                                // The target table is resolved from the canonical class name
                                // stored in the transaction. An unknown class is skipped without
                                // acknowledgment, so that operation stays queued on the master.
                                Class table = INBridge.containerINBaseRecordClass.getClassForCanonicalName(
                                        tran.getClassTable());
                                web_task.setCurrentMessage("Remote sync from -> " + serverIP + " Table -> "
                                        + (table != null ? table.getSimpleName() : tran.getClassTable()));
                                if (table != null) {
                                    // Looks up the local row by the "id_<SimpleName>" key column,
                                    // using the master's record ID.
                                    INBaseRecord recor = (INBaseRecord) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, table,
                                            "id_" + table.getSimpleName(), tran.getId_recordMaster());
                                    if (recor != null) {
                                        // DELETE is applied as a soft delete with record events
                                        // disabled. It is acknowledged only on SQL_UPDATE_SUCCESS;
                                        // otherwise the error is logged and the operation stays
                                        // queued.
                                        if (tran.getSyncOperationType().equalsIgnoreCase("DELETE")) {
                                            recor._setDisableEvent(true);
                                            SQL_EXECUTE_STATUS status = recor.deleteRecordSoft();
                                            if (status == SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS) {
                                                try {
                                                    client.sendCommandDeleteRecord(INSyncOperationTransaction.class, tran.getId_INSyncOperationTransaction(), false, false);
                                                } catch (UnsupportedEncodingException ex) {
                                                    Logger.getLogger(INSyncProcess.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            } else {
                                                localFactoryLog.log(INSingleLogLevel.ERROR, "UPDATE ERROR -> " + table.getSimpleName() + " - ID -> " + recor._getPrimaryKeyID());
                                            }
                                        } else {
                                            try {
                                                // The record payload is Base64-encoded JSON. It is
                                                // decoded, loaded into a new instance of the table
                                                // class, bound to the local connection, and its
                                                // events are disabled before any write.
                                                String strRecodtoput = INJSonUtility.getNewInstance().getDataFromBase64String(tran.getDataRecord());
                                                INBaseRecord recordtoput = (INBaseRecord) table.newInstance();
                                                INJSonUtility.getNewInstance().setObjectFromJsonString(recordtoput, table, strRecodtoput);
                                                recordtoput.setSql_connection(cnn);
                                                recordtoput._setDisableEvent(true);
                                                JSONObject json = JSONObject.fromObject(strRecodtoput);
                                                // apply the master version only if it is newer than the local one
                                                if (json.getLong("time_lastupdate") > recor.getTime_lastupdate()) {
                                                    localFactoryLog.log("UPDATE record from master -> " + table.getSimpleName() + " - ID -> "
                                                            + recordtoput._getPrimaryKeyID());
                                                    SQL_EXECUTE_STATUS status = recordtoput.updateCurrentIDToDB(true);
                                                    if (status == SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS) {
                                                        client.sendCommandDeleteRecord(INSyncOperationTransaction.class, tran.getId_INSyncOperationTransaction(), false, false);
                                                    } else {
                                                        localFactoryLog.log(INSingleLogLevel.ERROR, "UPDATE ERROR -> " + table.getSimpleName() + " - ID -> "
                                                                + recordtoput._getPrimaryKeyID());
                                                    }
                                                } else {
                                                    // A stale operation is still acknowledged, so the
                                                    // master does not send it again.
                                                    client.sendCommandDeleteRecord(INSyncOperationTransaction.class, tran.getId_INSyncOperationTransaction(), false, false);
                                                    localFactoryLog.log(INSingleLogLevel.WARNING, "Skip UPDATE server version is old -> " + table.getSimpleName() + " - ID -> "
                                                            + recordtoput._getPrimaryKeyID());
                                                }
                                            } catch (InstantiationException | IllegalAccessException | UnsupportedEncodingException ex) {
                                                Logger.getLogger(INSyncProcess.class.getName()).log(Level.SEVERE, null, ex);
                                            }
                                        }
                                    } else {
                                        // Reached when getSingleRecordObject returned nothing for
                                        // this ID. The direct SELECT below decides between adding
                                        // the record and skipping it: a row found here is treated
                                        // as deleted on this client, as the log message says.
                                        try {
                                            String strRecodtoput = INJSonUtility.getNewInstance().getDataFromBase64String(tran.getDataRecord());
                                            INBaseRecord recordtoput = (INBaseRecord) table.newInstance();
                                            INJSonUtility.getNewInstance().setObjectFromJsonString(recordtoput, table, strRecodtoput);
                                            recordtoput.setSql_connection(cnn);
                                            recordtoput._setDisableEvent(true);
                                            // The table name comes from the class simple name, and
                                            // the primary key is bound as a string parameter.
                                            PreparedStatement st = cnn.prepareStatement("Select * from " + table.getSimpleName() + " where "
                                                    + "id_" + table.getSimpleName() + "=?");
                                            st.setString(1, String.valueOf(recordtoput._getPrimaryKeyID()));
                                            ResultSet rs = st.executeQuery();
                                            if (rs.next() == false) {
                                                localFactoryLog.log("ADD record from master -> " + table.getSimpleName() + " - ID -> " + recordtoput._getPrimaryKeyID());
                                                // The record is inserted under the master's record
                                                // ID, and the operation is acknowledged only when
                                                // the insert succeeds.
                                                SQL_EXECUTE_STATUS status = recordtoput.addToDB(tran.getId_recordMaster());
                                                if (status == SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS) {
                                                    client.sendCommandDeleteRecord(INSyncOperationTransaction.class, tran.getId_INSyncOperationTransaction(), false, false);
                                                }
                                            } else {
                                                localFactoryLog.log("Skip ADD record from master because record delete in this client -> " + table.getSimpleName() + " - ID -> " + recordtoput._getPrimaryKeyID());
                                                client.sendCommandDeleteRecord(INSyncOperationTransaction.class, tran.getId_INSyncOperationTransaction(), false, false);
                                            }
                                            rs.close();
                                            st.close();
                                        } catch (InstantiationException | IllegalAccessException | UnsupportedEncodingException | SQLException ex) {
                                            Logger.getLogger(INSyncProcess.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }
                            }
                            recordset = factory.nextINAbstractRecords(false);
                        }
                    }
                }
            }
            // The END message is written whether or not login, the app load or any operation
            // succeeded.
            localFactoryLog.log("END Remote Pull to -> ID: " + incIDFromSync.getInceptiumID() + "" + " from - " + inceptiumID + " - " + serverIP);
            this.web_task.setCurrentMessage("END Remote Pull to -> ID: " + incIDFromSync.getInceptiumID() + "" + " from - " + inceptiumID + " - " + serverIP);
        }
        // Reached on every path, including a null app class, so the log is always closed.
        localFactoryLog.close();
    }

    public void remotePush(String serverIP, String serverPort, String reversePath, String inceptiumID, String userid, String password,
            boolean sslmode) {
        this.web_task.setCurrentMessage("Remote pool from -> " + serverIP);
        this.web_task.setProgressValue(0);
        if (this.inceptiumApp != null) {
            INHTTPClientCredential credential = new INHTTPClientCredential();
            credential.setInceptiumID(inceptiumID);
            credential.setLogin(userid);
            credential.setPassword(password);
            INHTTPClientConfig config = new INHTTPClientConfig(null);
            config.setInceptiumCredential(credential);
            config.setServerIP(serverIP);
            config.setServerPort(serverPort);
            config.setSsl_mode(sslmode);
            config.setReversePath(reversePath);
            INHTTPClient client = new INHTTPClient(config, "");
            String wsession = client.getNewWebSession(false, false);
            if (!wsession.isEmpty()) {
                String task = client.loadInceptiumApp(this.inceptiumApp, false);
                client.waitTaskEND(task, 20);
                INHTTPFactoryRecord factory = new INHTTPFactoryRecord(client);
            }
        }
    }

    @Override
    public String getObjectID() {
        // Combines "INSyncProcess_" with the web task's name, so instances running under different
        // tasks get different IDs.
        return this.getClass().getSimpleName() + "_" + this.web_task.getName();
    }

    @Override
    public String getObjectDescription() {
        return "";
    }

}
