/*
 * Refreshes the caller's web session and records the user's last activity time, device and client
 * version. executeCommand checks authorization and requires the user query parameter to match the
 * session's current user. It then opens a server connection, updates the session through it and
 * loads the WebUsers row via the session's inceptium ID. It saves the new time and client details
 * and closes the connection. A matching user gets 200 with "session update", a non-matching one
 * 200 with no body, and a missing session 401.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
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

public class HttpCommand_UpdateSession implements HttpAsyncRequestHandler<HttpRequest>{

    private AtomicInteger voltechiamate=new AtomicInteger();
    
    public HttpCommand_UpdateSession() {
        INBridge.factoryLog.log(""+this.getClass().getName()+" -> loaded",false);
    }
    
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest request,
            final HttpContext context) throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(HttpRequest request, HttpAsyncExchange hae, HttpContext context) throws HttpException, IOException {
       // A new executeCommand per request; the counter is decremented after it returns, including
       // the unauthorized early return.
       new executeCommand().handleInternal(request, context, hae);
       IncServer.currentConnectionNum.decrementAndGet();
    }

    private class executeCommand extends executeCommandBase{
        @Override
        public void handleInternal(HttpRequest request, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae);
            if(!isAutorizzed())
            return;
        
        HttpResponse response = hae.getResponse();
        HttpCoreContext coreContext = HttpCoreContext.adapt(context);
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        // Other methods are only logged; the caught exception does not stop the update below.
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            try {
                throw new MethodNotSupportedException(method + " method not supported");
            } catch (MethodNotSupportedException ex) {
                Logger.getLogger(HttpCommand_UpdateSession.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri());
        
        String user=cpreq.getParamValue("user");
        cpreq.getParamValue("session");
        // Device and version use the no-null getter. user stays null when absent, and the equality
        // check below then fails.
        String connected_user_device=cpreq.getNoNullParamValue("connected_user_device");
        String connected_client_version=cpreq.getNoNullParamValue("connected_client_version");

        NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
        
        response.setStatusCode(HttpStatus.SC_OK);

        if(this.wsession!=null)
        {
            // Exact, case-sensitive match against the session's user. On a mismatch no entity is
            // set and the reply is an empty 200.
            if(wsession.getCurrentWebUserStr().equals(user))
            {
                Connection cnn=InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
                
                NStringEntity rest=new NStringEntity("session update",ContentType.create("text/json", "UTF-8"));
                // The session is updated through the fresh connection, and the inceptium ID is
                // pointed at it as well so that _getWebUser reads through it.
                wsession.update_session(cnn);//refresh the session
                WebInceptiumID inc=wsession.getInceptiumID();
                inc.setSql_connection(cnn);
                
                WebUsers webUser=inc._getWebUser(user);
                webUser.setWeb_Session(wsession);
                // A user whose stored time is less than 60000 ms old counts as still connected.
                // Stored 1,000,000 and now 1,030,000 gives 1,060,000 > now, so now is stored. At
                // now 1,090,000 the test fails and 990,000 is stored instead.
                if(webUser.getTime_connected()+60000L>System.currentTimeMillis())
                {
                    webUser.setTime_connected(System.currentTimeMillis());//register the last active connection of the current user
                }
                else{
                     webUser.setTime_connected(System.currentTimeMillis()-100000);//last connection too old: store a time in the past
                }
                webUser.setConnected_user_device(connected_user_device);
                webUser.setConnected_client_version(connected_client_version);
                // Saves the updated time, device and version for this user.
                webUser.updateCurrentIDToDB(true);
                
                response.setEntity(rest);
                response.setStatusCode(HttpStatus.SC_OK);
                 // The connection opened for this request is closed here; a close failure is only
                 // logged.
                 try {
                     cnn.close();
                 } catch (SQLException ex) {
                     Logger.getLogger(HttpCommand_UpdateSession.class.getName()).log(Level.SEVERE, null, ex);
                 }
            }
            
        }
        else{
                // No session: 401 with a JSON content type.
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
                 NStringEntity rest=new NStringEntity("UNAUTHORIZED",ContentType.create("text/json", "UTF-8"));
                response.setEntity(rest);
        }
        // Submitted on every path past the authorization check, whatever the user match decided.
        hae.submitResponse(new BasicAsyncResponseProducer(response));
        }
    }
}
