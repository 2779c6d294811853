/*
 * Serves a stored file over the asynchronous HTTP server, reading path, inceptiumid and
 * areacontext from the request URI. handle runs executeCommand.handleInternal, which resolves the
 * area context and authenticates through executeCommandBase unless the area is PUBLIC. It then
 * looks up SMB credentials, either from the session or from a fresh connection to the "inc_" +
 * inceptiumid database. Without credentials the file is read from local storage under
 * IDStorage/<id>/AppData/<area>; with credentials it is read from the configured SMB share under
 * AppData/<area>. Each branch answers 404, 403 or 200 with a file body before the response is
 * submitted, and handle then decrements the server's shared connection counter.
 */
package calreno.httpCommand.donload_upload;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.io.INAreaContext;
import com.inceptium.core.localstorage.INLocalStorage;
import com.inceptium.util.INAppDataStoreUtility;

import calreno.core.server.IncServer;
import calreno.core.server.NHttpServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.lang.StringEscapeUtils;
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

/**
 * HttpCore NIO request handler; each request gets a fresh executeCommand, so per-request state
 * lives in that instance rather than in this object.
 */
public class HttpCommand_Standard_Download implements HttpAsyncRequestHandler<HttpRequest> 
{
    private AtomicInteger voltechiamate = new AtomicInteger();
    
    public HttpCommand_Standard_Download() 
    {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    
    /**
     * Buffers the whole request in memory with a BasicAsyncRequestConsumer before handle is
     * called; a download carries all its inputs in the URI, so only the request line is used.
     */
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest hr, HttpContext hc) throws HttpException, IOException 
    {
        return new BasicAsyncRequestConsumer();
    }

    /**
     * Runs the command on the calling thread and then decrements IncServer.currentConnectionNum;
     * the decrement also happens when handleInternal returns early for an unauthorized session,
     * but not when it throws.
     */
    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange hae, final HttpContext context) throws HttpException, IOException 
    {
        new executeCommand().handleInternal(request, context, hae);
        IncServer.currentConnectionNum.decrementAndGet();
    }

    /**
     * Per-request command that inherits wsession and isAutorizzed from executeCommandBase; the
     * public branch never calls super.handleInternal, so code on that path must not touch
     * wsession.
     */
    private class executeCommand extends executeCommandBase
    {

        /**
         * Built from the default Tika MIME registry; since it belongs to the per-request command,
         * every request builds a new detector.
         */
        private final Detector detector = new DefaultDetector(MimeTypes.getDefaultMimeTypes());

        /**
         * Detects the MIME type from the file's leading bytes plus its name, so a PDF named
         * report.pdf yields "application/pdf". The stream is closed in finally so the file handle
         * is released even when detection throws; exceptions propagate to the caller, which logs
         * them.
         */
        private String getContentType(final File file) throws Exception
        {
            TikaInputStream tikaIS = null;
            try
            {
                tikaIS = TikaInputStream.get(file);
                final Metadata metadata = new Metadata();

                // the file name is passed to the detector as a hint
                metadata.set("resourceName", file.getName());
                final MediaType mediaType = detector.detect(tikaIS, metadata);

                return mediaType.toString();

            }
            finally
            {
                if (tikaIS != null)
                {
                    tikaIS.close();
                }
            }
        }

        /**
         * @return true when radice/cartella/path leads out of the folder radice/cartella, through a "." or ".." in cartella (an ID) or
         * in path
         */
        private boolean isOutOfFolder(String radice, String cartella, String path)
        {
            // The root is normalized first and cartella is resolved onto it without normalizing,
            // then the full target is normalized and compared. Example: radice "/data", cartella
            // "IDStorage/42/AppData/PRIVATE", path "../../x" normalizes to /data/IDStorage/42/x,
            // which does not start with the folder, so the result is true. The comparison is
            // Path-based and matches whole name elements, so ".../AppData/PRIVATE2/x" does not
            // count as inside ".../AppData/PRIVATE".
            Path folder = new File(radice).toPath().normalize().resolve(cartella);
            return !new File(folder + "/" + path).toPath().normalize().startsWith(folder);
        }

            @Override
            public void handleInternal(HttpRequest request, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException 
            {
                // All inputs come from the URI query; path is relative to the area folder chosen
                // below.
                INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());
                String path = cpreq.getNoNullParamValue("path");
                String inceptiumid = cpreq.getNoNullParamValue("inceptiumid");
                String areacontext = cpreq.getNoNullParamValue("areacontext");
    
                NtlmPasswordAuthentication aut = null;
                String smb_server_for_data_store = "";
                
                // An areacontext that names no INAreaContext constant, including an empty one,
                // makes valueOf throw and falls back to PRIVATE, so a bad value never selects the
                // unauthenticated public branch.
                INAreaContext incontexarea;
                try
                {
                    incontexarea = INAreaContext.valueOf(areacontext);
                } catch(Exception e)
                {
                    incontexarea = INAreaContext.PRIVATE;
                    Logger.getLogger(HttpCommand_Standard_Upload.class.getName()).log(Level.SEVERE, null, e);
                }
                
                // Only non-PUBLIC areas go through session authentication; on failure the method
                // returns without submitting a response here. The smb_server_for_data_store
                // setting is read from the session's connection only when SMB credentials exist.
                if(incontexarea != INAreaContext.PUBLIC)
                {
                    super.handleInternal(request, context, hae);
                    if(!isAutorizzed()) return;
                    aut = INAppDataStoreUtility.getSMBAutentication(wsession);
                    if(aut!=null)smb_server_for_data_store = INLocalStorage.getNewInstance("com.coreadmin.IncAppAdminSettings",wsession.getCnn_sql()).getValue("smb_server_for_data_store");
                }else{
                    // Public requests have no session, so credentials are read through a new
                    // connection to the "inc_" + inceptiumid database, which is closed after the
                    // reads. If the SQLException occurs before aut is set, it is only logged and
                    // aut stays null, so the request falls through to the local-storage branch.
                    try
                    {
                    Connection cnn_on_inc_user = InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_" + inceptiumid,false,false);
                    aut = INAppDataStoreUtility.getSMBAutentication(cnn_on_inc_user);
                    if(aut!=null)smb_server_for_data_store = INLocalStorage.getNewInstance("com.coreadmin.IncAppAdminSettings",cnn_on_inc_user).getValue("smb_server_for_data_store");
                    cnn_on_inc_user.close();
                }catch(SQLException ex)
                {
                    Logger.getLogger(HttpCommand_Standard_Download.class.getName()).log(Level.SEVERE, null, ex);
                }
                }
            
                // Starts at 500; every branch below replaces it with 404, 403 or 200.
                HttpResponse response = hae.getResponse();
                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                HttpCoreContext coreContext = HttpCoreContext.adapt(context);
                
                
                // No SMB credentials means the file comes from local storage under
                // INBridge.dataStoragePath.
                if(aut == null)
                {
                // PUBLIC uses the inceptiumid parameter, while other areas use the session's own
                // ID, so a private request is rooted in the caller's own IDStorage folder.
                // Example: ID 42, area PRIVATE, path "docs/a.pdf" gives
                // IDStorage/42/AppData/PRIVATE/docs/a.pdf under the storage root.
                String cartella = "IDStorage/" + (incontexarea == INAreaContext.PUBLIC ? inceptiumid : wsession.getInceptiumID().getInceptiumID()) + "/AppData/" + incontexarea.toString();
                    File file = new File(INBridge.dataStoragePath + "/" + cartella + "/" + path);
                
                    
                    // The missing path is HTML-escaped before it goes into the 404 body.
                    if (!file.exists())
                    {
                        response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                        NStringEntity entity = new NStringEntity(
                                "<html><body><h1>File" + StringEscapeUtils.escapeHtml(file.getPath()) +
                                " not found</h1></body></html>",ContentType.create("text/html", "UTF-8"));
                        response.setEntity(entity);
                        INBridge.factoryLog.log("File " + file.getPath() + " not found",false);

                    } else
                    {
                        // Directories, unreadable files and paths that normalize outside cartella
                        // all get 403. This test runs after the existence check, so a path that
                        // escapes the folder but names a missing file gets 404 instead.
                        if (!(file.canRead() && !file.isDirectory()) || isOutOfFolder(INBridge.dataStoragePath, cartella, path))
                        {
                            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                            NStringEntity entity = new NStringEntity(
                                    "<html><body><h1>Access denied</h1></body></html>",ContentType.create("text/html", "UTF-8"));
                            response.setEntity(entity);
                            INBridge.factoryLog.log("Cannot read file " + file.getPath(),false);

                        } else
                        {

                            // A failed detection is logged and leaves conty as an empty string.
                            String conty = "";
                            try
                            {
                                conty = getContentType(file);
                            } catch (Exception ex)
                            {
                                Logger.getLogger(NHttpServer.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
                            response.setStatusCode(HttpStatus.SC_OK);
                            // NFileEntity streams the file from disk through the NIO channel
                            // instead of loading it into memory.
                            NFileEntity body = new NFileEntity(file, ContentType.create(conty));

                            response.setEntity(body);
                            // Names ending in ".xml" are sent as an attachment so the browser
                            // saves them; every other file is sent inline so the browser may
                            // display it.
                            if(file.getName().endsWith(".xml"))
                            {
                                 response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
                            }else{
                              response.setHeader("Content-Disposition", "inline; filename=" + file.getName());
                            }
                            INBridge.factoryLog.log("" + conn + ": serving file " + file.getPath() + " " + conty,false);
                        }
                    }
                }else{
                    // The SMB URL is smb_server_for_data_store + "/AppData/<area>/" + path; it has
                    // no IDStorage/<id> segment because the share setting is already per database.
                    SmbFile file_smb;
                    if(incontexarea == INAreaContext.PUBLIC)file_smb = new SmbFile(smb_server_for_data_store + "/AppData/" + incontexarea.toString() + "/" + path,aut);
                    else file_smb = new SmbFile(smb_server_for_data_store + "/AppData/" + incontexarea.toString() + "/" + path,aut);
                    // Follows the same 404/403/200 pattern as the local branch, but existence and
                    // readability are checked over SMB.
                    if (!file_smb.exists())
                    {
                        response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                        NStringEntity entity = new NStringEntity(
                                "<html><body><h1>File" + StringEscapeUtils.escapeHtml(file_smb.getPath()) +
                                " not found</h1></body></html>",ContentType.create("text/html", "UTF-8"));
                        response.setEntity(entity);
                        INBridge.factoryLog.log("File " + file_smb.getPath() + " not found");

                    } else
                    {
                        // The containment check uses the share URL as the root and
                        // "AppData/<area>" as the folder.
                        if (!(file_smb.canRead() && !file_smb.isDirectory()) || isOutOfFolder(smb_server_for_data_store, "AppData/" + incontexarea.toString(), path))
                        {
                            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                            NStringEntity entity = new NStringEntity(
                                    "<html><body><h1>Access denied</h1></body></html>",ContentType.create("text/html", "UTF-8"));
                            response.setEntity(entity);
                            INBridge.factoryLog.log("Cannot read file " + file_smb.getPath());

                        } else
                        {

                            // INNFileEntity wraps the SmbFile and takes its content length from
                            // SmbFile.length. An IllegalStateException raised while building the
                            // body is logged, and the response is still submitted with whatever
                            // status and entity were set before it.
                            try
                            {
                                NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
                                response.setStatusCode(HttpStatus.SC_OK);
                                INNFileEntity body = new INNFileEntity(file_smb);

                                response.setEntity(body);
                                if(file_smb.getName().endsWith(".xml"))
                                {
                                     response.setHeader("Content-Disposition", "attachment; filename=" + file_smb.getName());
                                }else{
                                  response.setHeader("Content-Disposition", "inline; filename=" + file_smb.getName());
                                }
                                INBridge.factoryLog.log("" + conn + ": serving file " + file_smb.getPath());
                            } catch(IllegalStateException e)
                            {
                                Logger.getLogger(NHttpServer.class.getName()).log(Level.SEVERE, null, e);
                            }
                        }
                    }
                }                
                // Reached by every path except the early return for a failed authorization.
                hae.submitResponse(new BasicAsyncResponseProducer(response));
            }
    }
}
