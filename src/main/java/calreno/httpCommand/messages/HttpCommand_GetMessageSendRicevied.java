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

public class HttpCommand_GetMessageSendRicevied implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_GetMessageSendRicevied() {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest hr, final HttpContext hc)
            throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(HttpRequest hr, HttpAsyncExchange hae, HttpContext context) throws HttpException, IOException {

        executeCommand bl = new executeCommand();
        bl.handleInternal(hr, context, hae);

        IncServer.currentConnectionNum.decrementAndGet();

    }

    private class executeCommand extends executeCommandBase {

        @Override
        public void handleInternal(HttpRequest ri, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException {

            super.handleInternal(ri, context, hae);
            if(!isAutorizzed())return;            
            
            HttpResponse response = hae.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);

            final String method = ri.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_GetMessageSendRicevied.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            INHttpRequestParams cpreq = new INHttpRequestParams(ri.getRequestLine().getUri());

            String session = cpreq.getParamValue("session");
            String inceptiumid = cpreq.getParamValue("inceptiumid");
            String message_direction = cpreq.getParamValue("message_direction");
            String start_time = cpreq.getParamValue("start_time");
            String end_time = cpreq.getParamValue("end_time");
            String limit = cpreq.getParamValue("limit");

            String where_clausule = cpreq.getParamValue("where_clausule");
            if (where_clausule == null) {
                where_clausule = "";
            }

            String restString = "";
            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            INWebSession wsession = INBridge.controllerWebSession.getSession(session);

            if (wsession != null) {
                Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);

                List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumid) + "'", "", "100", WebInceptiumID.class);

                if (!listinID.isEmpty()) {

                    WebInceptiumID inid = (WebInceptiumID) listinID.get(0);

                    List<INAbstractRecordObject> message = inid._getWebMessagesSendOrRicevied(message_direction, wsession.getCurrentWebUserStr(), start_time, end_time, limit, where_clausule);

                    restString = INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(message);
                    
                }
            } else {
                restString = "session not exist -> " + session;
            }

            response.setStatusCode(HttpStatus.SC_OK);
            NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));

            response.setEntity(rest);

            hae.submitResponse(new BasicAsyncResponseProducer(response));

        }

    }

}
