/*
 * Checks the shared server right after its start: the super ID and its admin user, with profile
 * admins, exist in inceptium_cloud, the scheduler database has its INNotification table, and an
 * unknown page answers 404. It then checks that login gives a 32 hex digit session and that a
 * forced session lasts sessionDuration. A wrong password or an unknown ID gets 401, and
 * /getinfoserver answers only with an open session.
 */
package calreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calreno.core.server.IncServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Start, log in, server info.
 */
public class StartLoginTest {

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
    }

    @Test
    void startMakesTheSchemaAndTheSuperID() throws Exception {
        // The join ties the admin user to the ID super; the password column must hold 64
        // characters, so the plain CHANGE_ME is not what is stored.
        try (Connection cnn = ServerHarness.db("inceptium_cloud");
                ResultSet rs = cnn.createStatement().executeQuery("select u.super_user, u.user_profile, u.password from webusers u "
                        + "join WebInceptiumID i on i.inceptiumID=u.inceptiumID where i.inceptiumID='super' and u.user='admin'")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("admins", rs.getString(2));
            assertEquals(64, rs.getString(3).length());
        }
        try (Connection cnn = ServerHarness.db("inceptium_cloud_scheduler")) {
            // The query only proves that the table exists; a missing table makes it throw and fail
            // the test.
            cnn.createStatement().executeQuery("select * from INNotification").close();
        }
        assertEquals(404, ServerHarness.get("/no_such_page.html").statusCode());
    }

    @Test
    void loginGivesASessionAndAWrongPasswordIsRefused() throws Exception {
        String session = ServerHarness.login("super", "admin", "CHANGE_ME");
        assertTrue(session.matches("[0-9a-f]{32}"), session);
        // a forced new session without timeoutsession_second lasts the sessionDuration of the settings
        String forced = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> ServerHarness.get("/getnewinceptiumsession?inceptiumid=super&user=admin&password=CHANGE_ME&forcenewsession=1").body());
        try (Connection cnn = ServerHarness.db("inceptium_cloud"); ResultSet rs = cnn.createStatement().executeQuery(
                "select timeout from WebRecordSession where sessionID='" + forced.substring("wsession=".length()) + "'")) {
            assertTrue(rs.next(), forced);
            assertEquals(IncServer.preferences.getSessionDuration() * 1000L, rs.getLong(1));
        }
        HttpResponse<String> wrong = ServerHarness.get("/getnewinceptiumsession?inceptiumid=super&user=admin&password=wrong");
        assertEquals(401, wrong.statusCode());
        assertEquals("UNAUTHORIZED", wrong.body());
        // An unknown ID is refused with the same 401 as a wrong password.
        assertEquals(401, ServerHarness.get("/getnewinceptiumsession?inceptiumid=nobody&user=admin&password=CHANGE_ME").statusCode());
    }

    @Test
    void infoServerNeedsAnOpenSession() throws Exception {
        String session = ServerHarness.login("super", "admin", "CHANGE_ME");
        String info = ServerHarness.get("/getinfoserver" + ServerHarness.auth("super", "admin", session)).body();
        assertTrue(info.contains("\"serverID\":\"T01\""), info);
        assertTrue(info.contains("\"currentOpenSessions\":"), info);
        // A well formed id that belongs to no session gets the session refusal body.
        assertEquals("UNAUTHORIZED - SESSION TIME OUT OR NOT FOUND",
                ServerHarness.get("/getinfoserver" + ServerHarness.auth("super", "admin", "0123456789abcdef0123456789abcdef")).body());
    }
}
