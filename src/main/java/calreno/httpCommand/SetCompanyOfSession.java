/*
 * Answers a session request with status 200 and a text/json body that is either empty or a message
 * naming the session that was asked for. Each request runs on a fresh executeCommand. After the
 * base handler and the authorization check, it reads the user, session and id query parameters and
 * builds the body from whether this.wsession is null. The shared connection counter is decremented
 * once handling returns.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;

import calreno.core.server.IncServer;
import calreno.httpCommand.base.executeCommandBase;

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
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

public class SetCompanyOfSession implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public SetCompanyOfSession() {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    /**
     * A BasicAsyncRequestConsumer buffers the full request before handle runs.
     */
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    /**
     * A new executeCommand handles each request, and the shared IncServer.currentConnectionNum is
     * decremented after it returns, authorized or not.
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
            // isAutorizzed() and this.wsession are read only after the base handler, so this call
            // has to come first.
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
                    Logger.getLogger(SetCompanyOfSession.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // All parameters come from the query string of the request-line URI.
            final INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());

            final String user = cpreq.getParamValue("user");

            final String session = cpreq.getParamValue("session");

            final String id = cpreq.getParamValue("id");

            // The body stays empty unless wsession is null, so an existing session gets an empty
            // 200 response.
            String restString = "";

            final NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);

            // When wsession is null, session=s1 produces the body "session not exist -> s1", and
            // the status is still 200.
            if (this.wsession == null) {
                restString = "session not exist -> " + session;
            }

            response.setStatusCode(HttpStatus.SC_OK);
            final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));

            response.setEntity(rest);
            // Every authorized request reaches this submit, and the connection and response are
            // logged afterwards.
            hae.submitResponse(new BasicAsyncResponseProducer(response));

            INBridge.factoryLog.log("set current table from " + conn + " - " + response.toString());

        }
    }
}
