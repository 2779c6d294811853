package calreno;

import calreno.core.server.IncServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Starts the server once for all the tests of the JVM, on the private MariaDB of scripts/test.sh (port 3307, or TEST_DB_PORT),
 * and sends it requests.
 */
public class ServerHarness {

    /**
     * The environment can move the HTTP port and the database port so that other runs can share
     * the machine.
     */
    public static final int HTTP_PORT = Integer.parseInt(System.getenv().getOrDefault("TEST_HTTP_PORT", "18090"));
    public static final String DB_HOST = "127.0.0.1:" + System.getenv().getOrDefault("TEST_DB_PORT", "3307");
    public static final File HOME = new File("target/test-server");
    /**
     * Read and set only inside the synchronized start, so the server starts once per JVM.
     */
    private static boolean started = false;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        File prefs = writePreferences(HOME, HTTP_PORT, "inceptium_cloud");
        // started becomes true only after main returns. If the start throws, the flag stays false
        // and the next test tries again.
        IncServer.main(new String[]{prefs.getPath()});
        started = true;
    }

    /**
     * The database user is root with an empty password, for both the main and the scheduler
     * database. The paths end in "/" so the folder names can be appended.
     */
    public static File writePreferences(File home, int port, String db) throws IOException {
        home.mkdirs();
        File prefs = new File(home, "preferences.json");
        String dir = home.getPath() + "/";
        Files.writeString(prefs.toPath(), String.join("\n",
                "{",
                " \"serverID\": \"T01\", \"controllerPort\": " + port + ", \"nameDB\": \"" + db + "\",",
                " \"sqlServerIP\": \"" + DB_HOST + "\", \"msSqlServerUser\": \"root\", \"msSqlServerPW\": \"\",",
                " \"sqlServerIP_scheduler\": \"" + DB_HOST + "\", \"msSqlServerUser_scheduler\": \"root\", \"msSqlServerPW_scheduler\": \"\",",
                " \"msSqlServerUserInceptium\": \"root\", \"msSqlServerUserInceptiumPW\": \"\",",
                " \"webroot\": \"" + dir + "webroot\", \"pathSpoolerController\": \"" + dir + "mailspool\",",
                " \"homeUserPath\": \"" + dir + "homes\", \"volatileMessagePath\": \"" + dir + "volatile\",",
                " \"server_url_for_request\": \"localhost:" + port + "\", \"server_url_for_request_ssl\": false",
                "}"));
        return prefs;
    }

    /**
     * starts a second server as its own process, in home, with the preferences prefs; its output goes to home/server.out
     */
    public static Process startProcess(File home, File prefs) throws IOException {
        // Uses the surefire test class path when it is set and java.class.path otherwise. Headless
        // mode avoids needing a display.
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), IncServer.class.getName(), prefs.getPath())
                .directory(home).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "server.out"))).start();
    }

    public static Connection db(String name) throws SQLException {
        // A new connection on each call, which the caller must close.
        return DriverManager.getConnection("jdbc:mariadb://" + DB_HOST + "/" + name, "root", "");
    }

    /**
     * @return the answer of GET pathAndQuery
     */
    public static HttpResponse<String> get(String pathAndQuery) throws IOException, InterruptedException {
        return send("GET", pathAndQuery);
    }

    /**
     * @return the answer of a request of that method, without a body
     */
    public static HttpResponse<String> send(String method, String pathAndQuery) throws IOException, InterruptedException {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP_PORT + pathAndQuery))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * @return the session id of a login, or the whole answer when it is not one
     */
    public static String login(String inceptiumID, String user, String password) throws IOException, InterruptedException {
        // forcenewsession=1 gives every login its own session, which times out after 600 s.
        String body = get("/getnewinceptiumsession?inceptiumid=" + inceptiumID + "&user=" + user + "&password=" + password + "&forcenewsession=1&timeoutsession_second=600").body();
        // For example "wsession=abc" gives "abc", while "UNAUTHORIZED" is returned whole.
        return body.startsWith("wsession=") ? body.substring("wsession=".length()) : body;
    }

    /**
     * @return the query of a command of that session, to append to the route
     */
    public static String auth(String inceptiumID, String user, String session) {
        // Starts with "?", so it goes right after the route and further parameters must begin with
        // "&".
        return "?inceptiumid=" + inceptiumID + "&user=" + user + "&session=" + session;
    }
}
