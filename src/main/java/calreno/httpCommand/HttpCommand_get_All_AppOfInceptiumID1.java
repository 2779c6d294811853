/*
 * Returns a JSON array of the apps linked to an inceptium ID that the session's user may open,
 * each record carrying its current notification count. After the base authorization check, the
 * handler looks the ID up on a new server database connection. The special ID "super", paired with
 * a super user, yields every core app. Any other ID yields its linked apps, filtered by an admin
 * profile or by group membership. A caught failure or an unknown ID leaves the body empty, and the
 * response is sent with status 200 before the connection counter is decremented.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.db.model.app.AppsOfWebInceptiumID;
import com.inceptium.db.model.app.WebInceptiumApp;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.util.INJSonUtility;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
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

public class HttpCommand_get_All_AppOfInceptiumID1 implements HttpAsyncRequestHandler<HttpRequest> {

    private  AtomicInteger  voltechiamate=new AtomicInteger(); 
    
    
    public HttpCommand_get_All_AppOfInceptiumID1() {
        INBridge.factoryLog.log(this.getClass().getName()+" -> loaded",false);
    }
    
    
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
       // BasicAsyncRequestConsumer buffers the whole request before handle is called.
       return new BasicAsyncRequestConsumer(); 
    }

    @Override
    public void handle(HttpRequest request, HttpAsyncExchange hae, HttpContext hc) throws HttpException, IOException {
        // One inner instance per request, so the inherited wsession belongs to this call only.
        new executeCommand().handleInternal(request, hc, hae); 
        // Also runs after the early return for an unauthorized caller; an exception escaping
        // handleInternal skips it.
        IncServer.currentConnectionNum.decrementAndGet();
    }

    
     
     private  class executeCommand extends executeCommandBase
     {
      @Override
        public void handleInternal(HttpRequest request,HttpContext context,HttpAsyncExchange hae ) throws HttpException, IOException {
            // Must run before isAutorizzed and wsession are read on the next lines.
            super.handleInternal(request, context, hae);
             if (!isAutorizzed()  ) return;
            HttpResponse response = hae.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_get_All_AppOfInceptiumID1.class.getName()).log(Level.SEVERE, null, ex);
                } 
            }//controllo se il metodo e accettato
         
          // Both parameters come from the URI query string.
          INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri()); 
          String session=cpreq.getParamValue("session");
          String inceptiumid=cpreq.getParamValue("inceptiumid");
          
          
          String restString=""; 
          NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
          if (wsession != null)
          {
              // Opens a connection for this request only; it is closed further down, whether or
              // not a matching ID was found.
              Connection cnn=InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, false);
              // A missing inceptiumid is concatenated as the literal text null, giving where
              // inceptiumID='null'. Up to 100 rows are fetched, and only the first is used.
              List<INAbstractRecordObject> listinID= INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn,"where inceptiumID='"+(inceptiumid == null ? null : FunzioniVarie.AggiungiApostrofo(inceptiumid))+"'", "", "100",WebInceptiumID.class);
              // With no matching ID, restString stays empty and the client receives an empty 200
              // body.
              if (!listinID.isEmpty())
              {
                  WebInceptiumID inid=(WebInceptiumID)listinID.get(0); 
                  WebUsers user=wsession.getCurrentWebUser();
                  try {
                      // The ID match ignores case, so "SUPER" also qualifies, but only when
                      // super_user equals 1 as well.
                      if (inid.getInceptiumID().equalsIgnoreCase("super") && user.getSuper_user()==1)
                      {
                          // Every app flagged coreApp=1 is returned, with empty order and limit
                          // arguments, unlike the 100-row ID lookup.
                          List<INAbstractRecordObject> lista= INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn,"where coreApp=1", "", "",WebInceptiumApp.class);
                          restString=INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(lista);
                      }//close if super
                      else
                      {
                          List<AppsOfWebInceptiumID> appRel=inid._getAppsOfWebInceptiumID();
                          List<WebInceptiumApp> apps=new ArrayList<>();
                          // Each linked app record names a class, which is loaded and instantiated
                          // by reflection so its notification count for this session can be set on
                          // the record before filtering.
                          appRel.forEach((mom) -> {
                             try {
                                 // newInstance needs an accessible no-argument constructor; a
                                 // missing class or constructor is logged and only that app is
                                 // skipped while the loop continues.
                                 InceptiumApp momapp = (InceptiumApp)Class.forName(mom.getWebInceptiumApp().getCanonicalName()).newInstance();
                                 mom.getWebInceptiumApp().setNumberOfNotification(momapp.getNumberOfNotification(wsession));
                                 //controllo se l'utente ha accesso all'app
                                 if (user.getUser_profile().equalsIgnoreCase("admins"))//gli admin hanno tutti i permessi
                                 {
                                     // The profile compare ignores case; the notification count
                                     // has already been set even on apps that are later left out.
                                     apps.add(mom.getWebInceptiumApp());
                                 }
                                 else if (user._isInGroup(momapp.getClass().getCanonicalName(),wsession.getCnn_sql()))
                                 {
                                     // Group membership is keyed by the app's canonical class name
                                     // and checked over the session's own SQL connection, not over
                                     // cnn.
                                     apps.add(mom.getWebInceptiumApp());
                                 }//coontrollo se l'utente appartiene al gruppo
                             } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                                 Logger.getLogger(HttpCommand_get_All_AppOfInceptiumID1.class.getName()).log(Level.SEVERE, null, ex);
                             }
                          });//close foreach
                          
                          // Only permitted apps are serialized, in the order of the ID's app
                          // relations.
                          restString=INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(apps);
                      }//close altro
                  } 
                  catch (Exception e)
                  {
                      // A runtime exception from the loop or serialization, such as a null user,
                      // lands here; restString keeps "" and the body is empty.
                      Logger.getLogger(HttpCommand_get_All_AppOfInceptiumID1.class.getName()).log(Level.SEVERE, null, e);
                  }  
              }//if final
              
                try {
                    cnn.close();
                } catch (SQLException ex) {
                    Logger.getLogger(HttpCommand_get_All_AppOfInceptiumID1.class.getName()).log(Level.SEVERE, null, ex);
                }
              
           }//close if sessione
              else
              {
                  // No session: the body echoes the requested id, with status 200.
                  restString="session not exist -> "+session;
              }    
          
          response.setStatusCode(HttpStatus.SC_OK);
          NStringEntity rest=new NStringEntity(restString,ContentType.create("text/json", "UTF-8"));
                       
          response.setEntity(rest);
         
     
          hae.submitResponse(new BasicAsyncResponseProducer(response));
          INBridge.factoryLog.log("get record from  " +  conn +" - " + response.toString(),false); 
          
       
        }//close handle
     }//close classe        

  

    
    
    
}
