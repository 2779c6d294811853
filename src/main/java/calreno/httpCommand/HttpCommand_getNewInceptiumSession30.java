/*
 * Serves an HTTP request that returns a web session id for a user of an inceptium ID. It either
 * reuses the user's existing session or creates a new one. The outer handler builds a fresh inner
 * executeCommand for each request, runs it, then decrements the server-wide connection counter.
 * The inner command runs the base authorization and looks up the inceptium ID record on a service
 * connection. It then makes sure the per-ID database inc_<id> exists, chooses between forced
 * creation and reuse, and answers with wsession=<id> or with 401 UNAUTHORIZED. The service
 * connection is closed in a finally block before the response is submitted.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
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
import java.sql.SQLException;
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

public class HttpCommand_getNewInceptiumSession30 implements HttpAsyncRequestHandler<HttpRequest>  {
    
    

private AtomicInteger voltechiamate = new AtomicInteger();

/**
 * Only writes the class name followed by " -> loaded" to the factory log when the handler is
 * instantiated.
 */
public HttpCommand_getNewInceptiumSession30()
  {
        INBridge.factoryLog.log("" + getClass().getName() + " -> loaded", false);
      
  }

/**
 * BasicAsyncRequestConsumer buffers the whole request before handle is called.
 */
public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest hr, HttpContext hc) throws HttpException, IOException
    {
      
        return new BasicAsyncRequestConsumer();
    }
     
    @Override
    public void handle(HttpRequest request, HttpAsyncExchange hae, HttpContext context) throws HttpException, IOException {
            
          // A new inner command is built for every request, so state the base class sets while
          // handling one request is not shared with another.
          executeCommand excommand = new executeCommand();
      excommand.handleInternal(request, context, hae);

      // This runs after handleInternal returns, including its early return for unauthorized
      // requests, so each completed call lowers IncServer.currentConnectionNum by one.
      IncServer.currentConnectionNum.decrementAndGet();
    }
    
 
    private class executeCommand extends executeCommandBase
  {
      @Override
           
    public void handleInternal(HttpRequest request, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException
      {
          // Called before super.handleInternal so the flag is already set when the base handling
          // runs.
          setSearch_session(false);
          super.handleInternal(request, context, hae);
          
          // On a failed base check the method returns before reading parameters or opening
          // connections, and no response is submitted from this method.
          if(!this.isAutorizzed())
          {
              return;
          }

    

        HttpResponse response = hae.getResponse() ;
      HttpCoreContext coreContext = HttpCoreContext.adapt(context);
      String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
        // The exception is thrown and caught at once so it is logged with a stack trace;
        // processing then continues whatever the method is.
        try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_getNewInceptiumSession30.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
      
      
         // Parameters are parsed from the request URI string only.
         INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());

       
          String inceptiumID=cpreq.getParamValue("inceptiumid");
          String user=cpreq.getParamValue("user");
          String forcenewsession=cpreq.getNoNullParamValue("forcenewsession");
          // Both values come from getNoNullParamValue. They are later tested with equalsIgnoreCase
          // and isEmpty without a null check.
          String timeoutsession_second=cpreq.getNoNullParamValue("timeoutsession_second");
          
          // guests always get a fresh, short-lived session
          if(user.equalsIgnoreCase("guest")){
              // Example: user=guest&forcenewsession=0&timeoutsession_second=3600 still ends up
              // forcing a new session, with 20 seconds, that is 20000 ms after the conversion
              // below.
              forcenewsession="1";
              timeoutsession_second="20";
          }
          
      NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
      // The service connection is used only for the inceptium ID lookup and is closed in the
      // finally block whichever branch runs.
      Connection cnn_service=InceptiumSQLUtil.getNewCnnOnIncServer(false,0, false);
      try {
   
      // Backslashes are doubled first, then single quotes, so a'b\c becomes a''b\\c inside the
      // quoted literal. A missing parameter stays null, and concatenation turns that into
      // inceptiumID='null'.
      String inceptiumIDSql = inceptiumID == null ? null : inceptiumID.replace("\\", "\\\\").replace("'", "''");
      List<INAbstractRecordObject> list= INFactoryRecords.getNewIstance(cnn_service).getRecordsObjects(cnn_service,"where inceptiumID='"+inceptiumIDSql+"'","","",WebInceptiumID.class);
      INWebSession  ws=null;
      // Only the first matching record is used; an empty result leads to the 401 branch.
      if(list.size()>0){
            WebInceptiumID incID=(WebInceptiumID)list.get(0); 
          try {
              // A separate short-lived connection creates inc_<id> if it is absent. A SQLException
              // is only logged, and the session setup still goes on.
              Connection cnn_create=InceptiumSQLUtil.getNewCnnOnIncServer(false,0, false);
                cnn_create.createStatement().execute("create database if not exists inc_" + incID.getInceptiumID());
                cnn_create.close();
         } catch (SQLException ex) {
           
         Logger.getLogger(HttpCommand_getNewInceptiumSession30.class.getName()).log(Level.SEVERE, null, ex);
         }
        WebUsers webUser = incID._getWebUser(user);
         response.setStatusCode(HttpStatus.SC_OK);
    
       // Forced path: always a new session on a connection to inc_<id>. The timeout is given in
       // milliseconds: "20" gives 20*1000 = 20000, and an empty value gives 0.
       if(forcenewsession.equalsIgnoreCase("1")){
            ws=INBridge.controllerWebSession.get_new_session(incID, webUser, InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_"+inceptiumID,false, false), IncServer.InceptiumPasswordController, "",timeoutsession_second.isEmpty() ? 0L : Long.valueOf(timeoutsession_second)*1000l);
          }else{
            // Reuse path: first look for an existing session of this user on this inceptium ID.
            ws=INBridge.controllerWebSession.getSessionOfUser(user,inceptiumID,""); 
              if(ws==null){
                // The ID super together with a user whose super_user flag is 1 gets a session on
                // the server connection instead of on inc_super. Both new sessions in this branch
                // get timeout 0.
                if(inceptiumID.equalsIgnoreCase("super")&& webUser.getSuper_user()==1)
                 ws=INBridge.controllerWebSession.get_new_session(incID, webUser, InceptiumSQLUtil.getNewCnnOnIncServer(false,0, false), IncServer.InceptiumPasswordController, "",0); // per il profilo degli utenti DB=0
                else
                 ws=INBridge.controllerWebSession.get_new_session(incID, webUser, InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_" + inceptiumID,false, false), IncServer.InceptiumPasswordController, "",0);      
              }else{
                // A reused session is pointed at the freshly loaded user, and its translator and
                // current app are cleared.
                ws.setCurrentWebUser(webUser);
                ws.setTranslator(null);
                ws.setCurrentApp(null);      
              }
              
              try {
                    
        
                  // Links the session to the user and stores it through updateCurrentIDToDB(true).
                  // Only the non-forced path does this. Any exception is logged without changing
                  // the response.
                  webUser.setWeb_Session(ws);
                  webUser.updateCurrentIDToDB(true);
                  
              } catch (Exception e) {
                  Logger.getLogger(HttpCommand_getNewInceptiumSession30.class.getName()).log(Level.SEVERE, null, e);
              }
              
          }
          
              // The body is the text wsession= followed by the session id, sent as text/json in
              // UTF-8.
              NStringEntity rest = new NStringEntity("wsession=" +ws.getID_Session(), ContentType.create("text/json", "UTF-8")); 
              response.setEntity(rest);
      }
      else 
      {
        
         // Unknown inceptium ID: the response is 401 with the body UNAUTHORIZED.
         response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
         
         NStringEntity rest = new NStringEntity("UNAUTHORIZED", ContentType.create("text/json", "UTF-8")); 
            
              response.setEntity(rest);
      
      }
      } finally {
          try {
                  cnn_service.close();
             } catch (SQLException ex) {
               
             Logger.getLogger(HttpCommand_getNewInceptiumSession30.class.getName()).log(Level.SEVERE, null, ex);
             }
      }

      // Submitted after the finally block, so the service connection is already closed when the
      // response goes out.
      hae.submitResponse(new BasicAsyncResponseProducer(response));
         
         
      
          INBridge.factoryLog.log("serving info server at " + conn + " - " + response.toString(), false);
      }
      
          }
     
      }
