package calreno.httpCommand.donload_upload;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.io.INAreaContext;
import com.inceptium.util.INAppDataStoreUtility;

import calreno.core.server.IncServer;
import calreno.httpCommand.base.executeCommandBase;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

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

/**
 * HttpCore NIO request handler; each request gets its own executeCommand, which holds the
 * per-request state.
 */
public class HttpCommand_Standard_Upload implements HttpAsyncRequestHandler<HttpRequest> 
{
    private AtomicInteger voltechiamate = new AtomicInteger();
    
    public HttpCommand_Standard_Upload() 
    {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    
    /**
     * Prints the URI to stdout, then buffers the whole request, upload body included, in memory
     * before handle runs.
     */
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest hr, HttpContext hc) throws HttpException, IOException 
    {
        System.out.println("-> " + hr.getRequestLine().getUri());
        return new BasicAsyncRequestConsumer();
    }

    /**
     * The connection counter is decremented after handleInternal returns, including the
     * unauthorized early return, but not when it throws.
     */
    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae, final HttpContext context) throws HttpException, IOException 
    {
        new executeCommand().handleInternal(request, context, hae);
        IncServer.currentConnectionNum.decrementAndGet();
    }

    /**
     * Authentication runs first because the path helpers and the returned link all read wsession.
     */
    private class executeCommand extends executeCommandBase
    {
        @Override
        public void handleInternal(HttpRequest request, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException 
        {
            super.handleInternal(request, context, hae);
            if(!isAutorizzed()) return;
           
            // Stays empty when the request has no body or no part carries a filename, which gives
            // an empty 200 reply.
            String restString = "";
            INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
            // prefixfilename becomes one folder level, both in the stored path and in the returned
            // link.
            String prefixfilename = cpreq.getParamValue("prefixfilename");
            cpreq.getParamValue("part");
            String areacontext = cpreq.getNoNullParamValue("areacontext");
            String appclass = cpreq.getNoNullParamValue("appclass");
            String subclasswhowrite = cpreq.getNoNullParamValue("subclasswhowrite");
            
            // Same fallback as the download handler: an unknown or empty areacontext becomes
            // PRIVATE.
            INAreaContext incontexarea;
            try
            {
                incontexarea = INAreaContext.valueOf(areacontext);
            } catch(Exception e)
            {
                incontexarea = INAreaContext.PRIVATE;
                Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, e);
            }
            
                
                
            // Only requests that carry an entity are parsed; any other request gets the empty
            // reply.
            if (request instanceof HttpEntityEnclosingRequest) 
            {
                        // BufferedHttpEntity makes the body repeatable, so it can be read once as
                        // a string to find the boundary and again through getContent for the
                        // multipart parse.
                        HttpEntity entity = new BufferedHttpEntity(((HttpEntityEnclosingRequest) request).getEntity());
                        String postBody = EntityUtils.toString(entity);
                        // The boundary is the first line without its leading two characters and
                        // trailing whitespace: a body starting "--XyZ\r\n" has its newline at
                        // index 6, so substring(2, 6) is "XyZ\r", which trims to "XyZ". A newline
                        // at index 0 or 1, or no newline at all (indexOf -1), gives an empty
                        // boundary.
                        String boundary = postBody.indexOf("\n") < 2 ? "" : postBody.substring(2, postBody.indexOf("\n")).trim();
                        System.out.println("Boundary -> " + boundary);
                        
                        // Both classes are loaded by name only so they can be passed to
                        // INAppDataStoreUtility. An unknown appclass ends in "UPLOAD_ERROR - APP
                        // CLASS NOT FOUND", while an empty or unknown subclasswhowrite just leaves
                        // subClass null.
                        Class app = null;
                        Class subClass = null;
                        try {
                            app = Class.forName(appclass);
                        } catch (ClassNotFoundException ex) {
                            Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, ex);
                        }
            
                        try 
                        {
                            if(!subclasswhowrite.isEmpty()) subClass = Class.forName(subclasswhowrite);
                        } catch (ClassNotFoundException ex) {
                            Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        
                        if(app!=null)
                        {
                                MultipartStream multipartStream = null;
                                try
                                {
                                    // MultipartStream takes the boundary without leading dashes
                                    // and adds its own delimiter prefix. skipPreamble returns
                                    // false when no first boundary is found, which skips the loop.
                                    multipartStream = new MultipartStream(entity.getContent(), boundary.getBytes());
                                    boolean nextPart = multipartStream.skipPreamble();
                                    while(nextPart) 
                                    {
                                        // A part without a filename, such as a plain form field,
                                        // is drained with discardBodyData so that readBoundary can
                                        // move on to the next part.
                                        String header = multipartStream.readHeaders();
                                        String filenamepart = getFileNameFromHeader(header);
                                        if(!filenamepart.isEmpty())
                                        {
                                            // The upload directories are created for each file
                                            // part before isInFolder checks that the name stays
                                            // inside restPath/prefixfilename. A rejected name
                                            // throws IOException, which ends the loop and sets
                                            // UPLOAD_ERROR even if earlier parts were already
                                            // stored.
                                            String restPath = INAppDataStoreUtility.create_directories_in_upload(app,subClass,prefixfilename,incontexarea,wsession);
                                            if(!INAppDataStoreUtility.isInFolder(restPath + "/" + prefixfilename, filenamepart)) throw new IOException("Invalid upload file name: " + filenamepart);
                                            if(restPath.startsWith("smb://"))
                                            {
                                                NtlmPasswordAuthentication aut = INAppDataStoreUtility.getSMBAutentication(wsession);
                                                SmbFile file = new SmbFile(INAppDataStoreUtility.getDataUploadPath(app,subClass,incontexarea, wsession) + "/" + prefixfilename + "/" + filenamepart,aut);
                                                try(SmbFileOutputStream out = new SmbFileOutputStream(file))
                                                {
                                                    multipartStream.readBodyData(out);
                                                    out.flush();
                                                }
                                            }else{
                                                try(FileOutputStream out = new FileOutputStream(INAppDataStoreUtility.getDataUploadPath(app,subClass,incontexarea,wsession) +"/" + prefixfilename + "/" + filenamepart))
                                                {
                                                    multipartStream.readBodyData(out);
                                                    out.flush();
                                                }
                                            }
                                            restString = "infile://download_file?inceptiumid=" + wsession.getInceptiumID().getInceptiumID() + "::areacontext=" + incontexarea.toString() + "::path=" + appclass + "/upload/" + (subclasswhowrite.isEmpty()?"":subclasswhowrite + "/") + prefixfilename + "/" + filenamepart;
                                            
                                            
                                        }else{
                                            multipartStream.discardBodyData();
                                            System.out.println("File name error !!!!! " + boundary);
                                        }
                                         // readBoundary returns false after the closing boundary,
                                         // which ends the loop.
                                         nextPart = multipartStream.readBoundary();
                                    }
                                } catch (MultipartStream.MalformedStreamException e) 
                                {
                                  restString = "UPLOAD_ERROR";
                                  Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, e);
                                } catch (IOException e) {
                                    restString = "UPLOAD_ERROR";
                                    Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, e);
                                }
                        }else{
                            restString = "UPLOAD_ERROR - APP CLASS NOT FOUND";
                        }
                    
                        }
                        // The status is 200 whatever the outcome, so clients must read the body
                        // text to tell a stored file from an error.
                        HttpResponse response = hae.getResponse();
                        HttpCoreContext coreContext = HttpCoreContext.adapt(context);
                        NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
                        response.setStatusCode(HttpStatus.SC_OK);
                        NStringEntity rest = new NStringEntity(restString,ContentType.create("text/json", "UTF-8"));
                        response.setEntity(rest);
                        hae.submitResponse(new BasicAsyncResponseProducer(response));
                        INBridge.factoryLog.log("get record from  " + conn + " - " + response.toString());
            
                    
        
    }
   }
    
    /**
     * Takes the text after the first filename=" up to the next quote, so a header with
     * filename="a.pdf" gives "a.pdf". With no filename= present, indexOf returns -1 and substring
     * throws; that exception, like a missing closing quote, is logged and "" is returned, which
     * the caller treats as a non-file part.
     */
    private String getFileNameFromHeader(String header)
    {
        String rest = "";
        try
        {
            System.out.println("header -> " + header);
            rest = header.substring(header.indexOf("filename="), header.length()).replaceFirst("filename=\"", "");
            rest = rest.substring(0, rest.indexOf("\""));
            System.out.println("Name file File -> " + rest);
        } catch(Exception e)
        {
            Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, e);
        }
        return rest;
    }
    
    /**
     * Adapts a buffered body string to commons-fileupload's UploadContext so FileUpload can parse
     * it. Parsing happens in the constructor, and only form-field values are collected into
     * parameters.
     */
    private class MultiPartStringParser implements UploadContext
    {
        private final String postBody;
        private final String boundary;
        private Map<String, String> parameters = new HashMap<>();

        public MultiPartStringParser(String postBody, HttpEntity ent) throws Exception 
        {
            this.postBody = postBody;
            boundary = postBody.substring(0, postBody.indexOf('\n')).trim();
            System.out.println(boundary);
            
            FileItemFactory factory = new DiskFileItemFactory();
            FileUpload upload = new FileUpload(factory);
            // parseRequest pulls the body and boundary back through getInputStream and
            // getContentType on this object; file items are parsed but not kept.
            List<FileItem> fileItems = upload.parseRequest(this);
            for (FileItem fileItem : fileItems) 
            {
                System.out.println(fileItem.getFieldName());
                if (fileItem.isFormField()) 
                {
                    parameters.put(fileItem.getFieldName(), fileItem.getString());
                }
            }
        }
        
        public Map<String, String> getParameters() {
            return parameters;
        }

        @Override
        public String getCharacterEncoding() {
            return "UTF-8";
        }
        /**
         * The legacy int length reports -1 for unknown, while contentLength reports
         * postBody.length(), the number of chars in the string.
         */
        @Override
        public int getContentLength() {
            return -1;
        }
        @Override
        public String getContentType() {
            return "multipart/form-data, boundary=" + boundary;
        }
        @Override
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(postBody.getBytes());
        }
        @Override
        public long contentLength() {
            return postBody.length();
        }
}
}
