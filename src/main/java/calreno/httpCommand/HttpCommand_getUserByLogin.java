/*
 * Answers an HTTP request with the JSON of one web user, found by login inside the record whose
 * inceptiumID matches a query parameter. The async server first calls processRequest to buffer the
 * request, then handle, which runs a fresh executeCommand and then lowers the server's shared
 * connection counter. executeCommand lets its base class authorize first. It then reads session,
 * inceptiumid and user_login from the URI query, resolves the session and loads the record over a
 * new database connection. Finally it submits a text/json response whose body is the user JSON, an
 * empty string or a session error message.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import calreno.core.server.IncServer;
import calreno.httpCommand.base.executeCommandBase;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.util.INJSonUtility;

import calreno.core.sqlutil.InceptiumSQLUtil;

import java.io.IOException;
import java.sql.Connection;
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

public class HttpCommand_getUserByLogin implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_getUserByLogin() {
        INBridge.factoryLog.log(getClass().getName() + " -> loaded");

    }

    /**
     * handle reads only the URI query string, so the buffered body is never used by this command.
     */
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        // Buffer request content in memory
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(
            final HttpRequest request,
            final HttpAsyncExchange hae,
            final HttpContext context) throws HttpException, IOException {

        new executeCommand().handleInternal(request, context, hae);
        // This runs after handleInternal returns, including the early return for an unauthorized
        // request, so each completed call lowers the shared counter by one.
        IncServer.currentConnectionNum.decrementAndGet();
    }

    /**
     * A new instance is created for every request, so whatever the base class holds after
     * authorization is not shared between concurrent requests.
     */
    private class executeCommand extends executeCommandBase {

        public void handleInternal(
                final HttpRequest request,
                final HttpContext context,
                final HttpAsyncExchange hae) throws HttpException, IOException {
            // The base call must come first because isAutorizzed reflects its outcome. When it is
            // false this method returns without building a response here.
            super.handleInternal(request, context, hae);
            if (isAutorizzed() == false) {
                return;
            }

            HttpResponse response = hae.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_getUserByLogin.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Parameters are read from the request-line URI only, so values sent in a POST body
            // are ignored.
            final INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
            final String session = cpreq.getParamValue("session");
            final String inceptiumid = cpreq.getParamValue("inceptiumid");
            final String user_login = cpreq.getParamValue("user_login");

            String restString = "";
            final NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);

            // The session token picks the branch: an unknown token skips the database entirely and
            // yields the error text below.
            final INWebSession wsession = INBridge.controllerWebSession.getSession(session);
            if (wsession != null) {
                Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);
                // escape backslashes and quotes of the request value inside the SQL literal
                String safeInceptiumid = String.valueOf(inceptiumid).replace("\\", "\\\\").replace("'", "''");
                // For example, inceptiumid a'b becomes a''b inside the clause. A missing parameter
                // becomes the text null through String.valueOf, so the lookup then searches for
                // that literal value. Up to 100 rows are requested, but only the first is used.
                List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance().getRecordsObjects(cnn, "where inceptiumID='" + safeInceptiumid + "'", "", "100", WebInceptiumID.class);

                // When no record matches, restString keeps its initial empty value.
                if (!listinID.isEmpty()) {
                    final WebInceptiumID inid = (WebInceptiumID) listinID.get(0);

                    // The session's current user must belong to this inceptiumID before the
                    // requested login is looked up in it. If either lookup gives null the body is
                    // empty. _getWebUser is called twice, once for each login.
                    final WebUsers users = inid._getWebUser(wsession.getCurrentWebUserStr()) == null ? null : inid._getWebUser(user_login);
                    if (users != null) {
                        restString = INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(users);
                    } else {
                        restString = "";
                    }

                }
            } else {
                restString = "session not exist -> " + session;
            }

            // The status is 200 on every path past authorization, including the unknown-session
            // text, so callers must inspect the body rather than the status.
            response.setStatusCode(HttpStatus.SC_OK);

            // The content type is text/json in UTF-8 even when the body is the plain error message
            // or empty.
            final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
            response.setEntity(rest);

            hae.submitResponse(new BasicAsyncResponseProducer(response));

        }

    }

}
