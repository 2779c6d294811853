/*
 * Opens a database connection when constructed. Only when that connection is not null does it call
 * AttivaServerHTTP with the given port; otherwise it writes an error line to INBridge.factoryLog
 * and makes no further call.
 */
package calreno.core.server;

import com.inceptium.bridge.INBridge;

import java.sql.Connection;

import sqlutil.MySQL;

public class ServerServices {

    Connection cnn_generale = null;//connettore generale
    
    public ServerServices(int http_server_port) {
        cnn_generale = MySQL.getNewConnection("192.168.20.138:3306", "DBTestMaker", "dbuser", "DB_PASSWORD_PLACEHOLDER");                
        if (cnn_generale != null) {
            AttivaServerHTTP(http_server_port);
        } else {
            INBridge.factoryLog.log("error during connection on DB!!!");
        }
    }
    
    public void AttivaServerHTTP(int port){
    }
    

}
