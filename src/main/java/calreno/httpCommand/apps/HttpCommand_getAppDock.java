/*
 * Returns, as JSON, the web or mobile dock elements of the app loaded in the caller's session.
 * After the base handler and authorization check, executeCommand checks four things in order: that
 * classapp names a registered app, that the session exists, that it has a current app, and that
 * the user has the admins profile or belongs to the group named by classapp. The first failing
 * check picks a plain-text message, or {} when the permission check fails. The dock is serialized
 * with INJSonUtility, and every outcome is sent with status 200 as text/json.
 */
package calreno.httpCommand.apps;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.httpparameter.INHttpRequestParams;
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

public class HttpCommand_getAppDock implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_getAppDock() {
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
                    Logger.getLogger(HttpCommand_getAppDock.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            final INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());

            final String session = cpreq.getParamValue("session");

            final String inceptiumID = cpreq.getParamValue("inceptiumid");

            final String class_app = cpreq.getParamValue("classapp");

            // devicedock is read with getNoNullParamValue; further down, an empty value selects
            // the web dock.
            final String devicedock = cpreq.getNoNullParamValue("devicedock");

            // The body stays empty when devicedock is set to anything other than web or mobile, so
            // devicedock=tablet yields an empty 200 body.
            String restString = "";

            final NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);

            // This checks only that classapp is a known canonical app name. The dock itself comes
            // from the session's current app, and classapp is used again below as the group name.
            if (INBridge.containerInceptiumAppClass.findAppFromCanonicalName(class_app)) {
                if (this.wsession != null) {
                    final InceptiumApp app = this.wsession.getCurrentApp();
                    if (app != null) {
                        boolean loadDock=false;
                        //prima di caricare gli elementi dock dell'app verifica che il profile sia admin o che sia attiv nel gruppo app:
                        if(this.wsession.getCurrentWebUser().getUser_profile().equalsIgnoreCase("admins"))
                            loadDock=true;
                        else{
                            // Non-admins need membership in the group named by classapp, checked
                            // over the session's own SQL connection. The profile test above
                            // ignores case, so a profile of Admins also passes.
                            if(this.wsession.getCurrentWebUser()._isInGroup(class_app, this.wsession.getCnn_sql())){
                                loadDock=true;
                            }
                        }
                        if(loadDock){
                            // The device comparisons are exact and case-sensitive: web and mobile
                            // each select a dock, and anything else leaves restString empty.
                            if (!devicedock.isEmpty()) {
                                if (devicedock.equals("web")) {
                                    restString = INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(app.getWebIncDock(this.wsession));
                                }
                                if (devicedock.equals("mobile")) {
                                    restString = INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(app.getMobileIncDock(this.wsession));
                                }
                            } else {
                                restString = INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(app.getWebIncDock(this.wsession));
                            }
                        }else{
                            // A user who passes neither test gets an empty JSON object with status
                            // 200, not an error status.
                            restString="{}";
                        }
                        
                    } else {
                        restString = "app not loaded in the session -> " + session;
                    }
                } else {
                    restString = "session not exist -> " + session;
                }
            } else {
                // Each failure message is plain text with the offending value appended, so
                // classapp=x gives "class not exist -> x".
                restString = "class not exist -> " + class_app;
            }
            // Status 200 is set for every outcome, including the failure messages, so outcomes
            // differ only in the body.
            response.setStatusCode(HttpStatus.SC_OK);
            final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));

            response.setEntity(rest);

            // The response is submitted first, and the connection and response are logged after
            // it.
            hae.submitResponse(new BasicAsyncResponseProducer(response));
            INBridge.factoryLog.log("get record from  " + conn + " - " + response.toString());

        }
    }
}
