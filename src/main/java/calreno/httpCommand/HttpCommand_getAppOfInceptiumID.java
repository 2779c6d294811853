/*
 * Answers an authorized request with a JSON array of the applications that one inceptium ID offers
 * to the current web user. Each request gets its own executeCommand: the base class authorizes
 * first, then the ID is looked up over a fresh server connection. The result is either every core
 * app, for the ID super with a super user, or the ID's app relations filtered by hidden flag, user
 * profile and group membership. Any request that passes authorization is answered with status 200.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.db.model.app.AppsOfWebInceptiumID;
import com.inceptium.db.model.app.WebInceptiumApp;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.util.INJSonUtility;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class HttpCommand_getAppOfInceptiumID implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_getAppOfInceptiumID() {
        super();
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded", false);
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        // BasicAsyncRequestConsumer buffers the whole request before handle runs; only the request
        // URI is read from it later.
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae, final HttpContext context) throws HttpException, IOException {
        // The shared counter is decremented after handleInternal returns, including after an early
        // return on failed authorization; an exception thrown from handleInternal skips the
        // decrement.
        new executeCommand().handleInternal(request, context, hae);
        IncServer.currentConnectionNum.decrementAndGet();
    }

    private class executeCommand extends executeCommandBase {

        public void handleInternal(final HttpRequest request, final HttpContext context, final HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae);
            // When the base reports no authorization, this method returns without setting a status
            // or submitting anything itself.
            if (!isAutorizzed()) return;
            final HttpResponse response = hae.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

            // A method other than GET, HEAD or POST is only logged; the request is still processed
            // and answered below.
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_getAppOfInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            final INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
            final String session = cpreq.getParamValue("session");
            final String inceptiumid = cpreq.getParamValue("inceptiumid");
            // escape the value before it goes into the SQL literal
            final String safeInceptiumid = inceptiumid == null ? null : inceptiumid.replace("\\", "\\\\").replace("'", "''");
            // Stays empty unless a listing below completes, so an unknown ID or a failed listing
            // gives an empty body.
            String restString = "";
            final NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            // wsession is state inherited from executeCommandBase; the session query parameter is
            // used only in the error text below.
            if (wsession != null) {
                Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);

                // Only the first matching record is used. With the parameter absent,
                // safeInceptiumid is null and string concatenation puts the text null inside the
                // quotes.
                List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='" + safeInceptiumid + "'", "", "100", WebInceptiumID.class);
                if (!listinID.isEmpty()) {
                    WebInceptiumID inid = (WebInceptiumID) listinID.get(0);
                    WebUsers user = wsession.getCurrentWebUser();
                    try {
                        // The ID super, compared ignoring case, lists all core apps only when the
                        // user's super_user is 1; super without that flag falls through to the
                        // relation path.
                        if (inid.getInceptiumID().equalsIgnoreCase("super") && user.getSuper_user() == 1) {
                            List<INAbstractRecordObject> lista = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where coreApp=1", "", "", WebInceptiumApp.class);
                            restString = INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(lista);
                        } else {
                            List<AppsOfWebInceptiumID> appRel = inid._getAppsOfWebInceptiumID();

                            List<WebInceptiumApp> apps = new ArrayList<>();
                            // Each relation that is not hidden has its app class created by
                            // reflection with the no-argument constructor, so the live
                            // notification count is stored on the app record before serialization.
                            appRel.forEach(mom -> {
                                try {
                                    if (!mom.isHideApp()) {
                                        InceptiumApp momapp = (InceptiumApp) Class.forName(mom.getWebInceptiumApp().getCanonicalName()).newInstance();
                                        mom.getWebInceptiumApp().setNumberOfNotification(momapp.getNumberOfNotification(wsession));
                                        // A user whose profile is admins, ignoring case, sees
                                        // every visible app; others see an app only when
                                        // _isInGroup accepts its class's canonical name over the
                                        // session's own SQL connection.
                                        if (user.getUser_profile().equalsIgnoreCase("admins")) {
                                            apps.add(mom.getWebInceptiumApp());
                                        } else {
                                            if (user._isInGroup(momapp.getClass().getCanonicalName(), wsession.getCnn_sql()))
                                                apps.add(mom.getWebInceptiumApp());
                                        }

                                    }
                                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex1) {
                                    // A class that cannot be loaded or created is logged and its
                                    // app left out; the loop continues with the next relation.
                                    Logger.getLogger(HttpCommand_getAppOfInceptiumID.class.getName()).log(Level.SEVERE, null, ex1);
                                }

                            });

                            restString = INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(apps);

                        }

                    } catch (Exception e) {
                        // Any other exception from the listing is logged and leaves restString
                        // empty.
                        Logger.getLogger(HttpCommand_getAppOfInceptiumID.class.getName()).log(Level.SEVERE, null, e);
                    }

                }
                try {
                    // The lookup connection is closed here after either listing path; the group
                    // check above uses the session's connection instead.
                    cnn.close();
                } catch (SQLException ex) {
                    Logger.getLogger(HttpCommand_getAppOfInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
                }

            } else
                restString = "session not exist -> " + session;

            // Unknown sessions, unknown IDs and failed listings all get 200 here, so callers tell
            // them apart by the body.
            response.setStatusCode(HttpStatus.SC_OK);
            final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
            response.setEntity(rest);
            hae.submitResponse(new BasicAsyncResponseProducer(response));
            INBridge.factoryLog.log("get record from  " + conn + " - " + response.toString(), false);
        }
    }
}
