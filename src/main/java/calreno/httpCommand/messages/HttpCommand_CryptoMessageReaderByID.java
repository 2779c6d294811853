/*
 * Returns a secret, time-limited message to an authorized caller, decrypting its stored body with
 * a key the caller supplies. After the base class authorizes the request, the session, inceptiumid
 * and id_web_message parameters locate a WebInceptiumID record and one of its messages. That
 * message must be before its deadline and of type SECRET_AND_VOLATILE. getMessageFromCryptoFile
 * reads the ciphertext from a .cry file under INBridge.volatileMessagePath, and
 * decodeCryptoMessage decrypts it. The plain text is appended to the message, which is returned as
 * JSON. Failures come back as @[...] marker strings in the body, with status 200 unless an
 * exception escapes.
 */
package calreno.httpCommand.messages;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.classtodb.mysql.INAbstractRecordObject;
import com.inceptium.core.httpparameter.INHttpRequestParams;
import com.inceptium.core.security.crypto.AesCrypto;
import com.inceptium.core.security.crypto.cpString;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.messagge.WebMessage;
import com.inceptium.db.model.messagge.WebMessageType;
import com.inceptium.util.INJSonUtility;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.httpCommand.base.executeCommandBase;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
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

public class HttpCommand_CryptoMessageReaderByID implements HttpAsyncRequestHandler<HttpRequest> {

    private AtomicInteger voltechiamate = new AtomicInteger();

    public HttpCommand_CryptoMessageReaderByID() {
        INBridge.factoryLog.log("" + this.getClass().getName() + " -> loaded");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(final HttpRequest hr, final HttpContext hc)
            throws HttpException, IOException {
        return new BasicAsyncRequestConsumer();
    }

    /**
     * A new executeCommand runs for each request; the connection count drops only after
     * handleInternal returns normally.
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

            // super.handleInternal must run first, since isAutorizzed reports its outcome; when
            // that is false, nothing more is done here.
            super.handleInternal(ri, context, hae);
            if(!isAutorizzed())return;            
            
            HttpResponse response = hae.getResponse();
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);

            // An unsupported method is only logged; unlike in the short-link handler, processing
            // goes on.
            final String method = ri.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                try {
                    throw new MethodNotSupportedException(method + " method not supported");
                } catch (MethodNotSupportedException ex) {
                    Logger.getLogger(HttpCommand_CryptoMessageReaderByID.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            INHttpRequestParams cpreq = new INHttpRequestParams(ri.getRequestLine().getUri());

            String session = cpreq.getParamValue("session");
            String inceptiumid = cpreq.getParamValue("inceptiumid");
            String id_web_message = cpreq.getParamValue("id_web_message");
            String secret_key = cpreq.getNoNullParamValue("secret_key");

            String restString = "";
            NHttpConnection conn = coreContext.getConnection(NHttpConnection.class);
            // A null result means the session id is unknown, and the body then names it.
            INWebSession wsession = INBridge.controllerWebSession.getSession(session);
            // Set up front so every outcome, the marker strings included, answers 200; only the
            // catch below changes it.
            response.setStatusCode(HttpStatus.SC_OK);

            try {
                if (wsession != null) {
                    Connection cnn = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);

                    // inceptiumid goes through AggiungiApostrofo before it is placed between the
                    // quotes. Up to 100 records are read and only the first is used; if none is
                    // found, restString stays empty.
                    List<INAbstractRecordObject> listinID = INFactoryRecords.getNewIstance(wsession).getRecordsObjects(cnn, "where inceptiumID='" + FunzioniVarie.AggiungiApostrofo(inceptiumid) + "'", "", "100", WebInceptiumID.class);

                    if (!listinID.isEmpty()) {

                        WebInceptiumID inid = (WebInceptiumID) listinID.get(0);

                        INAbstractRecordObject message = inid._getWebMessagesByID(id_web_message);

                        if (message != null) {
                            WebMessage mes = (WebMessage) message;
                            
                            // The deadline is compared with the current time in epoch
                            // milliseconds; a deadline equal to now already counts as expired.
                            if (System.currentTimeMillis() < mes.getDeadline()) {
                            //volatile message
                            if (mes.getMessage_type().equals(WebMessageType.SECRET_AND_VOLATILE.toString())) {

                                // A message with a non-empty origin id reads the file of that
                                // origin, so origin 42 reads msg_42.cry; otherwise the requested
                                // id names the file.
                                String crytext = getMessageFromCryptoFile(!"".equals(mes.getId_origin_WebMessage()) ? mes.getId_origin_WebMessage() : id_web_message);
                                String rest = decodeCryptoMessage(crytext, secret_key);

                                if (!rest.equals("@[INCORRECT PASSWORD]")) {

                                    if (!rest.equals("@[SERVER ERROR]")) {
                                        // The decrypted text is appended to the text already
                                        // stored on the message before the message is serialized.
                                        mes.setMessage(mes.getMessage() + rest);
                                        restString = INJSonUtility.getNewInstance().getJSONOjectTOStringFiltering(mes);
                                    } else {
                                        restString = rest;
                                    }

                                } else {
                                    restString = "@[INCORRECT PASSWORD]";
                                }

                            } else {

                                restString = "@[INCOMPATIBLE MESSAGE TYPE]";
                            }
                            }else{
                               restString = "@[EXPIRED MESSAGE]"; 
                            }
                        }else{
                            restString = "@[MESSAGE NOT FOUND]";
                        }                    
                    }
                } else {
                    restString = "session not exist -> " + session;
                }
            } catch (Exception e) {
                // Any exception from the steps above answers 500, with the exception's toString as
                // the body.
                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                restString = e.toString();
            }

            NStringEntity rest = new NStringEntity(restString, ContentType.create("text/json", "UTF-8"));

            response.setEntity(rest);

            hae.submitResponse(new BasicAsyncResponseProducer(response));

        }

    }

    /**
     * Splits mes at the first @[CRYPTO_MSG]{ marker. The text before the marker is kept as it is.
     * The rest, with the marker and every } removed, is the hex ciphertext, decrypted with an
     * AesCrypto key built from secret_key by cpString.setAndChangeToBitString with 32. For Hi
     * @[CRYPTO_MSG]{A1B2} the kept prefix is "Hi " and A1B2 is decrypted. A failed decryption
     * gives @[INCORRECT PASSWORD]. A failure before that gives @[SERVER ERROR], for example an
     * empty mes, where indexOf gives -1 and substring(-1) throws.
     */
    private String decodeCryptoMessage(String mes, String secret_key) {
        String rest = "";
        try {
            int ind = mes.indexOf("@[CRYPTO_MSG]{");
            String cryptomess = mes.substring(ind).replace("@[CRYPTO_MSG]{", "");
            cryptomess = cryptomess.replace("}", "");

            AesCrypto cry = new AesCrypto();
            cry.setKeyPassword(cpString.setAndChangeToBitString(secret_key, 32));
            try {
                rest = mes.substring(0, ind) + cry.decryptFromHexString(cryptomess);
            } catch (Exception ex) {
                rest = "@[INCORRECT PASSWORD]";
            }
        } catch (Exception e) {
            Logger.getLogger(HttpCommand_CryptoMessageReaderByID.class.getName()).log(Level.SEVERE, null, e);
            rest = "@[SERVER ERROR]";
        }
        return rest;
    }

    /**
     * Reads the whole file volatileMessagePath/msg_<id>.cry and decodes its bytes with the
     * platform default charset. On an IOException it logs and returns an empty string, which
     * decodeCryptoMessage then reports as @[SERVER ERROR].
     */
    private String getMessageFromCryptoFile(String id_message) {
        Path path = FileSystems.getDefault().getPath(INBridge.volatileMessagePath + "/msg_" + id_message + ".cry");

        String rest = "";
        try {
            rest = new String(Files.readAllBytes(path));
        } catch (IOException ex) {
            Logger.getLogger(HttpCommand_CryptoMessageReaderByID.class.getName()).log(Level.SEVERE, null, ex);

        }
        return rest;

    }

}
