/*
 * Static factories returning JDBC connections for three targets: the server's main database, a
 * database named after it with a _scheduler suffix using its own host and credentials, and a
 * caller-named database using the Inceptium credentials. When everOpen is true, each first asks
 * IncServer.controllerSQLConnection for a kept-open connection on that database and session and
 * returns it if not closed. Otherwise a new connection is opened through MySQL.getNewConnection
 * with autocommit on. New connections requested with AutoClose or everOpen are registered with the
 * controller, a zero duration becoming 60 seconds; unregistered ones are left to the caller to
 * close.
 */
package calreno.core.sqlutil;

import calreno.core.server.IncServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import sqlutil.MySQL;

public class InceptiumSQLUtil {
    /**
     * 
     * istanzia o recupera una connessione con le parametrizzazioni del server
     */
    public static Connection getNewCnnOnIncServer(boolean AutoClose, int durationInSecond, boolean everOpen, String session){
        
        // Returns null when the server refuses the connection. If setAutoCommit throws, the
        // exception is logged and the opened connection is still returned, unregistered.
        Connection cnn=null;
        
      
            if (everOpen==true){
                // The lookup only matches entries registered with autoclose false, so a connection
                // registered here with AutoClose and everOpen both true is never handed back by
                // it.
                cnn=IncServer.controllerSQLConnection.findEverOpenConnectionONDB(IncServer.preferences.getNameDB(),session);
            }
            
            
            if (cnn!=null){
                
                try {
                    
                    // When the reused connection is closed, or isClosed throws, control falls
                    // through and a freshly opened connection replaces it.
                    if (cnn.isClosed()==false){
                        return cnn;
                    }else{
                        cnn=null;
                    }

                } catch (SQLException ex) {
                    Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        
        
         
        
        try {
            cnn=MySQL.getNewConnection(IncServer.preferences.getSqlServerIP(),IncServer.preferences.getNameDB(),IncServer.preferences.getMsSqlServerUser(),IncServer.preferences.getMsSqlServerPW());
            if (cnn==null){ // the server refused it, already logged
                return null;
            }
            cnn.setAutoCommit(true);
            
            // With AutoClose true and duration 0 the entry gets 60 seconds and the controller
            // closes it about 60 to 61 seconds later; with only everOpen true the timeout is
            // stored but never triggers.
            if (AutoClose==true || everOpen==true){
                if (durationInSecond==0){
                    durationInSecond=60;
                }
                IncServer.controllerSQLConnection.addConnection(cnn, durationInSecond, AutoClose,IncServer.preferences.getNameDB(),everOpen,session);
            }
            
        } catch (SQLException ex) {
            Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return cnn;
    }
    
    
    
    
    
    public static Connection getNewCnnOnIncServer(boolean AutoClose, int durationInSecond, boolean everOpen){
        return getNewCnnOnIncServer( AutoClose,  durationInSecond,  everOpen,"");
    }
    
    /**
     * everOpen is false, so no lookup happens; the session only tags the entry registered when
     * AutoClose is true.
     */
    public static Connection getNewCnnOnIncServer(boolean AutoClose,String session){
        return getNewCnnOnIncServer( AutoClose,  0,  false,session);
    }
    
    public static Connection getNewCnnOnIncServer(boolean AutoClose){
        return getNewCnnOnIncServer( AutoClose,  0,  false,"");
    }
    
    /**
     * 
     * @param AutoClose
     * @param durationInSecond
     * @param everOpen
     * @param create_db
     * 
     *  istanzia o recupera una connessione con le parametrizzazioni definite per lo scheduler
     * @return connection al database sql dello scheduler
     */
    public static Connection getNewCnnOnSchedulerDB(boolean AutoClose, int durationInSecond, boolean everOpen,boolean create_db){
        return getNewCnnOnSchedulerDB( AutoClose,  durationInSecond,  everOpen,  create_db,"");
    }
    
      public static Connection getNewCnnOnSchedulerDB(boolean AutoClose, int durationInSecond, boolean everOpen,boolean create_db, String session){
        
        
        // For a main database named inc this gives inc_scheduler.
        String sqldb=IncServer.preferences.getNameDB()+"_scheduler";
        
        if (create_db==true){
            // The creation statement runs on a main-database connection requested with everOpen
            // true for the same session, so it is reused from or registered with the controller
            // and is not closed here. The statement is a no-op when the database already exists.
            Connection onservices=getNewCnnOnIncServer( false,   100,   true, session);
            try {
                Statement st=onservices.createStatement();
                st.execute("create database if not exists "+sqldb);
                st.close();
            } catch (SQLException ex) {
                Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }
        
        
        
        Connection cnn=null;
        
            if (everOpen==true){
                // Looks up by the suffixed scheduler name, so these entries never mix with
                // main-database entries.
                cnn=IncServer.controllerSQLConnection.findEverOpenConnectionONDB(sqldb,session);
            }
            
            
            if (cnn!=null){
                
                try {
                    
                    if (cnn.isClosed()==false){
                        return cnn;
                    }else{
                        cnn=null;
                    }

                } catch (SQLException ex) {
                    Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        
        
         
        
        try {
            // Opens on the scheduler host with the scheduler credentials, not the main ones.
            cnn=MySQL.getNewConnection(IncServer.preferences.getSqlServerIP_scheduler(),sqldb,IncServer.preferences.getMsSqlServerUser_scheduler(),IncServer.preferences.getMsSqlServerPW_scheduler());
            if (cnn==null){ // the server refused it, already logged
                return null;
            }
            cnn.setAutoCommit(true);
            
            if (AutoClose==true || everOpen==true){
                if (durationInSecond==0){
                    durationInSecond=60;
                }
                IncServer.controllerSQLConnection.addConnection(cnn, durationInSecond, AutoClose,sqldb,everOpen,session);
            }
            
        } catch (SQLException ex) {
            Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return cnn;
    }

    public static Connection getNewCnnOnInceptimDB(String sqldb, boolean AutoClose, int durationInSecond, boolean everOpen){
        return getNewCnnOnInceptimDB( sqldb,  AutoClose,  durationInSecond,  everOpen,"");
    }
    
    /**
     * Like the other factories, but an entry found for reuse gets a second probe with a one-second
     * query timeout before it is returned.
     */
    public static Connection getNewCnnOnInceptimDB(String sqldb, boolean AutoClose, int durationInSecond, boolean everOpen, String session){
        
        Connection cnn=null;
        
            if (everOpen==true){
                cnn=IncServer.controllerSQLConnection.findEverOpenConnectionONDB(sqldb,session);
                if (cnn!=null){
                    try {
                        if (!cnn.isClosed()){
                            Statement st=cnn.createStatement();
                            // On timeout, the found connection is abandoned and the replacement is
                            // opened with AutoClose true, everOpen false and 60 seconds, so the
                            // controller closes it after a minute instead of keeping it for the
                            // session. Any other SQLException is only logged and the closed-check
                            // below decides.
                            st.setQueryTimeout(1);
                            st.execute("SELECT * from INLocalStorageData");
                            st.close();
                        }
                        
                    } catch (SQLTimeoutException ex) {
                        Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
                        cnn=null;
                        AutoClose= true;
                        everOpen=false;
                        durationInSecond=60;
                        
                        System.out.println("calreno.core.sqlutil.InceptiumSQLUtil.getNewCnnOnIncServer() -> new SQL session create");
                    } catch (SQLException ex) {
                        Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            
            
            if (cnn!=null){
                
                try {
                    
                    if (cnn.isClosed()==false){
                        return cnn;
                    }else{
                        cnn=null;
                    }

                } catch (SQLException ex) {
                    Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        
        
        
        try {
            // Same host as the main database, but with the Inceptium user and password.
            cnn=MySQL.getNewConnection(IncServer.preferences.getSqlServerIP(),sqldb,IncServer.preferences.getMsSqlServerUserInceptium(),IncServer.preferences.getMsSqlServerUserInceptiumPW());
            if (cnn==null){ // the server refused it, already logged
                return null;
            }
            cnn.setAutoCommit(true);
            
            if (AutoClose==true || everOpen==true){
                if (durationInSecond==0){
                    durationInSecond=60;
                }
                
                IncServer.controllerSQLConnection.addConnection(cnn, durationInSecond, AutoClose,sqldb,everOpen,session);
            }
            
        } catch (SQLException ex) {
            Logger.getLogger(InceptiumSQLUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return cnn;
    }
    /**
     * Passes 60 seconds, so with AutoClose true the controller closes the connection about a
     * minute after it is opened.
     */
    public static Connection getNewCnnOnInceptimDB(String sqldb, boolean AutoClose,boolean everOpen,String session){
        return getNewCnnOnInceptimDB(sqldb,AutoClose,60,everOpen,session);
    }
    public static Connection getNewCnnOnInceptimDB(String sqldb, boolean AutoClose,boolean everOpen){
        return getNewCnnOnInceptimDB( sqldb,  AutoClose, everOpen,"");
    }
}
