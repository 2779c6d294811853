/*
 * Runs as a background thread that, every five seconds until IncServer.StoppingAllProcess is set,
 * writes this server's status row to the server database: name, request URL and SSL flag, load
 * percentage, open sessions, current request count and a millisecond timestamp. The row is looked
 * up by the configured server ID and updated, or inserted when no row matches. Each pass gets its
 * connection through getNewCnnOnIncServer with everOpen true and an empty session, so a live
 * registered connection is reused and otherwise a new one is opened and registered. Any exception
 * in a pass is logged and the loop carries on.
 */
package calreno.core.server.watchdog;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.db.model.server.INWebServerInfo30;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class INWatchDogTimer extends Thread {
    private Connection cnn_server;
    private int server_load = 0;
    
    public INWatchDogTimer(){
        
        
        // Replaced at the start of every pass in run.
        this.cnn_server=InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);
    }

    @Override
    public void run() {
        System.out.println("calreno.core.server.watchdog.INWatchDogTimer.run()");
        
        while (!IncServer.StoppingAllProcess.get()){
            try {
                this.cnn_server=InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);// a connection dropped by the database is made anew
                // Integer percentage, truncated: 37 open sessions with a maximum of 200 gives 3700
                // / 200 = 18. A maximum of zero throws ArithmeticException, which the catch below
                // logs, skipping that pass.
                this.server_load=(INBridge.controllerWebSession.currentOpenSession.get()*100)/IncServer.preferences.getNum_max_session() ;
                INWebServerInfo30 serverinfo=(INWebServerInfo30)INFactoryRecords.getNewIstance(cnn_server).getSingleRecordObject(INWebServerInfo30.class,"where server_code='"+IncServer.preferences.getServerID() +"'");
                // Both branches set the same fields; only the final write call differs.
                if (serverinfo!=null){//update current server status
                    serverinfo.setServer_code(IncServer.preferences.getServerID());
                    serverinfo.setServer_name(IncServer.preferences.getServer_name());
                    serverinfo.setServer_url_for_request(IncServer.preferences.getServer_url_for_request());
                    serverinfo.setServer_load(this.server_load);
                    serverinfo.setLast_server_update(System.currentTimeMillis());
                    serverinfo.setServer_url_for_request_ssl(IncServer.preferences.isServer_url_for_request_ssl());
                    serverinfo.setCurrentOpenSession(INBridge.controllerWebSession.currentOpenSession.get());
                    serverinfo.setCurrentRequestNumber(IncServer.currentConnectionNum.get());
                    serverinfo.updateCurrentIDToDB(true);
                } else{//add new server staus
                    serverinfo=new INWebServerInfo30();
                    // The fetched record came from a factory built on cnn_server; the new one is
                    // given the same connection here before addToDB.
                    serverinfo.setSql_connection(cnn_server);
                    serverinfo.setServer_code(IncServer.preferences.getServerID());
                    serverinfo.setServer_name(IncServer.preferences.getServer_name());
                    serverinfo.setServer_url_for_request(IncServer.preferences.getServer_url_for_request());
                    serverinfo.setServer_load(this.server_load);
                    serverinfo.setLast_server_update(System.currentTimeMillis());
                    serverinfo.setServer_url_for_request_ssl(IncServer.preferences.isServer_url_for_request_ssl());
                    serverinfo.setCurrentOpenSession(INBridge.controllerWebSession.currentOpenSession.get());
                    serverinfo.setCurrentRequestNumber(IncServer.currentConnectionNum.get());
                    serverinfo.addToDB();
              
                }
            } catch (Exception ex) {
                Logger.getLogger(INWatchDogTimer.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                // Interruption is only logged; the loop ends solely through the stop flag.
                Thread.sleep(1000 * 5);//5 sec
            } catch (InterruptedException ex) {
                Logger.getLogger(INWatchDogTimer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
}
