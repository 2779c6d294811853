/*
 * Lists the messages sent or received by the session's current user on a WebInceptiumID record, as
 * a JSON array. After the base class authorizes the request, the session and inceptiumid
 * parameters find the record. _getWebMessagesSendOrRicevied is then called with message_direction,
 * start_time, end_time, limit and extra conditions. The optional where_clausule is accepted only
 * when conditionsOf can rebuild it from CONDITION matches, and limit only when isLimit accepts it.
 * Otherwise an empty list is serialized and no message query runs. Answers carry status 200.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * one condition of where_clausule: a column of the message, an operator and a quoted text or a number; and / or before each but the first
     */
    private static final Pattern CONDITION = Pattern.compile("\\s*(?:(and|or)\\s+)?(\\w+)\\s*(=|<>|!=|<=|>=|<|>|like)\\s*(?:'((?:[^']|'')*)'|(-?\\d+))\\s*", Pattern.CASE_INSENSITIVE);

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

        executeCommand command = new executeCommand();
        command.handleInternal(hr, context, hae);

        IncServer.currentConnectionNum.decrementAndGet();

    }

    private class executeCommand extends executeCommandBase {

        @Override
        public void handleInternal(HttpRequest ri, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException {

            // Runs first; isAutorizzed then reports its result, and an unauthorized call stops
            // here.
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
            // A missing where_clausule becomes empty, which conditionsOf turns into an empty
            // string that adds no conditions.
            if (where_clausule == null) {
                where_clausule = "";
            }

            String restString = "";
            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            INWebSession wsession = INBridge.controllerWebSession.getSession(session);

            if (wsession != null) {
                Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);

                List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumid) + "'", "", "100", WebInceptiumID.class);

                // With no matching record, restString stays empty and so does the body.
                if (!listinID.isEmpty()) {

                    WebInceptiumID inid = (WebInceptiumID) listinID.get(0);

                    String conditions = conditionsOf(where_clausule.trim());
                    // A null conditions or a rejected limit yields an empty list without calling
                    // the query. For example, a limit of 10; or a where_clausule containing ;
                    // gives an empty array.
                    List<INAbstractRecordObject> message = conditions == null || !isLimit(limit) ? new ArrayList<INAbstractRecordObject>()
                            : inid._getWebMessagesSendOrRicevied(message_direction, wsession.getCurrentWebUserStr(), start_time, end_time, limit, conditions);

                    restString = INJSonUtility.getNewInstance().getJSONArrayTOStringFiltering(message);
                    
                }
            } else {
                // An unknown session is named in the body, still with status 200.
                restString = "session not exist -> " + session;
            }

            response.setStatusCode(HttpStatus.SC_OK);
            NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));

            response.setEntity(rest);

            hae.submitResponse(new BasicAsyncResponseProducer(response));

        }

    }

    /**
     * @return where_clausule written again from its conditions (see CONDITION), the column quoted as a column and the text as an escaped
     * SQL literal, so that it reads only the columns of the messages that the rest of the query chose; null when it is not such conditions
     */
    private static String conditionsOf(String where_clausule) {
        StringBuilder rest = new StringBuilder();
        Matcher m = CONDITION.matcher(where_clausule);
        // Each pass anchors the next match exactly where the previous one ended, through region
        // plus lookingAt, so nothing between conditions is skipped. The first condition must have
        // no and/or, and every later one must have one. Every match consumes a column and an
        // operator, so end always grows and the loop ends; an empty input skips the loop and gives
        // an empty string. status = 'it''s' and id > 5 gives `status` = 'x' and `id` > 5, where x
        // is it's after AggiungiApostrofo. id > 5 id < 9 returns null, because its second
        // condition lacks a connector.
        for (int end = 0; end < where_clausule.length(); end = m.end()) {
            if (!m.region(end, where_clausule.length()).lookingAt() || (end == 0) != (m.group(1) == null)) {
                return null;
            }
            rest.append(end == 0 ? "" : " " + m.group(1) + " ").append('`').append(m.group(2)).append("` ").append(m.group(3)).append(' ')
                    .append(m.group(5) != null ? m.group(5) : "'" + FunzioniVarie.AggiungiApostrofo(m.group(4).replace("''", "'")) + "'");
        }
        return rest.toString();
    }

    /**
     * @return true when limit is missing or a number of rows, with or without an offset (10,5 or 5 offset 10)
     */
    static boolean isLimit(String limit) {
        // (?i) lets OFFSET be written in any case. 10, 10,5 and 5 offset 10 pass, while -1 and 10;
        // fail. A null passes and reaches the query as null.
        return limit == null || limit.trim().matches("(?i)\\d+(\\s*,\\s*\\d+|\\s+offset\\s+\\d+)?");
    }

}
