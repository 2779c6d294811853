/*
 * Checks the thread that gives each row of the portal users table an ID record, an admin web user
 * and a mail, by starting ControllerUserSyncDB inside the test as a daemon thread. Each test makes
 * the portal database and table through portal and inserts users. It then polls the ID table
 * through waitForID until the thread has caught up, and counts ID rows with ids and spooled mails
 * with mails. The thread and the test share only the database and the mail spool folder, and each
 * test sends the thread an interrupt in finally.
 */
package calreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calreno.siteconnector.ControllerUserSyncDB;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The portal users of joomladb.ince1_users get an Inceptium ID, an admin user and a mail. The shared test server
 * runs with syncPortaUser false, so the test starts the thread as IncServer does when it is true.
 */
public class PortalUserSyncTest {

    /**
     * The count query always yields exactly one row, so rs.next() is called without checking its
     * result; 0 means the thread has not made an ID for that portal user yet.
     */
    static int ids(Statement st, String portalUser) throws Exception {
        try (ResultSet rs = st.executeQuery("select count(*) from inceptium_cloud.WebInceptiumID where portalUserName='" + portalUser + "'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Counts spool files whose text begins with the To header for that address, ended by CRLF.
     * mkdirs comes first because Files.list throws when the folder does not exist, as before any
     * mail was sent.
     */
    static long mails(String to) throws Exception {
        File spool = new File(ServerHarness.HOME, "mailspool");
        spool.mkdirs();
        try (var files = Files.list(spool.toPath())) {
            return files.filter(f -> RegisterResetInviteTest.read(f).startsWith("To: " + to + "\r\n")).count();
        }
    }

    /**
     * Tries up to 150 times at 100 ms, about 15 seconds, and returns quietly on timeout, so the
     * assertEquals after each call reports a missing ID.
     */
    static void waitForID(Statement st, String portalUser) throws Exception {
        for (int i = 0; i < 150 && ids(st, portalUser) == 0; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Both statements make things only when absent, so portal can run before or after the thread
     * starts and again on a database kept from an earlier run.
     */
    static void portal(Statement st) throws Exception {
        st.execute("create database if not exists joomladb");
        st.execute("create table if not exists joomladb.ince1_users (id int auto_increment primary key, username varchar(150), name varchar(255), email varchar(100))");
    }

    @Test
    void aPortalDatabaseMadeAfterTheStartOrDroppingItsConnectionIsSynced() throws Exception {
        ServerHarness.start();
        ControllerUserSyncDB sync = new ControllerUserSyncDB();
        try (Connection cnn = ServerHarness.db("mysql"); Statement st = cnn.createStatement()) {
            // Dropping the portal database first means the thread starts with no portal database
            // at all.
            st.execute("drop database if exists joomladb");
            sync.setDaemon(true);
            sync.start();
            // The pause lets the thread run while the portal database is still missing, before
            // portal creates it.
            Thread.sleep(1000);
            portal(st);
            st.execute("insert into joomladb.ince1_users (username, name, email) values ('s8late', 'Ada Late', 's8ada@b.example')");
            waitForID(st, "s8late");
            assertEquals(1, ids(st, "s8late"));
            // the database drops the portal connection: a later pass makes it again
            try (ResultSet rs = cnn.createStatement().executeQuery("select id from information_schema.processlist where db='joomladb'")) {
                while (rs.next()) {
                    st.execute("kill " + rs.getLong(1));
                }
            }
            // This user is added after the kill, so its ID can only appear once the thread has
            // opened a new portal connection.
            st.execute("insert into joomladb.ince1_users (username, name, email) values ('s8drop', 'Ugo Drop', 's8ugo@b.example')");
            waitForID(st, "s8drop");
            assertEquals(1, ids(st, "s8drop"));
        } finally {
            sync.interrupt();
        }
    }

    @Test
    void eachNewPortalUserGetsAnIDAnAdminAndAMailOnce() throws Exception {
        ServerHarness.start();
        ControllerUserSyncDB sync = new ControllerUserSyncDB();
        try (Connection cnn = ServerHarness.db("mysql"); Statement st = cnn.createStatement()) {
            portal(st);
            // The user is inserted before the thread starts, so the thread's first pass already
            // finds it.
            st.execute("insert into joomladb.ince1_users (username, name, email) values ('s8portal1', 'Mario Rossi', 's8mario@b.example')");
            long mails = mails("s8mario@b.example"); // the spool folder outlives the database of a test run
            sync.setDaemon(true);
            sync.start();
            waitForID(st, "s8portal1");
            String id;
            try (ResultSet rs = st.executeQuery("select inceptiumID, contact_name, contact_email from inceptium_cloud.WebInceptiumID where portalUserName='s8portal1'")) {
                assertTrue(rs.next());
                id = rs.getString(1);
                assertTrue(id.matches("ID\\d\\d[A-Z]\\d{3}[A-Z]\\d{3}"), id);
                // Contact name and mail come from the name and email columns of the portal row.
                assertEquals("Mario Rossi s8mario@b.example", rs.getString(2) + " " + rs.getString(3));
            }
            // The admin made for a portal user has profile users, not admins.
            try (ResultSet rs = st.executeQuery("select user_profile from inceptium_cloud.WebUsers where inceptiumID='" + id + "' and user='admin'")) {
                assertTrue(rs.next());
                assertEquals("users", rs.getString(1));
            }
            String mail = RegisterResetInviteTest.mailTo("s8mario@b.example");
            assertTrue(mail.contains("questo e' il tuo InceptiumID: " + id) && mail.contains("Subject: Inceptium ID"), mail);
            // the mailed first password, not a fixed one
            assertTrue(ServerHarness.login(id, "admin", RegisterResetInviteTest.group("Password: (\\w+)", mail)).matches("[0-9a-f]{32}"));
            // The default admin password is refused, so the mailed one is the only working
            // password.
            assertEquals("UNAUTHORIZED", ServerHarness.login(id, "admin", "admin"));

            // a later pass adds the new portal user only
            st.execute("insert into joomladb.ince1_users (username, name, email) values ('s8portal2', 'Lia Neri', 's8lia@b.example')");
            waitForID(st, "s8portal2");
            // After the pass that adds the second user, the first still has one ID, and its mail
            // count has risen by exactly the one mail of its first sync.
            assertEquals(1, ids(st, "s8portal2"));
            assertEquals(1, ids(st, "s8portal1"));
            assertEquals(mails + 1, mails("s8mario@b.example"));
        } finally {
            sync.interrupt();
        }
    }
}
