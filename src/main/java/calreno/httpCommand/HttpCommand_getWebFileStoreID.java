/*
 * Creates a new web file store entry in the caller's session and sends back its identifier and
 * full path as the response body. The outer handler has the HttpCore NIO server buffer the whole
 * request, then runs a fresh executeCommand for each call. That command relies on
 * executeCommandBase for the authorization check and for the session held in wsession. The text
 * result goes out with status 200 whether or not a session was found, and afterwards the
 * server-wide connection counter is lowered.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;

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

public class HttpCommand_getWebFileStoreID implements HttpAsyncRequestHandler<HttpRequest>{

    private  AtomicInteger  voltechiamate=new AtomicInteger(); 
    
    
    public HttpCommand_getWebFileStoreID() {
        INBridge.factoryLog.log(this.getClass().getName()+" -> loaded");
    }
    
    
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
       // BasicAsyncRequestConsumer buffers the complete request, so handle receives it whole.
       return new BasicAsyncRequestConsumer(); 
    }

    @Override
    public void handle(HttpRequest request, HttpAsyncExchange hae, HttpContext hc) throws HttpException, IOException {
        // A new inner instance per request keeps the state inherited from executeCommandBase, such
        // as wsession, separate for each call.
        new executeCommand().handleInternal(request, hc, hae); 
        // Runs after handleInternal returns, including its early return for an unauthorized
        // caller; an exception thrown out of handleInternal skips the decrement.
        IncServer.currentConnectionNum.decrementAndGet();
    }

    
     
     private  class executeCommand extends executeCommandBase
     {
      @Override
        public void handleInternal(HttpRequest request,HttpContext context,HttpAsyncExchange hae ) throws HttpException, IOException {
            // The base call comes first because isAutorizzed and wsession are read right after it.
            super.handleInternal(request, context, hae);
             if (!isAutorizzed()  ) return;
            HttpResponse response = hae.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            // The exception is thrown and caught at once, so a method other than GET, HEAD or POST
            // is logged at SEVERE and handling continues as usual.
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_getWebFileStoreID.class.getName()).log(Level.SEVERE, null, ex);
                } 
            }//controllo se il metodo e accettato
         
          // Parameters are parsed from the request URI alone, so values sent in a POST body are
          // not seen here.
          INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri()); 
          String session=cpreq.getParamValue("session");
          String boxPosition=cpreq.getParamValue("boxposition");
          String fileName =cpreq.getParamValue("filename");
          
          
          String restString=""; 
          NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
          if (wsession != null)
          {
              // The new store is created in the caller's session from boxposition and filename,
              // and its combined id-and-path string becomes the whole body.
              restString=wsession.getNewWebFileStore(boxPosition, fileName).getIdWebStoreAndFulPathName();
          }
          else
          {
              // Without a session the body echoes the requested id, e.g. session=abc gives
              // "session not exist -> abc", still with status 200.
              restString="session not exist -> "+session;
          }    
          
          response.setStatusCode(HttpStatus.SC_OK);
          NStringEntity rest=new NStringEntity(restString,ContentType.create("text/json", "UTF-8"));
                       
          response.setEntity(rest);
         
     
          hae.submitResponse(new BasicAsyncResponseProducer(response));
          INBridge.factoryLog.log("send WebFileStoreID  " +  conn +" - " + restString); 
         
        }//close handle
     }//close classe   
}
