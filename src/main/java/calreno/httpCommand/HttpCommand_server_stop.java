/*
 * Stops the whole server process when asked by a session user whose profile is exactly "admins",
 * and answers anyone else with 401. The response is always submitted first. Only for an admin does
 * a separate thread then set IncServer.StoppingAllProcess, close the log controller, wait seven
 * seconds and exit the JVM. The constructor stores the admin user name it receives in
 * user_autorizzate.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.db.model.user.WebUsers;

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

public class HttpCommand_server_stop implements HttpAsyncRequestHandler<HttpRequest>{

    private  AtomicInteger  voltechiamate=new AtomicInteger(); 
    private String user_autorizzate="";
    
    
    public HttpCommand_server_stop(String user_admin) {
        INBridge.factoryLog.log(this.getClass().getName()+" -> loaded");
        user_autorizzate=user_admin;
        
    }
    
    
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
       // Buffers the full request before handle runs.
       return new BasicAsyncRequestConsumer(); 
    }

    @Override
    public void handle(HttpRequest request, HttpAsyncExchange hae, HttpContext hc) throws HttpException, IOException {
        // A fresh inner instance per request keeps the inherited wsession per call.
        new executeCommand().handleInternal(request, hc, hae); 
        // Also reached after the unauthorized early return, and after the stop thread has only
        // been started, not finished.
        IncServer.currentConnectionNum.decrementAndGet();
    }

    
     
     private  class executeCommand extends executeCommandBase
     {
      @Override
        public void handleInternal(HttpRequest request,HttpContext context,HttpAsyncExchange hae ) throws HttpException, IOException {
            // Sets up what isAutorizzed and wsession report, so it must precede them.
            super.handleInternal(request, context, hae);
             if (!isAutorizzed()  ) return;
            // Records the admin decision so that the stop thread starts only after the response
            // has been submitted.
            boolean exit=false;
            HttpResponse response = hae.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_server_stop.class.getName()).log(Level.SEVERE, null, ex);
                } 
            }//controllo se il metodo e accettato
         
          INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri()); 
          String user=cpreq.getParamValue("user");
          String session=cpreq.getParamValue("session");
          
          
          NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            // The acting user comes from wsession, set up by the base call, not from the user
            // query parameter.
            WebUsers wusers = wsession.getCurrentWebUser();
            // equals is case-sensitive, so only the exact profile "admins" passes, unlike the
            // case-insensitive check in the app-listing handler.
            if (wusers.getUser_profile().equals("admins"))
            {
                response.setStatusCode(HttpStatus.SC_OK);
                NStringEntity rest=new NStringEntity("server stopping in progress!!!",ContentType.create("text/json", "UTF-8"));
                response.setEntity(rest);
                exit=true;
            }
            else
            {
                // A non-admin gets 401 with an "UNAUTHORIZED" body, and the server keeps running.
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                NStringEntity rest=new NStringEntity("UNAUTHORIZED",ContentType.create("text/json", "UTF-8"));
                response.setEntity(rest);
            }//close pro admins
            // A single submission covers both branches, before any shutdown step begins.
            hae.submitResponse(new BasicAsyncResponseProducer(response));  
            
          INBridge.factoryLog.log("receive server Stopping " +  conn +" - " + response.toString()); 
          //arresto il server in un thread separato dopo aver inviato la risposta
          if (exit)
          {
            // Running off the request thread lets handle return, the counter drop and the I/O
            // reactor write the response.
            Thread t=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Set before the pause, so the flag is visible for the full seven seconds
                        // before exit.
                        IncServer.StoppingAllProcess.set(true);
                        INBridge.factoryLog.log("stopping in progress !!!");
                        INBridge.controllerFactoryLog.close();
                        // The 7000 ms pause gives the submitted response time to reach the client
                        // before System.exit(100) ends the JVM with status 100.
                        Thread.sleep(7000);
                        System.exit(100); 
                    } catch (InterruptedException ex) {
                        // An interrupt during the pause is logged and System.exit is never
                        // reached, so the process stays up with the stop flag already set.
                        Logger.getLogger(HttpCommand_server_stop.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }//close run
            });
            t.start();
          
          }
          
         
        }//close handle
     }//close classe                 
}
