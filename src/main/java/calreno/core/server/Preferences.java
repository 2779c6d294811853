/*
 * Keeps the server's settings as fields that start at the defaults written below and can be loaded
 * from or stored in a database through the INClassToDB layer. Carica points that layer at the
 * connection held in IncServer.cnn_preferences and has it fill this object's fields. Salva points
 * it at the same connection and has it write the current values back. Between the two, callers
 * read and change settings only through plain getters and setters, which add no checks or
 * conversions. Reflection failures in either call are logged and swallowed, so the caller gets no
 * exception for them and keeps whatever values the object holds at that point.
 */
package calreno.core.server;

import com.inceptium.core.classtodb.INAnnClass;
import com.inceptium.core.classtodb.INClassToDB;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every field is tagged with save = "1" and json_Include = "1". The type value follows the field's
 * Java type: 2 on each String, 0 on each int and 5 on each boolean. Keep that pattern when adding
 * a field so it is tagged like its neighbours.
 */
public class Preferences {

    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String serverID = "M01";
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String serverType = "MASTER";
    /**
     * Spelled with a capital C here but controllerPort in PreferencesJson. Both classes still
     * expose it as getControllerPort and setControllerPort, with the same default 8083.
     */
    @INAnnClass(save = "1", type = 0,json_Include="1")
    private int ControllerPort = 8083;
    @INAnnClass(save = "1", type = 5,json_Include="1")
    private boolean authMD5 = false;
    @INAnnClass(save = "1", type = 5,json_Include="1")
    private boolean syncPortaUser = false;
    /*
     * DURATA DEI TOKEN
     */
    @INAnnClass(save = "1", type = 0,json_Include="1")
    private int tokenDuration = 5000;
    /*
     * DURATA SESSIONE UTENTE
     */
    @INAnnClass(save = "1", type = 0,json_Include="1")
    private int sessionDuration = 120;
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String sqlServerIP = "";
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String nameDB = "";    
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String msSqlServerUser = "";
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String msSqlServerPW = "";    
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String msSqlServerUserInceptium = "";
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String msSqlServerUserInceptiumPW = "";    
    /**
     * Kept as a String, not an int, so the default "1000" and any loaded value reach callers as
     * text and must be parsed before use as a number. Nothing here checks that it is numeric.
     */
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String limitRecordInSelect = "1000";    
    /**
     * This and the next three path settings default to relative paths beginning with "./", so
     * where they point depends on the directory they are resolved against.
     */
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String webroot = "./sito_web";    
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String pathSpoolerController = "./mailspool";
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String homeUserPath = "./homes";
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String volatileMessagePath = "./volatileMessage";
    @INAnnClass(save = "1", type = 2,json_Include="1")
    private String systemCriptoKey = "";
    @INAnnClass(save = "1", type = 0,json_Include="1")
    private int ioThreadReactorNumber = 10;

    
    
    public boolean isSyncPortaUser() {
        return syncPortaUser;
    }

    public void setSyncPortaUser(boolean syncPortaUser) {
        this.syncPortaUser = syncPortaUser;
    }

    
    
    
    public int getSessionDuration() {
        return sessionDuration;
    }

    public void setSessionDuration(int sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    public boolean isAuthMD5() {
        return authMD5;
    }

    public void setAuthMD5(boolean authMD5) {
        this.authMD5 = authMD5;
    }    

    public int getTokenDuration() {
        return tokenDuration;
    }

    public void setTokenDuration(int tokenDuration) {
        this.tokenDuration = tokenDuration;
    }
    
    public String getVolatileMessagePath() {
        return volatileMessagePath;
    }

    public void setVolatileMessagePath(String volatileMessagePath) {
        this.volatileMessagePath = volatileMessagePath;
    }

    
    public int getIoThreadReactorNumber() {
        return ioThreadReactorNumber;
    }

    public void setIoThreadReactorNumber(int ioThreadReactorNumber) {
        this.ioThreadReactorNumber = ioThreadReactorNumber;
    }

    public String getHomeUserPath() {
        return homeUserPath;
    }

    public void setHomeUserPath(String homeUserPath) {
        this.homeUserPath = homeUserPath;
    }

    public String getSystemCriptoKey() {
        return systemCriptoKey;
    }

    public String getMsSqlServerUserInceptium() {
        return msSqlServerUserInceptium;
    }

    public void setMsSqlServerUserInceptium(String msSqlServerUserInceptium) {
        this.msSqlServerUserInceptium = msSqlServerUserInceptium;
    }

    public String getMsSqlServerUserInceptiumPW() {
        return msSqlServerUserInceptiumPW;
    }

    public void setMsSqlServerUserInceptiumPW(String msSqlServerUserInceptiumPW) {
        this.msSqlServerUserInceptiumPW = msSqlServerUserInceptiumPW;
    }

    
    public void setSystemCriptoKey(String systemCriptoKey) {
        this.systemCriptoKey = systemCriptoKey;
    }
    
    
    public String getWebroot() {
        return webroot;
    }

    public void setWebroot(String webroot) {
        this.webroot = webroot;
    }

    public String getNameDB() {
        return nameDB;
    }

    public void setNameDB(String nameDB) {
        this.nameDB = nameDB;
    }

    
    public String getMsSqlServerUser() {
        return msSqlServerUser;
    }

    public void setMsSqlServerUser(String msSqlServerUser) {
        this.msSqlServerUser = msSqlServerUser;
    }

    public String getMsSqlServerPW() {
        return msSqlServerPW;
    }

    public void setMsSqlServerPW(String msSqlServerPW) {
        this.msSqlServerPW = msSqlServerPW;
    }
    
    public String getSqlServerIP() {
        return sqlServerIP;
    }

    public void setSqlServerIP(String sqlServerIP) {
        this.sqlServerIP = sqlServerIP;
    }

    public int getControllerPort() {
        return ControllerPort;
    }

    public void setControllerPort(int ControllerPort) {
        this.ControllerPort = ControllerPort;
    }

    public String getLimitRecordInSelect() {
        return limitRecordInSelect;
    }

    public void setLimitRecordInSelect(String limitRecordInSelect) {
        this.limitRecordInSelect = limitRecordInSelect;
    }

    public String getPathSpoolerController() {
        return pathSpoolerController;
    }

    public void setPathSpoolerController(String pathSpoolerController) {
        this.pathSpoolerController = pathSpoolerController;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }    
    
    
    /**
     * Binds INClassToDB to IncServer.cnn_preferences, then has the instance returned by getIstance
     * read this object's fields from the database. An SQLException from those calls reaches the
     * caller. The four reflection exceptions are logged at SEVERE with a null message and not
     * rethrown, so the caller cannot tell such a failure from success.
     */
    public void Carica() throws SQLException {
        try {
            INClassToDB.Initialize(IncServer.cnn_preferences);
            INClassToDB.getIstance().ReadObjectFieldFromDB(this, false, true);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            Logger.getLogger(Preferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes the current field values through the same layer and connection as Carica. It declares
     * no checked exception and only logs the reflection exceptions, so a save that fails that way
     * returns normally.
     */
    public void Salva() {
        try {
            // Initialize runs here as well, so Salva does not depend on Carica having been called
            // first.
            INClassToDB.Initialize(IncServer.cnn_preferences);
            INClassToDB.getIstance().SaveObjectFieldToDB(this, true);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            Logger.getLogger(Preferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
