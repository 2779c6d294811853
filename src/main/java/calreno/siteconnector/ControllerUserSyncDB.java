/*
 * Background thread that, every five seconds, copies new portal users into WebInceptiumID. Each
 * pass reads the whole ince1_users table from the portal database, and for every username with no
 * WebInceptiumID row it inserts one under a random ID from generate_id, retrying on failure. After
 * a successful insert it adds an admin web user with a random password and queues an email with
 * the credentials to the mail spooler. A failing pass closes both connections and nulls the
 * prepared statement, so the next pass reconnects. interrupt sets the exit flag that the loop
 * checks.
 */
package calreno.siteconnector;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.SQL_EXECUTE_STATUS;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.mail.cpMail;

import calreno.core.server.IncServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import sqlutil.MySQL;

/**
 * Periodically syncs the portal users into WebInceptiumID, creating an ID and
 * an admin user for each new one.
 */
public class ControllerUserSyncDB extends Thread{

    /**
     * Connection to the portal database; reopened after any pass that throws.
     */
    private Connection cnn;

    /**
     * Exit flag, volatile because interrupt sets it from another thread while run reads it.
     */
    private volatile boolean esci;

    /**
     * Interrupting both breaks the five-second sleep and sets the flag, so the loop ends at its
     * next check instead of waiting out a full pass.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        esci=true;
    }

    @Override
    public void run() {
        super.run();
         Statement st_portal=null;
         PreparedStatement st_inceptium=null;
        while (!esci) {
            try {
                if (st_inceptium==null){ // made on the first pass, and again on the pass after one that failed
                    cnn=MySQL.getNewConnection(IncServer.preferences.getSqlServerIP(), "joomladb",
                                IncServer.preferences.getMsSqlServerUser(), IncServer.preferences.getMsSqlServerPW());
                    cnn_inceptiumDB=MySQL.getNewConnection(IncServer.preferences.getSqlServerIP(), IncServer.preferences.getNameDB(),
                                IncServer.preferences.getMsSqlServerUser(), IncServer.preferences.getMsSqlServerPW());
                    // A null connection is turned into an SQLException so the catch below closes
                    // the other connection and forces a reconnect on the next pass.
                    if (cnn==null || cnn_inceptiumDB==null) throw new SQLException("joomladb or "+IncServer.preferences.getNameDB()+" not reachable");
                    st_portal = cnn.createStatement();
                    // Prepared once per connection and reused with a new username for every portal
                    // user.
                    st_inceptium = cnn_inceptiumDB.prepareStatement("select * from WebInceptiumID where portalUserName=?");
                }
                ResultSet rs_portal=st_portal.executeQuery("select * from " + "ince1_users");
                while(rs_portal.next()){
                    st_inceptium.setString(1, rs_portal.getString("username"));
                    ResultSet rs= st_inceptium.executeQuery();
                    // No matching row means this portal user has no ID yet.
                    if(!rs.next()){
                        WebInceptiumID webinc=new WebInceptiumID();
                        webinc.setSql_connection(cnn_inceptiumDB);
                        webinc.setPortalUserName(rs_portal.getString("username"));
                        webinc.setContact_name(rs_portal.getString("name"));
                        webinc.setContact_email(rs_portal.getString("email"));
                        // Starting from an error status makes the loop try at least once.
                        SQL_EXECUTE_STATUS rest=SQL_EXECUTE_STATUS.SQL_UPDATE_ERROR;
                        int try_insert=0;
                        // retry with a fresh random ID until the insert succeeds
                        while(rest!=SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS){
                            try_insert++;
                            webinc.setInceptiumID(generate_id());
                            rest=webinc.addToDB();

                            if(rest==SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS) INBridge.factoryLog.log("generate new InceptiumID: ->"+webinc.getInceptiumID());
                            // try_insert rises before each check, so at most 11 inserts are tried,
                            // each with a fresh ID, and the loop stops after the eleventh
                            // whichever way it ended.
                            if(try_insert>10) {
                                INBridge.factoryLog.log("problem to generate ID in table WebIncepriumID!!");
                                break;
                            }
                        }
                        if(rest==SQL_EXECUTE_STATUS.SQL_UPDATE_SUCCESS){
                            // Stores the key just generated for the inserted row on the bean
                            // before the admin user is added to it.
                            webinc.setId_WebInceptiumID(webinc._getLastInsertIDInConnection());
                            // A UUID string without dashes is 32 hex characters, of which the
                            // first 12 form the password.
                            String password=UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                            WebUsers user=webinc.addNewWebUser("admin", password, "USER", "users");
                            if(user==null) {
                                INBridge.factoryLog.log("problem to generate User in WebIncepriumID "+webinc.getInceptiumID());
                            } else{
                                INBridge.factoryLog.log("InceptiumID: ->"+webinc.getInceptiumID()+" user admin added");
                                String body="Congratulazioni "+webinc.getContact_name()+" ("+webinc.getPortalUserName()+")\n\n"
                                        +"questo e' il tuo InceptiumID: "+webinc.getInceptiumID()+"\n\n"
                                        +"per accedere al portale Inceptium usa queste credenziali\n\nUtente: admin\nPassword: "+password+"\n\n"
                                        +"Indirizzo del portale:\nhttps://www.company.example:8443\n";
                                cpMail mail=new cpMail(webinc.getContact_email(), "info@company.example");
                                mail.setMailSubject("Inceptium ID");
                                mail.setMailBody(body);                              
                                mail.readyToSend(true);
                                // The mail is queued to the spooler rather than sent on this
                                // thread.
                                INBridge.controllerMailSpooler.addToSpool(mail);
                            }
                        }
                    }
                    rs.close();
                }
                rs_portal.close();
            } catch (SQLException ex) {
                Logger.getLogger(ControllerUserSyncDB.class.getName()).log(Level.SEVERE, null, ex);
                st_inceptium=null; // a database may have dropped its connection
                try {
                    // Errors while closing are ignored, since both connections are discarded and
                    // reopened next pass.
                    if (cnn!=null) cnn.close();
                    if (cnn_inceptiumDB!=null) cnn_inceptiumDB.close();
                } catch (SQLException closing) {
                }
            }
            try {
                // The pause also follows a failed pass, so reconnects are retried every five
                // seconds.
                sleep(5000);
            } catch (InterruptedException ex) {
                Logger.getLogger(ControllerUserSyncDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (st_inceptium!=null) try { // else never connected, or closed after the failed pass
              st_portal.close();
              st_inceptium.close();
              cnn.close();
              cnn_inceptiumDB.close();
          } catch (SQLException ex) {
              Logger.getLogger(ControllerUserSyncDB.class.getName()).log(Level.SEVERE, null, ex);
          }
        INBridge.factoryLog.log("controller joomla syn stop");
    }

    /**
     * Builds an ID as "ID" + two-digit year + random letter + day of year
     * + random letter + random three-digit number.
     */
    private String generate_id() {
        String result = "";
        // 97 plus a value from 0 to 25 gives a lowercase letter from 'a' to 'z', uppercased when
        // the ID is assembled.
        char Lettera = (char) (97 + (int) (Math.random() * 26));
        char Lettera2 = (char) (97 + (int) (Math.random() * 26));
        String giorno = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        String Anno = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // x lies in 0..899, so the three-digit part never exceeds 899.
        int x = (int) (Math.random() * 900);
        // Left-pads to three digits, e.g. x=7 takes "000".substring(0, 2) = "00" and gives "007";
        // the day of year is padded the same way, e.g. 45 becomes "045".
        String patt = "000".substring(0, 3 - String.valueOf(x).length()) + String.valueOf(x);
        String patt_giorno = "000".substring(0, 3 - giorno.length()) + giorno;

        // The result is always 12 characters: "ID", the last two digits of the year, a letter,
        // three day digits, a letter and three random digits.
        result = "ID"
                + Anno.substring(2,4)
                + String.valueOf(Lettera).toUpperCase()
                + patt_giorno
                + String.valueOf(Lettera2).toUpperCase()
                + patt;

        return result;
    }
    /**
     * Connection to the main database named in preferences; run opens and closes it together with
     * cnn.
     */
    private Connection cnn_inceptiumDB;
}
