/*
 * Keeps a registry of JDBC connections handed out by InceptiumSQLUtil, guarded by one
 * ReentrantLock, and runs as a thread that once a second closes and drops expired entries and
 * drops entries whose connection is already closed. addConnection records a connection with its
 * database name, session id, timeout and flags, and findEverOpenConnectionONDB lets callers reuse
 * a kept-open connection for the same database and session after probing it with a query. The loop
 * stops once interrupt() has set the exit flag.
 */
package calreno.core.sqlutil;

import com.inceptium.bridge.INBridge;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ControlletTimeOutSQLConnection extends Thread {
    /**
     * Shared between caller threads and the run loop; every access in this class holds blocco.
     */
    List<singleConnection> listcnn=new ArrayList<>();
    private Lock blocco= new ReentrantLock();
    /**
     * Set by interrupt(); the run loop checks it once per pass, so the thread stops only after
     * finishing its current pass.
     */
    private boolean esci=false;
    


    /**
     * The expiry clock starts now, because singleConnection stamps its creation time in its
     * constructor. Duplicates are not checked, so registering the same connection twice gives two
     * entries.
     */
    public void addConnection(Connection cnn,int durationInSecond,boolean autoclose,String db_name ,boolean everOnpend,String session){
          blocco.lock();
          try{
            singleConnection sin=new singleConnection();
            sin.setCnn(cnn);
            sin.setTimeOutInSecond(durationInSecond);
            sin.setAutoclose(autoclose);
            sin.setDb_name(db_name);
            sin.setEverOpen(everOnpend);
            sin.setWeb_session_id(session);
            listcnn.add(sin);
            System.out.println("ControlletTimeOutSQLConnection.addConnection() -> on "+ db_name +" INWebSession -> "+session);
          } finally {
              blocco.unlock();
          }
    }
    /**
     * Returns the first entry kept open for this database and session (names compared ignoring
     * case, autoclose false, everOpen true) once a probe query shows it still answers. A failing
     * probe removes the entry, closes its connection and returns null without looking at later
     * entries; no match also returns null.
     */
    public Connection findEverOpenConnectionONDB(String db_name, String session){
        blocco.lock();
        Connection cnn=null;
        try{
            for (singleConnection si: listcnn){
                if (si.isAutoclose()==false && si.getDb_name().equalsIgnoreCase(db_name) && si.isEverOpen()==true && si.getWeb_session_id().equalsIgnoreCase(session)){
                    
                    try {
                        Statement st=si.getCnn().createStatement();
                        st.executeQuery("show global variables like '%wait%'");
                        st.close();
                    } catch (SQLException ex) {
                        System.out.println("Inceptium Connection: Invalid SQL Session. Reactive session now !!!");
                        // Removing inside the for-each works only because the method returns right
                        // after it, before the iterator advances.
                        listcnn.remove(si);
                        try {
                            si.getCnn().close();
                        } catch (SQLException closing) {
                        }
                        return null;
                    }
                    return si.getCnn();
                }
            }
        }finally{
            blocco.unlock();
        }
         System.out.println("Retrun Connection() -> null");
        return cnn;
    }
    
    /**
     * super.interrupt() wakes the thread if it is sleeping; the loop then exits at its next check
     * of esci.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        esci=true;
    }
    
    
    
    @Override
    public void run() {
        super.run();
        INBridge.factoryLog.log("Controller SQL Connection Started!!!! ");
        // Entries to drop are collected and removed after the loop, since removing from listcnn
        // inside the for-each would throw ConcurrentModificationException.
        Collection<singleConnection> collRemove=new ArrayList<>();
        while (!esci){
            blocco.lock();
            collRemove.clear();
            try{
                for (singleConnection si: listcnn){
                    // If close throws, the entry is not added to collRemove and is tried again on
                    // the next pass.
                    if (si.isExpiried()==true){
                        try {
                            INBridge.factoryLog.log("close sqlsession on schema -> "+si.getCnn().getSchema());
                            si.getCnn().close();
                            si.setCnn(null);
                            collRemove.add(si);
                            
                            
                        } catch (SQLException ex) {
                            Logger.getLogger(ControlletTimeOutSQLConnection.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }else{
                        try {
                            // An unexpired entry is dropped when its connection was closed
                            // elsewhere, or when isClosed itself throws.
                            if (si.getCnn().isClosed()==true){
                                INBridge.factoryLog.log("remove closed sqlsession on schema -> "+si.getDb_name());
                                si.setCnn(null);
                                collRemove.add(si);
                            }
                        } catch (SQLException ex) {
                            INBridge.factoryLog.log("remove closed sqlsession on schema -> "+si.getDb_name());
                            si.setCnn(null);
                            collRemove.add(si);
                            Logger.getLogger(ControlletTimeOutSQLConnection.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                listcnn.removeAll(collRemove);
                
            } finally{
                blocco.unlock();
            }
            try {
                // With this one-second period an expired connection is closed up to about a second
                // after its deadline.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(ControlletTimeOutSQLConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        INBridge.factoryLog.log("Controller SQL Connection closed!!!! ");
        
    }
    
    
     /**
     * classe interna
     */ 
    private class singleConnection{
        /**
         * Milliseconds at construction; isExpiried counts the timeout from here.
         */
        private long timecreated=0;
        
        private int timeOutInSecond=0;
        private Connection cnn;
        private boolean autoclose=false;
        private String db_name="";
        private boolean everOpen=false;
        private String web_session_id="";

        public String getWeb_session_id() {
            return web_session_id;
        }

        public void setWeb_session_id(String web_session_id) {
            this.web_session_id = web_session_id;
        }
        
        
        public boolean isEverOpen() {
            return everOpen;
        }

        public void setEverOpen(boolean everOpen) {
            this.everOpen = everOpen;
        }
        

        public String getDb_name() {
            return db_name;
        }

        public void setDb_name(String db_name) {
            this.db_name = db_name;
        }

        public boolean isAutoclose() {
            return autoclose;
        }

        public void setAutoclose(boolean autoclose) {
            this.autoclose = autoclose;
        }
        
        
        public singleConnection(){
            this.timecreated=System.currentTimeMillis();
        }

        public Connection getCnn() {
            return cnn;
        }

        public void setTimecreated(long timecreated) {
            this.timecreated = timecreated;
        }

        public void setCnn(Connection cnn) {
            this.cnn = cnn;
        }

        public int getTimeOutInSecond() {
            return timeOutInSecond;
        }

        public void setTimeOutInSecond(int timeOutInSecond) {
            this.timeOutInSecond = timeOutInSecond;
        }
        
        /**
         * Entries with everOpen true or autoclose false never expire, whatever the timeout.
         * Otherwise, an entry created at t with a 60-second timeout expires once now exceeds t +
         * 60000.
         */
        public boolean isExpiried(){
            if (this.everOpen==true){
                return false;
            }
            if (this.autoclose==false){
                return false;
            }
            return (System.currentTimeMillis()>(this.timecreated+this.timeOutInSecond*1000));
        }

        
        
    }
}
