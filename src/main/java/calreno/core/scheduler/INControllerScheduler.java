/*
 * Polls the database in a loop for notifications whose start time has passed and that are still
 * unread, and runs each of their not-yet-performed actions in a separate INTask. Each action is
 * flagged as performed and saved before its task starts, so later passes skip it while it runs.
 * The task then stores the boolean returned by the action's execute call as that flag. The loop
 * repeats every five seconds until IncServer.StoppingAllProcess becomes true.
 */
package calreno.core.scheduler;

import com.inceptium.bridge.INBridge;
import com.inceptium.bridge.srvrequest.INServerRequest;
import com.inceptium.bridge.srvrequest.INServerRequestType;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.scheduler.INNotification;
import com.inceptium.core.scheduler.INNotificationAction;
import com.inceptium.core.scheduler.action.INCalendarAbstractAction;
import com.inceptium.core.task.INTASK_STATUS;
import com.inceptium.core.task.INTask;
import com.inceptium.core.task.INTaskInterface;
import com.inceptium.db.model.INBaseRecord;

import calreno.core.server.IncServer;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the controller for all the action the server must takes to shedule all action the user has põrogrammed
 * Polls every 5 seconds for due unread notifications and runs each pending action in its own task.
 */
public class INControllerScheduler extends Thread {

    @Override
    public void run() {
        System.out.println("Inceptium Server: Controller scheduler started !!!!!");

        // The stop flag is read only at the top of each pass, so a stop request waits for the
        // current pass and its sleep to finish.
        while (IncServer.StoppingAllProcess.get() == false) {
            INServerRequest req = INBridge.containerINServerRequest.addNewRequest(INServerRequestType.SQLCONNECTION_SHEDULER_EVER_OPENED, null, "server_session_scheduler");
            Connection cnnsql = (Connection)req.getReturnedObject();            
            INFactoryRecords factory = INFactoryRecords.getNewIstance(cnnsql);
            // The current time in milliseconds is concatenated into the filter, so start_Date is
            // compared as epoch milliseconds; due records come oldest first.
            factory.loadFactoryResultSet("where start_Date <= " + System.currentTimeMillis() + " and status = 'unread' and record_deleted=false", "order by start_Date", "", INNotification.class);
            INBaseRecord momrec=factory.nextINAbstractRecord();
            
            while(momrec!=null){
                final  INNotification al=(INNotification)momrec;
                List<INAbstractRecordObject> listAction = al._getActionManagement();
                for (INAbstractRecordObject recAction : listAction) {
                    final INNotificationAction act = (INNotificationAction) recAction;
                    // The connection is copied into a final local so the task can hand it back to
                    // the action before the last save.
                    final Connection oldcnn=cnnsql;
                    if (act.isActionPerformed() == false) {
                        // Marking and saving before the task starts keeps the next poll from
                        // launching the same action again while it still runs.
                        act.setActionPerformed(true);
                        act.updateCurrentIDToDB(true);
                        // The action holds no connection while its task runs and gets oldcnn back
                        // just before the final save.
                        act.setSql_connection(null);
                        INTaskInterface taskint = new INTaskInterface() {
                            public void Run(INTask task) {
                                boolean rest = false; // an action whose class can't be made is not performed: it runs again on the next pass
                                try {
                                    // The class named by getActionCommandClass is built through
                                    // its no-argument constructor and must extend
                                    // INCalendarAbstractAction for the cast to succeed.
                                    INCalendarAbstractAction ob = ((INCalendarAbstractAction) Class.forName(act.getActionCommandClass()).newInstance());
                                    rest = ob.execute(act, al);
                                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                                    Logger.getLogger(INControllerScheduler.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                act.setSql_connection(oldcnn);
                                // A false result clears the flag, so the action is started again
                                // on a later pass while its notification is still unread and due.
                                act.setActionPerformed(rest);
                                act.updateCurrentIDToDB(true);
                                task.setCurrentStatus(INTASK_STATUS.TASK_END);
                            }

                            public int getMaxTimeToRunInSecond() {
                                return (20);
                            }
                        };
                        // Each pending action gets its own task, so the poll loop never waits for
                        // an action to finish.
                        INTask task = new INTask("", taskint);
                        task.start();

                    }
                }
                momrec=factory.nextINAbstractRecord();
            }
            factory.closeResultSet();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                // An interrupt is only logged; the loop goes on and ends only through the stop
                // flag.
                Logger.getLogger(INControllerScheduler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
