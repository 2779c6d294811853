/*
 * Receives HTTP uploads on the asynchronous HttpCore server, reads a multipart body and writes its
 * parts to a file under the application's upload directory. processRequest buffers the whole
 * request with a basic consumer, and handle passes it to a new inner executeCommand. That class
 * checks authorisation, reads id_record and filename from the query string, takes the multipart
 * boundary from the body's first line, and streams parts to a path checked by resolveUploadFile.
 * The reply is a 200 whose body is UPLOAD_COMPLETE, UPLOAD_ERROR or empty. A second inner class
 * turns a body string into a commons-fileupload UploadContext that collects form fields.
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
import java.util.HashMap;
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

public class HttpCommand_StandardUpload implements HttpAsyncRequestHandler<HttpRequest>
{
    private AtomicInteger voltechiamate=new AtomicInteger();

    public HttpCommand_StandardUpload(){
        INBridge.factoryLog.log(this.getClass().getName()+" -> loaded");


    }
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest request, HttpContext context)
            throws HttpException, IOException
    {
        System.out.println("-> "+request.getRequestLine().getUri());
        // The basic consumer holds the whole entity in memory, so handle gets a complete request
        // whose body can be read more than once.
        return new BasicAsyncRequestConsumer();
    }

    public void handle(HttpRequest request, HttpAsyncExchange hae, HttpContext context) throws HttpException, IOException
    {
        // A new command object is made for every request, so nothing from one upload's parsing is
        // carried into the next.
        executeCommand cmd= new HttpCommand_StandardUpload.executeCommand();

        cmd.handleInternal(request,context,hae);

    }

    private File resolveUploadFile(String basePath, String name) throws IOException
    {
        // Both paths are made canonical so that "..", "." and symbolic links are resolved before
        // they are compared.
        File base = new File(basePath + "/").getCanonicalFile();
        File target = new File(basePath + "/" + name).getCanonicalFile();
        // Rejects a name that resolves to the base directory itself or to anything outside it. For
        // example, id_record "7" with filename "../x" resolves to base's parent, fails startsWith,
        // and throws. The caller's IOException handler then turns that into UPLOAD_ERROR.
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid upload file name: " + name);
        }
        return target;
    }



    //=============================================================================================================================
    //=====================  **   **   **         EXECUTABLE CLASS      **  **  **  **   ********************************************
    //=============================================================================================================================
    private class executeCommand extends executeCommandBase{
    //=============================================================================================================================
    //=====================  **   **   **         HANDLE INTERNA        **  **  **  **   ********************************************
    //=============================================================================================================================
    public void handleInternal(HttpRequest request, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException
    {
        // The base class's handling runs first, and unauthorised requests return here before
        // anything is read.
        super.handleInternal(request, context, hae);
        if (!isAutorizzed())return;


        // This stays empty, and is sent back that way, when the request carries no entity.
        String restString = "";
        INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
        String id_record = cpreq.getParamValue("id_record");
        cpreq.getParamValue("part");
        String filename = cpreq.getParamValue("filename");

        if (request instanceof HttpEntityEnclosingRequest)
        {
            // Buffering lets the body be read twice: once as a string to find the boundary and
            // again as a stream for MultipartStream.
            HttpEntity entity = new BufferedHttpEntity(((HttpEntityEnclosingRequest) request).getEntity());
            String postBody = EntityUtils.toString(entity);

            // The first line of a multipart body is "--" followed by the boundary. A body starting
            // "--abc\r\n" gives "abc" once the two dashes are skipped and the trailing CR is
            // trimmed. A first newline at index 0 or 1, or no newline at all, gives an empty
            // boundary.
            String boundary=postBody.indexOf("\n") < 2 ? "" : postBody.substring(2,postBody.indexOf("\n")).trim();
            System.out.println("Boundary -> "+boundary);
            MultipartStream multipartStream = null;
            try {
                multipartStream = new MultipartStream(entity.getContent(), boundary.getBytes());

                // skipPreamble moves past any text before the first boundary and returns false
                // when no part follows, so the loop body never runs and restString stays empty.
                boolean nextPart = multipartStream.skipPreamble();
                while(nextPart) {
                    String header = multipartStream.readHeaders();
                    System.out.println(header);
                    // every part is written to the same upload file
                    File uploadFile = resolveUploadFile(INAppDataStoreUtility.getDataUploadPath(wsession.getCurrentApp().getClass(),wsession.getInceptiumID().getInceptiumID()), id_record+"_"+filename);
                    try (FileOutputStream  out = new FileOutputStream(uploadFile)) {
                        // readBodyData copies only this part's bytes, stopping at the next
                        // boundary. try-with-resources closes the file even when the copy fails.
                        multipartStream.readBodyData(out);
                        out.flush();
                    }
                    restString="UPLOAD_COMPLETE";
                    // readBoundary returns false after the closing boundary, which ends the loop.
                    nextPart = multipartStream.readBoundary();
                }

            } catch (MultipartStream.MalformedStreamException e) {
                // the stream failed to follow required syntax
                restString="UPLOAD_ERROR";
                Logger.getLogger(HttpCommand_StandardUpload.class.getName()).log(Level.SEVERE, null, e);
            } catch (IOException er) {
                // a read or write error occurred
                restString="UPLOAD_ERROR";
                Logger.getLogger(HttpCommand_StandardUpload.class.getName()).log(Level.SEVERE, null, er);
            }


        }

        HttpResponse response = hae.getResponse();
        HttpCoreContext coreContext    = HttpCoreContext.adapt(context);
        NHttpConnection conn           = coreContext.getConnection(NHttpConnection.class  );


        // The status is 200 in every case, so clients must read the body text to tell success from
        // failure.
        response.setStatusCode(HttpStatus.SC_OK);
        NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));
        response.setEntity(rest);


        hae.submitResponse(new BasicAsyncResponseProducer(response));
        INBridge.factoryLog.log("get record from  " + conn + " - " + response.toString());
        // Decrements the server's shared connection counter once the response has been submitted.
        IncServer.currentConnectionNum.decrementAndGet();

    }

    }





    private class MultiPartStringParser implements UploadContext  {

        private final String postBody;
        private final String boundary;
        private Map<String, String> parameters = new HashMap<String, String>();

        public MultiPartStringParser(String  postBody, HttpEntity ent) throws Exception {
            this.postBody    = postBody;
            // Unlike the handler above, this keeps the first line whole, leading dashes included,
            // as the boundary.
            this.boundary    = postBody.substring(0, postBody.indexOf('\n')).trim();
            System.out.println(this.boundary);

            // DiskFileItemFactory keeps small items in memory and writes larger ones to temporary
            // files.
            FileItemFactory factory = new DiskFileItemFactory();

            FileUpload upload = new FileUpload ( factory );

// Parse the request

            List<FileItem> fileItems = upload.parseRequest ( this ) ;
            for(FileItem fileItem : fileItems ) {
                System.out.println(fileItem.getFieldName());
                if (fileItem.isFormField()) {
                    parameters.put(fileItem.getFieldName(), fileItem.getString());
                }
            }


        }

        public Map<String, String> getParameters() {
            return this.parameters;
        }

        public String getCharacterEncoding() {
            return "UTF-8";
        }

        public int getContentLength() {
            // -1 tells the library that the length is unknown.
            return -1;
        }

        public String getContentType() {
            // The boundary is placed in the content type because the library reads it from there
            // to split the stream.
            return "multipart/form-data, boundary=" + this.boundary;
        }

        public InputStream getInputStream() throws IOException {
            // Each call builds a new stream over the stored body string, so the content can be
            // read again.
            return new ByteArrayInputStream(this.postBody.getBytes());
        }

        public long contentLength() {
            return this.postBody.length();
        }
    }

}
