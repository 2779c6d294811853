/*
 * Holds one user's session state on an Inceptium ID: the user, a database connection, the current
 * app, a translator and the file stores made during the session. Liveness is computed each time
 * from the open flag and the time of last access, and no timer is involved. update_session pushes
 * the access time forward and copies it to the session's WebRecordSession row. close() clears the
 * flag, asks the shared controller to drop the session and mark its row closed, and then closes
 * the connection.
 */
package com.inceptium.core.websession;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.session.WebRecordSession;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.webfilestore.WebFileStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The session of a user of an Inceptium ID: its connection on the ID's database, its app, its file stores.
 * It is open until it is closed or until timeout ms pass without a request.
 */
public class INWebSession {

    private final String ID_Session;
    private final WebInceptiumID inceptiumID;
    private WebUsers currentWebUser;
    private Connection cnn_sql;
    private InceptiumApp currentApp;
    private Object translator;
    private final long timeout;
    /**
     * Volatile because isOpen and update_session may run on different request threads and must see
     * the latest access time.
     */
    private volatile long time_last_access = System.currentTimeMillis();
    private volatile boolean open = true;
    private final Map<String, WebFileStore> webFileStores = new LinkedHashMap<>();

    public INWebSession(String ID_Session, WebInceptiumID inceptiumID, WebUsers currentWebUser, Connection cnn_sql, long timeout) {
        this.ID_Session = ID_Session;
        this.inceptiumID = inceptiumID;
        this.currentWebUser = currentWebUser;
        this.cnn_sql = cnn_sql;
        this.timeout = timeout;
    }

    public String getID_Session() {
        return ID_Session;
    }

    public WebInceptiumID getInceptiumID() {
        return inceptiumID;
    }

    public WebUsers getCurrentWebUser() {
        return currentWebUser;
    }

    public void setCurrentWebUser(WebUsers currentWebUser) {
        this.currentWebUser = currentWebUser;
    }

    public String getCurrentWebUserStr() {
        return currentWebUser == null ? "" : currentWebUser.getUser();
    }

    public Connection getCnn_sql() {
        return cnn_sql;
    }

    public void setCnn_sql(Connection cnn_sql) {
        this.cnn_sql = cnn_sql;
    }

    public InceptiumApp getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(InceptiumApp currentApp) {
        this.currentApp = currentApp;
    }

    public void setTranslator(Object translator) {
        this.translator = translator;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getTime_last_access() {
        return time_last_access;
    }

    public boolean isOpen() {
        // For example, with a timeout of 1,800,000 ms the session stops being open 30 minutes
        // after the last update_session call; a timeout of 0 or less means it is never open.
        return open && System.currentTimeMillis() - time_last_access < timeout;
    }

    /**
     * the session goes on: a new time of last access, also on its record
     */
    public void update_session(Connection cnn) {
        // The time in memory is updated first, so the session stays alive even when no record is
        // found.
        time_last_access = System.currentTimeMillis();
        // The row is looked up through the connection passed in, so that connection must reach the
        // database that holds the WebRecordSession rows.
        WebRecordSession rec = (WebRecordSession) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebRecordSession.class, "sessionID", ID_Session);
        if (rec != null) {
            rec.setTime_last_access(time_last_access);
            // The open flag is written as well, so a session closed in memory is also stored as
            // closed.
            rec.setOpen(open);
            rec.updateCurrentIDToDB(true);
        }
    }

    public void close() {
        // The flag is cleared before removal, so isOpen turns false at once for any thread that
        // still holds this object.
        open = false;
        INBridge.controllerWebSession.removeSession(this);
        try {
            if (cnn_sql != null) {
                // Records bound to this connection get a new connection from INBaseRecord.cnn()
                // once it is closed.
                cnn_sql.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(INWebSession.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public synchronized WebFileStore getNewWebFileStore(String boxPosition, String fileName) {
        WebFileStore store = new WebFileStore(this, boxPosition, fileName);
        // Stores are kept by their id so that getWebFileStore can find them on later requests in
        // the same session.
        webFileStores.put(store.getId(), store);
        return store;
    }

    public synchronized WebFileStore getWebFileStore(String id) {
        return webFileStores.get(id);
    }
}
