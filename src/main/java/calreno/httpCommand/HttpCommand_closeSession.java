/*
 * Closes the caller's web session, but only when the user parameter names the user who owns the
 * session. The request goes through the same authorization step as the other commands. It then
 * answers 200 with "session closed" on a match. A session owned by a different user gets 200 with
 * no body. When no session is attached, it answers 401 with "UNAUTHORIZED".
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

public class HttpCommand_closeSession implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_closeSession() {
        INBridge.factoryLog.log(this.getClass().getName() + " -> loaded");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae, final HttpContext context) throws HttpException, IOException {
        new executeCommand().handleInternal(request, context, hae);
        // The counter is decremented after every normal return of handleInternal, including the
        // unauthorized early return.
        IncServer.currentConnectionNum.decrementAndGet();
    }//fine handle

    private class executeCommand extends executeCommandBase {

        @Override
        public void handleInternal(final HttpRequest request, final HttpContext context, final HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae);

            if (!isAutorizzed()) {
                return;
            }

            final HttpResponse response = hae.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_closeSession.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
            final String user = cpreq.getParamValue("user");
            // The session parameter is read but its value is discarded; the session used below is
            // the wsession set by the base class.
            cpreq.getParamValue("session");
            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);

            response.setStatusCode(HttpStatus.SC_OK);

            if (wsession != null) {
                // This comparison is case-sensitive, unlike the user check in the update command.
                // On a mismatch no entity is set, so the 200 reply has an empty body.
                if (wsession.getCurrentWebUserStr().equals(user)) {
                    // The reply entity is built before the session is closed, and its text does
                    // not depend on the session.
                    final NStringEntity rest = new NStringEntity("session closed", ContentType.create("text/json", "UTF-8"));
                    wsession.close();
                    response.setEntity(rest);
                }
            } else {
                // The status set to 200 above is overwritten here, because a missing session is
                // the only case reported as unauthorized.
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                final NStringEntity rest = new NStringEntity("UNAUTHORIZED", ContentType.create("text/json", "UTF-8"));
                response.setEntity(rest);
            }

            hae.submitResponse(new BasicAsyncResponseProducer(response));
        }
    }
}
