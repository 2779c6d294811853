package com.inceptium.httpclient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * A client of the routes of an Inceptium server: it logs in with the credential of its config and sends the
 * commands of that session (inceptiumid, user and session are added to each command).
 */
public class INHTTPClient {

    /**
     * One client is shared by every instance. It has a 10-second connect timeout, and send adds a
     * 60-second timeout to each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final INHTTPClientConfig config;
    /**
     * getNewWebSession replaces the session, and sets it to "" when the login fails.
     */
    private String session;

    /**
     * @param session a session already open on the server, "" to log in with getNewWebSession
     */
    public INHTTPClient(INHTTPClientConfig config, String session) {
        this.config = config;
        // Null becomes "", so withSession always sends a session parameter.
        this.session = session == null ? "" : session;
    }

    /**
     * Null is sent as "". Example: "a b+c" encodes as "a+b%2Bc" and then becomes "a%20b%2Bc".
     */
    static String encode(String value) {
        // the server keeps '+' as it is (Base64 values), so a space goes as %20
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * @return the URL of a command (its path and query, without the leading '/') on the server of the config
     */
    private String url(String command) {
        // The reverse path is trimmed, stripped of trailing slashes and given one leading slash.
        // Example: " app/ " gives "/app", and "/" gives "".
        String path = config.getReversePath() == null ? "" : config.getReversePath().trim();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (!path.isEmpty() && !path.startsWith("/")) {
            path = "/" + path;
        }
        String port = config.getServerPort() == null || config.getServerPort().isEmpty() ? "" : ":" + config.getServerPort();
        return (config.isSsl_mode() ? "https://" : "http://") + config.getServerIP() + port + path + "/" + command;
    }

    /**
     * @return the command with the parameters of the session of this client
     */
    private String withSession(String command) {
        // The config must hold a credential by now, since INHTTPClientConfig accepts null.
        INHTTPClientCredential credential = config.getInceptiumCredential();
        // With no '?' the separator is "?". After a trailing "?", "&" or "::" it is nothing,
        // otherwise "&". Example: "remote_sync?clientcode=X::" is followed directly by
        // "inceptiumid=".
        String sep = !command.contains("?") ? "?" : command.endsWith("?") || command.endsWith("&") || command.endsWith("::") ? "" : "&";
        return command + sep + "inceptiumid=" + encode(credential.getInceptiumID()) + "&user=" + encode(credential.getLogin())
                + "&session=" + encode(session);
    }

    /**
     * @return the body of the answer, "" when the server can't be reached
     */
    private String send(String command, boolean post, boolean verbose) {
        String url = url(command);
        try {
            // A malformed URL makes URI.create throw IllegalArgumentException, which the catch
            // below turns into "".
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
            // The POST has no body, so its parameters still travel in the query.
            request = post ? request.POST(HttpRequest.BodyPublishers.noBody()) : request.GET();
            // The body is returned whatever the status code, not only on 2xx.
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (verbose) {
                System.out.println("INHTTPClient " + url + " -> " + response.statusCode() + " " + response.body());
            }
            return response.body();
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(INHTTPClient.class.getName()).log(Level.WARNING, url.replaceFirst("\\?.*", ""), ex); // without its query: password, session
            return "";
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /**
     * logs in with the credential of the config
     *
     * @param forceNewSession true: a new session (of the server's default duration) even when the user has one open
     * @return the session id, "" when the login fails
     */
    public String getNewWebSession(boolean forceNewSession, boolean verbose) {
        INHTTPClientCredential credential = config.getInceptiumCredential();
        String answer = send("getnewinceptiumsession?inceptiumid=" + encode(credential.getInceptiumID()) + "&user=" + encode(credential.getLogin())
                + "&password=" + encode(credential.getPassword()) + (forceNewSession ? "&forcenewsession=1&timeoutsession_second=0" : ""), false, verbose);
        // Only an answer starting with "wsession=" gives a session. Anything else, including ""
        // from an unreachable server, clears the session held before.
        session = answer.startsWith("wsession=") ? answer.substring("wsession=".length()).trim() : "";
        return session;
    }

    /**
     * loads the app in the session
     *
     * @return the id of the task that loads it ("TASK..."), or the answer of the server
     */
    public String loadInceptiumApp(Class appClass, boolean verbose) {
        return send(withSession("loadapp?classapp=" + encode(appClass.getCanonicalName())), false, verbose);
    }

    /**
     * @return true when the task has ended within seconds
     */
    public boolean waitTaskEND(String taskId, int seconds) {
        // Multiplying by 1000L keeps the product in long. In int, 3,000,000 seconds would overflow
        // past 2,147,483,647 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Each poll can block up to the 60-second request timeout, so the whole wait may run
            // past seconds.
            String answer = send(withSession("gettaskstatus?taskid=" + encode(taskId)), false, false);
            try {
                // Answers that are not JSON, such as "" from an unreachable server, are skipped
                // without parsing.
                if (answer.startsWith("{") && JSONObject.fromObject(answer).optString("currentStatus").equals("TASK_END")) {
                    return true;
                }
            } catch (JSONException ex) {
                Logger.getLogger(INHTTPClient.class.getName()).log(Level.FINE, answer, ex);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait with false.
                return false;
            }
        }
        return false;
    }

    /**
     * sends a command of the session (route and its parameters, e.g. "remote_sync?clientcode=X::")
     *
     * @param post true: as a POST, otherwise a GET
     * @return the body of the answer
     */
    public String sendCommand(String command, boolean post, boolean verbose) {
        return send(withSession(command), post, verbose);
    }

    /**
     * deletes a record of the app loaded in the session (through /callappcommand)
     *
     * @return the answer (SQL_UPDATE_SUCCESS when it is deleted)
     */
    public String sendCommandDeleteRecord(Class recordClass, long id, boolean post, boolean verbose) throws UnsupportedEncodingException {
        // The command ends with "::", so withSession appends the session parameters with no "&".
        return sendCommand("callappcommand?command=deleterecord::recordclass=" + URLEncoder.encode(recordClass.getCanonicalName(), "UTF-8")
                + "::id=" + id + "::", post, verbose);
    }
}
