/*
 * Issues a new token for the caller named by the inceptiumid query parameter, using the Apache
 * HttpCore NIO asynchronous handler API. processRequest buffers the request, and handle then runs
 * a new inner executeCommand and afterwards decrements the shared IncServer connection counter.
 * executeCommand turns away methods other than GET, HEAD and POST, asks the shared INBridge token
 * container for a new token, and returns the token text as a text/html body. Without inceptiumid
 * the reply has status 420 and the body no_token.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import calreno.core.server.IncServer;
import calreno.httpCommand.base.executeCommandBase;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.security.INToken;

import java.io.IOException;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

public class HttpCommand_getToken implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_getToken() {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest request,
            final HttpContext context) throws HttpException, IOException {
        // Buffer request content in memory
        return new BasicAsyncRequestConsumer();
    }

    private class executeCommand extends executeCommandBase {

        public void handleInternal(
                final HttpRequest request,
                final HttpContext context,
                final HttpAsyncExchange httpexchange) throws HttpException, IOException {

            HttpResponse response = httpexchange.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_getToken.class.getName()).log(Level.SEVERE, null, ex);
                    // submitNotImplemented comes from the base class and sends the rejection;
                    // returning right after it stops this method from submitting a second response
                    // on the same exchange.
                    submitNotImplemented(response, httpexchange, ex);
                    return;
                }
            }
            // The full request URI, query string included, is written to the log.
            INBridge.factoryLog.log("" + request.getRequestLine().getUri());
            INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
            // Only the URI's query string is parsed, so a POST body is ignored.
            String inceptiumID = cpreq.getParamValue("inceptiumid");

            INToken tok = null;
            if (inceptiumID == null) {
                // A request whose query has no inceptiumid gets status 420, and because tok stays
                // null, the body is no_token.
                response.setStatusCode(420);
            } else {
                // A token is requested on every call that carries an ID; if getNewToken returns
                // null, the body below falls back to no_token while the status stays 200.
                tok = INBridge.tokenContainer.getNewToken(inceptiumID);
                response.setStatusCode(HttpStatus.SC_OK);

            }
            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            NStringEntity rest;
            if (tok != null) {
                rest = new NStringEntity(tok.getToken(), ContentType.create("text/html", HTTP.UTF_8));//mime types
            } else {
                rest = new NStringEntity("no_token", ContentType.create("text/html", HTTP.UTF_8));//mime types
            }

            response.setEntity(rest);
            // the token value itself is not written to the log
            INBridge.factoryLog.log("" + conn + ": serving token " + ((tok != null) ? "issued" : "notoken") + " - " + response.toString());
            // Logging happens before submission here, so the logged response is the one about to
            // be sent.
            httpexchange.submitResponse(new BasicAsyncResponseProducer(response));
        }

    }

    public void handle(
            final HttpRequest request,
            final HttpAsyncExchange httpexchange,
            final HttpContext context) throws HttpException, IOException {
        // A new executeCommand for each request keeps any per-instance base-class state from being
        // shared between requests.
        executeCommand em = new executeCommand();
        em.handleInternal(request, context, httpexchange);
        // Runs once per request after handleInternal returns, whether a token was issued, refused
        // with 420, or the method was turned away.
        IncServer.currentConnectionNum.decrementAndGet();
    }

}
