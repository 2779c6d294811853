/*
 * Starts a second server as a separate process, with its own home folder and database, and drives
 * it over HTTP. The first test checks that only an admin session can stop it and that it exits
 * with code 100. It also checks that a session opened before the stop is still accepted by the
 * server restarted on the same port and database. startServer polls /gettoken until the process
 * answers, and get and login send through the shared client to the port field. The second test
 * checks that a start against an unreachable database ends the process with status 1, and that an
 * encoded path leading out of the web root is answered 403.
 */
package calreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Stopping the server, and closing a session on the restarted server, on a second server run as its own process (the shared test server must keep running).
 */
public class ServerStopRestartTest {

    /**
     * One client serves every request of the class; get builds URLs from the port field, so port
     * must be set before startServer or login runs.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Home folder of the second server; its output goes to server.out here, which the failure
     * message points to.
     */
    private final File home = new File("target/s3-stop").getAbsoluteFile();
    private int port;

    private Process startServer() throws Exception {
        File prefs = ServerHarness.writePreferences(home, port, "s3_restart");
        Process p = ServerHarness.startProcess(home, prefs);
        // Tries at most 120 times with 500 ms between tries, so about a minute, and gives up early
        // if the process has died. Only an IOException counts as not yet listening, so any HTTP
        // answer, whatever its status, ends the wait.
        for (int i = 0; i < 120 && p.isAlive(); i++) {
            try {
                get("/gettoken?inceptiumid=super");
                return p;
            } catch (java.io.IOException notYet) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("the second server did not start, see " + home + "/server.out");
    }

    private HttpResponse<String> get(String pathAndQuery) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Takes the body after its "wsession=" prefix as the session id. The session is forced new
     * with a 600 second time out, and user and password go into the query string as given, without
     * URL encoding.
     */
    private String login(String user, String password) throws Exception {
        return get("/getnewinceptiumsession?inceptiumid=super&user=" + user + "&password=" + password
                + "&forcenewsession=1&timeoutsession_second=600").body().substring("wsession=".length());
    }

    @Test
    void onlyAdminsStopTheServerAndARestartedServerFindsOpenSessions() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed before the server
        // starts, so the server can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process first = startServer();
        Process second = null;
        try {
            // The user is written into s3_restart, the database of the second server, not into the
            // shared test database.
            try (Connection cnn = ServerHarness.db("s3_restart")) {
                SessionTaskTest.addUser(cnn, "super", "s3user", "pw", "users");
            }
            String admin = login("admin", "CHANGE_ME");
            String user = login("s3user", "pw");
            // A session of an ordinary user must get 401 with body UNAUTHORIZED, and the process
            // must still be running afterwards.
            HttpResponse<String> refused = get("/server_stop" + ServerHarness.auth("super", "s3user", user));
            assertEquals(401, refused.statusCode());
            assertEquals("UNAUTHORIZED", refused.body());
            assertTrue(first.isAlive());

            assertEquals("server stopping in progress!!!", get("/server_stop" + ServerHarness.auth("super", "admin", admin)).body());
            // waitFor returns false if the process is still alive after 60 seconds, which fails
            // the assertion before exitValue is read.
            assertTrue(first.waitFor(60, TimeUnit.SECONDS));
            assertEquals(100, first.exitValue());

            // Same port and same database as before, so the sessions created before the stop come
            // from the database the restarted server reads.
            second = startServer();
            assertEquals("session update", get("/updatesession" + ServerHarness.auth("super", "s3user", user)).body());
            // The admin closes its own session; the next update with that session must then be
            // refused.
            assertEquals("session closed", get("/closesession" + ServerHarness.auth("super", "admin", admin)).body());
            assertEquals("UNAUTHORIZED - SESSION TIME OUT OR NOT FOUND", get("/updatesession" + ServerHarness.auth("super", "admin", admin)).body());
        } finally {
            // first may already have exited; destroying it here also covers an assertion that
            // fails before the stop request.
            first.destroy();
            if (second != null) {
                second.destroy();
                second.waitFor(30, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void anUnreachableDatabaseStopsTheStartAndAFolderBesideTheWebRootIsNotServed() throws Exception {
        // The shared server must be running for the 403 check at the end.
        ServerHarness.start();
        File away = new File("target/s3-nodb").getAbsoluteFile();
        File prefs = ServerHarness.writePreferences(away, 1, "s3_nodb");
        Files.writeString(prefs.toPath(), Files.readString(prefs.toPath()).replace(ServerHarness.DB_HOST, "127.0.0.1:1"));
        // An old server.out is removed so the contains check reads only this run's output.
        new File(away, "server.out").delete();
        // waitFor without a limit blocks until the process ends; 1 is the exit status expected
        // when the database check fails.
        assertEquals(1, ServerHarness.startProcess(away, prefs).waitFor());
        assertTrue(Files.readString(new File(away, "server.out").toPath()).contains("no connection on the database s3_nodb at 127.0.0.1:1"));

        File beside = new File(ServerHarness.HOME, "webroot2/s3.txt");
        beside.getParentFile().mkdirs();
        // webroot and webroot2 lie side by side under HOME. %2e%2e%2f encodes "../", so the
        // request asks for webroot2/s3.txt by climbing out of webroot, and the answer must be 403.
        new File(ServerHarness.HOME, "webroot").mkdirs();
        Files.writeString(beside.toPath(), "beside");
        assertEquals(403, ServerHarness.get("/%2e%2e%2fwebroot2%2fs3.txt").statusCode());
    }
}
