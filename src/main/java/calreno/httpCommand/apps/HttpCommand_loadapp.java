/*
 * Loads a named app into the caller's web session in a background task and answers with that
 * task's ID. handle builds a fresh executeCommand for each request. Its base class first
 * authenticates the request and fills wsession; only then does the subclass read the session and
 * classapp parameters. It then picks one of three task flows: first load, reload of the same app,
 * or closing the current app and loading another. The base constructor raises
 * IncServer.currentConnectionNum and handle lowers it once handleInternal returns, so the two must
 * stay paired.
 */
package calreno.httpCommand.apps;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.app.IncAppGuest;
import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.task.INTASK_STATUS;
import com.inceptium.core.task.INTask;
import com.inceptium.core.task.INTaskInterface;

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

public class HttpCommand_loadapp implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_loadapp() {

        INBridge.factoryLog.log("" + getClass().getName() + " -> loaded");
    }

    /**
     * BasicAsyncRequestConsumer collects the whole request, body included, in memory before handle
     * is called.
     */
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest request,
            final HttpContext context) throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(
            final HttpRequest request,
            final HttpAsyncExchange hae,
            final HttpContext context) throws HttpException, IOException {

        // A new executeCommand per request keeps class_app and wsession private to one request.
        // This matters because the task bodies read class_app from that instance when they run,
        // possibly after handle has returned.
        new executeCommand().handleInternal(request, context, hae);
        // Balances the increment made in the executeCommandBase constructor, after the response
        // has been submitted or the subclass has returned early.
        IncServer.currentConnectionNum.decrementAndGet();

    }

    /**
     * Per-request command: the inherited handleInternal decides authorization and sets wsession,
     * and this override turns the request into a load-app task.
     */
    private class executeCommand extends executeCommandBase {

        /**
         * Requested app class name, kept as a field because it is reassigned below (guest
         * override) and so could not be captured as a local by the anonymous task bodies.
         */
        private String class_app = "";

        @Override
        public void handleInternal(HttpRequest request, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae);
            // Whenever the base leaves isAutorizzed false it has already submitted a response
            // (501, 401 or the session time-out text), so returning here avoids submitting a
            // second one.
            if (!isAutorizzed()) {
                return;
            }
            //---------------------------------------------------------------------
            final HttpResponse response = hae.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);

            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_loadapp.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Parameters come from the request URI; session is the key the tasks are registered
            // under and classapp names the app to load.
            INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
            String session = cpreq.getParamValue("session");
            String inceptiumid = cpreq.getParamValue("inceptiumid");
            class_app = cpreq.getParamValue("classapp");
            String restString = "";

            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            //---------------------------------------------------------------------
            // l'utente guest puo' caricare solo l'app guest
            if (wsession != null && wsession.getCurrentWebUserStr().equalsIgnoreCase("guest")) {
                class_app = IncAppGuest.class.getCanonicalName();
            }
            //--->>>>>>>>>> l'app deve esistere
            if (INBridge.containerInceptiumAppClass.findAppFromCanonicalName(class_app)) {
                if (wsession != null) {
                    //-->Carico l'app :
                    if (wsession.getCurrentApp() == null) {
                        // The task is registered under the session ID and named LoadApp-> plus the
                        // class name; its ID is what the client receives to follow progress.
                        INTask task = INBridge.containerINWebTask.getNewTask(session, new INTaskInterface() {

                            @Override
                            public void Run(INTask task) {
                                task.setCurrentStatus(INTASK_STATUS.TASK_RUNNING);
                                InceptiumApp app = INBridge.containerInceptiumAppClass.getNewIstanceFromCanonicalName(class_app);
                                boolean loadapp = false;
                                // Access is granted to a user whose profile is admins, ignoring
                                // case, or who belongs to the group named after the app class,
                                // checked over the session's SQL connection.
                                if (wsession.getCurrentWebUser().getUser_profile().equalsIgnoreCase("admins")) {
                                    loadapp = true;
                                } else {
                                    if (wsession.getCurrentWebUser()._isInGroup(class_app, wsession.getCnn_sql())) {
                                        loadapp = true;
                                    }
                                }
                                if (loadapp) {
                                    // setCurrentApp comes before init and loadApp, so both run
                                    // with the new app already set as the session's current one.
                                    wsession.setCurrentApp(app);
                                    app.init(task, wsession);
                                    app.loadApp(task, wsession);
                                } else {
                                    // On refusal the session's current app stays null and the task
                                    // is simply ended.
                                    task.setCurrentStatus(INTASK_STATUS.TASK_END);
                                }

                            }

                            @Override
                            public int getMaxTimeToRunInSecond() {
                                // Each task in this class reports the same 60-second limit to the
                                // task container.
                                return 60;
                            }
                        }, "LoadApp->" + class_app);
                        task.start();
                        restString = task.getTaskID();
                    } else {
                        //-->se l'app è diversa la chiudo e ne carico una nuova:
                        if (wsession.getCurrentApp().getClass().getCanonicalName().equals(class_app)) {
                            //-->se è la stessa e il force reload (load ogni request) è attivo lo ricarico
                            INTask task = INBridge.containerINWebTask.getNewTask(session, new INTaskInterface() {

                                @Override
                                public void Run(INTask task) {
                                    // Without the force-load flag the task ends at once and leaves
                                    // the loaded app untouched; the client still gets a task ID.
                                    if (wsession.getCurrentApp().isForceLoadApp()) {
                                        wsession.getCurrentApp().load(task, wsession);
                                    }
                                    task.setCurrentStatus(INTASK_STATUS.TASK_END);
                                }

                                @Override
                                public int getMaxTimeToRunInSecond() {
                                    return 60;
                                }
                            }, "LoadApp->" + class_app);
                            task.start();
                            restString = task.getTaskID();
                        } else {
                            // Switching apps uses two tasks: this one closes the current app, and
                            // nothing here waits for it to finish before the load task below is
                            // created and started.
                            INTask tastoldsession = INBridge.containerINWebTask.getNewTask(session, new INTaskInterface() {

                                @Override
                                public void Run(INTask task) {
                                    task.setCurrentStatus(INTASK_STATUS.TASK_RUNNING);

                                    wsession.getCurrentApp().closeApp(task);
                                    task.setCurrentStatus(INTASK_STATUS.TASK_END);
                                }

                                @Override
                                public int getMaxTimeToRunInSecond() {
                                    return 60;
                                }
                            }, "LoadApp->" + class_app);
                            tastoldsession.start();

                            INTask task = INBridge.containerINWebTask.getNewTask(session, new INTaskInterface() {

                                @Override
                                public void Run(INTask task) {
                                    task.setCurrentStatus(INTASK_STATUS.TASK_RUNNING);
                                    InceptiumApp app = INBridge.containerInceptiumAppClass.getNewIstanceFromCanonicalName(class_app);
                                    // the same check as at the first load: an admin, or a user in the app's group
                                    if (!wsession.getCurrentWebUser().getUser_profile().equalsIgnoreCase("admins") && !wsession.getCurrentWebUser()._isInGroup(class_app, wsession.getCnn_sql())) {
                                        // Refusal skips setCurrentApp, so the session keeps
                                        // whatever current app the close task left behind.
                                        task.setCurrentStatus(INTASK_STATUS.TASK_END);
                                        return;
                                    }
                                    wsession.setCurrentApp(app);
                                    app.init(task, wsession);
                                    app.loadApp(task, wsession);

                                }

                                @Override
                                public int getMaxTimeToRunInSecond() {
                                    return 60;
                                }
                            }, "LoadApp->" + class_app);

                            task.start();
                            // Only the load task's ID is returned to the client.
                            restString = task.getTaskID();
                        }

                    }
                } else {
                    // Reached only when authorization did not come from a session lookup, because
                    // a successful lookup always leaves wsession set.
                    restString = "session not exist -> " + session;
                }
            } else {
                restString = "class not exist -> " + class_app;
            }
            //---------------------------------------------------------------------
            response.setStatusCode(HttpStatus.SC_OK);
            NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
            response.setEntity(rest);
            hae.submitResponse(new BasicAsyncResponseProducer(response));

        }

    }

}
