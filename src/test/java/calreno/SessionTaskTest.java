/*
 * Tests session handling on the shared server over HTTP, with ServerHarness.get and auth building
 * the requests. It covers a new session made from an open one, updates that record device, client
 * version and connection time, closing, sessions ending after their duration, tokens, unsupported
 * HTTP methods, task status and task time out, and password changes. Before the tests run, four
 * users with password pw are added under the ID s3id in inceptium_cloud. Many checks read
 * WebRecordSession and WebUsers directly through a separate database connection. addUser is also
 * used by ServerStopRestartTest with that test's own connection and ID.
 */
package calreno;

import static calreno.ServerHarness.auth;
import static calreno.ServerHarness.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calreno.core.server.IncServer;
import com.inceptium.bridge.INBridge;
import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.task.INTask;
import com.inceptium.core.task.INTaskInterface;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Another session, keep it alive, close it, token, task status, password.
 */
public class SessionTaskTest {

    /**
     * All users of this class belong to this Inceptium ID.
     */
    static final String ID = "s3id";
    /**
     * Body the server returns when a session is unknown, closed or expired, or used with the wrong
     * user.
     */
    static final String REFUSED = "UNAUTHORIZED - SESSION TIME OUT OR NOT FOUND";

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        try (Connection cnn = ServerHarness.db("inceptium_cloud")) {
            // s3user is the main user, s3other checks that sessions and tasks are bound to their
            // user, s3pw keeps the password change apart from other logins, and guest checks the
            // default session time out.
            for (String user : new String[]{"s3user", "s3other", "s3pw", "guest"}) {
                addUser(cnn, ID, user, "pw", "users");
            }
        }
    }

    /**
     * adds the user (and its Inceptium ID when missing) to the server database of cnn
     */
    static void addUser(Connection cnn, String id, String user, String password, String profile) {
        // The ID row is looked up first and is written only when missing, so several users can be
        // added under one ID.
        WebInceptiumID inc = (WebInceptiumID) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebInceptiumID.class, "inceptiumID", id);
        if (inc == null) {
            inc = new WebInceptiumID();
            inc.setSql_connection(cnn);
            inc.setInceptiumID(id);
            inc.addToDB();
        }
        // The connection is set on both paths, because addNewWebUser writes through the record's
        // connection.
        inc.setSql_connection(cnn);
        inc.addNewWebUser(user, password, "USER", profile);
    }

    /**
     * Returns the result set moved to its first row; an empty result fails the test with the SQL
     * as message.
     */
    static ResultSet row(Connection cnn, String sql) throws Exception {
        ResultSet rs = cnn.createStatement().executeQuery(sql);
        assertTrue(rs.next(), sql);
        return rs;
    }

    @Test
    void newSessionUpdateAndClose() throws Exception {
        String s1 = ServerHarness.login(ID, "s3user", "pw");
        // /getnewsession answers with the bare 32 hex digit id, with no "wsession=" prefix; s1
        // stays open, which the last check of the test confirms.
        String s2 = get("/getnewsession" + auth(ID, "s3user", s1)).body();
        assertTrue(s2.matches("[0-9a-f]{32}") && !s2.equals(s1), s2);
        try (Connection cnn = ServerHarness.db("inceptium_cloud")) {
            ResultSet rs = row(cnn, "select timeout, time_last_access from WebRecordSession where sessionID='" + s2 + "'");
            // The time out is stored in milliseconds: sessionDuration seconds times 1000.
            assertEquals(IncServer.preferences.getSessionDuration() * 1000L, rs.getLong(1));
            long lastAccess = rs.getLong(2);
            // The 20 ms pause lets the next update store a time_last_access strictly greater than
            // the one just read.
            Thread.sleep(20);

            // a stale time_connected gets a time in the past, a recent one the time of the update
            assertEquals("session update", get("/updatesession" + auth(ID, "s3user", s2) + "&connected_user_device=s3dev&connected_client_version=9.1").body());
            String user = "select connected_user_device, connected_client_version, time_connected from WebUsers where inceptiumID='s3id' and user='s3user'";
            rs = row(cnn, user);
            assertEquals("s3dev", rs.getString(1));
            assertEquals("9.1", rs.getString(2));
            // After the first update, time_connected must be more than 90 seconds in the past. The
            // test then sets it to now, and the next update must store a time at or after before.
            assertTrue(rs.getLong(3) < System.currentTimeMillis() - 90000);
            cnn.createStatement().execute("update WebUsers set time_connected=" + System.currentTimeMillis() + " where inceptiumID='s3id' and user='s3user'");
            long before = System.currentTimeMillis();
            get("/updatesession" + auth(ID, "s3user", s2));
            assertTrue(row(cnn, user).getLong(3) >= before);
            assertTrue(row(cnn, "select time_last_access from WebRecordSession where sessionID='" + s2 + "'").getLong(1) > lastAccess);

            // Closing keeps the session row but sets open to 0, and only the closed session is
            // refused afterwards.
            assertEquals("session closed", get("/closesession" + auth(ID, "s3user", s2)).body());
            assertEquals(REFUSED, get("/updatesession" + auth(ID, "s3user", s2)).body());
            assertEquals(0, row(cnn, "select open from WebRecordSession where sessionID='" + s2 + "'").getInt(1));
            assertEquals("session update", get("/updatesession" + auth(ID, "s3user", s1)).body());
        }
    }

    @Test
    void sessionsEndAfterTheirDuration() throws Exception {
        // A forced session with a 1 second time out; the 1.5 second sleep below passes that, so
        // the same session is then refused.
        String body = get("/getnewinceptiumsession?inceptiumid=s3id&user=s3user&password=pw&forcenewsession=1&timeoutsession_second=1").body();
        String session = body.substring("wsession=".length());
        assertEquals("session update", get("/updatesession" + auth(ID, "s3user", session)).body());
        // The session is bound to its user: the same session id sent with s3other is refused.
        assertEquals(REFUSED, get("/updatesession" + auth(ID, "s3other", session)).body());
        Thread.sleep(1500);
        assertEquals(REFUSED, get("/updatesession" + auth(ID, "s3user", session)).body());

        // Without forcenewsession or timeoutsession_second, the guest session is expected to be
        // stored with a time out of 20000 ms.
        String guest = get("/getnewinceptiumsession?inceptiumid=s3id&user=guest&password=pw").body().substring("wsession=".length());
        try (Connection cnn = ServerHarness.db("inceptium_cloud")) {
            assertEquals(20000L, row(cnn, "select timeout from WebRecordSession where sessionID='" + guest + "'").getLong(1));
        }
    }

    @Test
    void tokenOnlyWithAnInceptiumID() throws Exception {
        // Each call gives a new 32 hex digit token; without inceptiumid the answer is status 420
        // with body no_token.
        String t1 = get("/gettoken?inceptiumid=s3id").body();
        assertTrue(t1.matches("[0-9a-f]{32}"), t1);
        assertNotEquals(t1, get("/gettoken?inceptiumid=s3id").body());
        HttpResponse<String> none = get("/gettoken");
        assertEquals(420, none.statusCode());
        assertEquals("no_token", none.body());
    }

    @Test
    void methodsOtherThanGetHeadAndPostAnswer501() throws Exception {
        String session = ServerHarness.login(ID, "s3user", "pw");
        // Sent with a valid session, so the 501 comes from the method alone; its body names the
        // method. POST is answered like GET.
        HttpResponse<String> put = ServerHarness.send("PUT", "/getinfoserver" + auth(ID, "s3user", session));
        assertEquals(501, put.statusCode());
        assertEquals("PUT method not supported", put.body());
        assertEquals(501, ServerHarness.send("DELETE", "/gettoken?inceptiumid=s3id").statusCode());
        assertEquals(200, ServerHarness.send("POST", "/gettoken?inceptiumid=s3id").statusCode());
    }

    @Test
    void taskStatusAndTaskTimeOut() throws Exception {
        String session = ServerHarness.login(ID, "s3user", "pw");
        // The pause lets the login request finish before the number of running requests is taken
        // as the baseline.
        Thread.sleep(100);
        int requests = IncServer.currentConnectionNum.get();
        // The task reports progress 3 of 10 and then sleeps 60 seconds, far past its maximum run
        // time of 1 second, so the server must end it as timed out.
        INTask task = INBridge.containerINWebTask.getNewTask(session, new INTaskInterface() {
            @Override
            public void Run(INTask t) {
                t.setProgressValue(3, 10);
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException ex) {
                    // The interrupt flag is set again so that the thread stays marked as
                    // interrupted after the sleep is broken off.
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public int getMaxTimeToRunInSecond() {
                return 1;
            }
        }, "s3task");
        task.start();
        // 200 ms gives Run time to set the progress before the status is read.
        Thread.sleep(200);
        String q = "/gettaskstatus" + auth(ID, "s3user", session) + "&taskid=";
        String json = get(q + task.getTaskID()).body();
        assertTrue(task.getTaskID().startsWith("TASK"));
        assertTrue(json.contains("\"currentStatus\":\"TASK_RUNNING\"") && json.contains("\"progressValue\":3"), json);
        assertTrue(get(q + "all").body().contains(task.getTaskID()));
        // An unknown task id answers with an empty body; "all" lists the user's tasks.
        assertEquals("", get(q + "TASKnone").body());
        // without taskid: no task, and an answer
        assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> get("/gettaskstatus" + auth(ID, "s3user", session)).body()));
        get("/gettoken?inceptiumid=s3id");
        // 1.5 seconds passes the task's 1 second limit.
        Thread.sleep(1500);
        // After the time out the count of running requests must be back at the baseline, so
        // neither the task nor the status calls stay counted.
        assertEquals(requests, IncServer.currentConnectionNum.get(), "requests still counted as running");
        json = get(q + task.getTaskID()).body();
        assertTrue(json.contains("\"currentStatus\":\"TASK_END\"") && json.contains("task time out"), json);
        // the tasks of another user are not listed
        assertEquals("[]", get("/gettaskstatus" + auth(ID, "s3other", ServerHarness.login(ID, "s3other", "pw")) + "&taskid=all").body());
    }

    @Test
    void setPasswordChangesTheLogin() throws Exception {
        String session = ServerHarness.login(ID, "s3pw", "pw");
        assertEquals("password update was successful", get("/setpassword" + auth(ID, "s3pw", session) + "&newpassword=s3new").body());
        assertTrue(ServerHarness.login(ID, "s3pw", "s3new").matches("[0-9a-f]{32}"));
        assertEquals(401, get("/getnewinceptiumsession?inceptiumid=s3id&user=s3pw&password=pw").statusCode());
    }

    @Test
    void setPasswordOfAUserDeletedWhileLoggedInFails() throws Exception {
        try (Connection cnn = ServerHarness.db("inceptium_cloud")) {
            addUser(cnn, ID, "s3gone", "pw", "users");
            String session = ServerHarness.login(ID, "s3gone", "pw");
            cnn.createStatement().execute("update WebUsers set statusIO='DELETED' where inceptiumID='s3id' and user='s3gone'");
            assertEquals("update password failed", get("/setpassword" + auth(ID, "s3gone", session) + "&newpassword=x").body());
        }
    }
}
