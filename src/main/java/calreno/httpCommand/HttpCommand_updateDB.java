/*
 * Starts a background database update for every app linked to an Inceptium ID and answers with the
 * ID of the task doing it. Each request gets a fresh executeCommand. It reads inceptiumid and
 * session from the query string and looks the ID up over a service connection. If a WebInceptiumID
 * row matches, it registers an INTask under the session that runs IncServer.updateDB and then
 * IncServer.createRelationShip for each app against the database inc_<id>. The service connection
 * is closed before the response is submitted, so the task opens its own connection, and an unknown
 * ID gets 401 with body UNAUTHORIZED.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.task.INTASK_STATUS;
import com.inceptium.core.task.INTask;
import com.inceptium.core.task.INTaskInterface;
import com.inceptium.db.model.app.WebInceptiumApp;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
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

public class HttpCommand_updateDB implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_updateDB() {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    /**
     * A BasicAsyncRequestConsumer buffers the whole request, so handle receives it complete; only
     * the request-line URI is read from it afterwards.
     */
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    /**
     * Runs the command on a new executeCommand per request, so the base-class state such as
     * wsession is not shared between requests. It then decrements the shared
     * IncServer.currentConnectionNum once handleInternal returns, whether or not the request was
     * authorized.
     */
    @Override
    public void handle(final HttpRequest request,
            final HttpAsyncExchange hae,
            final HttpContext context) throws HttpException, IOException {

        new executeCommand().handleInternal(request, context, hae);
        /*
        decrementa i conteggi
         */
        IncServer.currentConnectionNum.decrementAndGet();

    }

    private class executeCommand extends executeCommandBase {

        @Override
        public void handleInternal(
                final HttpRequest request,
                final HttpContext context,
                final HttpAsyncExchange hae) throws HttpException, IOException {

            // The base handler must run first, because isAutorizzed() is read only after it.
            super.handleInternal(request, context, hae);

            // An unauthorized request leaves this method without a status, entity or response
            // submission being done here.
            if (!isAutorizzed()) {
                return;
            }

            final HttpResponse response = hae.getResponse();

            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);

            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method
                            + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_updateDB.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Parameters come only from the request-line URI; a POST body is not read by this
            // method.
            final INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());

            final String inceptiumID = cpreq.getParamValue("inceptiumid");

            final String user = cpreq.getParamValue("user");

            final String session = cpreq.getParamValue("session");

            final String classapp = cpreq.getParamValue("classapp");

            final NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);

            // This service connection serves only the ID lookup, and the finally block below
            // closes it even if the lookup throws.
            Connection cnn_services = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
            try {

            // Backslashes and single quotes are doubled before the value goes inside the quoted
            // where clause, so O'Neil becomes O''Neil. If getParamValue returns null,
            // String.valueOf turns it into the text null and the clause becomes where
            // inceptiumID='null'.
            final List<INAbstractRecordObject> list = INFactoryRecords.getNewIstance(cnn_services).getRecordsObjects(cnn_services, "where inceptiumID='" + String.valueOf(inceptiumID).replace("\\", "\\\\").replace("'", "''") + "'", "", "", WebInceptiumID.class);

            // Only the first matching row is used; when no row matches, the request is answered
            // with 401.
            if (list.size() > 0) {
                final WebInceptiumID incID = (WebInceptiumID) list.get(0);
                // The app list is fetched on the request thread, before the task exists, and the
                // task closure captures it.
                final List<WebInceptiumApp> listaapp = incID._getAppsOfInceptiumID();

                // The task is registered under the session value with the name UpdateDB, and
                // getMaxTimeToRunInSecond reports a limit of 120 seconds to the task container.
                INTask task = INBridge.containerINWebTask.getNewTask(session, new INTaskInterface() {
                    @Override
                    public void Run(INTask task) {
                        task.setCurrentStatus(INTASK_STATUS.TASK_RUNNING);

                        // The task opens its own connection to the database inc_ plus the ID, so
                        // inceptiumid=acme gives inc_acme. It cannot reuse cnn_services, because
                        // that connection is closed in the finally block as soon as handleInternal
                        // leaves the try.
                        final Connection cnn_mom = InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_" + inceptiumID, false, false);

                        // For each app, updateDB runs before createRelationShip on the same
                        // connection and task, so relationships are created after that app's
                        // update call.
                        for (WebInceptiumApp app : listaapp) {
                            IncServer.updateDB(INBridge.containerINBaseRecordClass, cnn_mom, "inc_" + inceptiumID, task, app.getCanonicalName(), true);
                            IncServer.createRelationShip(INBridge.containerINBaseRecordClass, cnn_mom, "inc_" + inceptiumID, task, app.getCanonicalName(), true);
                        }

                        // TASK_END is set only while the status is still TASK_RUNNING, so a
                        // different status set on the task during the loop is kept.
                        if (task.getCurrentStatus() == INTASK_STATUS.TASK_RUNNING) {
                            task.setCurrentStatus(INTASK_STATUS.TASK_END);
                        }
                        try {
                            cnn_mom.close();
                        } catch (SQLException ex) {
                            Logger.getLogger(HttpCommand_updateDB.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    @Override
                    public int getMaxTimeToRunInSecond() {

                        return 120;
                    }
                }, "UpdateDB");
                task.start();
                // The response body is the task ID string, sent as text/json in UTF-8; no status
                // code is set explicitly on this path.
                final NStringEntity rest = new NStringEntity(task.getTaskID(), ContentType.create("text/json", "UTF-8"));

                response.setEntity(rest);

            } else {
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                final NStringEntity rest = new NStringEntity("UNAUTHORIZED", ContentType.create("text/json", "UTF-8"));
                response.setEntity(rest);
            }
            } finally {
                // A failure to close is only logged and does not change the response already
                // built.
                try {
                    cnn_services.close();
                } catch (SQLException ex) {
                    Logger.getLogger(HttpCommand_updateDB.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Both the task-ID path and the 401 path reach this submit after the service
            // connection has been closed.
            hae.submitResponse(new BasicAsyncResponseProducer(response));

            INBridge.factoryLog.log("serving info server at " + conn + " - " + response.toString());

        }
    }
}
