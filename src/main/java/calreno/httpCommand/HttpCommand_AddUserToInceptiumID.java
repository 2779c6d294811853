/*
 * Adds a user to an existing tenant ID record in answer to an HTTP request. After
 * executeCommandBase authorizes the call, the inner executeCommand reads the session, the
 * inceptiumid and the new-user fields from the URI query, and loads the ID record. It checks that
 * the session's user in that record has the admins profile, and it creates the user only when no
 * user of that name exists. The new user is returned as JSON, and other outcomes are plain strings
 * with status 200.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.util.INJSonUtility;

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

public class HttpCommand_AddUserToInceptiumID implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate=new AtomicInteger();

    public HttpCommand_AddUserToInceptiumID() {
          INBridge.factoryLog.log( this.getClass().getName()+" -> loaded");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest request, final HttpContext ctx) throws HttpException, java.io.IOException {
     // BasicAsyncRequestConsumer buffers the whole request before handle runs, but the parameters
     // are still taken only from the URI query string.
     return new BasicAsyncRequestConsumer();
    }
   
    

    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae,  final HttpContext context)throws HttpException, IOException {     
        // The shared connection counter is decremented once handleInternal returns, on every
        // normal path including the unauthorized early return.
        new executeCommand().handleInternal(request, context, hae);  
      IncServer.currentConnectionNum.decrementAndGet();
    }
 private class executeCommand extends executeCommandBase{

     @Override
        public void handleInternal(final HttpRequest request, final HttpContext context, final HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae);
         if(!isAutorizzed()) return;
           
        String restString="",session,inceptiumid,new_user,new_user_password,new_user_type,new_user_profile;
        final HttpResponse response = hae.getResponse();
        final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
        final INHttpRequestParams cpreq;
        final NHttpConnection conn;
       
            
        final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
     
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            try {
                throw new MethodNotSupportedException(method + " method not supported");
            } catch (MethodNotSupportedException ex) {
                Logger.getLogger(HttpCommand_AddUserToInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // gestione parametri
        cpreq=new INHttpRequestParams(request.getRequestLine().getUri());
        session=cpreq.getParamValue("session");
        inceptiumid=cpreq.getParamValue("inceptiumid");
        new_user=cpreq.getParamValue("new_user");
        new_user_password=cpreq.getParamValue("new_user_password");
        // Type and profile go through getNoNullParamValue, unlike name and password, and are
        // passed to addNewWebUser as given.
        new_user_type=cpreq.getNoNullParamValue("new_user_type");
        new_user_profile=cpreq.getNoNullParamValue("user_profile");
      
        conn = coreContext.getConnection(NHttpConnection.class);   
       
if(wsession!=null){
     Connection cnn=InceptiumSQLUtil.getNewCnnOnIncServer(false,0,true);
       
         // escape backslashes and quotes before building the where clause
         String safeInceptiumid=inceptiumid==null?null:inceptiumid.replace("\\","\\\\").replace("'","''");
         // This is the same quote-escaped lookup as the other ID handlers use: a missing
         // inceptiumid matches the text null, and only the first row is used.
         List<INAbstractRecordObject> listinID=INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='"+safeInceptiumid+"'", "", "100", WebInceptiumID.class);
         // No matching record leaves restString empty, so the client receives an empty body with
         // status 200.
         if(!listinID.isEmpty()) {
             WebInceptiumID inid=(WebInceptiumID)listinID.get(0);
           // The session is attached to the record before its user lookups and the addNewWebUser
           // call below.
           inid.setWeb_Session(wsession);
             WebUsers adminuser=inid._getWebUser(wsession.getCurrentWebUserStr());
             
             // Unlike the create-ID handler, no super_user flag is checked here, and the admins
             // profile, compared ignoring case, is enough.
             if(adminuser!=null && adminuser.getUser_profile().equalsIgnoreCase("admins"))
             {WebUsers us=inid._getWebUser(new_user);
             if(us==null){ WebUsers users=inid.addNewWebUser(new_user,new_user_password,new_user_type,new_user_profile);
             // A null result from addNewWebUser becomes an error string, and otherwise the created
             // user is serialized with the JSON utility's filtering method.
             if(users!=null)restString=INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(users);
             else restString="error to add new user";
             }else restString="USER ALREADY EXISTS";
             }
             else restString="ONLY ADMIN USERS CAN ADD RECORD";

         }

       

}
else restString="session not exist -> "+session;
        response.setStatusCode(HttpStatus.SC_OK);
        // Status is always 200 here, so clients tell success from refusal only by the body text.
        final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
        response.setEntity(rest);
        hae.submitResponse(new BasicAsyncResponseProducer(response));
        INBridge.factoryLog.log("add new user "+conn+" - "+response.toString());
      }
 
 }
    
    
    

}
