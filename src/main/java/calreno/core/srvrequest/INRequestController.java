/*
 * A background thread that polls the shared request container every 100 ms until
 * IncServer.StoppingAllProcess is set, answering each pending request with a database connection
 * or an admin web session. On each pass it holds the container's lock, drops requests flagged as
 * removed and hands any request with no returned object to loadObjec, then marks it performed.
 * newAdminSession looks up the ID record, creates the ID's database if needed, and opens a session
 * for the admin user with the lowest id.
 */
package calreno.core.srvrequest;

import com.inceptium.bridge.INBridge;
import com.inceptium.bridge.srvrequest.INServerRequest;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;

import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import libreriacpsoft.FunzioniVarie;

public class INRequestController extends Thread {

    private final AtomicBoolean close = new AtomicBoolean(false);
    /**
     * Reused on every pass: cleared, filled during the scan, then removed from the list
     * afterwards, because removing inside a for-each over a standard list throws
     * ConcurrentModificationException.
     */
    private Collection<INServerRequest> removeList = new ArrayList<INServerRequest>();

    public INRequestController() {
        setName(getClass().getSimpleName());
    }

    @Override
    public void run() {
        System.out.println("inceptium Server: Start Request Controller !!!");
        while (!IncServer.StoppingAllProcess.get()) {

            // The lock is held across the whole scan and the removal of flagged requests.
            INBridge.containerINServerRequest.lock();
            try {
                List<INServerRequest> list = INBridge.containerINServerRequest.getRequestList();

                removeList.clear();
                for (INServerRequest request : list) {
                    if (request.isRemoved()) {
                        removeList.add(request);
                        continue;
                    }

                    // A null returned object means the request is pending; if loadObjec fails or
                    // the request type matches no case, the object stays null and the request is
                    // served again on the next pass.
                    if (request.getReturnedObject() == null) {
                        loadObjec(request);
                        request.setRequestPerformed(true);
                    }
                }

                list.removeAll(removeList);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, ex);
            }
            INBridge.containerINServerRequest.unlock();

            try {
                // The pause happens after the unlock, so other threads can reach the container
                // between passes.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(INRequestController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();

        close.set(true);
    }

    /**
     * a web session of the first admin user of the ID (of profile admins or named admin), that lasts seconds (of no ID and no user when the ID does not exist:
     * the register, reset and invite commands close the session they get in any case)
     */
    private INWebSession newAdminSession(String inceptiumID, long seconds) throws SQLException {
        try (Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false)) {
            // Finds the ID record by its inceptiumID column; null means the ID does not exist.
            WebInceptiumID incID = (WebInceptiumID) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebInceptiumID.class, "inceptiumID", inceptiumID);
            if (incID == null) {
                // no such ID: a session of nobody, that the caller may close
                return new INWebSession("", null, null, null, seconds * 1000L);
            }
            // as the login does: the ID's database may not be made yet
            cnn.createStatement().execute("create database if not exists inc_" + incID.getInceptiumID());
            // With limit "1" and ordering by id_WebUsers, the loop runs at most once and returns
            // the first matching admin; with no match, control falls through to return null.
            for (INAbstractRecordObject rec : INFactoryRecords.getNewIstance(cnn).getRecordsObjects(cnn, "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumID)
                    + "' and (user_profile='admins' or user='admin') and record_deleted=false and statusIO<>'DELETED'", "order by id_WebUsers", "1", WebUsers.class)) {
                return INBridge.controllerWebSession.get_new_session(incID, (WebUsers) rec,
                        InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_" + inceptiumID, false, false), IncServer.InceptiumPasswordController, "", seconds * 1000L);
            }
            return null;
        }
    }

    private void loadObjec(INServerRequest req) {
        try {
            // The first parameter is the ID name; for an admin session the second is the length in
            // seconds as text, and bad text makes parseLong throw, which is logged and leaves the
            // request without an object.
            switch (req.getRequest()) {
                case SQLCONNECTION_EVER_OPENED:
                    req.setReturnedObject(InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_" + req.getParameter()[0], false, true));
                    break;
                case SQLCONNECTION_SHEDULER_EVER_OPENED:
                    req.setReturnedObject(InceptiumSQLUtil.getNewCnnOnSchedulerDB(false, 0, true, false, req.getSession()));
                    break;
                case NEW_INWEBSessionAdminUser:
                    req.setReturnedObject(newAdminSession(req.getParameter()[0], Long.parseLong(req.getParameter()[1])));
                    break;
            }
        } catch (Exception e) {
            Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, null, e);
        }
    }
}
