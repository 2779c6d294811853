/*
 * Deletes one message of a WebInceptiumID record on behalf of the session's current web user and
 * answers with the deletion status as text. After the base class authorizes the request, the
 * session and inceptiumid parameters locate the record. deleteMessageByID then runs with
 * id_web_message and the current user, and that user's connection time is refreshed and written
 * back. Every submitted answer has status 200: the status text, a note naming an unknown session,
 * or an empty body when no record matches. Exceptions are not caught here and propagate out of
 * handle.
 */
package calreno.httpCommand.messages;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.SQL_EXECUTE_STATUS;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import libreriacpsoft.FunzioniVarie;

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

public class HttpCommand_DeleteMessageByID implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_DeleteMessageByID() {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest hr, final HttpContext hc)
            throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(HttpRequest hr, HttpAsyncExchange hae, HttpContext context) throws HttpException, IOException {

        // One executeCommand runs for each request; the connection count drops after
        // handleInternal returns normally.
        executeCommand command = new executeCommand();
        command.handleInternal(hr, context, hae);

        IncServer.currentConnectionNum.decrementAndGet();

    }

    private class executeCommand extends executeCommandBase {

        @Override
        public void handleInternal(HttpRequest ri, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException {

            // Must come before everything else, since isAutorizzed reports what the base call
            // decided.
            super.handleInternal(ri, context, hae);
            if (!isAutorizzed()) {
                return;
            }

            HttpResponse response = hae.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);

            // Only logged; the request is still processed.
            final String method = ri.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_DeleteMessageByID.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            INHttpRequestParams cpreq = new INHttpRequestParams(ri.getRequestLine().getUri());

            String session = cpreq.getParamValue("session");
            String inceptiumid = cpreq.getParamValue("inceptiumid");
            String id_web_message = cpreq.getParamValue("id_web_message");
            String restString = "";
            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            // A null session means the id is unknown; no database connection is opened then.
            INWebSession wsession = INBridge.controllerWebSession.getSession(session);
            if (wsession != null) {
                Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);
                // inceptiumid is passed through AggiungiApostrofo before it is placed in quotes;
                // at most 100 rows are read and only the first is used.
                List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumid) + "'", "", "100", WebInceptiumID.class);
                if (!listinID.isEmpty()) {
                    WebInceptiumID inid = (WebInceptiumID) listinID.get(0);
                    // The current user's string is passed along with the message id, and the
                    // returned status becomes the body below.
                    SQL_EXECUTE_STATUS rest = inid.deleteMessageByID(id_web_message, wsession.getCurrentWebUserStr());
                    // Looked up after the delete, whatever its status. When the user is found,
                    // time_connected is set to now and the record is written with
                    // updateCurrentIDToDB(true). A missing user leaves the status answer
                    // unchanged.
                    WebUsers u = inid._getWebUser(wsession.getCurrentWebUserStr());
                    if (u != null) {
                        u.setTime_connected(System.currentTimeMillis());
                        u.updateCurrentIDToDB(true);
                    }
                    restString = rest.toString();
                }
            } else {
                restString = "session not exist -> " + session;
            }
            // Status 200 is used for every branch, an unknown session or no matching record
            // included.
            response.setStatusCode(HttpStatus.SC_OK);
            NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
            response.setEntity(rest);
            // Submitting the producer completes the asynchronous exchange.
            hae.submitResponse(new BasicAsyncResponseProducer(response));
        }
    }
}
