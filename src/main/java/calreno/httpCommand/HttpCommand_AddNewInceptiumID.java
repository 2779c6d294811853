/*
 * Creates a new tenant ID record and its default admin user in answer to an HTTP request. handle
 * runs the inner executeCommand, which lets executeCommandBase authorize the caller, reads
 * session, inceptiumid and new_inceptiumid from the URI query, and finds the caller's own ID
 * record. Only a super user with the admins profile reaches CreateInceptiumID, and every outcome
 * is sent back as a string body with status 200.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUserType;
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

public class HttpCommand_AddNewInceptiumID implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate=new AtomicInteger();

    public HttpCommand_AddNewInceptiumID() {
          INBridge.factoryLog.log( this.getClass().getName()+" -> loaded");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest request, final HttpContext ctx) throws HttpException, java.io.IOException {
     return new BasicAsyncRequestConsumer();
    }
 
   
    

    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae,  final HttpContext context)throws HttpException, IOException {     
        // The shared connection counter is lowered only after handleInternal returns, including
        // the early return when authorization fails.
        new executeCommand().handleInternal(request, context, hae);  
      IncServer.currentConnectionNum.decrementAndGet();
    }
 private class executeCommand extends executeCommandBase{

     @Override
        public void handleInternal(final HttpRequest request, final HttpContext context, final HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae);
         // wsession and isAutorizzed are inherited from executeCommandBase, so
         // super.handleInternal must run before either is used.
         if(!isAutorizzed()) return;
           
        String restString="",session,inceptiumid,new_inc;
        final HttpResponse response = hae.getResponse();
        final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
        final INHttpRequestParams cpreq;
        final NHttpConnection conn;
        final Connection cnn;
       
            
        final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
     
        // The exception is thrown and caught at once, so an unsupported method is only logged at
        // SEVERE and processing continues.
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            try {
                throw new MethodNotSupportedException(method + " method not supported");
            } catch (MethodNotSupportedException ex) {
                Logger.getLogger(HttpCommand_AddNewInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
            }           
        }
        
        // gestione parametri
        cpreq=new INHttpRequestParams(request.getRequestLine().getUri());
        session=cpreq.getParamValue("session");
        inceptiumid=cpreq.getParamValue("inceptiumid");
        new_inc=cpreq.getParamValue("new_inceptiumid");
        conn = coreContext.getConnection(NHttpConnection.class);   
       
if(wsession!=null){
        
      
        cnn=InceptiumSQLUtil.getNewCnnOnIncServer(false,0,true);
       
         // escape backslashes and quotes before building the where clause
         String safeInceptiumid=inceptiumid==null?null:inceptiumid.replace("\\","\\\\").replace("'","''");
         // Doubling quotes turns a'b into a''b inside the literal, and a missing inceptiumid is
         // concatenated as the text null. Up to 100 rows are fetched and only the first is used.
         List<INAbstractRecordObject> listinID=INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='"+safeInceptiumid+"'", "", "100", WebInceptiumID.class);
         // With no matching record restString stays empty, so an empty 200 body is sent.
         if(!listinID.isEmpty()) {
             WebInceptiumID inid=(WebInceptiumID)listinID.get(0);
          
             // The caller is searched among the users of the found record by the session's current
             // user name.
             WebUsers adminuser=inid._getWebUser(wsession.getCurrentWebUserStr());
             
             // The caller needs super_user equal to 1 and the admins profile, compared ignoring
             // case, and each failure has its own message.
             if(adminuser!=null && adminuser.getSuper_user()==1)
             {
                 if(adminuser.getUser_profile().equalsIgnoreCase("admins"))restString=CreateInceptiumID(cnn,new_inc);
                 else restString="ONLY ADMIN USERS CAN ADD RECORD";
             }
             else restString="ONLY SUPER USER ADMIN CAN ADD INCEPTIUM ID";
          

         }

       

}
else restString="session not exist -> "+session;
        response.setStatusCode(HttpStatus.SC_OK);
        final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
        response.setEntity(rest);
        hae.submitResponse(new BasicAsyncResponseProducer(response));
        INBridge.factoryLog.log("add new inceptiumID "+conn+" - "+response.toString());
      }
 
 }
    
    
     /**
      * Inserts the record on cnn with fixed contact values, then adds an admin user with the
      * configured first password and the admins profile. Any exception in these steps returns the
      * already-exists text, even one raised after the insert succeeded.
      */
     public String CreateInceptiumID(Connection cnn,String incID){
        try{
        WebInceptiumID inc=new WebInceptiumID();
        inc.setCompany_name("Inceptium");
        inc.setInceptiumID(incID);
        inc.setPortalUserName("admin");
        inc.setContact_email("info@company.example");
        inc.setContact_name("Inceptium");
        inc.setContact_surname("");
        inc.setSql_connection(cnn);
        inc.addToDB();
        // The generated key is read on the same connection that did the insert, since the last
        // insert id is tracked per connection.
        inc.setId_WebInceptiumID(inc._getLastInsertIDInConnection());
        WebUsers user=inc.addNewWebUser("admin",IncServer.preferences.getFirstPassword(),WebUserType.USER.toString(),"admins");
        user.setVisualized_name("Default Admin Inceptium");
        user.setUserWhoWrites(incID+"/admin");
        // The default admin gets super_user 0, so it cannot pass the super-user check in
        // handleInternal to create further IDs.
        user.setSuper_user(0);      
        user.updateCurrentIDToDB(true);

        return "NEW INCEPTIUMID ADDED";
        }
    catch(Exception e){return "ERROR TO CREATE INCEPTIUM ID - already exists ";}

    }

}
