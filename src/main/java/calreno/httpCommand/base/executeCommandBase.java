/*
 * Shared front half of the HTTP command handlers. It counts the request, adds a permissive CORS
 * header, rejects methods other than GET, HEAD and POST with 501, and decides whether the caller
 * is authorized. With search_session on (the default), it finds the web session in memory or
 * rebuilds it from the database, refreshes its SQL connection, records the current app and marks
 * the session as used. With it off, it checks inceptiumid, user and password instead. Subclasses
 * call handleInternal first and stop when isAutorizzed is false, since a response has already been
 * submitted by then.
 */
package calreno.httpCommand.base;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.session.WebRecordSession;
import com.inceptium.db.model.user.WebUsers;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class executeCommandBase {

    /**
     * Reset to false at the start of each handleInternal call and set true only by an open,
     * matching session or by a passed credential check.
     */
    private boolean autorizzed = false;
    /**
     * Chooses between session lookup and credential check, so it must be set before handleInternal
     * runs.
     */
    private boolean search_session = true;
    /**
     * Public so subclasses and their tasks can use the session found here; it stays null on the
     * credential path.
     */
    public INWebSession wsession = null;

    public boolean isSearch_session() {
        return search_session;
    }

    public void setSearch_session(boolean search_session) {
        this.search_session = search_session;
    }

    public boolean isAutorizzed() {
        return autorizzed;
    }

    public void setAutorizzed(boolean autorizzed) {
        this.autorizzed = autorizzed;
    }

    /**
     * Counts the request and the open connection, first clamping a negative connection count to
     * zero: a count of -2 becomes 0 and then 1, not -1. HttpCommand_loadapp.handle decrements it
     * again when done.
     */
    public executeCommandBase() {
        IncServer.RequestCounter.addAndGet(1);
        if (IncServer.currentConnectionNum.get() < 0) {
            IncServer.currentConnectionNum.set(0);
        }
        IncServer.currentConnectionNum.addAndGet(1);
    }

    public void handleInternal(
            final HttpRequest request,
            final HttpContext context,
            final HttpAsyncExchange hae) throws HttpException, IOException {
        autorizzed = false;
        final HttpResponse response = hae.getResponse();
        HttpInetConnection connection
                = (HttpInetConnection) context.getAttribute(
                        ExecutionContext.HTTP_CONNECTION);

        // Added before any branch, so the 501, 401 and time-out answers carry it too.
        response.addHeader("Access-Control-Allow-Origin", "*");
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            try {
                throw new MethodNotSupportedException(method + " method not supported");
            } catch (MethodNotSupportedException ex) {
                Logger.getLogger(executeCommandBase.class.getName()).log(Level.SEVERE, null, ex);
                // autorizzed is still false here, which is how the subclass knows to stop.
                submitNotImplemented(response, hae, ex);
                return;
            }
        }
        //-----------------------------------------------------------------------------------------
        INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
        String inceptiumID = cpreq.getNoNullParamValue("inceptiumid");
        String user = cpreq.getNoNullParamValue("user");
        String password = cpreq.getNoNullParamValue("password");
        String session = cpreq.getNoNullParamValue("session");

        //--------------------------------------------------------------------------------------------
        if (search_session) {
            if (session != null) {
                WebInceptiumID incID = null;
                WebUsers webUser = null;
                // First tries the live in-memory session for this user, instance and session ID.
                wsession = INBridge.controllerWebSession.getSessionOfUser(user, inceptiumID, session);
                if (wsession == null) {
                    // No session in memory, so it looks up the instance record by inceptiumid over
                    // a service connection. It then tries to rebuild the session from that
                    // instance's database. For inceptiumid 42 and user u1, that database is
                    // inc_42, opened as user_u1.
                    Connection cnn_on_Services = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
                    incID = (WebInceptiumID) INFactoryRecords.getNewIstance(cnn_on_Services).getSingleRecordObject(cnn_on_Services, WebInceptiumID.class, "inceptiumID",
                            inceptiumID);

                    if (incID != null) {
                        webUser = incID._getWebUser(user);
                        Connection cnn_on_inc_user = InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_" + inceptiumID, false, false, "user_" + user);
                        wsession = INBridge.controllerWebSession.getSessionFromDB(incID, webUser, cnn_on_inc_user, IncServer.InceptiumPasswordController, session);
                        // The per-user connection is closed only when no session was rebuilt;
                        // otherwise it stays open, having been passed to getSessionFromDB along
                        // with the session.
                        if (wsession == null && cnn_on_inc_user != null) {
                            try {
                                cnn_on_inc_user.close();
                            } catch (SQLException ex) {
                                Logger.getLogger(executeCommandBase.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                    }
                    // The service connection is closed whether or not the instance record was
                    // found.
                    try {
                        cnn_on_Services.close();
                    } catch (SQLException ex) {
                        Logger.getLogger(executeCommandBase.class.getName()).log(Level.SEVERE, null, ex);
                    }

                } else {
                    try {

                        // A cached session may hold a closed connection; it is replaced by a fresh
                        // one on the same instance database and user.
                        if (wsession.getCnn_sql().isClosed()) {
                            wsession.setCnn_sql(InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_" + inceptiumID, false, false, "user_" + user));
                        }
                    } catch (SQLException ex) {
                        Logger.getLogger(executeCommandBase.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    //-> salvo l'app corrente nel record di sessione
                    if (wsession.getCurrentApp() != null) {
                        // Uses its own service connection, closed right after, and writes the
                        // app's canonical name only when a record exists for this session ID.
                        Connection cnn_service = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
                        WebRecordSession current_record = (WebRecordSession) INFactoryRecords.getNewIstance(wsession).getSingleRecordObject(cnn_service,
                                WebRecordSession.class, "sessionID", session);
                        if (current_record != null) {
                            current_record.setClass_current_app(wsession.getCurrentApp().getClass().getCanonicalName());
                            current_record.updateCurrentIDToDB(true);
                        }
                        try {
                            cnn_service.close();
                        } catch (SQLException ex) {
                            Logger.getLogger(executeCommandBase.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                //------------------------------------------------------------------
                if (wsession != null) {
                    // The ID match ignores case, and even a matching session authorizes only while
                    // isOpen is true.
                    if (wsession.getID_Session().equalsIgnoreCase(session)) {
                        autorizzed = wsession.isOpen();
                    }
                    //UTENTE SUPER: APRO UNA NUOVA CONNESSIONE SUL SERVER
                    if (webUser != null && inceptiumID.equalsIgnoreCase("super")) {
                        // webUser is set only on the database-restore path, so a session found in
                        // memory never gets the super connection here.
                        if (webUser.getSuper_user() == 1) {
                            wsession.setCnn_sql(InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true));
                        }
                    }
                } else {
                    autorizzed = false;
                }
                if (autorizzed) {
                    // Marks the session as used through a short-lived service connection, and only
                    // after authorization succeeded.
                    Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
                    wsession.update_session(cnn);
                    try {
                        cnn.close();
                    } catch (SQLException ex) {
                        Logger.getLogger(executeCommandBase.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        //-------------------------------------------------------------------------------
        if (!autorizzed) {
            // The credential check runs only when session lookup is switched off; with it on, a
            // missing or closed session is final.
            if (!this.isSearch_session()) {
                Connection cnn_on_Services = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
                autorizzed = INBridge.convalidAuth.isAuthorized(inceptiumID, user, password, cnn_on_Services);
                try {
                    cnn_on_Services.close();
                } catch (SQLException ex) {
                    Logger.getLogger(executeCommandBase.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (!autorizzed) {
                    //---------------------------------------------------------------------
                    response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                    NStringEntity rest = new NStringEntity("UNAUTHORIZED", ContentType.create("text/json", "UTF-8"));
                    response.setEntity(rest);
                    hae.submitResponse(new BasicAsyncResponseProducer(response));
                    return;

                }
            } else {
                //---------------------------------------------------------------------
                response.setStatusCode(HttpStatus.SC_OK);
                NStringEntity rest = new NStringEntity("UNAUTHORIZED - SESSION TIME OUT OR NOT FOUND", ContentType.create("text/json", "UTF-8"));
                response.setEntity(rest);
                hae.submitResponse(new BasicAsyncResponseProducer(response));
                return;
            }
        }
    }

    /**
     * answers 501 to a request whose method is not GET, HEAD or POST
     */
    protected static void submitNotImplemented(HttpResponse response, HttpAsyncExchange hae, MethodNotSupportedException ex) {
        response.setStatusCode(HttpStatus.SC_NOT_IMPLEMENTED);
        // The exception message becomes the body, for example "PUT method not supported".
        response.setEntity(new NStringEntity(ex.getMessage(), ContentType.create("text/json", "UTF-8")));
        hae.submitResponse(new BasicAsyncResponseProducer(response));
    }

}
