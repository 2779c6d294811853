/*
 * Runs as a background thread that, every 10 seconds until the server-wide stop flag is set, walks
 * the inceptium ID records loaded from the services database and schedules a sync task for each
 * ID. Each task connects to that ID's own database "inc_<id>", reads its remote master records
 * and, for each active one, runs INSyncProcess.remotePull. A new task for an ID is created only
 * when no task named "syncprocess_<id>" exists or the existing one has reached TASK_END. The
 * per-ID connection belongs to the task and is closed in its finally block, or closed at once when
 * the ID has no master records.
 */
package calreno.core.insync;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.task.INTASK_STATUS;
import com.inceptium.core.task.INTask;
import com.inceptium.core.task.INTaskInterface;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.sync.INSyncRemoteMaster;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class INSyncController extends Thread {

    /**
     * Services connection used only to load the ID list; it is closed after the run loop exits.
     */
    Connection cnn_services;
    /**
     * Snapshot of WebInceptiumID records, loaded in the constructor and again at the start of run;
     * the loop below reuses it on every pass without reloading.
     */
    List<INAbstractRecordObject> inceptiumIDList;

    public INSyncController() {
        loadInceptiumID();
    }

    private void loadInceptiumID() {
        cnn_services = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);
        inceptiumIDList = INFactoryRecords.getNewIstance(cnn_services).getRecordsObjects(cnn_services, "", "", "",
                WebInceptiumID.class);
    }

    @Override
    public void run() {
        loadInceptiumID();
        // The stop flag is checked once per pass, so a stop is noticed after the current
        // createTask calls and at most one 10-second sleep; an interrupt is only logged and the
        // loop goes on.
        while (IncServer.StoppingAllProcess.get() == false) {
            try {
                for (INAbstractRecordObject incID : inceptiumIDList) {
                    createTask((WebInceptiumID) incID);
                }
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                Logger.getLogger(INSyncController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            cnn_services.close();
        } catch (SQLException ex) {
            Logger.getLogger(INSyncController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns without blocking on the sync itself: the pull runs inside the task started at the
     * end, while this thread keeps scheduling other IDs.
     */
    private void createTask(final WebInceptiumID incID) {
        if (incID == null) {
            return;
        }
        // The "super" ID is skipped in any letter case and never gets a sync task.
        if (incID.getInceptiumID().equalsIgnoreCase("super")) {
            return;
        }
        // A task with this name that has not reached TASK_END is treated as still busy, so each ID
        // has at most one sync task in progress.
        INTask find = INBridge.containerINWebTask.getTaskFromName("syncprocess_" + incID.getInceptiumID());
        if (find != null && find.getCurrentStatus() != INTASK_STATUS.TASK_END) {
            return;
        }
        // Opens a connection to the ID's own database, e.g. ID "acme" gives database "inc_acme"
        // and connection tag "create_sync_task_acme".
        final Connection cnn_local = InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_" + incID.getInceptiumID(),
                false, false, "create_sync_task_" + incID.getInceptiumID());
        List<INAbstractRecordObject> lista = INFactoryRecords.getNewIstance(cnn_local).getRecordsObjects(cnn_local, "",
                "", "1", INSyncRemoteMaster.class);
        // With no master records, no task is created, so the connection must be closed here;
        // nothing else would close it.
        if (lista.isEmpty()) {
            if (cnn_local != null) {
                try {
                    cnn_local.close();
                } catch (SQLException ex) {
                    Logger.getLogger(INSyncController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return;
        }
        // The app class is looked up by canonical name and passed to every pull; when it is null,
        // remotePull contacts no server.
        final Class inapp
                = INBridge.containerInceptiumAppClass.getAppFromCanonicalName("com.coreadmin.IncAppAdminSettings");
        INTask task = INBridge.containerINWebTask.getNewTask("", new INTaskInterface() {

            @Override
            public void Run(INTask task) {
                task.setCurrentStatus(INTASK_STATUS.TASK_RUNNING);
                task.setCurrentMessage("start sync inc_" + incID.getInceptiumID());
                try {
                    for (INAbstractRecordObject singleRecord : lista) {
                        INSyncRemoteMaster remote = (INSyncRemoteMaster) singleRecord;
                        // Records that are null or inactive are skipped, and the remaining masters
                        // are pulled one after another over the same local connection.
                        if (remote != null && cnn_local != null) {
                            if (remote.isActiveSync()) {
                                INSyncProcess sync = new INSyncProcess(cnn_local, inapp, task, incID);
                                sync.remotePull(remote.getServerIP(), remote.getServerPort(), remote.getReversePath(),
                                        remote.getInceptiumID(), remote.getUserID(), remote.getPassword(),
                                        remote.isSslMode(), remote.isFullBackup());
                                // remotePull returns nothing, so the full-backup flag is cleared
                                // and saved as soon as the call returns; later passes then ask the
                                // master without "fullbackup=1".
                                if (remote.isFullBackup()) {
                                    remote.setFullBackup(false);
                                    remote.updateCurrentIDToDB(true);
                                }
                            }
                        }
                    }
                } finally { // also when no master is active or the pull fails
                    try {
                        System.out.println("close Connection: create_sync_task_" + incID.getInceptiumID());
                        cnn_local.close();
                    } catch (SQLException ex) {
                        Logger.getLogger(INSyncController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Setting TASK_END is what allows the next controller pass to start a new task for
                // this ID.
                task.setCurrentMessage("end sync inc_" + incID.getInceptiumID());
                task.setCurrentStatus(INTASK_STATUS.TASK_END);
            }

            @Override
            public int getMaxTimeToRunInSecond() {
                // 60 seconds is the run limit this task reports to the task framework.
                return 60;
            }

        }, "syncprocess_" + incID.getInceptiumID());
        task.start();
    }

}
