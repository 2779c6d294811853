/*
 * Accepts a multipart POST and stores each file part in the current app's upload folder as
 * "<id_record>_<filename>". It replies with a text/json body holding a download_file link for the
 * last stored part, "UPLOAD_ERROR", or an empty string. handle creates an executeCommand whose
 * handleInternal runs the base-class check, buffers the body, takes the boundary from the body's
 * first line and walks the parts with MultipartStream. For each part, getFileNameFromHeader picks
 * the name and isInsideDirectory limits where it may be written. MultiPartStringParser offers a
 * separate, commons-fileupload based way to read form fields from the same body text.
 */
package calreno.httpCommand;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.util.INAppDataStoreUtility;

import calreno.core.server.IncServer;
import calreno.httpCommand.base.executeCommandBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BufferedHttpEntity;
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
import org.apache.http.util.EntityUtils;

/*Upload processore*/
public class HttpCommand_Standard_Upload implements HttpAsyncRequestHandler<HttpRequest> {
    private AtomicInteger voltechiamate=new AtomicInteger();
    public  HttpCommand_Standard_Upload() {INBridge.factoryLog.log(this.getClass().getName()+" -> loaded");}
    /**
     * The request URI is printed to stdout before the buffering consumer takes the whole request
     * into memory.
     */
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest hr, HttpContext hc) throws HttpException, IOException {
        System.out.println("-> "+hr.getRequestLine().getUri());
        return new BasicAsyncRequestConsumer();
    }
    /**
     * Presents an already-read body string to commons-fileupload through UploadContext, so
     * FileUpload can parse it as if it came from a live request.
     */
    private class MultiPartStringParser implements UploadContext {
        private Map<String, String> parameters = new HashMap<>();
        private final String postBody;
        private final String boundary;
        
        public MultiPartStringParser( String postBody,HttpEntity ent) throws Exception {
            this.postBody = postBody;
            // The boundary is the trimmed first line of the body, leading dashes included, e.g.
            // "--abc123\r" becomes "--abc123".
            boundary = postBody.substring(0, postBody.indexOf('\n')).trim();
            System.out.println(boundary);
            FileItemFactory factory = new DiskFileItemFactory();
            FileUpload upload = new FileUpload(factory);
            // parseRequest pulls the bytes from getInputStream and the boundary from
            // getContentType; only plain form fields are copied into parameters, and file items
            // are left unused.
            List<FileItem> fileItems = upload.parseRequest(this);
            // Process the uploaded fileItems
            Iterator<FileItem> it = fileItems.iterator();
            while (it.hasNext()) {
                FileItem fileItem = it.next();
                System.out.println(fileItem.getFieldName());
                if (fileItem.isFormField()) {
                    parameters.put(fileItem.getFieldName(), fileItem.getString());
                }
            }
        }
        
        public Map<String, String> getParameters() {
            return parameters;
        }

        public String getCharacterEncoding() {
            return "UTF-8";
        }
        
        /**
         * -1 reports the length as unknown through the older int accessor, while contentLength
         * returns the character count of postBody.
         */
        public int getContentLength() {
            return -1;
        }
        
        public String getContentType() {
            return "multipart/form-data, boundary=" + boundary;
        }
        
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(postBody.getBytes());
        }
        
        public long contentLength() {
            return postBody.length();
        }
    }
    
    
    /**
     * Each request gets its own executeCommand so the session state inherited from
     * executeCommandBase is not shared between requests.
     */
    @Override
    public void handle(HttpRequest request,HttpAsyncExchange hae,HttpContext context) throws HttpException, IOException {
        executeCommand command=new executeCommand();
        command.handleInternal(request, context, hae);        
    }
    private class executeCommand extends executeCommandBase{
        @Override
        public void handleInternal(HttpRequest request, HttpContext context,HttpAsyncExchange hae) throws HttpException, IOException {
            super.handleInternal(request, context, hae); 
            // Returning here skips the body parsing, the response and the connection counter
            // decrement at the end.
            if(!this.isAutorizzed()) return;
            String restString="";
            INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri());    
            String id_record= cpreq.getParamValue("id_record");
            cpreq.getParamValue("part");
            cpreq.getParamValue("filename");
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity=null;
                HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
                // Buffering lets the entity be read twice: once as a String to find the boundary,
                // then again through getContent for MultipartStream.
                entity = new BufferedHttpEntity(entityRequest.getEntity());
                
                
                String postBody = EntityUtils.toString(entity);
                // The first line is "--" plus the boundary, so the cut starts at index 2 and trim
                // drops the "\r": "--abc123\r\n..." gives "abc123". A newline before index 2, or
                // none at all (-1), gives "".
                String boundary = postBody.indexOf("\n") < 2 ? "" : postBody.substring(2, postBody.indexOf("\n")).trim();
                System.out.println("Boundary -> "+boundary);
                try{
                    // MultipartStream expects the boundary without its leading dashes and adds the
                    // CRLF and "--" itself, which is why they were removed above.
                    MultipartStream multipartStream = new  MultipartStream(entity.getContent(),(boundary.getBytes()));
                    // skipPreamble returns false when no part follows, so the loop body never runs
                    // for a body with no parts.
                    boolean nextPart = multipartStream.skipPreamble();
                    FileOutputStream out;
                    while (nextPart)
                    {                    
                    String header = multipartStream.readHeaders();
                    
                    String filenamepart=HttpCommand_Standard_Upload.this.getFileNameFromHeader(header);
                        
                        // Form fields and parts with no parseable filename come back as "", so
                        // they take the discard branch.
                        if(!filenamepart.isEmpty()){
                            String uploadPath = String.valueOf(INAppDataStoreUtility.getDataUploadPath(wsession.getCurrentApp().getClass(),wsession.getInceptiumID().getInceptiumID()));
                            File target = new File(uploadPath+"/"+id_record+"_"+filenamepart);
                            // The id prefix and the part's filename are checked after
                            // normalisation, so a filename with ".." segments that leaves
                            // uploadPath is refused.
                            if (isInsideDirectory(target, new File(uploadPath))) {
                                out = new FileOutputStream(target);
                                try {
                                    multipartStream.readBodyData(out);
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                                // restString is overwritten for each stored part, so with several
                                // files the reply links only the last one, and a later success
                                // replaces an earlier UPLOAD_ERROR.
                                restString="download_file?path="+wsession.getCurrentApp().getClass().getCanonicalName()+"/upload/"+id_record+"_"+filenamepart;
                            } else {
                                // The body must still be consumed so that readBoundary finds the
                                // next delimiter.
                                multipartStream.discardBodyData();
                                restString="UPLOAD_ERROR";
                                System.out.println("File name error !!!!! "+boundary);
                            }
                        }else{
                            multipartStream.discardBodyData();
                            System.out.println("File name error !!!!! "+boundary);
                        }
                        
                    // readBoundary returns false at the closing "--" delimiter, which ends the
                    // loop.
                    nextPart = multipartStream.readBoundary();
                    } 
                } catch (MultipartStream.MalformedStreamException e) {
                    restString="UPLOAD_ERROR";
                    Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, e);
                }
                catch(IOException e){
                restString="UPLOAD_ERROR";
                Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, e);
                }
            }
            final HttpResponse response = hae.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            // The status is 200 in every case, so callers must read the body to tell an error
            // apart; a request with no entity gets an empty body.
            response.setStatusCode(HttpStatus.SC_OK);
            NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
            response.setEntity(rest);
            hae.submitResponse(new BasicAsyncResponseProducer(response));
            com.inceptium.bridge.INBridge.factoryLog.log("get record from  " + conn + " - " + response.toString());
            // The shared connection counter is decremented only on this path, that is, for
            // requests that passed the authorisation check.
            IncServer.currentConnectionNum.decrementAndGet();
        }
    }
    
    // Rejects paths that resolve outside the given base directory
    private static boolean isInsideDirectory(File file, File baseDir) {
        try {
            return file.toPath().normalize().startsWith(baseDir.toPath().normalize());
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * For 'form-data; name="f"; filename="a.txt"' the substring starts at filename=, the prefix
     * with its quote is stripped, and the cut at the next quote yields "a.txt". With no filename=
     * the substring start of -1 throws, which is logged, and "" is returned.
     */
    private String getFileNameFromHeader(String header){
        String rest="";
                try{
                rest=header.substring(header.indexOf("filename="),header.length()); 
                rest=(rest.replaceFirst("filename=\"", ""));
                rest=rest.substring(0,rest.indexOf("\""));
                System.out.println("Name file File -> "+rest);
                }catch(Exception e){Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, e);}
    return rest;
    }
}
