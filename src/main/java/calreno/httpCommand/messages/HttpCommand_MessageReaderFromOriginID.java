/*
 * Returns the web messages of one inceptiumID that share a given origin id, as a JSON array
 * string, for the current web user. processRequest buffers the request and handle runs the inner
 * executeCommand, decrementing the shared IncServer connection counter once it returns.
 * executeCommand checks authorization through its base class, reads session, inceptiumid,
 * id_origin and limit from the URI query, resolves the session and loads the first matching
 * WebInceptiumID. The limit parameter is validated by HttpCommand_GetMessageSendRicevied.isLimit
 * before any message query runs.
 */
package calreno.httpCommand.messages;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.util.INJSonUtility;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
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

public class HttpCommand_MessageReaderFromOriginID implements HttpAsyncRequestHandler<HttpRequest> {
    private AtomicInteger voltechiamate=new AtomicInteger();
    public HttpCommand_MessageReaderFromOriginID(){
        INBridge.factoryLog.log(""+getClass().getName()+" -> loaded");
    }
    /**
     * A separate BasicAsyncRequestConsumer per request collects the full request in memory before
     * handle is invoked.
     */
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest hr, final HttpContext hc) throws HttpException, IOException {
        return new  BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(final HttpRequest request,
            final HttpAsyncExchange hae,final HttpContext context) throws HttpException, IOException {
        // The decrement follows handleInternal's return, whether the request was authorized or
        // not; a thrown exception bypasses it.
        new executeCommand().handleInternal(request, context, hae);
        IncServer.currentConnectionNum.decrementAndGet();
    }

    // Escapes a value for use inside a quoted SQL string literal
    private static String escapeSqlLiteral(String value){
        if(value==null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private class executeCommand extends executeCommandBase{
        @Override
        public void handleInternal(final HttpRequest request,
                final HttpContext context,final HttpAsyncExchange hae) throws HttpException, IOException {
            // The base class handles the request first; isAutorizzed reflects its outcome, and
            // false returns without this method building or submitting a response.
            super.handleInternal(request, context, hae);
            if (!isAutorizzed()) return ;
            final HttpResponse response = hae.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            // English-locale upper-casing gives the same method name under every default locale.
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            final boolean head = method.equals("HEAD");
            final boolean get = method.equals("GET");
            final boolean post = method.equals("POST");
            // Only logging happens for other methods; the locally caught exception lets them
            // continue like GET.
            if (!get && !head && !post) {
                try {
                    throw new MethodNotSupportedException(
                            method + " method not supported");

                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_MessageReaderFromOriginID.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // All four inputs are read from the URI query; id_origin is held in str_orifin.
            INHttpRequestParams cpreq=new INHttpRequestParams(request.getRequestLine().getUri());
            final String session = cpreq.getParamValue("session");
            final String inceptiumid = cpreq.getParamValue("inceptiumid");
            final String str_orifin = cpreq.getParamValue("id_origin");
            final String limit = cpreq.getParamValue("limit");
            
                String restString="";
                NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
                
                    // An unresolvable session yields the text "session not exist -> " with the
                    // given id, skipping the database.
                    INWebSession wsession = INBridge.controllerWebSession.getSession(session);
                    if(wsession!=null){
                        Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);
                        // The escaped inceptiumid is quoted into the where clause, so x'y is
                        // matched as the literal x'y; the first returned record is used.
                        List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='" + escapeSqlLiteral(inceptiumid) + "'", "", "100", WebInceptiumID.class);
                        // When no WebInceptiumID matches, restString stays "" and the body is
                        // empty.
                        if(!listinID.isEmpty()){
                            WebInceptiumID inid = (WebInceptiumID) listinID.get(0);
                            // If isLimit rejects the raw limit string, an empty list is serialized
                            // without querying messages; otherwise the origin id, the session's
                            // current web user and the unparsed limit are passed to the record.
                            List<INAbstractRecordObject> message = !HttpCommand_GetMessageSendRicevied.isLimit(limit) ? new ArrayList<INAbstractRecordObject>() : inid._getWebMessagesFromOrigin(str_orifin,wsession.getCurrentWebUserStr(),limit);
                            restString = INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(message);
                        }
                    }else{
                        restString="session not exist -> "+session;
                    }
                    // 200 is used for every reached body, including the session-missing text and
                    // the empty reply.
                    response.setStatusCode(HttpStatus.SC_OK);
                    NStringEntity rest = new NStringEntity(restString,ContentType.create("text/json", "UTF-8"));
                    response.setEntity( rest );
            
            // Hands the finished response to the async exchange on every authorized path.
            hae.submitResponse(new BasicAsyncResponseProducer(response));
        }
    }
}
