package calreno;

import static calreno.RemoteSyncTest.point;
import static calreno.RemoteSyncTest.query;
import static calreno.RemoteSyncTest.waitFor;
import static calreno.ServerHarness.db;
import static org.junit.jupiter.api.Assertions.assertEquals;

import calreno.core.server.IncAppServer;
import calreno.core.server.IncServer;

import com.coreadmin.IncAppAdminSettings;
import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.registeruser.INUseScopeRegisterPoint;
import com.inceptium.db.model.sync.INSyncRemoteMaster;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 46: the ID s9p of a second server (its own process, database s9_cloud) pulls the ID s9m of the test server
 * through its INSyncController thread.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SyncPullTest {

    static final String TABLE = "INUseScopeRegisterPoint";
    static Process puller;
    static long first, second;

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        RemoteSyncTest.newID("s9m");
        try (Connection cnn = db("inc_s9m")) {
            first = point(cnn, "g1", "first")._getPrimaryKeyID();
            second = point(cnn, "g2", "second")._getPrimaryKeyID();
        }
        try (Connection cnn = db("inceptium_cloud")) {
            IncServer.updateDB(INBridge.containerINBaseRecordClass, cnn, "s9_cloud", null, IncAppServer.class.getCanonicalName(), true);
            IncServer.updateDB(INBridge.containerINBaseRecordClass, cnn, "inc_s9p", null, IncAppAdminSettings.class.getCanonicalName(), true);
        }
        try (Connection cnn = db("s9_cloud")) {
            WebInceptiumID inc = new WebInceptiumID();
            inc.setSql_connection(cnn);
            inc.setInceptiumID("s9p");
            inc.addToDB();
        }
        try (Connection cnn = db("inc_s9p")) {
            INSyncRemoteMaster master = new INSyncRemoteMaster();
            master.setSql_connection(cnn);
            master.setActiveSync(true);
            master.setServerIP("127.0.0.1");
            master.setServerPort(String.valueOf(ServerHarness.HTTP_PORT));
            master.setInceptiumID("s9m");
            master.setUserID("admin");
            master.setPassword("s9pw");
            master.setFullBackup(true);
            master.addToDB();
            // a client of the puller's own ID: what comes from the master is not marked for it
            cnn.createStatement().execute("insert into INSyncRemoteClient (clientCode) values ('s9own')");
        }
        File home = new File("target/s9-puller").getAbsoluteFile();
        File prefs = ServerHarness.writePreferences(home, 18190, "s9_cloud");
        puller = ServerHarness.startProcess(home, prefs);
    }

    @AfterAll
    static void stop() {
        puller.destroy();
    }

    static String row(long id) throws Exception {
        return query("inc_s9p", "select concat_ws(',', groupDescription, record_deleted) from " + TABLE + " where id_" + TABLE + "=" + id);
    }

    static INUseScopeRegisterPoint onMaster(Connection cnn, long id) {
        return (INUseScopeRegisterPoint) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, INUseScopeRegisterPoint.class, "id_" + TABLE, id);
    }

    static void waitPass() throws Exception {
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
            p.updateCurrentIDToDB(true);
            third = point(cnn, "g3", "third")._getPrimaryKeyID();
        }
        waitFor(() -> row(first).equals("first changed,0") && row(third).equals("third,0"), 30);
        waitPass();
    }

    @Test
    @Order(2)
    void theNewerVersionWinsAndASoftDeleteArrives() throws Exception {
        waitFor(() -> !row(first).isEmpty(), 60);
        try (Connection cnn = db("inc_s9p")) {
            cnn.createStatement().executeUpdate("update " + TABLE + " set groupDescription='local', time_lastupdate="
                    + (System.currentTimeMillis() + 3600000) + " where id_" + TABLE + "=" + first);
        }
        try (Connection cnn = db("inc_s9m")) {
            INUseScopeRegisterPoint p = onMaster(cnn, first);
            p.setGroupDescription("older than local");
            p.updateCurrentIDToDB(true);
            onMaster(cnn, second).deleteRecordSoft();
        }
        waitPass();
        assertEquals("local,0", row(first));
        assertEquals("second,1", row(second));
        assertEquals("0", query("inc_s9p", "select count(*) from INSyncOperationTransaction where device='s9own'"));
    }
}
