/*
 * Resets the password of an existing web user in two HTTP round trips, linked by a token. A
 * request without authtoken creates a token holding only the user's mail, stored through
 * RegisterNewUser's tokenVarOf, and mails a link to the change-password page with that token. A
 * request with authtoken checks through isTokenOf that the token belongs to that mail. It then
 * stores the password from newuserpassword.b64, deletes the token and returns "UPDATE_OK". Each
 * request runs in a fresh executeCommand, uses a temporary admin web session that is closed at the
 * end, and gets status 200 with a text outcome.
 */
package calreno.httpCommand.newuser;

import com.inceptium.bridge.INBridge;
import com.inceptium.bridge.srvrequest.INServerRequest;
import com.inceptium.bridge.srvrequest.INServerRequestType;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.mail.INMessageMail;
import com.inceptium.core.security.db.INToken;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.util.INUrlUtil;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.sql.Connection;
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

public class HttpCommand_ResetUserPassword implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_ResetUserPassword() {
        INBridge.factoryLog.log("" + (this.getClass().getName()) + " -> loaded");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    @Override
    public void handle(final HttpRequest request, final HttpAsyncExchange httpExchange, final HttpContext context) throws HttpException, IOException {
        executeCommand command = new executeCommand();
        command.handleInternal(request, context, httpExchange);
        // Runs only when handleInternal returns normally; an exception thrown there skips this
        // decrement.
        IncServer.currentConnectionNum.decrementAndGet();
    }

    private class executeCommand extends executeCommandBase {

        @Override
        public void handleInternal(final HttpRequest request, final HttpContext context, final HttpAsyncExchange httpExchange) throws HttpException, IOException {

            setSearch_session(false);
            final HttpResponse response = httpExchange.getResponse();
            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            // Locale.ENGLISH makes a lower-case "get" match whatever the default locale is.
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    // The exception is thrown and caught only to get an instance to log and pass
                    // to submitNotImplemented; the return stops a second response.
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_ResetUserPassword.class.getName()).log(Level.SEVERE, null, ex);
                    submitNotImplemented(response, httpExchange, ex);
                    return;
                }
            }

            INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());

            String inceptiumid = cpreq.getNoNullParamValue("inceptiumid");
            String newusermail = cpreq.getNoNullParamValue("newusermail");
            // Used only in the second request; unlike registration, the new password comes from
            // this request, not from the token.
            String newuserpassword_b64 = cpreq.getNoNullParamValue("newuserpassword.b64");
            String authtoken = cpreq.getNoNullParamValue("authtoken");

            String restString = "";
            final NHttpConnection cnn = coreContext.getConnection(NHttpConnection.class);
            Connection cnn_srv = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);
            INServerRequest reqwebsession = INBridge.containerINServerRequest.addNewRequest(INServerRequestType.NEW_INWEBSessionAdminUser, new String[]{inceptiumid, "" + 30 * 60}, "");
            INWebSession sessiontemp = (INWebSession) reqwebsession.getReturnedObject();

            // Quotes are doubled before splicing, e.g. O'Brien becomes 'O''Brien'; null leads to
            // "INCEPTIUM_ID NOT EXISTS".
            WebInceptiumID inid = (WebInceptiumID) INFactoryRecords.getNewIstance(cnn_srv).getSingleRecordObject(cnn_srv, WebInceptiumID.class, "where inceptiumID='" + inceptiumid.replace("'", "''") + "'");
            if (inid != null) {
                inid.setWeb_Session(sessiontemp);
                WebUsers us = inid._getWebUser(newusermail);
                // Both phases need an existing user for the mail; otherwise the answer is "USER
                // NOT EXISTS".
                if (us != null) {
                    if (!authtoken.isEmpty()) {
                        //ora controllo il token
                        INToken to = INBridge.tokenContainer.findToken(inid, authtoken);
                        // The mail in the request must equal, ignoring case, the "user" value
                        // stored when the link was mailed.
                        if (HttpCommand_RegisterNewUser.isTokenOf(to, newusermail)) {
                            // memorizzo la nuova password
                            us._setPasswordSHA(newuserpassword_b64);
                            us.updateCurrentIDToDB(true);
                            restString = "UPDATE_OK";
                            // The token is deleted only after a successful update; a mismatched
                            // token is left in place.
                            to.deleteRecordDefinitive();
                        } else {
                            restString = "invalid token";
                        }
                    } else {
                        //ora creo il token
                        INToken tok = INBridge.tokenContainer.getNewToken(inid, 30 * 60);
                        // tokenVarOf("{}", mail) gives {"user":mail}, the only value this token
                        // carries.
                        tok.setVarStringObject(HttpCommand_RegisterNewUser.tokenVarOf("{}", newusermail));
                        // The token is stored before its value goes into the link, so the second
                        // request can find it.
                        tok.updateCurrentIDToDB(true);
                        String id_group = "";
                        // This link points to a page and joins its parameters with "&", unlike the
                        // "::" used by the registration link.
                        String link = INUrlUtil.getBase_url_incID(inceptiumid) + "invite/changepassword.html"
                                + "?inceptiumid=" + inceptiumid
                                + "&newusermail=" + newusermail
                                + "&authtoken=" + tok.getToken();

                        String body = "Ciao, " + newusermail
                                + "\nper resettare la password del tuo  Account clicca sul link sotto"
                                + "\n\n" + link;

                        INMessageMail mail = new INMessageMail("Reset Incepitum User Password", body, newusermail, inceptiumid);
                        INBridge.controllerMailSpooler.sentMessage(mail);
                        restString = "MAIL_SENT";
                    }
                } else {
                    restString = "USER NOT EXISTS";
                }
            } else {
                restString = "INCEPTIUM_ID NOT EXISTS";
            }
            // Closed on every path that reaches here, whichever branch ran.
            sessiontemp.close();
            response.setStatusCode(HttpStatus.SC_OK);

            // The status is 200 in every case, so callers tell "UPDATE_OK", "MAIL_SENT" and the
            // error texts apart by the body.
            final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/html", "UTF-8"));
            response.setEntity(rest);
            httpExchange.submitResponse(new BasicAsyncResponseProducer(response));

        }
    }
}
