/*
 * Handles an authenticated request that updates one user record belonging to an inceptium ID. The
 * record arrives as Base64-encoded JSON in the jsondata URI parameter. The handler loads the ID
 * named by the inceptiumid parameter and checks whether the session user has the "admins" profile
 * for that ID. Admins may rewrite any existing user of the ID. Other users may change only their
 * own contact fields and password. Every outcome, including a bad payload, is reported as a short
 * text body with status 200, and the database connection is closed in a finally block.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.util.INJSonUtility;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

public class HttpCommand_UpdateUserOfInceptiumID implements HttpAsyncRequestHandler<HttpRequest> {

    private final AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_UpdateUserOfInceptiumID() {
        INBridge.factoryLog.log(this.getClass().getName() + " -> loaded", false);
    }

    // escapes a value placed inside a quoted SQL literal
    private static String escapeSqlValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        // BasicAsyncRequestConsumer buffers the complete request before handle is invoked, so
        // handle always sees the full request line and URI.
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae, final HttpContext context) throws HttpException, IOException {
        // A fresh executeCommand is built per request, so the session state it holds is never
        // shared between concurrent requests. The server-wide counter is decremented only after
        // handleInternal returns normally, including its early return on failed authorization; an
        // exception thrown from handleInternal skips the decrement.
        new executeCommand().handleInternal(request, context, hae);
        IncServer.currentConnectionNum.decrementAndGet();
    }//fine handle

    private class executeCommand extends executeCommandBase {

        @Override
        public void handleInternal(final HttpRequest request, final HttpContext context, final HttpAsyncExchange hae) throws HttpException, IOException {
            // wsession and isAutorizzed() are read only after this call, so it must stay first.
            super.handleInternal(request, context, hae);
            if (!isAutorizzed()) {
                return;
            }
            final HttpResponse response = hae.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            // Unsupported methods are only logged at SEVERE level; processing then continues
            // exactly as for GET, HEAD or POST.
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_UpdateUserOfInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
            final String session = cpreq.getParamValue("session");
            final String inceptiumid = cpreq.getParamValue("inceptiumid");
            final String jsonUser = cpreq.getNoNullParamValue("jsondata");
            String restString = "";
            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            // Without a session the reply is the text "session not exist -> " followed by the raw
            // session parameter.
            if (wsession != null) {
                Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
                try {
                // Up to 100 matching rows are requested, but only the first one is used. If
                // nothing matches, restString stays empty and the client receives an empty 200
                // body.
                List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='" + escapeSqlValue(inceptiumid) + "'", "", "100", WebInceptiumID.class);
                if (!listinID.isEmpty()) {
                    WebInceptiumID inid = (WebInceptiumID) listinID.get(0);
                    WebUsers adminuser = inid._getWebUser(wsession.getCurrentWebUserStr());
                    // A null adminuser, meaning the session user is not a user of this ID, falls
                    // into the non-admin branch below rather than being rejected here.
                    if (adminuser != null && adminuser.getUser_profile().equalsIgnoreCase("admins")) {
                        WebUsers usertemp = new WebUsers();
                        // An invalid Base64 string throws IllegalArgumentException and malformed
                        // JSON throws JSONException; both are caught below and turned into
                        // "INVALID JSONDATA".
                        INJSonUtility.getNewInstance().setObjectFromJsonString(usertemp, WebUsers.class, new String(Base64.getDecoder().decode(jsonUser)));
                        // The target is looked up by the user name inside the decoded record, and
                        // only among the users of this inceptium ID.
                        WebUsers us = inid._getWebUser(usertemp.getUser());
                        if (us != null) {
                            //facciamo update della password sha
                            String oldPW = us.getPassword();
                            String newPW = usertemp.getPassword();
                            usertemp.setSql_connection(cnn);  //serve ?
                            usertemp.setWeb_Session(wsession);  //sevre ?
                            // The stored password is restored first, and only then is the
                            // submitted plain value handed to _setPasswordSHA; this keeps that
                            // order between the two setters.
                            usertemp.setPassword(oldPW);
                            usertemp._setPasswordSHA(newPW);
                            // The decoded record usertemp is what gets written, not the stored
                            // record us, so every field from the payload replaces the stored
                            // values.
                            usertemp.updateCurrentIDToDB(true);
                            restString = "UPDATE SUCCESSFUL";
                            INBridge.factoryLog.log("update user -> " + usertemp.getUser() + " from [" + wsession.getCurrentWebUserStr() + "] " + conn + " - " + response.toString());
                        } else {
                            restString = "USER NOT EXISTS";
                        }
                    } else {
                        //non è un admins
                        //posso inserire solo il record i cui dati login si corrispondono
                        WebUsers usertemp = new WebUsers();
                        INJSonUtility.getNewInstance().setObjectFromJsonString(usertemp, WebUsers.class, new String(Base64.getDecoder().decode(jsonUser)));
                        WebUsers us = inid._getWebUser(usertemp.getUser());
                        if (us != null) {
                            //user corretto da modificare
                            if (usertemp.getUser().equalsIgnoreCase(wsession.getCurrentWebUserStr())) {
                                //la corrispondenza è corretta
                                String oldPW = us.getPassword();
                                String newPW = usertemp.getPassword();
                                // Only email, name, surname, phone number, photo and password are
                                // copied onto the stored record; every other stored field is kept
                                // as it is.
                                us.setUser_email(usertemp.getUser_email());
                                us.setUser_name(usertemp.getUser_name());
                                us.setUser_surname(usertemp.getUser_surname());
                                us.setUser_phone_number(usertemp.getUser_phone_number());
                                us.setUser_photo(usertemp.getUser_photo());
                                us.setPassword(oldPW);
                                us._setPasswordSHA(newPW);
                                us.setWeb_Session(wsession);
                                us.updateCurrentIDToDB(true);
                                restString = "UPDATE SUCCESSFUL";
                                INBridge.factoryLog.log("update user -> " + usertemp.getUser() + " from [" + wsession.getCurrentWebUserStr() + "] " + conn + " - " + response.toString());
                            } else {
                                //non è un admins e tenta di modificare un altro utente
                                restString = "ONLY ADMIN USERS CAN CHANGE RECORD";
                            }
                        } else {
                            restString = "USER NOT EXISTS";
                        }
                    }
                }
                } catch (IllegalArgumentException | JSONException ex) {
                    //jsondata assente o non e il base64 di un record JSON
                    restString = "INVALID JSONDATA";
                } finally {
                // The connection is closed on every path through the try block, including a
                // not-found ID and the catch above.
                try {
                    cnn.close();
                } catch (SQLException ex) {
                    Logger.getLogger(HttpCommand_UpdateUserOfInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
                }
                }
            } else {
                restString = "session not exist -> " + session;
            }
            // The status is 200 even for failure messages, so clients must inspect the body text
            // to learn the outcome.
            response.setStatusCode(HttpStatus.SC_OK);
            final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
            response.setEntity(rest);
            hae.submitResponse(new BasicAsyncResponseProducer(response));
        }
    }
}
