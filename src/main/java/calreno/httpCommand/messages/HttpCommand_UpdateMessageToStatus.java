/*
 * Serves an HTTP command that sets messages to a given status for the one record chosen by the
 * inceptiumid query parameter, filtered by the status they currently have. processRequest supplies
 * a consumer, and handle runs the inner executeCommand, then decrements the shared
 * IncServer.currentConnectionNum counter. executeCommand runs the base handling, reads session,
 * id, time range, target status and where_status_to_is from the request URI, and resolves the web
 * session. It loads the WebInceptiumID over a new connection and delegates to
 * updateMessageToStatus. The outcome's text, or a missing-session message, is returned as
 * text/json with status 200.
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
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * HttpCommand_UpdateMessageToStatus - command that receives HTTP requests
 * 
 * This command handles update message status
 */
public class HttpCommand_UpdateMessageToStatus implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();
    
    public HttpCommand_UpdateMessageToStatus()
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
        // Each request gets its own BasicAsyncRequestConsumer, which buffers the request before
        // handle receives it.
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
        
        // One executeCommand instance per request keeps per-request state apart.
        new executeCommand().handleInternal(request,  context,  hae);
        
        // Reached after a normal or early return from handleInternal; an exception thrown there
        // bypasses this decrement.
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
                // isAutorizzed is read immediately after this base call, so the call has to stay
                // ahead of it.
                super.handleInternal(request,context,hae);
                
                // An unauthorized request leaves here without this method building or submitting a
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
                        Logger.getLogger(HttpCommand_UpdateMessageToStatus.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                
                // Only the URI query string is parsed, so a POST body contributes no parameters.
                INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
                
                String session = cpreq.getParamValue("session");
                String inceptiumid = cpreq.getParamValue("inceptiumid");
                
                String str_from = cpreq.getParamValue("from"); 
                String str_to = cpreq.getParamValue("to"); 
                String start_time = cpreq.getParamValue("start_time"); 
                String end_time = cpreq.getParamValue("end_time"); 
                String msg_status_to = cpreq.getParamValue("msg_status_to"); 
                // where_status_to_is is passed to updateMessageToStatus after msg_status_to, in
                // that argument order.
                String where_status_to_is = cpreq.getParamValue("where_status_to_is"); 

                String restString = "";
                
                NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);

                // When the session is not found, the branch below answers with a missing-session
                // message and opens no connection.
                INWebSession wsession = INBridge.controllerWebSession.getSession(session);
                
                if(wsession != null)
                {            
                    // The same connection is reused for the record lookup and for the user update
                    // that may follow.
                    Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false,0,true);
                    // escape the id before placing it inside the SQL literal
                    String safeInceptiumid = String.valueOf(inceptiumid).replace("\\", "\\\\").replace("'", "''");
                    // An id such as O'Neil is sent as where inceptiumID='O''Neil'; with no id
                    // parameter the literal becomes the text null.
                    List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn,"where inceptiumID='"+safeInceptiumid+"'","","100",WebInceptiumID.class);
                    
                    // With no matching record, restString stays empty, so the client gets an empty
                    // body with status 200.
                    if(!listinID.isEmpty()){
                    // Only the first record in the returned list is used.
                    WebInceptiumID inid = (WebInceptiumID)listinID.get(0);
                    SQL_EXECUTE_STATUS rest = inid.updateMessageToStatus(str_from,str_to,start_time,end_time,msg_status_to,where_status_to_is);
                    // The record resolves the session's current user string to a user; a null user
                    // skips the update but still returns the status result.
                    WebUsers u = inid._getWebUser(wsession.getCurrentWebUserStr());
                    if(u != null){
                    // The user is handed the connection opened above and the current millisecond
                    // time before updateCurrentIDToDB(true) is called.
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

                // Status 200 is set for both the result and the missing-session message.
                response.setStatusCode(HttpStatus.SC_OK);

                NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));

                response.setEntity(rest);
                // The status and entity are set before this submission.
                hae.submitResponse(new BasicAsyncResponseProducer(response));
            }

        }
}
