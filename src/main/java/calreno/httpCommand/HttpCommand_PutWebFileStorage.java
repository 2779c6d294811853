/*
 * Writes a client-supplied string into a web file store held by the caller's session. After
 * executeCommandBase authorizes the call, the inner executeCommand reads session, id and data from
 * the URI query and asks the session for the store with that id. Whatever write reports is
 * returned as the response body with status 200. Without a session the body echoes the session
 * parameter instead.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.webfilestore.WebFileStore;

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

public class HttpCommand_PutWebFileStorage implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate=new AtomicInteger();

    public HttpCommand_PutWebFileStorage() {
          INBridge.factoryLog.log( this.getClass().getName()+" -> loaded");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest request, final HttpContext ctx) throws HttpException, java.io.IOException {
     // The buffering consumer collects any request body, but data is read from the query string,
     // so its size is bound by the URI.
     return new BasicAsyncRequestConsumer();
    }
   
    

    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae,  final HttpContext context)throws HttpException, IOException {     
       // The connection counter is lowered once handleInternal returns, including the unauthorized
       // early return.
       new executeCommand().handleInternal(request, context, hae);  
      IncServer.currentConnectionNum.decrementAndGet();
    }
 private class executeCommand extends executeCommandBase{

     @Override
        public void handleInternal(final HttpRequest request, final HttpContext context, final HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae);
         // isAutorizzed and wsession come from executeCommandBase, so this check depends on
         // super.handleInternal running first.
         if(!isAutorizzed()) return;
           
        String restString="",session,id_WebFileStorage, data;
        final HttpResponse response = hae.getResponse();
        final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
        final INHttpRequestParams cpreq;
        final NHttpConnection conn;
        
            
        final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
     
        // An unsupported method is only logged, since the exception is caught right away, and the
        // write below still runs.
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            try {
                throw new MethodNotSupportedException(method + " method not supported");
            } catch (MethodNotSupportedException ex) {
                Logger.getLogger(HttpCommand_PutWebFileStorage.class.getName()).log(Level.SEVERE, null, ex);
            }           
        }
        
        // gestione parametri
        cpreq=new INHttpRequestParams(request.getRequestLine().getUri());
        session=cpreq.getParamValue("session");
        id_WebFileStorage=cpreq.getParamValue("id");
        data=cpreq.getParamValue("data");
        
       
        conn = coreContext.getConnection(NHttpConnection.class);   
       
if(wsession!=null){

    // The store is fetched by id through the session rather than by a query here.
    WebFileStore fs=wsession.getWebFileStore(id_WebFileStorage);

    // The string that write returns is the whole response body, so its text is what the client
    // sees as the result.
    restString= fs.write(data);


}
else restString="session not exist -> "+session;
        response.setStatusCode(HttpStatus.SC_OK);
        // Status 200 and text/json are used for every outcome, including the missing-session
        // message.
        final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
        response.setEntity(rest);
        // Unlike the other handlers in this package, no log line follows the submitted response.
        hae.submitResponse(new BasicAsyncResponseProducer(response));
        
      }
 
 }
   
    

}
