/*
 * Registers a new web user for an inceptium ID in two HTTP round trips, linked by a token. A
 * request without authtoken creates a token and stores in it the base64 password, the group of the
 * chosen register point and the invited mail. It then mails a link that brings the same parameters
 * back with the token. A request with authtoken checks that the token belongs to that mail,
 * creates the user from the token's stored values, deletes the token and returns an HTML page that
 * redirects. tokenVarOf and isTokenOf are shared with the password reset handler, which uses the
 * same token layout.
 */
package calreno.httpCommand.newuser;

import com.inceptium.bridge.INBridge;
import com.inceptium.bridge.srvrequest.INServerRequest;
import com.inceptium.bridge.srvrequest.INServerRequestType;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.mail.INMessageMail;
import com.inceptium.core.security.db.INToken;
import com.inceptium.core.security.db.INTokenVar;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.registeruser.INUseScopeRegisterPoint;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.util.INJSonUtility;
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

import net.sf.json.JSONObject;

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

public class HttpCommand_RegisterNewUser implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_RegisterNewUser() {
        INBridge.factoryLog.log("" + (this.getClass().getName()) + " -> loaded");
    }

    /**
     * @return the values of a token (JSON) with the user whose mail it is sent to
     */
    static String tokenVarOf(String json, String user) {
        return JSONObject.fromObject(json).element("user", user).toString();
    }

    /**
     * @return true when the token exists and was sent to the mail of that user
     */
    static boolean isTokenOf(INToken to, String user) {
        return to != null && JSONObject.fromObject(to.getVarStringObject()).optString("user").equalsIgnoreCase(user);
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
            // Locale.ENGLISH makes a lower-case "post" match whatever the default locale is.
            final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    // The exception is thrown and caught only to get an instance to log and pass
                    // to submitNotImplemented; the return stops a second response.
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_RegisterNewUser.class.getName()).log(Level.SEVERE, null, ex);
                    submitNotImplemented(response, httpExchange, ex);
                    return;
                }
            }

            INHttpRequestParams cpreq = new INHttpRequestParams(request.getRequestLine().getUri());

            String inceptiumid = cpreq.getNoNullParamValue("inceptiumid");
            String userwhosentinvitation = cpreq.getNoNullParamValue("userwhosentinvitation");
            String newusermail = cpreq.getNoNullParamValue("newusermail");
            // The description arrives base64-encoded and is decoded here; the mailed link encodes
            // it again, so the second request decodes the same text.
            String newuserdescription = INJSonUtility.getNewInstance().getDataFromBase64String(cpreq.getNoNullParamValue("newuserdescription.b64"));
            // Read only when no authtoken is given; in the second request the password is taken
            // from the token, since the mailed link does not carry it.
            String newuserpassword_b64 = cpreq.getNoNullParamValue("newuserpassword.b64");
            String authtoken = cpreq.getNoNullParamValue("authtoken");
            String id_registerpoint = cpreq.getNoNullParamValue("id_registerpoint");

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
                // Both phases run only while no user with this mail exists, so a second click
                // after the user is created returns "USER ALREADY EXISTS".
                if (us == null) {
                    if (!authtoken.isEmpty()) {
                        //ora controllo il token
                        INToken to = INBridge.tokenContainer.findToken(inid, authtoken);
                        // The mail in the request must equal, ignoring case, the one stored by
                        // tokenVarOf in the first phase.
                        if (isTokenOf(to, newusermail)) {
                            INTokenVar var=new INTokenVar(null);
                            // Fills var from the token's JSON, so the password, group ID and group
                            // name are the ones stored when the mail was sent, not values from
                            // this request.
                            INJSonUtility.getNewInstance().setObjectFromJsonString(var, INTokenVar.class, to.getVarStringObject());
                            String pass = var.getPassword();
                            String id_group = var.getId_group();
                            String groupname = var.getGroupName();
                            //creo il nuovo utente
                            WebUsers user = inid.addNewWebUser(newusermail, pass, "users", "users");
                            if (user != null) {
                                // An empty group ID, stored when the register point was not found,
                                // skips adding any group.
                                if (!id_group.isEmpty()) {
                                    user._addGroup(sessiontemp, id_group, groupname);
                                }
                                user.setUser_name(newuserdescription);
                                user.setUserWhoSentInvitation(userwhosentinvitation);
                                user.setUser_email(newusermail);
                                user.updateCurrentIDToDB(true);

                                String domain_name = INUrlUtil.getDomainName(sessiontemp);
                                // The login address is base64-encoded into the linkforlogin query
                                // parameter of the congratulations page.
                                String ultimatelink = domain_name + "/inapi/invite/congratulations.html?linkforlogin=" + INJSonUtility.getNewInstance().getBase64String(domain_name + "/portaledef");
                                // A meta refresh with delay 0 sends the browser straight to
                                // ultimatelink; this works because the body is served as
                                // text/html.
                                restString = "<head>\n"
                                        + "    <meta http-equiv=\"refresh\" content=\"0; URL=" + ultimatelink + "\" />\n"
                                        + "</head>";
                                
                                // The token is deleted only after the user is stored; on every
                                // failure path it stays in place.
                                to.deleteRecordDefinitive();
                            } else {
                                restString = "error to add new user";
                            }
                        } else {
                            restString = "invalid token";
                        }
                    } else {
                        //ora creo il token
                        INToken tok = INBridge.tokenContainer.getNewToken(inid, 30 * 60);
                        String id_group = "";
                        // An unknown or empty id_registerpoint leaves usepoint null, so the group
                        // ID and group name stay "".
                        INUseScopeRegisterPoint usepoint = (INUseScopeRegisterPoint) INFactoryRecords.getNewIstance(sessiontemp).getSingleRecordObject(INUseScopeRegisterPoint.class, "where id_INUseScopeRegisterPoint='" + id_registerpoint.replace("'", "''") + "'");
                        if (usepoint != null) {
                            id_group = usepoint.getGroupIDForNewUser();
                        }

                        INTokenVar var=new INTokenVar(null);
                        var.setPassword(newuserpassword_b64);
                        var.setId_group(id_group);
                        var.setGroupName(usepoint!=null? usepoint.getGroupDescription():"");
                        // tokenVarOf adds "user" = newusermail, which isTokenOf checks in the
                        // second request.
                        tok.setVarStringObject(tokenVarOf(var.toJsonString(), newusermail));
                        // The token is stored before its value goes into the mailed link, so the
                        // link's second request can find it.
                        tok.updateCurrentIDToDB(true);

                        // Parameters in this link are joined with "::" rather than "&"; the
                        // description is base64-encoded and the other values are inserted as
                        // given.
                        String link = INUrlUtil.getBase_url_incID(inceptiumid) + "registernewuser"
                                + "?inceptiumid=" + inceptiumid
                                + "::userwhosentinvitation=" + userwhosentinvitation
                                + "::newusermail=" + newusermail
                                + "::newuserdescription.b64=" + INJSonUtility.getNewInstance().getBase64String(newuserdescription)
                                + "::authtoken=" + tok.getToken();

                        String body = "Ciao, " + newuserdescription
                                + "\nper attivare il tuo nuovo Account clicca sul link sotto"
                                + "\n\n" + link + " \n\ndopo potrai accedere indicando come nome utente:\n" + newusermail;

                        INMessageMail mail = new INMessageMail("Conferma Registrazione Incepitum User", body, newusermail, inceptiumid);
                        // "MAIL_SENT" is set as soon as the message is handed to the mail spooler.
                        restString = "MAIL_SENT";
                        INBridge.controllerMailSpooler.sentMessage(mail);
                    }
                } else {
                    restString = "USER ALREADY EXISTS";
                }
            } else {
                restString = "INCEPTIUM_ID NOT EXISTS";
            }
            // Closed on every path that reaches here, whichever branch ran.
            sessiontemp.close();
            response.setStatusCode(HttpStatus.SC_OK);

            // The status is 200 in every case, so callers tell outcomes apart by the body text.
            final NStringEntity rest = new NStringEntity(restString, ContentType.create("text/html", "UTF-8"));
            response.setEntity(rest);
            httpExchange.submitResponse(new BasicAsyncResponseProducer(response));

        }
    }
}
