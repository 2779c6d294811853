/*
 * Checks three clean-up operations of IOMessageUtility against the test server's database:
 * messages deleted by both sides, messages of deleted users, and messages created inside a time
 * range. Each test first runs the operation with true and reads the shared log to assert that it
 * only reports what it would remove. It then runs it with false and asserts that the matching rows
 * and their attachment files are gone while the others remain.
 */
package calreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calreno.messages.IOMessageUtility;

import com.inceptium.util.log.INLoggerControllerToFile;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The clean-up of the admin window, run through IOMessageUtility as its buttons run it.
 */
public class AdminWindowTest {

    static final File LOG = new File(ServerHarness.HOME, "s5_gui.log");

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
    }

    /** a message row with an attached file of 5 bytes under homes/s5; returns its id */
    static long message(String from, String to, String statusFrom, String statusTo, long created, String file) throws Exception {
        // Each attachment holds five bytes, the figure the range test expects as its byte total.
        File att = new File(ServerHarness.HOME, "homes/s5/" + file);
        att.getParentFile().mkdirs();
        Files.writeString(att.toPath(), "12345");
        // The attachments column holds Base64 of a JSON array that names the file and its path
        // relative to the server home.
        String json = "[{\"fileName\":\"" + file + "\",\"remoteFileName\":\"homes/s5/" + file + "\",\"fileSize\":5}]";
        // The trailing 1 requests generated keys, which are read back below to return the new
        // row's id.
        try (Connection c = ServerHarness.db("inceptium_cloud"); PreparedStatement st = c.prepareStatement("insert into WebMessage (inceptiumID, msg_from, msg_to, "
                + "message_status_from, message_status_to, created, id_origin_WebMessage, attachments) values ('s5', ?, ?, ?, ?, ?, '', ?)", 1)) {
            st.setString(1, from);
            st.setString(2, to);
            st.setString(3, statusFrom);
            st.setString(4, statusTo);
            st.setLong(5, created);
            st.setString(6, Base64.getEncoder().encodeToString(json.getBytes()));
            st.executeUpdate();
            ResultSet keys = st.getGeneratedKeys();
            keys.next();
            return keys.getLong(1);
        }
    }

    static boolean exists(long id) throws Exception {
        try (Connection c = ServerHarness.db("inceptium_cloud")) {
            return c.createStatement().executeQuery("select 1 from webmessage where id_webMessage=" + id).next();
        }
    }

    /** a utility on a new server-database connection, logging to LOG, as the buttons make it */
    static IOMessageUtility utility(boolean append) throws Exception {
        // With append false, the writer opens the log through a truncating FileWriter.
        return new IOMessageUtility(ServerHarness.db("inceptium_cloud"), new INLoggerControllerToFile("", LOG, append));
    }

    @Test
    void removeDeletedMessagesPreviewsThenRemovesRowsAndFiles() throws Exception {
        long both = message("s5a", "s5b", "DELETED", "DELETED", System.currentTimeMillis(), "both.txt");
        long one = message("s5a", "s5b", "DELETED", "NEW", System.currentTimeMillis(), "one.txt");
        // In the preview pass only the message deleted on both sides is logged, with its
        // attachment, and both its row and its file still exist afterwards.
        utility(false).removeAllDeletedMessage(true);
        String log = Files.readString(LOG.toPath());
        assertTrue(log.contains("Delete message ID: " + both + " From:  s5a To: s5b") && log.contains("File Found -> homes/s5/both.txt"), log);
        assertFalse(log.contains("Delete message ID: " + one + " "), log);
        assertTrue(exists(both) && new File(ServerHarness.HOME, "homes/s5/both.txt").exists());
        // In the real pass the doubly deleted row and its file go, while the message still NEW for
        // its recipient stays.
        utility(false).removeAllDeletedMessage(false);
        assertFalse(exists(both) || new File(ServerHarness.HOME, "homes/s5/both.txt").exists());
        assertTrue(exists(one) && new File(ServerHarness.HOME, "homes/s5/one.txt").exists());
    }

    @Test
    void removeDeletedUsersTakesTheirSentAndReceivedMessages() throws Exception {
        try (Connection c = ServerHarness.db("inceptium_cloud")) {
            // A user marked DELETED; both the messages he sent and those he received are expected
            // to be removed.
            c.createStatement().execute("insert into WebUsers (inceptiumID, `user`, statusIO) values ('s5', 's5gone', 'DELETED')");
        }
        long sent = message("s5gone", "s5b", "SENT", "NEW", System.currentTimeMillis(), "sent.txt");
        long received = message("s5b", "s5gone", "SENT", "NEW", System.currentTimeMillis(), "received.txt");
        long other = message("s5b", "s5c", "SENT", "NEW", System.currentTimeMillis(), "other.txt");
        // Appending keeps lines from earlier runs, so the assertions look only for entries this
        // run can produce.
        utility(true).removeAllDetetedUsers(true);
        String log = Files.readString(LOG.toPath());
        // The deleted user's name is expected at the end of a log line.
        assertTrue(log.contains(" s5gone\n") && log.contains("Delete message ID: " + sent + " ") && log.contains("Delete message ID: " + received + " "), log);
        assertTrue(exists(sent) && exists(received));
        utility(true).removeAllDetetedUsers(false);
        assertFalse(exists(sent) || exists(received) || new File(ServerHarness.HOME, "homes/s5/received.txt").exists());
        // A message between two other users is left alone.
        assertTrue(exists(other));
    }

    @Test
    void removeMessagesFromToTakesOnlyTheRange() throws Exception {
        // created 1500 lies inside [1000, 2000] and 2500 lies outside. Messages from the other
        // tests carry the current time, far above the range.
        long in = message("s5a", "s5b", "SENT", "NEW", 1500, "in.txt");
        long out = message("s5a", "s5b", "SENT", "NEW", 2500, "out.txt");
        // Removing the log leaves only this run's lines, so the byte total below counts nothing
        // else.
        LOG.delete();
        utility(true).removeMessageFromTo(1000, 2000, true);
        String log = Files.readString(LOG.toPath());
        // Only the message at 1500 matches, so the total is its single 5-byte attachment.
        assertTrue(log.contains("Delete message ID: " + in + " ") && log.contains("total byte deleted: 5"), log);
        assertFalse(log.contains("Delete message ID: " + out + " "), log);
        assertTrue(exists(in));
        utility(true).removeMessageFromTo(1000, 2000, false);
        assertFalse(exists(in) || new File(ServerHarness.HOME, "homes/s5/in.txt").exists());
        assertTrue(exists(out) && new File(ServerHarness.HOME, "homes/s5/out.txt").exists());
    }
}
