/*
 * Holds a wider set of server settings, with defaults, in a subclass of INBaseJSon whose only
 * constructor hands a File to the superclass. The fields repeat every setting of the
 * database-backed Preferences class in this package, with the same defaults. They add the server
 * name, a session count, a scheduler database login, log retention, a web-request timeout, a first
 * password, two build numbers, a socket port, a request URL with its SSL flag, and a watchdog
 * timeout. Nothing in this class reads the file itself. Apart from the constructor, every method
 * is a getter or setter that copies a value with no checks.
 */
package calreno.core.server;

import com.inceptium.core.classtodb.INAnnClass;
import com.inceptium.db.model.INBaseJSon;

import java.io.File;

/**
 * Every field carries the same tag, save = "0", type = 8, json_Include = "1", whatever its Java
 * type. This differs from Preferences, where save is "1" and type varies with the field's type. A
 * new field tagged the same way stays consistent with the rest.
 */
public class PreferencesJson extends INBaseJSon {

    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String serverID = "M01";
    /**
     * Fields with snake_case names, such as server_name, keep the underscore in their accessors,
     * for example getServer_name and setServer_name.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String server_name = "Nova Server 1";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String serverType = "MASTER";
    /**
     * Same setting as ControllerPort in Preferences, spelled here with a lower-case c. Both
     * classes expose it as getControllerPort and setControllerPort.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int controllerPort = 8083;
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private boolean authMD5 = false;
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private boolean syncPortaUser = false;
    /*
     * DURATA DEI TOKEN
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int tokenDuration = 5000;
    /*
     * DURATA SESSIONE UTENTE
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int sessionDuration = 120;
    /**
     * Default 500. This class only stores the value and never checks it against any bound.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int num_max_session = 500;
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String sqlServerIP = "";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String nameDB = "";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String msSqlServerUser = "";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String msSqlServerPW = "";
    /**
     * A second address, user and password, marked by the _scheduler suffix, kept apart from the
     * main login above. All three default to empty, and nothing here falls back to the main login
     * when they are empty.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String sqlServerIP_scheduler = "";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String msSqlServerUser_scheduler = "";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String msSqlServerPW_scheduler = "";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String msSqlServerUserInceptium = "";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String msSqlServerUserInceptiumPW = "";
    /**
     * A String, as in Preferences, so the default "1000" reaches callers as text and must be
     * parsed before numeric use.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String limitRecordInSelect = "1000";
    /**
     * This path and the three after it are relative, beginning with "./", so their meaning depends
     * on the directory they are resolved against.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String webroot = "./sito_web";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String pathSpoolerController = "./mailspool";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String homeUserPath = "./homes";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String volatileMessagePath = "./volatileMessage";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String systemCriptoKey = "";
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int ioThreadReactorNumber = 10;
    /**
     * Default 7. It is stored with no lower bound, so zero or negative values are kept as given.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int removeLogAfterDay = 7;
    /**
     * Default 10. Unlike watchDogTimeOut, it is an int and carries its unit in its name.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int webRequestCommandTimeOutInSecond = 10;
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String firstPassword = "CHANGE_ME";
    
    /**
     * serverBuild and serverPreviousBuild both default to 10, so on an object where neither has
     * been changed, a comparison of the two finds them equal. Only their setters make them differ.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int serverBuild = 10;
    
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int serverPreviousBuild = 10;
    
    /**
     * A separate port from controllerPort: defaults 6666 and 8083. Nothing here stops both from
     * being set to the same number.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private int inSoketServerPort = 6666;
    
    /**
     * The default holds a host and path with no scheme. Whether SSL is used is kept apart in
     * server_url_for_request_ssl, which defaults to true.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private String server_url_for_request = "portal.example/inapi";
    
    
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private boolean server_url_for_request_ssl = true;
    
    
    /**
     * The only long setting, default 15000. Its accessors take and return long, so an int argument
     * passed to the setter widens automatically.
     */
    @INAnnClass(save = "0", type = 8, json_Include = "1")
    private long watchDogTimeOut = 15000;

    public boolean isServer_url_for_request_ssl() {
        return server_url_for_request_ssl;
    }

    public void setServer_url_for_request_ssl(boolean server_url_for_request_ssl) {
        this.server_url_for_request_ssl = server_url_for_request_ssl;
    }
    
    public long getWatchDogTimeOut() {
        return watchDogTimeOut;
    }

    public void setWatchDogTimeOut(long watchDogTimeOut) {
        this.watchDogTimeOut = watchDogTimeOut;
    }

    
    
    
    public String getServer_url_for_request() {
        return server_url_for_request;
    }

    public void setServer_url_for_request(String server_url_for_request) {
        this.server_url_for_request = server_url_for_request;
    }

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }    
  
    public int getNum_max_session() {
        return num_max_session;
    }

    public void setNum_max_session(int num_max_session) {
        this.num_max_session = num_max_session;
    }
    
    
    
    public int getInSoketServerPort() {
        return inSoketServerPort;
    }

    public void setInSoketServerPort(int inSoketServerPort) {
        this.inSoketServerPort = inSoketServerPort;
    }

    
    public int getServerBuild() {
        return serverBuild;
    }

    public void setServerBuild(int serverBuild) {
        this.serverBuild = serverBuild;
    }

    public int getServerPreviousBuild() {
        return serverPreviousBuild;
    }

    public void setServerPreviousBuild(int serverPreviousBuild) {
        this.serverPreviousBuild = serverPreviousBuild;
    }

    /**
     * Its setter is not next to it but further down, after setFirstPassword.
     */
    public String getSqlServerIP_scheduler() {
        return sqlServerIP_scheduler;
    }

    public int getWebRequestCommandTimeOutInSecond() {
        return webRequestCommandTimeOutInSecond;
    }

    public void setWebRequestCommandTimeOutInSecond(int webRequestCommandTimeOutInSecond) {
        this.webRequestCommandTimeOutInSecond = webRequestCommandTimeOutInSecond;
    }

    /**
     * @return the first password of the admin of a new Inceptium ID (and of super on an empty server database)
     */
    public String getFirstPassword() {
        return firstPassword;
    }

    public void setFirstPassword(String firstPassword) {
        this.firstPassword = firstPassword;
    }

    public void setSqlServerIP_scheduler(String sqlServerIP_scheduler) {
        this.sqlServerIP_scheduler = sqlServerIP_scheduler;
    }

    public String getMsSqlServerUser_scheduler() {
        return msSqlServerUser_scheduler;
    }

    public void setMsSqlServerUser_scheduler(String msSqlServerUser_scheduler) {
        this.msSqlServerUser_scheduler = msSqlServerUser_scheduler;
    }

    public String getMsSqlServerPW_scheduler() {
        return msSqlServerPW_scheduler;
    }

    public void setMsSqlServerPW_scheduler(String msSqlServerPW_scheduler) {
        this.msSqlServerPW_scheduler = msSqlServerPW_scheduler;
    }

    public int getRemoveLogAfterDay() {
        return removeLogAfterDay;
    }

    public void setRemoveLogAfterDay(int removeLogAfterDay) {
        this.removeLogAfterDay = removeLogAfterDay;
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

    public int getControllerPort() {
        return controllerPort;
    }

    public void setControllerPort(int controllerPort) {
        this.controllerPort = controllerPort;
    }

    public boolean isAuthMD5() {
        return authMD5;
    }

    public void setAuthMD5(boolean authMD5) {
        this.authMD5 = authMD5;
    }

    public boolean isSyncPortaUser() {
        return syncPortaUser;
    }

    public void setSyncPortaUser(boolean syncPortaUser) {
        this.syncPortaUser = syncPortaUser;
    }

    public int getTokenDuration() {
        return tokenDuration;
    }

    public void setTokenDuration(int tokenDuration) {
        this.tokenDuration = tokenDuration;
    }

    public int getSessionDuration() {
        return sessionDuration;
    }

    public void setSessionDuration(int sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    public String getSqlServerIP() {
        return sqlServerIP;
    }

    public void setSqlServerIP(String sqlServerIP) {
        this.sqlServerIP = sqlServerIP;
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

    public String getLimitRecordInSelect() {
        return limitRecordInSelect;
    }

    public void setLimitRecordInSelect(String limitRecordInSelect) {
        this.limitRecordInSelect = limitRecordInSelect;
    }

    public String getWebroot() {
        return webroot;
    }

    public void setWebroot(String webroot) {
        this.webroot = webroot;
    }

    public String getPathSpoolerController() {
        return pathSpoolerController;
    }

    public void setPathSpoolerController(String pathSpoolerController) {
        this.pathSpoolerController = pathSpoolerController;
    }

    public String getHomeUserPath() {
        return homeUserPath;
    }

    public void setHomeUserPath(String homeUserPath) {
        this.homeUserPath = homeUserPath;
    }

    public String getVolatileMessagePath() {
        return volatileMessagePath;
    }

    public void setVolatileMessagePath(String volatileMessagePath) {
        this.volatileMessagePath = volatileMessagePath;
    }

    public String getSystemCriptoKey() {
        return systemCriptoKey;
    }

    public void setSystemCriptoKey(String systemCriptoKey) {
        this.systemCriptoKey = systemCriptoKey;
    }

    public int getIoThreadReactorNumber() {
        return ioThreadReactorNumber;
    }

    public void setIoThreadReactorNumber(int ioThreadReactorNumber) {
        this.ioThreadReactorNumber = ioThreadReactorNumber;
    }

    /**
     * Passes the file straight to INBaseJSon and does nothing else; a null File reaches the
     * superclass unchanged. Java runs this class's field initialisers only after super(fileToRead)
     * returns. So any field value assigned while the superclass constructor runs is replaced by
     * the defaults written above, while values assigned after construction are kept.
     */
    public PreferencesJson(File fileToRead) {
        super(fileToRead);
    }
    
    
   

}
