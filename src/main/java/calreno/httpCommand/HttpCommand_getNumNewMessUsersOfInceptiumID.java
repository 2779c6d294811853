/*
 * Serves an HTTP request that returns, for an inceptium ID, the new-message text produced for the
 * user named in msg_to. The outer handler creates an inner executeCommand per request and
 * decrements the server-wide connection counter after it runs. The inner command passes the base
 * authorization and then needs a non-null inherited wsession. It looks up the inceptium ID record
 * and writes the result of _getAllNewMessageWebUser as a 200 text/json response.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;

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

public class HttpCommand_getNumNewMessUsersOfInceptiumID implements HttpAsyncRequestHandler<HttpRequest>  {
    
    

private AtomicInteger voltechiamate = new AtomicInteger();

public HttpCommand_getNumNewMessUsersOfInceptiumID()
  {
        // Only logs the class name with " -> loaded" when the handler is instantiated.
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
            
          executeCommand excommand = new executeCommand();
      excommand.handleInternal(request, context, hae);

      // Runs after handleInternal returns, including its early unauthorized return, so each
      // completed call lowers the counter by one.
      IncServer.currentConnectionNum.decrementAndGet();
    }
    
 
    
    
    private class executeCommand extends executeCommandBase
  {
      @Override
           
        public void handleInternal(HttpRequest request, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException
      {
          
          super.handleInternal(request, context, hae);
          
          // On a failed base check the method returns without submitting a response from here.
          if(!this.isAutorizzed())
          {
              return;
          }

        HttpResponse response = hae.getResponse();
      HttpCoreContext coreContext = HttpCoreContext.adapt(context);
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
        // Thrown and caught at once so the method is logged with a stack trace; processing goes
        // on.
        try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_getNumNewMessUsersOfInceptiumID.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
      
      
          INHttpRequestParams cpreq = new INHttpRequestParams( request.getRequestLine().getUri());
        
        // session is used only in the error text. The check below tests the inherited wsession
        // field instead.
        String session=cpreq.getParamValue("session");
          String inceptiumid=cpreq.getParamValue("inceptiumid");
          String msg_to=cpreq.getParamValue("msg_to");
       

      // Stays empty when the inceptium ID is not found, so that case answers 200 with an empty
      // body.
      String  restString="";
      
      NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);  
      
       // With a null wsession all database work is skipped, and the body names the session
       // parameter.
       if(wsession!=null){

       Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false,0,true);

       // Backslashes are doubled, then single quotes, so a'b becomes a''b. A null parameter
       // becomes the literal text null.
       String inceptiumidSql = inceptiumid == null ? null : inceptiumid.replace("\\", "\\\\").replace("'", "''");
       // The record factory is obtained from the web session, while the query itself runs on cnn.
       List<INAbstractRecordObject> listinID=INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn,"where inceptiumID='"+inceptiumidSql+"'","","100",WebInceptiumID.class);
       if(!listinID.isEmpty()){

        WebInceptiumID inid=(WebInceptiumID)listinID.get(0);;
        // Only the first matching record is asked for the message text of msg_to.
        restString=inid._getAllNewMessageWebUser(msg_to);

       }

   }else{
          // Example: for session=abc the body is "session not exist -> abc".
          restString="session not exist -> "+session;
      }
              
      // The status is 200 in every branch that reaches this point, including a null wsession and
      // an unknown ID.
      response.setStatusCode(HttpStatus.SC_OK);
      NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8")); 
      response.setEntity(rest);
      
      hae.submitResponse(new BasicAsyncResponseProducer(response));
      }
      
          }
     
      }
