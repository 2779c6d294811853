/*
 * Changes the password of a user within an inceptium ID, provided the session named in the request
 * belongs to that same user. After the base authorization check, the handler finds the session
 * through the web-session controller and loads the ID record on a new server connection. It then
 * stores the hashed new password together with a fresh connect time and reports the outcome as
 * text. An unknown session gets 401, and every other outcome keeps status 200.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.security.crypto.cpSHA;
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

import libreriacpsoft.FunzioniVarie;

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

public class HttpCommand_setPassword implements HttpAsyncRequestHandler<HttpRequest>{

    private  AtomicInteger  voltechiamate=new AtomicInteger(); 
    
    
    public HttpCommand_setPassword() {
        INBridge.factoryLog.log(this.getClass().getName()+" -> loaded");
    }
    
    
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
       // Buffers the whole request so handle receives it complete.
       return new BasicAsyncRequestConsumer(); 
    }

    @Override
    public void handle(HttpRequest request, HttpAsyncExchange hae, HttpContext hc) throws HttpException, IOException {
        // A new inner instance per call keeps executeCommandBase state separate between requests.
        new executeCommand().handleInternal(request, hc, hae); 
        // Reached after the unauthorized early return too; an exception escaping handleInternal
        // skips it.
        IncServer.currentConnectionNum.decrementAndGet();
    }

    
     private  class executeCommand extends executeCommandBase
     {
      @Override
        public void handleInternal(HttpRequest request,HttpContext context,HttpAsyncExchange hae ) throws HttpException, IOException {
            // Runs before isAutorizzed is checked on the next line.
            super.handleInternal(request, context, hae);
            if (!isAutorizzed() ) return; 
            
           HttpResponse response = hae.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_setPassword.class.getName()).log(Level.SEVERE, null, ex);
                } 
            }//controllo se il metodo e accettato
               
          // All four values, newpassword included, are read from the URI query string.
          INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri()); 
          String user=cpreq.getParamValue("user");
          String session=cpreq.getParamValue("session");
          String newPassowrd=cpreq.getParamValue("newpassword");
          String inceptiumid=cpreq.getParamValue("inceptiumid");
          
          NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
          // Status 200 is set up front; only the unknown-session branch overrides it.
          response.setStatusCode(HttpStatus.SC_OK);
          // The session is looked up from the session parameter, independently of the wsession
          // held by the base class.
          INWebSession ws=INBridge.controllerWebSession.getSession(session);
          if (ws != null)
          {//la sessione esiste
              // The session's user string must equal the user parameter exactly; on a mismatch no
              // entity is set, and the 200 response goes out without a body.
              if (ws.getCurrentWebUserStr().equals(user))
              {//se posseggo la sessione
                  Connection cnn_serv= InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);
                  // The row limit comes from server preferences, and only the first matching ID
                  // record is examined.
                  List<INAbstractRecordObject> list=INFactoryRecords.getNewIstance(ws).getRecordsObjects(cnn_serv, "where inceptiumID='"+FunzioniVarie.AggiungiApostrofo(inceptiumid)+"'", "", IncServer.preferences.getLimitRecordInSelect(),WebInceptiumID.class);  
                  NStringEntity rest;
                  // The update needs both an existing ID and a user of that name inside it;
                  // otherwise the body reports failure and nothing is written.
                  if (list.size() > 0 && ((WebInceptiumID)list.get(0))._getWebUser(user) != null)
                  {
                      // _getWebUser is called again here to fetch the same user that the condition
                      // just found.
                      WebInceptiumID singleInceptiumID=(WebInceptiumID)list.get(0);
                      WebUsers  webuser=singleInceptiumID._getWebUser(user);
                      webuser.setPassword(cpSHA.getSHAString(newPassowrd,"SHA-256"));//memorizzo la password in sha256
                      // The connect time is set to the current epoch milliseconds along with the
                      // new password.
                      webuser.setTime_connected(System.currentTimeMillis());
                      // Persists the password and connect time set just above.
                      webuser.updateCurrentIDToDB(true);
                      rest=new NStringEntity("password update was successful",ContentType.create("text/json", "UTF-8"));
                  }
                  else  rest=new NStringEntity("update password failed",ContentType.create("text/json", "UTF-8"));
                  response.setEntity(rest);
              }
          }
          else
          {
              // A session id the controller does not know yields 401 with an "UNAUTHORIZED" body.
              response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
              NStringEntity rest=new NStringEntity("UNAUTHORIZED",ContentType.create("text/json", "UTF-8"));
              response.setEntity(rest);
          }    
          // One submission covers every branch, including the empty-body mismatch case.
          hae.submitResponse(new BasicAsyncResponseProducer(response));  
          INBridge.factoryLog.log("serving info server at " +  conn +" - " + response.toString()); 
             
          
        }//close handle
     }//close classe      
    
    
}
