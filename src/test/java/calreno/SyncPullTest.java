/*
 * Starts a second server process, with home target/s9-puller, port 18190 and server database
 * s9_cloud, whose ID s9p pulls the ID s9m of the shared test server. Before the start, two points
 * are written on the master, the s9_cloud schema is made and three puller IDs are registered. s9p
 * is active against the test server's HTTP port, s9q is inactive and points at port 1, and s9r is
 * active on port 1 with its own password. The ordered tests poll inc_s9p until rows match and use
 * waitPass, which waits until the master holds no transactions for device T01_s9p. Later tests
 * build on the rows of the first and on the start time kept in started.
 */
package calreno;

import static calreno.RemoteSyncTest.point;
import static calreno.RemoteSyncTest.query;
import static calreno.RemoteSyncTest.waitFor;
import static calreno.ServerHarness.db;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calreno.core.server.IncAppServer;
import calreno.core.server.IncServer;

import com.coreadmin.IncAppAdminSettings;
import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.registeruser.INUseScopeRegisterPoint;
import com.inceptium.db.model.sync.INSyncRemoteMaster;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The ID s9p of a second server (its own process, database s9_cloud) pulls the ID s9m of the test server
 * through its INSyncController thread.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SyncPullTest {

    static final String TABLE = "INUseScopeRegisterPoint";
    static final File HOME = new File("target/s9-puller").getAbsoluteFile();
    static Process puller;
    /**
     * Primary keys of the two first master points, and the time the puller process was started,
     * which the third test waits on.
     */
    static long first, second, started;

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        RemoteSyncTest.newID("s9m");
        try (Connection cnn = db("inc_s9m")) {
            first = point(cnn, "g1", "first")._getPrimaryKeyID();
            second = point(cnn, "g2", "second")._getPrimaryKeyID();
        }
        try (Connection cnn = db("inceptium_cloud")) {
            // Makes the schema s9_cloud on the shared database server as the puller's server
            // database, with IncAppServer as application class.
            IncServer.updateDB(INBridge.containerINBaseRecordClass, cnn, "s9_cloud", null, IncAppServer.class.getCanonicalName(), true);
        }
        pullerID("s9p", String.valueOf(ServerHarness.HTTP_PORT), "s9m", "s9pw", true);
        try (Connection cnn = db("inc_s9p")) {
            // a client of the puller's own ID: what comes from the master is not marked for it
            cnn.createStatement().execute("insert into INSyncRemoteClient (clientCode) values ('s9own')");
        }
        // Inactive and on port 1; the third test checks that the puller keeps fewer than 2
        // connections open on inc_s9q.
        pullerID("s9q", "1", "s9x", "s9pw", false);
        pullerID("s9r", "1", "s9x", "s9rsecret", true); // a master that can't be reached
        File prefs = ServerHarness.writePreferences(HOME, 18190, "s9_cloud");
        new File(HOME, "server.out").delete();
        // The pull log for s9m is seeded with a line stamped in 2000; the third test expects that
        // line to be gone once the puller has written the log.
        File log = new File(HOME, "logs/sync_remote_pool/InSyncPull_s9m.log");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "2000-01-01 00:00:00.000 INFO s9 old line\n");
        started = System.currentTimeMillis();
        // The process is not waited on here; each test polls the databases until the pull shows.
        puller = ServerHarness.startProcess(HOME, prefs);
    }

    /**
     * the ID id of the puller's server, with the master master of 127.0.0.1:port, active or not
     */
    static void pullerID(String id, String port, String master, String password, boolean active) throws Exception {
        try (Connection cnn = db("inceptium_cloud")) {
            // Three steps: the ID's schema inc_id with IncAppAdminSettings, the ID row in
            // s9_cloud, and the remote master row in inc_id.
            IncServer.updateDB(INBridge.containerINBaseRecordClass, cnn, "inc_" + id, null, IncAppAdminSettings.class.getCanonicalName(), true);
        }
        try (Connection cnn = db("s9_cloud")) {
            WebInceptiumID inc = new WebInceptiumID();
            inc.setSql_connection(cnn);
            inc.setInceptiumID(id);
            inc.addToDB();
        }
        try (Connection cnn = db("inc_" + id)) {
            INSyncRemoteMaster remote = new INSyncRemoteMaster();
            remote.setSql_connection(cnn);
            remote.setActiveSync(active);
            remote.setServerIP("127.0.0.1");
            remote.setServerPort(port);
            remote.setInceptiumID(master);
            remote.setUserID("admin");
            remote.setPassword(password);
            // Starts with a full backup; the first test waits until the puller has set fullBackup
            // to 0 after its first pass.
            remote.setFullBackup(true);
            remote.addToDB();
        }
    }

    @AfterAll
    static void stop() {
        puller.destroy();
    }

    static String row(long id) throws Exception {
        // concat_ws joins the two columns, so a pulled row reads like "first,0" and a soft deleted
        // one like "second,1".
        return query("inc_s9p", "select concat_ws(',', groupDescription, record_deleted) from " + TABLE + " where id_" + TABLE + "=" + id);
    }

    static INUseScopeRegisterPoint onMaster(Connection cnn, long id) {
        return (INUseScopeRegisterPoint) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, INUseScopeRegisterPoint.class, "id_" + TABLE, id);
    }

    static void waitPass() throws Exception {
        // Waits up to the limit of 40 until the master holds no pending transaction for device
        // T01_s9p, which marks a finished pass.
        waitFor(() -> query("inc_s9m", "select count(*) from INSyncOperationTransaction where device='T01_s9p'").equals("0"), 40);
    }

    @Test
    @Order(1)
    void theMasterRowsArriveAndAChangeArrivesOnTheNextPass() throws Exception {
        waitFor(() -> row(first).equals("first,0") && row(second).equals("second,0"), 60);
        waitFor(() -> query("inc_s9p", "select fullBackup from INSyncRemoteMaster").equals("0"), 20);
        long third;
        try (Connection cnn = db("inc_s9m")) {
            INUseScopeRegisterPoint p = onMaster(cnn, first);
            p.setGroupDescription("first changed");
            // The change goes through the record object rather than plain SQL, and a third point
            // is added; both must reach the puller on a later pass.
            p.updateCurrentIDToDB(true);
            third = point(cnn, "g3", "third")._getPrimaryKeyID();
        }
        waitFor(() -> row(first).equals("first changed,0") && row(third).equals("third,0"), 30);
        waitPass();
    }

    @Test
    @Order(2)
    void theNewerVersionWinsAndASoftDeleteArrives() throws Exception {
        // Waits until the first row is present, in case this test runs before the first has pulled
        // it.
        waitFor(() -> !row(first).isEmpty(), 60);
        try (Connection cnn = db("inc_s9p")) {
            // The local row gets a time_lastupdate one hour ahead (3600000 ms), so it is newer
            // than the master's following update and must keep "local".
            cnn.createStatement().executeUpdate("update " + TABLE + " set groupDescription='local', time_lastupdate="
                    + (System.currentTimeMillis() + 3600000) + " where id_" + TABLE + "=" + first);
        }
        try (Connection cnn = db("inc_s9m")) {
            INUseScopeRegisterPoint p = onMaster(cnn, first);
            p.setGroupDescription("older than local");
            p.updateCurrentIDToDB(true);
            // A soft delete on the master must arrive as record_deleted 1 on the puller.
            onMaster(cnn, second).deleteRecordSoft();
        }
        waitPass();
        assertEquals("local,0", row(first));
        assertEquals("second,1", row(second));
        // s9own is a client of the puller's own ID; pulled changes must create no transactions for
        // it.
        assertEquals("0", query("inc_s9p", "select count(*) from INSyncOperationTransaction where device='s9own'"));
    }

    @Test
    @Order(3)
    void aPassClosesItsConnectionLogsNoPasswordAndStartsAnOldLogAnew() throws Exception {
        // Sleeps until 35 seconds have passed since the puller started, or not at all if they
        // already have.
        Thread.sleep(Math.max(0, started + 35000 - System.currentTimeMillis()));
        // Counts the MySQL connections open on inc_s9q; fewer than 2 must remain.
        assertTrue(Integer.parseInt(query("mysql", "select count(*) from information_schema.processlist where db='inc_s9q'")) < 2);
        // s9r's password must not be written to the puller's output.
        assertFalse(Files.readString(new File(HOME, "server.out").toPath()).contains("s9rsecret"));
        assertFalse(Files.readString(new File(HOME, "logs/sync_remote_pool/InSyncPull_s9m.log").toPath()).contains("s9 old line"));
    }

    @Test
    @Order(4)
    void theMasterAnswersRecordsOnConditionsOfTheirColumnsOnly() throws Exception {
        // Logs in as admin of s9m and loads the admin settings application, so that callappcommand
        // can run getrecords for it.
        String admin = ServerHarness.auth("s9m", "admin", ServerHarness.login("s9m", "admin", "s9pw"));
        ServerHarness.get("/loadapp" + admin + "&classapp=" + IncAppAdminSettings.class.getCanonicalName());
        String read = "/callappcommand" + admin + "&command=getrecords&recordclass=" + INUseScopeRegisterPoint.class.getCanonicalName() + "&where=";
        Base64.Encoder b64 = Base64.getEncoder();
        // The where clause is sent Base64 encoded; a condition on a column of the record answers
        // with the row of "second".
        waitFor(() -> ServerHarness.get(read + b64.encodeToString("where (groupIDForNewUser='g2')".getBytes())).body().contains("\"second\""), 10);
        // A where clause holding a subquery is refused with status 501.
        assertEquals(501, ServerHarness.get(read + b64.encodeToString("where groupIDForNewUser=(select 'g2')".getBytes())).statusCode());
    }
}
