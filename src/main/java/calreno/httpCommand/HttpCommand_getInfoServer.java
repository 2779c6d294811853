/*
 * Returns the server status object held in INBridge.infoServer as JSON to an authorized request.
 * Before serializing, it copies the current number of open web sessions into that object; after
 * submitting, it copies the current connection count, so that figure reaches only the next
 * response.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.util.INJSonUtility;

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

public class HttpCommand_getInfoServer implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_getInfoServer() {
        super();
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded", false);
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        // The request is buffered by BasicAsyncRequestConsumer; no body or parameter of it is read
        // here.
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae, final HttpContext context) throws HttpException, IOException {
        executeCommand command = new executeCommand();
        // IncServer.currentConnectionNum is decremented only after handleInternal returns, so the
        // count stored at the end of handleInternal still includes this request.
        command.handleInternal(request, context, hae);
        IncServer.currentConnectionNum.decrementAndGet();
    }

    private class executeCommand extends executeCommandBase {

        public void handleInternal(final HttpRequest request, final HttpContext context, final HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae);
            // Without authorization the method returns before building any status or body here.
            if (!isAutorizzed()) return;
            final HttpResponse response = hae.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

            // Other methods are logged and then served the same way.
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_getInfoServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            final NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);

            response.setStatusCode(HttpStatus.SC_OK);

            // Refreshed on every call so the serialized object carries the live open-session
            // count, not a value left by an earlier request.
            INBridge.infoServer.setCurrentOpenSessions(INBridge.controllerWebSession.currentOpenSession.get());
            final NStringEntity rest = new NStringEntity(INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(INBridge.infoServer), ContentType.create("text/json", "UTF-8"));
            response.setEntity(rest);

            hae.submitResponse(new BasicAsyncResponseProducer(response));
            INBridge.factoryLog.log("serving info server at " + conn + " - " + response.toString(), false);
            // Stored after the response was submitted, so it appears in the following response:
            // with three requests in flight including this one, 3 is stored and reported next
            // time.
            INBridge.infoServer.setCurrentRequestNumber(IncServer.currentConnectionNum.get());
        }
    }
}
