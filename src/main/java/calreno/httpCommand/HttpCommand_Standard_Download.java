/*
 * Serves a single file from the caller's own AppData folder under the data storage path, as an
 * asynchronous HttpCore request handler. Each call to handle builds a fresh inner executeCommand,
 * whose handleInternal first runs the shared base-class handling and stops if the caller is not
 * authorised. It then joins the "path" query parameter onto the caller's AppData folder and
 * answers 404 when the file is missing, 403 when it is unreadable, a directory or outside that
 * folder, or 200 with the file body. For the 200 case the MIME type comes from Apache Tika.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;

import calreno.core.server.NHttpServer;
import calreno.httpCommand.base.executeCommandBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.entity.NFileEntity;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

public class HttpCommand_Standard_Download implements HttpAsyncRequestHandler<HttpRequest> {
    private AtomicInteger voltechiamate=new AtomicInteger();
  
    public  HttpCommand_Standard_Download() {
        INBridge.factoryLog.log(this.getClass().getName()+" -> loaded");
    }
    
  
    
    /**
     * BasicAsyncRequestConsumer buffers the whole request in memory, so handle is only reached
     * once the full request has arrived.
     */
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest hr, HttpContext hc) throws HttpException, IOException {
                    return new BasicAsyncRequestConsumer();
    }
    
   /**
    * A new executeCommand per request keeps its detector and the session state it inherits from
    * executeCommandBase apart from other requests.
    */
   @Override
    public void handle(HttpRequest request,HttpAsyncExchange hae,HttpContext context) throws HttpException, IOException {
        executeCommand command=new executeCommand();
        command.handleInternal(request, context, hae);        
    }

    // Rejects paths that resolve outside the given base directory
    private static boolean isInsideDirectory(File file, File baseDir) {
        try {
            // Path.startsWith compares whole name elements after normalize has folded "." and
            // "..", so base /d/AppData with file /d/AppData/../x gives /d/x and returns false, and
            // /d/AppDataX is also outside; a string that cannot form a path counts as outside.
            return file.toPath().normalize().startsWith(baseDir.toPath().normalize());
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    private class executeCommand extends executeCommandBase{
                
        
        /**
         * Tika's default detector combines content sniffing with the MIME registry; one is built
         * for each executeCommand, so for each request.
         */
        private final Detector detector =
            new DefaultDetector(MimeTypes.getDefaultMimeTypes());

        /**
         * Detection reads the start of the file and also uses the file name as a hint; the stream
         * is closed in finally even when detection throws.
         */
        private String getContentType(File file) throws Exception {
            TikaInputStream tikaIS = null;
            try {
                tikaIS = TikaInputStream.get(file);
                Metadata metadata = new Metadata();
                metadata.set(Metadata.RESOURCE_NAME_KEY, file.getName());
                MediaType mediaType = detector.detect(tikaIS, metadata);
                return mediaType.toString();
            } finally {
                if (tikaIS != null) {
                    tikaIS.close();
                }
            }
        }
    
  /**
   * The response is only submitted after the authorisation check passes; an unauthorised call
   * returns before any response is built here.
   */
  @Override
        public void handleInternal(HttpRequest request, HttpContext context,HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae); 
            if(!this.isAutorizzed()) return;
            final HttpResponse response = hae.getResponse();
            // Status starts at 500, and each branch below overwrites it.
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri());    
            String path= cpreq.getParamValue("path");
            cpreq.getParamValue("inceptiumid");
            
            
            // baseDir and file share the same prefix, so the containment test below only fails
            // when "path" climbs out through ".." segments.
            File baseDir = new File(com.inceptium.bridge.INBridge.dataStoragePath+"/IDStorage/"+wsession.getInceptiumID().getInceptiumID()+"/AppData");
            File file = new File(com.inceptium.bridge.INBridge.dataStoragePath+"/IDStorage/"+wsession.getInceptiumID().getInceptiumID()+"/AppData/"+path);
        
            
            
            // Existence is tested before the containment check, so a missing path gets 404
            // wherever it would resolve.
            if (!file.exists()) {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                NStringEntity entity = new NStringEntity(
                        "<html><body><h1>File" + escapeHtml(file.getPath()) +
                        " not found</h1></body></html>",
                        ContentType.create("text/html", "UTF-8"));
                response.setEntity(entity);
                 com.inceptium.bridge.INBridge.factoryLog.log("File " + file.getPath() + " not found");
            } else if (!file.canRead() || file.isDirectory() || !isInsideDirectory(file, baseDir)) {
                // Any one of the three conditions gives the same 403 page, and only the log line
                // carries the file path.
                response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                NStringEntity entity = new NStringEntity(
                        "<html><body><h1>Access denied</h1></body></html>",
                        ContentType.create("text/html", "UTF-8"));
                response.setEntity(entity);
                com.inceptium.bridge.INBridge.factoryLog.log("Cannot read file " + file.getPath());
            } else {
                // If Tika fails, the error is logged and the file is still served, with conty left
                // as the empty string.
                String conty="";
                try {

                    conty = getContentType(file);

                } catch (Exception ex) {
                    Logger.getLogger(NHttpServer.class.getName()).log(Level.SEVERE, null, ex);
                }
                NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
                response.setStatusCode(HttpStatus.SC_OK);
                NFileEntity body = new NFileEntity(file, ContentType.create(conty));
                response.setEntity(body);
                com.inceptium.bridge.INBridge.factoryLog.log(conn + ": serving file " + file.getPath() + " " + conty);

            }
            // All three branches fall through to this single submission, so exactly one response
            // goes out per authorised request.
            hae.submitResponse(new BasicAsyncResponseProducer(response));

            
        }   
    }
    
}
