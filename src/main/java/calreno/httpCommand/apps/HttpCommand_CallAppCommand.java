/*
 * Forwards a web request to the app currently selected in the caller's session. Each request runs
 * on a fresh executeCommand, which reads inceptiumid after the base handler and authorization
 * check and looks up the matching WebInceptiumID over a service connection. If a row exists and
 * the session has a current app, it hands the ID, the parsed parameters, the response and the
 * session to INRequestFromWeb.execute, with a timeout taken from IncServer.preferences. Other
 * outcomes set fixed text/json bodies with status 401, 202 or 501, and the service connection is
 * closed before the response is submitted.
 */
package calreno.httpCommand.apps;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.app.INRequestFromWeb;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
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

public class HttpCommand_CallAppCommand implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_CallAppCommand() {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    /**
     * A BasicAsyncRequestConsumer buffers the full request, so handle sees it complete.
     */
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    /**
     * A new executeCommand handles each request, then the shared IncServer.currentConnectionNum is
     * decremented whether or not the request was authorized.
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
            // The base handler runs first, because isAutorizzed() and this.wsession are read only
            // after it.
            super.handleInternal(request, context, hae);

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
                    Logger.getLogger(HttpCommand_CallAppCommand.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // cpreq is later passed whole to execute, so any command-specific query parameters
            // reach the app without being read here.
            final INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());

            final String inceptiumID = cpreq.getParamValue("inceptiumid");

            final String user = cpreq.getParamValue("user");

            final String session = cpreq.getParamValue("session");
            

            final NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);

            // This connection is used only for the ID lookup and is closed in the finally block,
            // even if the lookup throws.
            Connection cnn_service = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
            try {

            // Backslashes and single quotes are doubled inside the quoted clause, so O'Neil
            // becomes O''Neil. A null from getParamValue becomes the text null through
            // String.valueOf.
            final List<INAbstractRecordObject> list = INFactoryRecords.getNewIstance(cnn_service).getRecordsObjects(cnn_service, "where inceptiumID='" + String.valueOf(inceptiumID).replace("\\", "\\\\").replace("'", "''") + "'", "", "", WebInceptiumID.class);

            if (list.size() > 0) {//l'inceptium id è autorizzato ad usare l'app

                // Only the first matching row is used.
                final WebInceptiumID incID = (WebInceptiumID) list.get(0);

                // Without a current app in the session, the request gets 202 with "INCEPTIUM APP
                // NOT LOAD" instead of being forwarded.
                if (this.wsession.getCurrentApp() != null) { //in questa sessione è stata selezionata l'app:

                    final INRequestFromWeb req = new INRequestFromWeb();

                    // execute receives this response object to write into. The timeout is the
                    // preference value in seconds times 1000, so 30 becomes 30000.
                    boolean resquest_rest = req.execute(incID, cpreq, response, this.wsession, IncServer.preferences.getWebRequestCommandTimeOutInSecond() * 1000);

                    // Only a false result replaces the response with 501 and the body
                    // SC_NOT_IMPLEMENTED; on true, the response is left as execute set it.
                    if (!resquest_rest) {
                        response.setStatusCode(HttpStatus.SC_NOT_IMPLEMENTED);

                        final NStringEntity rest = new NStringEntity("SC_NOT_IMPLEMENTED", ContentType.create("text/json", "UTF-8"));

                        response.setEntity(rest);
                    }

                } else {
                    response.setStatusCode(HttpStatus.SC_ACCEPTED);

                    final NStringEntity rest = new NStringEntity("INCEPTIUM APP NOT LOAD", ContentType.create("text/json", "UTF-8"));

                    response.setEntity(rest);
                }
            } else {
                // An ID with no matching row gets 401 with the body UNAUTHORIZED.
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                final NStringEntity rest = new NStringEntity("UNAUTHORIZED", ContentType.create("text/json", "UTF-8"));
                response.setEntity(rest);
            }
            } finally {
                // A failure to close is only logged and leaves the response as built.
                try {
                    cnn_service.close();
                } catch (SQLException ex) {
                    Logger.getLogger(HttpCommand_CallAppCommand.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Every path past the authorization check submits here, after the service connection
            // has been closed.
            hae.submitResponse(new BasicAsyncResponseProducer(response));
        }

    }
}
