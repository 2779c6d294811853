/*
 * Tests /remote_sync, which adds, flags for full backup and removes a sync client of an ID, and
 * the INSyncOperationTransaction rows it leads to. The class makes the ID s9a once through newID,
 * straight through the model classes rather than the HTTP routes, and the tests add
 * INUseScopeRegisterPoint records through point. Full-backup rows are written by a server task, so
 * waitFor polls until query, which joins a result column into a comma list, shows the expected
 * state. query and waitFor are also used by SchedulerActionTest.
 */
package calreno;

import static calreno.ServerHarness.auth;
import static calreno.ServerHarness.db;
import static calreno.ServerHarness.get;
import static calreno.ServerHarness.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;

import com.coreadmin.IncAppAdminSettings;
import com.inceptium.bridge.INBridge;
import com.inceptium.core.task.INTASK_STATUS;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.registeruser.INUseScopeRegisterPoint;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /remote_sync registers a sync client of an ID; its full backup and the changes made afterwards are marked
 * for it.
 */
public class RemoteSyncTest {

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        newID("s9a");
    }

    /**
     * an ID with an admin (admin/s9pw) and a user (s9user/s9pw), the app IncAppAdminSettings and its tables
     */
    static void newID(String id) throws Exception {
        try (Connection cnn = db("inceptium_cloud"); Statement st = cnn.createStatement()) {
            WebInceptiumID inc = new WebInceptiumID();
            inc.setSql_connection(cnn);
            inc.setInceptiumID(id);
            // addToDB must run before addNewWebUser, which hangs users on the ID just stored.
            inc.addToDB();
            inc.addNewWebUser("admin", "s9pw", "USER", "admins");
            inc.addNewWebUser("s9user", "s9pw", "USER", "users");
            // LAST_INSERT_ID on the same connection is the key of the app row just inserted, so
            // these two statements must run in this order on st.
            st.executeUpdate("insert into WebInceptiumApp (canonicalName) values ('" + IncAppAdminSettings.class.getCanonicalName() + "')");
            st.executeUpdate("insert into AppsOfWebInceptiumID (inceptiumID, id_WebInceptiumApp) values ('" + id + "', LAST_INSERT_ID())");
            // Builds the app's tables in the ID's own database inc_ plus the id.
            IncServer.updateDB(INBridge.containerINBaseRecordClass, cnn, "inc_" + id, null, IncAppAdminSettings.class.getCanonicalName(), true);
        }
    }

    /**
     * Adds a register point on the given connection and returns it, so callers can read its key or
     * change it further.
     */
    static INUseScopeRegisterPoint point(Connection cnn, String group, String description) {
        INUseScopeRegisterPoint p = new INUseScopeRegisterPoint();
        p.setSql_connection(cnn);
        p.setGroupIDForNewUser(group);
        p.setGroupDescription(description);
        p.addToDB();
        return p;
    }

    /**
     * Joins the first column of every row with commas: three rows 0, 1, 2 give "0,1,2", and no
     * rows give the empty string that tests use for absence.
     */
    static String query(String db, String sql) throws Exception {
        try (Connection cnn = db(db); ResultSet rs = cnn.createStatement().executeQuery(sql)) {
            StringBuilder out = new StringBuilder();
            while (rs.next()) {
                out.append(out.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            return out.toString();
        }
    }

    static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // seconds * 1000L is computed as a long; a 20 second wait gives a deadline 20000 ms ahead.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline each time, so it gets at least one try, and
        // a failure names the number of seconds waited.
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in " + seconds + " s");
            Thread.sleep(300);
        }
    }

    @Test
    void registerFullBackupAndRemoveAClient() throws Exception {
        long first;
        try (Connection cnn = db("inc_s9a")) {
            // first keeps the key of one record so its backup row can be found later.
            first = point(cnn, "g1", "first")._getPrimaryKeyID();
            point(cnn, "g2", "second");
        }
        String s = login("s9a", "admin", "s9pw");
        String sync = "/remote_sync" + auth("s9a", "admin", s) + "&clientcode=s9c1";
        assertEquals("Client Adedd", get(sync).body());
        // A client added without fullbackup has fullBackup 0 and no marked rows.
        assertEquals("0", query("inc_s9a", "select fullBackup from INSyncRemoteClient where clientCode='s9c1'"));
        assertEquals("", query("inc_s9a", "select 1 from INSyncOperationTransaction where device='s9c1'"));

        // the connection that the ID's database shares stays open for its other users
        Connection shared = InceptiumSQLUtil.getNewCnnOnInceptimDB("inc_s9a", false, true);
        // Asking fullbackup for an existing client sets its flag instead of adding it again.
        assertEquals("Client already existing", get(sync + "&fullbackup=1").body());
        assertEquals("1", query("inc_s9a", "select fullBackup from INSyncRemoteClient where clientCode='s9c1'"));
        // rows counts the register points; the backup marks one row for each.
        String rows = query("inc_s9a", "select count(*) from INUseScopeRegisterPoint");
        waitFor(() -> query("inc_s9a", "select count(*) from INSyncOperationTransaction where device='s9c1'").equals(rows), 20);
        // The backup runs as a task named sync_FullBackup_ followed by the client code.
        assertTrue(get("/gettaskstatus" + auth("s9a", "admin", s) + "&taskid=all").body().contains("\"taskName\":\"sync_FullBackup_s9c1\""));
        waitFor(() -> INBridge.containerINWebTask.getTaskFromName("sync_FullBackup_s9c1").getCurrentStatus() == INTASK_STATUS.TASK_END, 20);
        // The backup task left open the shared connection taken before it.
        assertFalse(shared.isClosed());
        // a full backup asked again after the first one ended marks the records again
        try (Connection cnn = db("inc_s9a")) {
            // Clearing the marks lets the second request prove that a repeated full backup marks
            // every record again.
            cnn.createStatement().execute("delete from INSyncOperationTransaction where device='s9c1'");
        }
        assertEquals("Client already existing", get(sync + "&fullbackup=1").body());
        waitFor(() -> query("inc_s9a", "select count(*) from INSyncOperationTransaction where device='s9c1'").equals(rows), 20);
        // A backup row goes from MASTER to SLAVE, names the record's class and has type UPDATE.
        assertEquals("MASTER,SLAVE," + INUseScopeRegisterPoint.class.getCanonicalName() + ",UPDATE", query("inc_s9a",
                "select concat_ws(',', syncFrom, syncTo, classTable, syncOperationType) from INSyncOperationTransaction where device='s9c1' and id_recordMaster=" + first));
        // dataRecord holds the record as Base64 of UTF-8 JSON, with the key and the fields.
        String data = new String(Base64.getDecoder().decode(query("inc_s9a",
                "select dataRecord from INSyncOperationTransaction where device='s9c1' and id_recordMaster=" + first)), StandardCharsets.UTF_8);
        assertTrue(data.contains("\"id_INUseScopeRegisterPoint\":" + first) && data.contains("\"groupDescription\":\"first\""), data);

        // removesync deletes the client row.
        assertEquals("Client Deleted", get(sync + "&removesync=true").body());
        assertEquals("", query("inc_s9a", "select 1 from INSyncRemoteClient where clientCode='s9c1'"));
    }

    @Test
    void changesAfterRegistrationAreMarkedButNotWithEventsDisabledAndOnlyAdminsRegister() throws Exception {
        String s = login("s9a", "admin", "s9pw");
        assertEquals("Client Adedd", get("/remote_sync" + auth("s9a", "admin", s) + "&clientcode=s9c2").body());
        long quietID;
        try (Connection cnn = db("inc_s9a")) {
            // Add, change and soft delete of this record give three rows, in that order: UPDATE,
            // UPDATE, DELETE.
            INUseScopeRegisterPoint p = point(cnn, "g3", "added");
            p.setGroupDescription("changed");
            p.updateCurrentIDToDB(true);
            p.deleteRecordSoft();
            INUseScopeRegisterPoint quiet = new INUseScopeRegisterPoint();
            quiet.setSql_connection(cnn);
            // With events disabled, neither the add nor the update of this record is marked.
            quiet._setDisableEvent(true);
            quiet.addToDB();
            quiet.updateCurrentIDToDB(true);
            quietID = quiet._getPrimaryKeyID();
        }
        assertEquals("UPDATE,UPDATE,DELETE", query("inc_s9a",
                "select syncOperationType from INSyncOperationTransaction where device='s9c2' order by id_INSyncOperationTransaction"));
        assertEquals("", query("inc_s9a", "select 1 from INSyncOperationTransaction where device='s9c2' and id_recordMaster=" + quietID));

        String u = login("s9a", "s9user", "s9pw");
        // A user of profile users cannot register a client, and no client row is made.
        assertEquals("only admins users can sync with the server", get("/remote_sync" + auth("s9a", "s9user", u) + "&clientcode=s9c3").body());
        // A request without clientcode is refused.
        assertEquals("clientcode syntax error", get("/remote_sync" + auth("s9a", "admin", s)).body());
        assertEquals("", query("inc_s9a", "select 1 from INSyncRemoteClient where clientCode='s9c3'"));
    }
}
