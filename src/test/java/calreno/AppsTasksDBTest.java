/*
 * Exercises the app endpoints of a running test server over HTTP for one Inceptium ID, s6a. That
 * ID is set up once in start with an admin, a plain user and a user named guest, plus a super user
 * under the super ID. Requests go through the ServerHarness helpers. Long operations return a task
 * id, which waitEnd polls until the server reports the task ended. The loaded app is checked
 * directly through INBridge's session controller, and database effects through plain SQL on the
 * ID's own database, inc_s6a.
 */
package calreno;

import static calreno.ServerHarness.auth;
import static calreno.ServerHarness.get;
import static calreno.ServerHarness.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.coreadmin.IncAppAdminSettings;
import com.inceptium.bridge.INBridge;
import com.inceptium.core.app.IncAppGuest;
import com.inceptium.core.app.InceptiumApp;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.websession.INWebSession;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.registeruser.INUseScopeRegisterPoint;
import com.inceptium.db.model.user.WebUsers;

import calreno.core.server.IncAppServer;
import calreno.core.server.IncAppServerScheduler;
import calreno.core.server.IncServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * App store, apps of an ID, load an app, its dock, app command, update and compact of the ID's database,
 * set company.
 */
public class AppsTasksDBTest {

    static final String ID = "s6a";
    /**
     * Canonical names are what the endpoints take as classapp and what their JSON answers contain.
     */
    static final String SETTINGS = IncAppAdminSettings.class.getCanonicalName();
    static final String GUEST = IncAppGuest.class.getCanonicalName();
    /**
     * The ID's record, kept so later tests can add users and groups to it.
     */
    static WebInceptiumID inc;
    /**
     * Query-string credentials of s6admin, appended to every admin request.
     */
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        try (Connection cnn = ServerHarness.db("inceptium_cloud"); Statement st = cnn.createStatement()) {
            inc = new WebInceptiumID();
            inc.setSql_connection(ServerHarness.db("inceptium_cloud"));
            inc.setInceptiumID(ID);
            inc.addToDB();
            inc.addNewWebUser("s6admin", "pw", "USER", "admins");
            inc.addNewWebUser("s6bob", "pw", "USER", "users");
            inc.addNewWebUser("guest", "pw", "USER", "users");
            // Loads the existing super ID record so a super user can be added under it.
            WebInceptiumID sup = (WebInceptiumID) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebInceptiumID.class, "inceptiumID", "super");
            WebUsers s6super = sup.addNewWebUser("s6super", "pw", "USER", "admins");
            // The super-user flag is only stored by the update call that follows.
            s6super.setSuper_user(1);
            s6super.updateCurrentIDToDB(true);
            // the ID has the admin settings and the guest app, and the scheduler app hidden
            st.execute("insert into AppsOfWebInceptiumID (inceptiumID, id_WebInceptiumApp, hideApp) select '" + ID + "', id_WebInceptiumApp, "
                    + "canonicalName='" + IncAppServerScheduler.class.getCanonicalName() + "' from WebInceptiumApp where canonicalName in ('"
                    + SETTINGS + "','" + GUEST + "','" + IncAppServerScheduler.class.getCanonicalName() + "')");
        }
        // auth turns the login answer into the query string the endpoints expect.
        admin = auth(ID, "s6admin", login(ID, "s6admin", "pw"));
        // Brings the ID's database tables up to date before any test runs.
        waitEnd(admin, get("/updatedb" + admin).body());
    }

    /**
     * Polls up to 100 times, 100 ms apart, for about 10 s, then asserts on the JSON field itself.
     * The loop's plain text match only ends the wait early.
     */
    static void waitEnd(String auth, String task) throws Exception {
        assertTrue(task.startsWith("TASK"), task);
        for (int i = 0; i < 100 && !get("/gettaskstatus" + auth + "&taskid=" + task).body().contains("TASK_END"); i++) {
            Thread.sleep(100);
        }
        assertTrue(get("/gettaskstatus" + auth + "&taskid=" + task).body().contains("\"currentStatus\":\"TASK_END\""));
    }

    static INWebSession ws(String auth) {
        // Takes everything after "session=", 8 characters long, so it relies on the session being
        // the last parameter of the auth text.
        return INBridge.controllerWebSession.getSession(auth.substring(auth.indexOf("session=") + 8));
    }

    static InceptiumApp appOf(String auth) {
        return ws(auth).getCurrentApp();
    }

    @Test
    void storeAndAppsOfAnID() throws Exception {
        // The store listing is asked for as the super user.
        String superAdmin = auth("super", "s6super", login("super", "s6super", "pw"));
        String store = get("/getallinceptiumstore" + superAdmin).body();
        for (Class app : new Class[]{IncAppServer.class, IncAppServerScheduler.class, IncAppGuest.class, IncAppAdminSettings.class}) {
            assertTrue(store.contains("\"canonicalName\":\"" + app.getCanonicalName() + "\""), store);
        }
        // super and its super user: the core apps
        String core = get("/getappofinceptiumid" + superAdmin).body();
        // The part count of a split minus one is the number of matches, so four core apps means
        // five parts. The JSON ends with a bracket, so no trailing empty part is lost.
        assertEquals(4, core.split("\"coreApp\":1").length - 1, core);

        // another ID: its apps not hidden, with their notifications
        String apps = get("/getappofinceptiumid" + admin).body();
        // The hidden scheduler app must not be listed, while the visible ones carry a notification
        // count.
        assertTrue(apps.contains(SETTINGS) && apps.contains(GUEST) && apps.contains("\"numberOfNotification\":0"), apps);
        assertFalse(apps.contains(IncAppServerScheduler.class.getCanonicalName()), apps);

        // a user who is not in admins: only the apps of his groups
        String bob = auth(ID, "s6bob", login(ID, "s6bob", "pw"));
        // s6bob is only in users, which holds none of the ID's apps, so the list is empty until he
        // joins the settings group.
        assertEquals("[]", get("/getappofinceptiumid" + bob).body());
        inc._getWebUser("s6bob")._addGroup(ws(bob), SETTINGS, "settings");
        apps = get("/getappofinceptiumid" + bob).body();
        assertTrue(apps.contains(SETTINGS) && !apps.contains(GUEST), apps);
    }

    @Test
    void loadAppDockAndCommand() throws Exception {
        // With no app loaded yet, the dock request names the problem, and the command call below
        // answers 202 with its own text.
        assertTrue(get("/getappdock" + admin + "&classapp=" + SETTINGS).body().startsWith("app not loaded in the session -> "));
        HttpResponse<String> notLoaded = get("/callappcommand" + admin);
        assertEquals(202, notLoaded.statusCode());
        assertEquals("INCEPTIUM APP NOT LOAD", notLoaded.body());

        waitEnd(admin, get("/loadapp" + admin + "&classapp=" + SETTINGS).body());
        InceptiumApp loaded = appOf(admin);
        assertTrue(loaded instanceof IncAppAdminSettings);
        assertEquals("{}", get("/getappdock" + admin + "&classapp=" + SETTINGS + "&devicedock=mobile").body());
        HttpResponse<String> unserved = get("/callappcommand" + admin);
        // With an app loaded, a call that names no command answers 501.
        assertEquals(501, unserved.statusCode());
        assertEquals("SC_NOT_IMPLEMENTED", unserved.body());
        // a record command past webRequestCommandTimeOutInSecond (here held by a lock on its table for 3 s) is not answered
        try (Connection cnn = ServerHarness.db("inc_" + ID)) {
            // The row gives getrecords something to read. The write lock, taken on this
            // connection, makes the server's read wait until the thread below unlocks after 3 s.
            cnn.createStatement().execute("insert into INUseScopeRegisterPoint (groupIDForNewUser) values ('g6')");
            cnn.createStatement().execute("lock tables INUseScopeRegisterPoint write");
            Thread unlock = new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    cnn.createStatement().execute("unlock tables");
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            unlock.start();
            // With a 1 s timeout the command cannot answer before the lock is released, so the
            // server replies 501.
            IncServer.preferences.setWebRequestCommandTimeOutInSecond(1);
            try {
                assertEquals(501, get("/callappcommand" + admin + "&command=getrecords&recordclass=" + INUseScopeRegisterPoint.class.getCanonicalName()
                        + "&where=" + Base64.getEncoder().encodeToString("where groupIDForNewUser='g6'".getBytes())).statusCode());
            } finally {
                // The timeout is restored and the unlock thread joined before the connection
                // closes, so the lock cannot outlive the test.
                IncServer.preferences.setWebRequestCommandTimeOutInSecond(10);
                unlock.join();
            }
        }

        // the same app again is not reloaded (isForceLoadApp false); another one takes its place
        waitEnd(admin, get("/loadapp" + admin + "&classapp=" + SETTINGS).body());
        // assertSame shows the loaded instance was kept rather than built again.
        assertSame(loaded, appOf(admin));
        waitEnd(admin, get("/loadapp" + admin + "&classapp=" + GUEST).body());
        assertTrue(appOf(admin) instanceof IncAppGuest);
        // An unknown class is answered at once with text instead of a task id.
        assertEquals("class not exist -> no.such.App", get("/loadapp" + admin + "&classapp=no.such.App").body());
        assertEquals("", get("/setcompanyofsession" + admin).body());
    }

    @Test
    void loadAppFollowsGroupsAndGuestGetsTheGuestApp() throws Exception {
        // outside the app's group: the task ends and no app is set
        String bob = auth(ID, "s6bob", login(ID, "s6bob", "pw"));
        // s6bob is in no group of the guest app, so the task ends without setting an app.
        waitEnd(bob, get("/loadapp" + bob + "&classapp=" + GUEST).body());
        assertNull(appOf(bob));

        // an app loaded does not open the way to another one outside the user's groups
        inc.addNewWebUser("s6carl", "pw", "USER", "users");
        String carl = auth(ID, "s6carl", login(ID, "s6carl", "pw"));
        inc._getWebUser("s6carl")._addGroup(ws(carl), GUEST, "guests");
        waitEnd(carl, get("/loadapp" + carl + "&classapp=" + GUEST).body());
        // SETTINGS lies outside s6carl's groups, so the guest app stays current.
        waitEnd(carl, get("/loadapp" + carl + "&classapp=" + SETTINGS).body());
        assertTrue(appOf(carl) instanceof IncAppGuest);

        String guest = auth(ID, "guest", login(ID, "guest", "pw"));
        inc._getWebUser("guest")._addGroup(ws(guest), GUEST, "guests");
        // The user named guest asks for SETTINGS and ends up with the guest app.
        waitEnd(guest, get("/loadapp" + guest + "&classapp=" + SETTINGS).body());
        assertTrue(appOf(guest) instanceof IncAppGuest);
    }

    @Test
    void updateDBMakesTablesAndColumnsAndCompactRemovesDeletedRows() throws Exception {
        try (Connection cnn = ServerHarness.db("inc_" + ID); Statement st = cnn.createStatement()) {
            for (String table : new String[]{"INLocalStorageData", "INSyncRemoteClient", "WebUsersGroup"}) {
                // Each select throws if its table is missing, so reaching the next line proves
                // that updatedb created them.
                st.executeQuery("select * from " + table).close();
            }
            // A dropped column must come back after another updatedb.
            st.execute("alter table INLocalStorageData drop column storageValue");
            waitEnd(admin, get("/updatedb" + admin).body());
            st.executeQuery("select storageValue from INLocalStorageData").close();

            // compactdb must remove only the row flagged record_deleted, so the concatenation
            // holds just s6kept.
            st.execute("insert into INLocalStorageData (storageKey, record_deleted) values ('s6gone', true), ('s6kept', false)");
            waitEnd(admin, get("/compactdb" + admin).body());
            try (ResultSet rs = st.executeQuery("select group_concat(storageKey) from INLocalStorageData where storageKey like 's6%'")) {
                rs.next();
                assertEquals("s6kept", rs.getString(1));
            }
        }
    }
}
