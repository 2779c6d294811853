/*
 * Startup sequence of the Inceptium server. main reads the preferences and puts the shared logs,
 * mail spooler, server info and paths into INBridge. It then registers the apps and their record
 * classes, which the database steps that follow depend on. Next it creates the server and
 * scheduler databases, brings their tables and indexes up to date, stores the app rows and the
 * super ID, and runs a bundled SQL script. Only after that does it start the daemon worker threads
 * and the NHttpServer with the table from routes(), plus a config window when a display is
 * available.
 */
package calreno.core.server;

import com.coreadmin.IncAppAdminSettings;
import com.inceptium.bridge.INBridge;
import com.inceptium.bridge.INInfoServer;
import com.inceptium.core.app.IncAppGuest;
import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.classloaderapi.INClassDef;
import com.inceptium.core.classloaderapi.INContainerINBaseRecordClass;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.localstorage.INLocalStorageData;
import com.inceptium.core.mail.INControllerMailSpooler;
import com.inceptium.core.scheduler.INNotification;
import com.inceptium.core.scheduler.INNotificationAction;
import com.inceptium.core.security.INConvalidAuth;
import com.inceptium.core.security.db.INToken;
import com.inceptium.core.task.INTask;
import com.inceptium.db.model.INBaseRecord;
import com.inceptium.db.model.app.AppsOfWebInceptiumID;
import com.inceptium.db.model.app.WebInceptiumApp;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.messagge.WebMessage;
import com.inceptium.db.model.registeruser.INUseScopeRegisterPoint;
import com.inceptium.db.model.server.INWebServerInfo30;
import com.inceptium.db.model.session.WebRecordSession;
import com.inceptium.db.model.sync.INSyncOperationTransaction;
import com.inceptium.db.model.sync.INSyncRemoteClient;
import com.inceptium.db.model.sync.INSyncRemoteMaster;
import com.inceptium.db.model.user.WebUsers;
import com.inceptium.db.model.user.WebUsersGroup;
import com.inceptium.util.log.INControllerFactoryLog;
import com.inceptium.util.log.INFactoryLog;

import calreno.core.insync.INSyncController;
import calreno.core.scheduler.INControllerScheduler;
import calreno.core.server.watchdog.INWatchDogTimer;
import calreno.core.sqlutil.ControlletTimeOutSQLConnection;
import calreno.core.sqlutil.InceptiumSQLUtil;
import calreno.core.srvrequest.INRequestController;
import calreno.gui.configFrame;
import calreno.httpCommand.*;
import calreno.httpCommand.apps.*;
import calreno.httpCommand.link.HttpCommand_ShortLink;
import calreno.httpCommand.messages.*;
import calreno.httpCommand.newuser.*;
import calreno.siteconnector.ControllerUserSyncDB;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpRequest;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;

import sqlutil.MySQL;

/**
 * Inceptium Services: reads preferences.json, makes the databases, starts the threads and the HTTP server.
 */
public class IncServer {

    /**
     * Loaded once at the start of main before anything else runs; addSuperID and the database
     * steps read it afterwards.
     */
    public static PreferencesJson preferences;
    public static ControlletTimeOutSQLConnection controllerSQLConnection;
    /**
     * Atomic so any request or worker thread can change these counters without holding a lock.
     */
    public static final AtomicInteger RequestCounter = new AtomicInteger(0);
    public static final AtomicInteger currentConnectionNum = new AtomicInteger(0);
    /**
     * Starts false; an atomic flag lets any thread read and set it without a lock.
     */
    public static final AtomicBoolean StoppingAllProcess = new AtomicBoolean(false);
    public static INConvalidAuth InceptiumPasswordController;
    public static ResourceBundle appRes;
    public static long system_time_start;
    public static String osName;
    public static NHttpServer httpServer;

    /**
     * args[0], if given, is the path of the preferences file. The steps must keep their order: the
     * bridge is filled first, then the schema is built, then the threads start, then the HTTP
     * server.
     */
    public static void main(String[] args) throws IOException {
        system_time_start = System.currentTimeMillis();
        osName = System.getProperty("os.name");
        appRes = ResourceBundle.getBundle("calreno.core.server.app");
        // With no arguments this reads "preferences.json" from the working directory.
        preferences = new PreferencesJson(new File(args.length > 0 ? args[0] : "preferences.json"));
        preferences.read();

        // The log files go in a "logs" directory relative to the working directory. The second
        // argument comes from the removeLogAfterDay setting.
        INBridge.factoryLog = new INFactoryLog(new File("logs", "inceptium_server.log"), preferences.getRemoveLogAfterDay(), true);
        INBridge.controllerFactoryLog = new INControllerFactoryLog(new File("logs"));
        INBridge.controllerMailSpooler = new INControllerMailSpooler(new File(preferences.getPathSpoolerController()));
        // The build string comes from key app.BUILD of the calreno.core.server.app bundle.
        // ResourceBundle.getString throws MissingResourceException when the key is absent, which
        // would end startup here.
        INBridge.infoServer = new INInfoServer(preferences.getServerID(), preferences.getServer_name(), preferences.getServerType(),
                appRes.getString("app.BUILD"), system_time_start);
        INBridge.dataStoragePath = preferences.getHomeUserPath();
        INBridge.volatileMessagePath = preferences.getVolatileMessagePath();
        // This is not a new controller: it points at the same INConvalidAuth instance that
        // INBridge created.
        InceptiumPasswordController = INBridge.convalidAuth;

        // The controller runs as a daemon thread, so it never keeps the JVM alive on its own.
        controllerSQLConnection = new ControlletTimeOutSQLConnection();
        controllerSQLConnection.setDaemon(true);
        controllerSQLConnection.start();

        // registerApps must come before updateDB, createRelationShip and addAppsToStore, because
        // all three read the app and record-class containers it fills.
        registerApps();
        // The connection uses an empty database name so the database can be created before
        // anything connects to it. If the connection is null, creation is skipped and the server
        // connection below decides whether startup goes on.
        Connection cnn_root = MySQL.getNewConnection(preferences.getSqlServerIP(), "", preferences.getMsSqlServerUser(), preferences.getMsSqlServerPW());
        if (cnn_root != null) {
            try (Statement st = cnn_root.createStatement()) {
                st.execute("CREATE DATABASE IF NOT EXISTS " + preferences.getNameDB());
            } catch (SQLException ex) {
                Logger.getLogger(IncServer.class.getName()).log(Level.SEVERE, null, ex);
            }
            close(cnn_root);
        }
        // Without this connection nothing else can be built, so the process exits with status 1.
        Connection cnn_server = InceptiumSQLUtil.getNewCnnOnIncServer(false);
        if (cnn_server == null) {
            INBridge.factoryLog.log("no connection on the database " + preferences.getNameDB() + " at " + preferences.getSqlServerIP());
            System.exit(1);
        }
        // createDB is true here, so CREATE DATABASE IF NOT EXISTS runs a second time, which has no
        // effect when the database already exists.
        updateDB(INBridge.containerINBaseRecordClass, cnn_server, preferences.getNameDB(), null, IncAppServer.class.getCanonicalName(), true);
        // Indexes are created after updateDB because they need the id_ columns to exist already.
        createRelationShip(INBridge.containerINBaseRecordClass, cnn_server, preferences.getNameDB(), null, IncAppServer.class.getCanonicalName(), true);
        addAppsToStore(cnn_server);
        // An IOException while reading the resource propagates out of main. An SQLException is
        // only logged inside runSqlResource.
        runSqlResource(cnn_server, "/calreno/core/server/INShortLink.sql");
        // The scheduler database name is the server name plus "_scheduler", e.g. nameDB "inc"
        // gives "inc_scheduler". It holds the tables of IncAppServerScheduler's two record
        // classes.
        Connection cnn_scheduler = InceptiumSQLUtil.getNewCnnOnSchedulerDB(false, 0, false, true);
        updateDB(INBridge.containerINBaseRecordClass, cnn_scheduler, preferences.getNameDB() + "_scheduler", null, IncAppServerScheduler.class.getCanonicalName(), true);
        close(cnn_scheduler);
        // This runs after updateDB so the WebInceptiumID and WebUsers tables already exist.
        addSuperID(cnn_server);
        close(cnn_server);

        // Each thread is started as a daemon through startThread, and only once the schema is
        // ready.
        startThread(new INRequestController());
        startThread(new INControllerGC());
        startThread(new INWatchDogTimer());
        startThread(new INControllerScheduler());
        startThread(new INSyncController());
        // The user-sync controller starts only when the syncPortaUser setting is on.
        if (preferences.isSyncPortaUser()) {
            startThread(new ControllerUserSyncDB());
        }

        // Paths in the routes table go to their handlers; every other path is served from the
        // webroot directory.
        httpServer = new NHttpServer(preferences.getControllerPort(), preferences.getIoThreadReactorNumber(), new File(preferences.getWebroot()), routes());
        httpServer.start();
        INBridge.factoryLog.log("Inceptium Server " + preferences.getServerID() + " listening on port " + preferences.getControllerPort());

        // On a headless JVM no window is opened. invokeLater builds the frame on the Swing event
        // thread.
        if (!GraphicsEnvironment.isHeadless()) {
            java.awt.EventQueue.invokeLater(() -> new configFrame().setVisible(true));
        }
    }

    /**
     * Marks the thread as a daemon before starting it; setDaemon must be called before start, or
     * it throws IllegalThreadStateException.
     */
    private static void startThread(Thread thread) {
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * the apps of the server and their record classes
     */
    static void registerApps() {
        // Registers four apps. The record classes below are attached to three of them:
        // IncAppServer gets eight, IncAppServerScheduler two, IncAppAdminSettings six. IncAppGuest
        // gets none here.
        INBridge.containerInceptiumAppClass.addApp(IncAppServer.class);
        INBridge.containerInceptiumAppClass.addApp(IncAppServerScheduler.class);
        INBridge.containerInceptiumAppClass.addApp(IncAppGuest.class);
        INBridge.containerInceptiumAppClass.addApp(IncAppAdminSettings.class);
        for (Class record : new Class[]{WebInceptiumID.class, WebUsers.class, WebMessage.class, WebInceptiumApp.class, AppsOfWebInceptiumID.class,
            WebRecordSession.class, INWebServerInfo30.class, INToken.class}) {
            INBridge.containerINBaseRecordClass.addClass(IncAppServer.class, record);
        }
        INBridge.containerINBaseRecordClass.addClass(IncAppServerScheduler.class, INNotification.class);
        INBridge.containerINBaseRecordClass.addClass(IncAppServerScheduler.class, INNotificationAction.class);
        for (Class record : new Class[]{INLocalStorageData.class, INUseScopeRegisterPoint.class, INSyncRemoteMaster.class,
            INSyncRemoteClient.class, INSyncOperationTransaction.class}) {
            INBridge.containerINBaseRecordClass.addClass(IncAppAdminSettings.class, record);
        }
        INBridge.containerINBaseRecordClass.addClass(IncAppAdminSettings.class, WebUsersGroup.class);
    }

    /**
     * each registered app that has no WebInceptiumApp row gets one; the apps that the server registers are its core apps
     * (coreApp 1), the apps of the ID super; any other ID has the apps of its AppsOfWebInceptiumID rows
     */
    static void addAppsToStore(Connection cnn) {
        // The lookup is by canonical name, so on later starts apps that already have a row are
        // skipped and no duplicates appear.
        for (Class app : INBridge.containerInceptiumAppClass.getApps()) {
            if (INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebInceptiumApp.class, "canonicalName", app.getCanonicalName()) != null) {
                continue;
            }
            // A fresh instance is made only to read its ID and description. For
            // IncAppAdminSettings these give appName "INAdminSettings" and an empty description.
            InceptiumApp instance = INBridge.containerInceptiumAppClass.getNewIstanceFromCanonicalName(app.getCanonicalName());
            WebInceptiumApp row = new WebInceptiumApp();
            row.setSql_connection(cnn);
            row.setCanonicalName(app.getCanonicalName());
            row.setAppName(instance.getObjectID());
            row.setDescription(instance.getObjectDescription());
            // Every app added by this loop is stored with coreApp 1.
            row.setCoreApp(1);
            row.addToDB();
        }
    }

    /**
     * one route a command: the class name without "HttpCommand_", lower-cased, but where the code names the path
     */
    static Map<String, HttpAsyncRequestHandler<HttpRequest>> routes() {
        // LinkedHashMap keeps the routes in insertion order. A later put with the same key
        // replaces the earlier handler.
        Map<String, HttpAsyncRequestHandler<HttpRequest>> routes = new LinkedHashMap<>();
        HttpAsyncRequestHandler<HttpRequest>[] handlers = new HttpAsyncRequestHandler[]{
            new HttpCommand_getNewInceptiumSession(), new HttpCommand_getNewSession(), new HttpCommand_UpdateSession(),
            new HttpCommand_closeSession(), new HttpCommand_getInfoServer(), new HttpCommand_getToken(), new HttpCommand_getTaskStatus(),
            new HttpCommand_setPassword(), new HttpCommand_server_stop("admin"), new HttpCommand_AddNewInceptiumID(),
            new HttpCommand_AddUserToInceptiumID(), new HttpCommand_DeletedUserOFInceptiumID(), new HttpCommand_UpdateUserOfInceptiumID(),
            new HttpCommand_getUserByLogin(), new HttpCommand_getUsersOfInceptiumID(), new HttpCommand_getServerInceptiumAddress(),
            new HttpCommand_sendMessage(), new HttpCommand_MessageReader(), new HttpCommand_MessageReaderByID(),
            new HttpCommand_MessageReaderFromID(), new HttpCommand_MessageReaderFromOriginID(), new HttpCommand_GetMessageSendRicevied(),
            new HttpCommand_CryptoMessageReaderByID(), new HttpCommand_DeleteMessageByID(), new HttpCommand_UpdateMessageStatus(),
            new HttpCommand_UpdateMessageToStatus(), new HttpCommand_getNumNewMessUsersOfInceptiumID(), new HttpCommand_getAllInceptiumStore(),
            new HttpCommand_getAppOfInceptiumID(), new HttpCommand_loadapp(), new HttpCommand_getAppDock(), new HttpCommand_CallAppCommand(),
            new HttpCommand_updateDB(), new HttpCommand_compactDB(), new SetCompanyOfSession(), new HttpCommand_getWebFileStoreID(),
            new HttpCommand_PutWebFileStorage(), new HttpCommand_ShortLink(), new HttpCommand_RegisterNewUser(),
            new HttpCommand_ResetUserPassword(), new HttpCommand_ActiveInvite()};
        for (HttpAsyncRequestHandler<HttpRequest> handler : handlers) {
            // The path is the simple class name with the leading "HttpCommand_" removed, then
            // lower-cased. So HttpCommand_getNewSession becomes "/getnewsession", and
            // SetCompanyOfSession, which has no prefix, becomes "/setcompanyofsession".
            routes.put("/" + handler.getClass().getSimpleName().replaceFirst("^HttpCommand_", "").toLowerCase(), handler);
        }
        // These three routes set their paths explicitly. The naming rule would give "/remotesync",
        // "/standard_download" and "/standard_upload" instead.
        routes.put("/remote_sync", new HttpCommand_RemoteSync());
        routes.put("/download_file", new calreno.httpCommand.donload_upload.HttpCommand_Standard_Download());
        routes.put("/upload_file", new calreno.httpCommand.donload_upload.HttpCommand_Standard_Upload());
        return routes;
    }

    /**
     * an empty server database gets the ID super with its super admin user (password: the setting firstPassword)
     */
    static void addSuperID(Connection cnn) {
        // Returns early once an ID "super" exists, so the admin user is created only on a first
        // start.
        if (INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebInceptiumID.class, "inceptiumID", "super") != null) {
            return;
        }
        WebInceptiumID inc = new WebInceptiumID();
        inc.setSql_connection(cnn);
        inc.setInceptiumID("super");
        inc.setContact_name("admin");
        inc.addToDB();
        // The admin password is the firstPassword setting. The super_user flag is set afterwards
        // and saved with updateCurrentIDToDB.
        WebUsers admin = inc.addNewWebUser("admin", preferences.getFirstPassword(), "USER", "admins");
        admin.setSuper_user(1);
        admin.updateCurrentIDToDB(true);
        INBridge.factoryLog.log("first start: Inceptium ID super with user admin added");
    }

    /**
     * Splits the script at every ';' and runs each non-blank piece, so the trailing piece after
     * the last ';' is skipped. The script must not use ';' inside a statement. The first
     * SQLException is logged and stops the remaining statements.
     */
    private static void runSqlResource(Connection cnn, String resource) throws IOException {
        try (InputStream in = IncServer.class.getResourceAsStream(resource); Statement st = cnn.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(IncServer.class.getName()).log(Level.SEVERE, resource, ex);
        }
    }

    /**
     * Accepts null, so callers can pass a connection that failed to open.
     */
    private static void close(Connection cnn) {
        try {
            if (cnn != null) {
                cnn.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(IncServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Maps a field's Java type to a column definition. For example, a long field becomes "BIGINT
     * NOT NULL DEFAULT 0". Any type not listed, including String, char, Byte and Short, becomes
     * LONGTEXT.
     */
    private static String sqlType(Class type) {
        if (type == int.class || type == Integer.class || type == byte.class || type == short.class) {
            return "INT NOT NULL DEFAULT 0";
        } else if (type == long.class || type == Long.class) {
            return "BIGINT NOT NULL DEFAULT 0";
        } else if (type == boolean.class || type == Boolean.class) {
            return "BOOLEAN NOT NULL DEFAULT FALSE";
        } else if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
            return "DOUBLE NOT NULL DEFAULT 0";
        }
        return "LONGTEXT";
    }

    /**
     * Returns the table's column names in lower case. The table name is also lower-cased for the
     * metadata lookup, so callers can compare names case-insensitively. dbName is passed as the
     * catalog.
     */
    private static Set<String> columns(Connection cnn, String dbName, String table) throws SQLException {
        Set<String> names = new HashSet<>();
        DatabaseMetaData meta = cnn.getMetaData();
        try (ResultSet rs = meta.getColumns(dbName, null, table.toLowerCase(), null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        }
        return names;
    }

    /**
     * makes the database dbName and, for each record class of the app, its table; a field that has no column gets one
     */
    public static void updateDB(INContainerINBaseRecordClass container, Connection cnn, String dbName, INTask task, String appCanonicalName, boolean createDB) {
        // Each table is first created with only its primary key, then gets an ADD COLUMN for every
        // field that has no column yet. Existing columns are never dropped or changed. Because the
        // try wraps the whole loop, the first SQLException stops the remaining classes.
        Class app = INBridge.containerInceptiumAppClass.getAppFromCanonicalName(appCanonicalName);
        try (Statement st = cnn.createStatement()) {
            if (createDB) {
                st.execute("CREATE DATABASE IF NOT EXISTS " + dbName);
            }
            int done = 0;
            List<INClassDef> classes = container.getClasses(app);
            for (INClassDef def : classes) {
                Class cls = def.getClassInContainer();
                // The table name is qualified with dbName, so the connection's current database
                // does not matter.
                String table = dbName + "." + INBaseRecord.tableName(cls);
                // A new table and an old table take the same path: each starts from the
                // auto-increment BIGINT key, and the loop below adds whatever columns are missing.
                st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + INBaseRecord.primaryKeyField(cls).getName()
                        + " BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY) DEFAULT CHARSET=utf8mb4");
                Set<String> existing = columns(cnn, dbName, INBaseRecord.tableName(cls));
                for (Field field : INBaseRecord.columnFields(cls)) {
                    // Both sides are lower case, so a field named userName matches an existing
                    // column username.
                    if (!existing.contains(field.getName().toLowerCase())) {
                        st.execute("ALTER TABLE " + table + " ADD COLUMN `" + field.getName() + "` " + sqlType(field.getType()));
                    }
                }
                if (task != null) {
                    task.setCurrentMessage("update " + table);
                    // Progress is counted per class, e.g. after the third of eight classes it
                    // reports 3 of 8.
                    task.setProgressValue(++done, classes.size());
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(IncServer.class.getName()).log(Level.SEVERE, "updateDB " + dbName + " " + appCanonicalName, ex);
        }
    }

    /**
     * indexes the columns id_X that point at the rows of another record class of the app
     */
    public static void createRelationShip(INContainerINBaseRecordClass container, Connection cnn, String dbName, INTask task, String appCanonicalName, boolean verbose) {
        // Only fields whose names start with "id_" and whose type is primitive long get an index,
        // named ix_ plus the field name, e.g. id_user gives ix_id_user. Each index has its own
        // try, so one failure does not stop the rest. verbose only controls whether failures are
        // logged.
        Class app = INBridge.containerInceptiumAppClass.getAppFromCanonicalName(appCanonicalName);
        for (INClassDef def : container.getClasses(app)) {
            Class cls = def.getClassInContainer();
            for (Field field : INBaseRecord.columnFields(cls)) {
                if (field.getName().startsWith("id_") && field.getType() == long.class) {
                    try (Statement st = cnn.createStatement()) {
                        st.execute("CREATE INDEX IF NOT EXISTS ix_" + field.getName() + " ON " + dbName + "." + INBaseRecord.tableName(cls) + " (`" + field.getName() + "`)");
                    } catch (SQLException ex) {
                        if (verbose) {
                            Logger.getLogger(IncServer.class.getName()).log(Level.WARNING, "createRelationShip " + cls.getSimpleName(), ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * removes the soft-deleted rows of the tables of the app
     */
    public static void compactDB(INContainerINBaseRecordClass container, Connection cnn, INTask task, String appCanonicalName) {
        // The table name is not qualified with a database here, so the DELETE runs against the
        // connection's current database. Each class has its own try, so a failing table is logged
        // and the rest are still compacted.
        Class app = INBridge.containerInceptiumAppClass.getAppFromCanonicalName(appCanonicalName);
        for (INClassDef def : container.getClasses(app)) {
            try (Statement st = cnn.createStatement()) {
                // Deletes the rows flagged record_deleted=true. The count of removed rows is
                // passed only to the task message.
                int rows = st.executeUpdate("DELETE FROM " + INBaseRecord.tableName(def.getClassInContainer()) + " WHERE record_deleted=true");
                if (task != null) {
                    task.setCurrentMessage("compact " + INBaseRecord.tableName(def.getClassInContainer()) + " -> " + rows + " rows removed");
                }
            } catch (SQLException ex) {
                Logger.getLogger(IncServer.class.getName()).log(Level.SEVERE, "compactDB " + def.getClassInContainer().getSimpleName(), ex);
            }
        }
    }
}
