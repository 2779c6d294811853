/*
 * Resolves a short-link id to a stored full address and answers with an HTML page that sends the
 * browser there at once. handle runs a fresh executeCommand for each request and then lowers
 * IncServer.currentConnectionNum. The id comes from the link query parameter and is looked up in
 * INShortLink, and the base64 column fullink_b64 is decoded into the target. Unlike the message
 * handlers, this one makes no session or authorization check. A missing or unknown link still gets
 * status 200, with an empty body.
 */
package calreno.httpCommand.link;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.util.INJSonUtility;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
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

public class HttpCommand_ShortLink implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_ShortLink() {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    /**
     * Buffers the whole request in memory before handle is called.
     */
    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest hr, final HttpContext hc)
            throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    /**
     * The connection count drops only after handleInternal returns; an exception from it
     * propagates and skips the decrement.
     */
    @Override
    public void handle(HttpRequest hr, HttpAsyncExchange hae, HttpContext context) throws HttpException, IOException {

        executeCommand command = new executeCommand();
        command.handleInternal(hr, context, hae);

        IncServer.currentConnectionNum.decrementAndGet();

    }

    private class executeCommand extends executeCommandBase {

        @Override
        public void handleInternal(HttpRequest ri, HttpContext context, HttpAsyncExchange hae) throws HttpException, IOException {

            // Called before anything else; no call to super.handleInternal or isAutorizzed
            // follows, so any request may resolve a link.
            setSearch_session(false);
            HttpResponse response = hae.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);

            // Upper-cased with Locale.ENGLISH so that get and Get match too, whatever the default
            // locale is.
            final String method = ri.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    // Thrown and caught at once only to log it with a stack trace and hand it to
                    // submitNotImplemented; the return stops the handler so no second response is
                    // submitted.
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_ShortLink.class.getName()).log(Level.SEVERE, null, ex);
                    submitNotImplemented(response, hae, ex);
                    return;
                }
            }

            // Parameters are read from the request URI only, so a link sent in a POST body is not
            // seen.
            INHttpRequestParams cpreq = new INHttpRequestParams(ri.getRequestLine().getUri());
         
            String link = cpreq.getNoNullParamValue("link"); 
        
          
            String restString = "";
            NHttpConnection cnn = coreContext.getConnection(NHttpConnection.class);

            // A new connection is opened for each request; it is closed in its own try below, so a
            // logged SQLException from the query still leads to the close.
            Connection cnn_srv = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0,false);
              try {
                PreparedStatement st = cnn_srv.prepareStatement("select * from INShortLink where id_INShortLink=?");
                st.setString(1, link);
                ResultSet rs = st.executeQuery();
                // Only the first matching row is used; with no row, or an empty fullink_b64,
                // restString stays empty.
                if (rs.next()) {
                    String strb64 = rs.getString("fullink_b64");
                    if (!strb64.isEmpty()) {
                        String ultimatelink = INJSonUtility.getNewInstance().getDataFromBase64String(strb64);
                        // A content value of 0 redirects without delay. escapeHtml keeps a quote
                        // or a < in the address from ending the attribute: a&b is written as
                        // a&amp;b, and the browser reads it back as a&b.
                        restString = "<head>\n"
                                + "    <meta http-equiv=\"refresh\" content=\"0; URL="+StringEscapeUtils.escapeHtml(ultimatelink)+"\" />\n"
                                + "</head>";
                    }
                }
                rs.close();
                st.close();

            } catch (SQLException ex) {
                Logger.getLogger(HttpCommand_ShortLink.class.getName()).log(Level.SEVERE, null, ex);
            }

            try {
                cnn_srv.close();
            } catch (SQLException ex) {
                Logger.getLogger(HttpCommand_ShortLink.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Status 200 is set whether or not a link was found.
            response.setStatusCode(HttpStatus.SC_OK);
            NStringEntity rest = new NStringEntity(restString, ContentType.create("text/html", "UTF-8"));

            response.setEntity(rest);

            hae.submitResponse(new BasicAsyncResponseProducer(response));

        }

    }
}
