/*
 * Serves an HTTP command that sends a web message through the record chosen by the inceptiumid
 * query parameter. processRequest gives a consumer, and handle runs the inner executeCommand, then
 * decrements the shared IncServer.currentConnectionNum counter. executeCommand runs the base
 * handling and reads sender, recipients, copy lists, type fields, message text, attachments,
 * secret key and duration from the request URI. It then resolves the web session, loads the
 * WebInceptiumID over a new connection and calls sendWebMessage. Unlike the status commands, any
 * exception inside the main block becomes a 500 reply carrying the exception text. After the
 * response is submitted, the sender and the response are logged.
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

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * HttpCommand_sendMessage - command that receives HTTP requests
 * 
 * This command handles send message
 */
public class HttpCommand_sendMessage implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();
    
    public HttpCommand_sendMessage()
    {
        INBridge.factoryLog.log(this.getClass().getName() + " -> loaded");
    }
    
    /**
     * processRequest - Handles the request
     * @param hr
     * @param hc
     * @return
     * @throws HttpException
     * @throws IOException 
     */
   @Override
   public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest hr, HttpContext hc) throws HttpException, IOException {
        // A new BasicAsyncRequestConsumer per request buffers the request before handle is called.
        return new BasicAsyncRequestConsumer();
    }

   /**
    * handle - Handles the request
    * @param request
    * @param hae
    * @param context
    * @throws HttpException
    * @throws IOException 
    */
    @Override
    public void handle(
            final HttpRequest request,
            final HttpAsyncExchange hae,
            final HttpContext context) throws HttpException, IOException {
        
        // Each request runs on its own executeCommand instance.
        new executeCommand().handleInternal(request,  context,  hae);
        
        // Runs after a normal or early return from handleInternal, but not if it throws.
        IncServer.currentConnectionNum.decrementAndGet();
    }

    /**
     * executeCommand - internal class for command execution
     * 
     */
     private class executeCommand extends executeCommandBase
     {
            /**
             * handleInternal - This executes the internal command
             * @param request
             * @param hae
             * @param context
             * @throws HttpException
             * @throws IOException
             */
            @Override
            public void handleInternal(final HttpRequest request,
            final HttpContext context,final HttpAsyncExchange hae) throws HttpException, IOException
            {
                // The base handling comes first because its outcome is checked through
                // isAutorizzed on the next line.
                super.handleInternal(request,context,hae);
                
                // When not authorized, the method returns before building or submitting a
                // response.
                if(!this.isAutorizzed()) 
                { return; }
        
                HttpResponse response = hae.getResponse();
                
                final HttpCoreContext coreContext = HttpCoreContext.adapt(context);

                String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
                
                if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                    try {
                        throw new MethodNotSupportedException(method + " method not supported");
                    } catch (MethodNotSupportedException ex) {
                        Logger.getLogger(HttpCommand_sendMessage.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                
                // Every parameter below is taken from the URI query string; a POST body is not
                // parsed.
                INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
                
                String session = cpreq.getParamValue("session");
                String inceptiumid = cpreq.getParamValue("inceptiumid");
                
                String from = cpreq.getParamValue("from"); 
                String to = cpreq.getParamValue("to"); 
                String to_cc = cpreq.getParamValue("to_cc"); 
                String to_ccn = cpreq.getParamValue("to_ccn"); 
                String message_type = cpreq.getParamValue("message_type"); 
                String broadcast_type = cpreq.getParamValue("broadcast_type"); 
                String message = cpreq.getParamValue("message"); 
                String attachments  = cpreq.getParamValue("attachments"); 
                // secret_key and message_duration are read with getNoNullParamValue, while the
                // other parameters use getParamValue.
                String secret_key = cpreq.getNoNullParamValue("secret_key"); 
                String str_message_duration = cpreq.getNoNullParamValue("message_duration"); 
                
                String restString = "";

                INWebSession wsession = INBridge.controllerWebSession.getSession(session);
                // Status 200 is set up front and is replaced only by the catch block below.
                response.setStatusCode(HttpStatus.SC_OK);
                
                // Only the lookup and the send sit inside this try; parameter parsing and session
                // lookup above it are outside.
                try 
                {
                    if(wsession != null)
                    {            
                        // This connection is used for the record lookup and later handed to the
                        // user record.
                        Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false,0,true);
                        // escape the id before placing it inside the SQL literal
                        String safeInceptiumid = String.valueOf(inceptiumid).replace("\\", "\\\\").replace("'", "''");
                        // For an id of O'Neil the query clause becomes where
                        // inceptiumID='O''Neil'; with no id parameter it compares against the text
                        // null.
                        List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn,"where inceptiumID='"+safeInceptiumid+"'","","100",WebInceptiumID.class);

                        // No matching record leaves restString empty, giving an empty body with
                        // status 200.
                        if(!listinID.isEmpty()){
                        // Only the first matching record sends the message.
                        WebInceptiumID inid = (WebInceptiumID)listinID.get(0);
                        
                        SQL_EXECUTE_STATUS rest = 
                        inid.sendWebMessage(from, to, to_cc, to_ccn, message, message_type,broadcast_type,attachments,secret_key,str_message_duration);
                        
                        // The session's current user string picks the user; when none is found,
                        // the send result is still returned.
                        WebUsers u = inid._getWebUser(wsession.getCurrentWebUserStr());
                        if(u != null){
                        // The user receives the connection opened above and the current
                        // millisecond time, then updateCurrentIDToDB(true) is called.
                        u.setSql_connection(cnn);
                        u.setTime_connected(System.currentTimeMillis());
                        u.updateCurrentIDToDB(true);
                        }
                        restString =rest.toString();
                        }
                    }
                    else
                    {
                    restString = "session not exist -> " + session;
                    }
                } 
                catch (Exception e) 
                {
                    // Any exception from the lookup, the send or the user update turns the reply
                    // into a 500, with the exception's toString as the body.
                    response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    restString = e.toString();
                }

                NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));

                response.setEntity(rest);
                // The entity is attached before the response is submitted.
                hae.submitResponse(new BasicAsyncResponseProducer(response));
                
                // Logged only after submission, so the logged response shows the final status, 200
                // or 500.
                INBridge.factoryLog.log("send message from  " + from + " - " + response.toString());
            }

        }
}
