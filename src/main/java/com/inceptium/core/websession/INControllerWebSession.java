package com.inceptium.core.websession;

import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.security.INConvalidAuth;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.session.WebRecordSession;
import com.inceptium.db.model.user.WebUsers;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The open web sessions of the server; each one also has its WebRecordSession row in the server database, so that
 * a restarted server finds it again.
 */
public class INControllerWebSession {

    /**
     * Reset to the map size after every change, so it can be read without the lock.
     */
    public final AtomicInteger currentOpenSession = new AtomicInteger(0);
    /**
     * Insertion order, so a lookup by user with an empty id returns the earliest matching session.
     */
    private final Map<String, INWebSession> sessions = new LinkedHashMap<>();

    /**
     * Drops closed or timed-out sessions from memory only. Their records are left as they are.
     */
    private synchronized void removeExpired() {
        // Iterates a copy so that removing from the map does not break the loop.
        for (INWebSession ws : new ArrayList<>(sessions.values())) {
            if (!ws.isOpen()) {
                sessions.remove(ws.getID_Session());
            }
        }
        currentOpenSession.set(sessions.size());
    }

    /**
     * Called from INWebSession.close. The record is marked closed on the server database through
     * its own connection, which is closed here.
     */
    synchronized void removeSession(INWebSession ws) {
        sessions.remove(ws.getID_Session());
        currentOpenSession.set(sessions.size());
        Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false);
        WebRecordSession rec = (WebRecordSession) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebRecordSession.class, "sessionID", ws.getID_Session());
        if (rec != null) {
            rec.setOpen(false);
            rec.updateCurrentIDToDB(true);
        }
        close(cnn);
    }

    /**
     * @return the open session, null when it is unknown, closed or expired
     */
    public synchronized INWebSession getSession(String sessionId) {
        removeExpired();
        // Expired sessions were dropped just above, so one past its timeout is never returned.
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /**
     * @return the session sessionId of that user, or, when sessionId is "", a session of that user; null if none
     */
    public synchronized INWebSession getSessionOfUser(String user, String inceptiumID, String sessionId) {
        removeExpired();
        for (INWebSession ws : sessions.values()) {
            // User and ID are compared ignoring case. A null or empty sessionId matches any
            // session of that user, and a null user matches nothing.
            if (ws.getCurrentWebUserStr().equalsIgnoreCase(user) && ws.getInceptiumID().getInceptiumID().equalsIgnoreCase(inceptiumID)
                    && (sessionId == null || sessionId.isEmpty() || ws.getID_Session().equals(sessionId))) {
                return ws;
            }
        }
        return null;
    }

    /**
     * @return the session sessionId of the user read back from its record when it is still open, null otherwise
     */
    public synchronized INWebSession getSessionFromDB(WebInceptiumID incID, WebUsers webUser, Connection cnn, INConvalidAuth passwordController, String sessionId) {
        if (webUser == null || sessionId == null || sessionId.isEmpty()) {
            return null;
        }
        // The record lives on the server database, not on cnn, which becomes the session's
        // connection.
        Connection cnn_server = InceptiumSQLUtil.getNewCnnOnIncServer(false);
        WebRecordSession rec = (WebRecordSession) INFactoryRecords.getNewIstance(cnn_server).getSingleRecordObject(cnn_server, WebRecordSession.class, "sessionID", sessionId);
        close(cnn_server);
        // The record must exist, be open, belong to the same user and ID (ignoring case) and be
        // within its timeout since its last access. With a 1800000 ms timeout, a last access 31
        // minutes ago gives null.
        if (rec == null || !rec.isOpen() || !rec.getUser().equalsIgnoreCase(webUser.getUser())
                || !rec.getInceptiumID().equalsIgnoreCase(incID.getInceptiumID())
                || System.currentTimeMillis() - rec.getTime_last_access() >= rec.getTimeout()) {
            return null;
        }
        // The rebuilt session keeps the stored timeout, but its last access restarts at now.
        INWebSession ws = new INWebSession(sessionId, incID, webUser, cnn, rec.getTimeout());
        sessions.put(sessionId, ws);
        currentOpenSession.set(sessions.size());
        return ws;
    }

    /**
     * opens a new session of the user
     *
     * @param sessionId the id of the new session ("" = a new one)
     * @param timeout ms without requests after which it ends (0 = the sessionDuration of the settings, in seconds)
     */
    public synchronized INWebSession get_new_session(WebInceptiumID incID, WebUsers webUser, Connection cnn, INConvalidAuth passwordController, String sessionId, long timeout) {
        removeExpired();
        // An empty or null id gets a fresh 32-hex-digit UUID.
        String id = sessionId == null || sessionId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : sessionId;
        // A timeout of 0 or less falls back to the settings, given in seconds: 1800 gives 1800000
        // ms.
        long duration = timeout > 0 ? timeout : IncServer.preferences.getSessionDuration() * 1000L;
        INWebSession ws = new INWebSession(id, incID, webUser, cnn, duration);
        // A session with the same id replaces the earlier one in memory.
        sessions.put(id, ws);
        currentOpenSession.set(sessions.size());
        Connection cnn_server = InceptiumSQLUtil.getNewCnnOnIncServer(false);
        WebRecordSession rec = new WebRecordSession();
        rec.setSql_connection(cnn_server);
        rec.setSessionID(id);
        rec.setInceptiumID(incID.getInceptiumID());
        // A null user is stored as "". incID must not be null.
        rec.setUser(webUser == null ? "" : webUser.getUser());
        rec.setTime_start(System.currentTimeMillis());
        rec.setTime_last_access(System.currentTimeMillis());
        rec.setTimeout(duration);
        rec.setOpen(true);
        rec.addToDB();
        close(cnn_server);
        return ws;
    }

    /**
     * Close errors are only printed, so the caller carries on.
     */
    private static void close(Connection cnn) {
        try {
            if (cnn != null) {
                cnn.close();
            }
        } catch (SQLException ex) {
            System.err.println("INControllerWebSession -> " + ex.getMessage());
        }
    }
}
