/*
 * Answers HTTP requests for the status of web tasks with JSON text, using the Apache HttpCore NIO
 * asynchronous handler API. processRequest buffers the whole request in memory. handle then runs a
 * new inner executeCommand for the request and afterwards decrements the shared IncServer
 * connection counter. executeCommand first runs the base-class handling and its authorization
 * check, reads user, session, taskid and inceptiumid from the request URI, and looks tasks up in
 * the shared INBridge task container. A taskid of "all" returns the filtered task list as an
 * array; any other value returns one task as an object, or an empty body if no task has that ID.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.bridge.webtask.INWebTask;
import calreno.core.server.IncServer;
import calreno.httpCommand.base.executeCommandBase;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.util.INJSonUtility;

import java.io.IOException;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

public class HttpCommand_getTaskStatus implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_getTaskStatus() {
        // Logs the concrete class name at construction, so the log shows which handlers were
        // loaded.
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

            // The base handling runs first so that its outcome is available to the isAutorizzed
            // check below; when that check fails, this method returns without writing a response
            // itself.
            super.handleInternal(request, context, httpexchange);

            if (!this.isAutorizzed()) {
                return;
            }

            HttpResponse response = httpexchange.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            // The method name is upper-cased with a fixed English locale, so the comparison does
            // not depend on the server's default locale.
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_getTaskStatus.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Only the request URI is passed in, so parameters come from the query string alone; a
            // POST body is not read here.
            INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());

            String user = cpreq.getParamValue("user");
            String session = cpreq.getParamValue("session");
            // taskid is compared with equalsIgnoreCase below without a null check, so this
            // accessor is relied on to return a non-null string even when the parameter is absent.
            String taskid = cpreq.getNoNullParamValue("taskid");
            String inceptiumID = cpreq.getParamValue("inceptiumid");

            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            NStringEntity rest = null;

            // The match ignores case, so taskid=ALL and taskid=all both take this branch, and a
            // task whose ID is literally "all" cannot be fetched on its own.
            if (taskid.equalsIgnoreCase("all")) {

                // The list is selected by user and inceptiumid together.
                List<INWebTask> tasks = INBridge.containerINWebTask.getTasks(user, inceptiumID);

                response.setStatusCode(HttpStatus.SC_OK);
                rest = new NStringEntity(INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(tasks));

            } else {

                INWebTask task = INBridge.containerINWebTask.getTaskFromID(taskid);
                if (task != null) {
                    response.setStatusCode(HttpStatus.SC_OK);
                    rest = new NStringEntity(INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(task), ContentType.create("text/json", HTTP.UTF_8));//mime types
                } else {
                    // An unknown ID yields an empty body with the same JSON content type as a
                    // found task.
                    rest = new NStringEntity("", ContentType.create("text/json", HTTP.UTF_8));//mime types
                }

            }
            response.setEntity(rest);
            // The response is submitted before logging, so the log line shows the status and
            // entity that were sent.
            httpexchange.submitResponse(new BasicAsyncResponseProducer(response));
            INBridge.factoryLog.log("serving info task at " + conn + " - " + response.toString());
        }

    }

    public void handle(
            final HttpRequest request,
            final HttpAsyncExchange httpexchange,
            final HttpContext context) throws HttpException, IOException {

        // A new executeCommand for each request keeps any per-instance state of executeCommandBase
        // from being shared between requests.
        executeCommand em = new executeCommand();
        em.handleInternal(request, context, httpexchange);
        // Runs once per request after handleInternal returns, including after the early return
        // when authorization fails.
        IncServer.currentConnectionNum.decrementAndGet();

    }

}
