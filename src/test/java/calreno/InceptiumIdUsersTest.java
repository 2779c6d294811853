/*
 * Exercises the routes that create Inceptium IDs, add, read, update and delete their users, list
 * server addresses, and the per-server row a watchdog keeps. Setup inserts two super-ID users
 * straight into webusers, one with profile admins and one with users. It logs the first in as
 * root, and root creates S4ACME, whose default admin session becomes acmeAdmin. Helpers wrap the
 * GET routes and read single values from the inceptium_cloud database, so each test can compare a
 * route's answer with the stored row. Tests use distinct user names, so they do not rely on each
 * other's rows.
 */
package calreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inceptium IDs, their users, the server addresses and the heartbeat.
 */
public class InceptiumIdUsersTest {

    /**
     * Session prefix of s4root, a super-ID admin with super_user 1; it is the caller that creates
     * IDs in these tests.
     */
    static String root;
    /**
     * Session prefix of the default admin of S4ACME, the ID created in setup.
     */
    static String acmeAdmin;

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        // Both users get password s4pw, stored as sha2 256, the form the update test also expects
        // for changed passwords.
        addSuperIdUser("s4root", "admins");
        addSuperIdUser("s4rootusr", "users");
        root = ServerHarness.auth("super", "s4root", ServerHarness.login("super", "s4root", "s4pw"));
        // The ID must exist before its admin can log in below.
        ServerHarness.get("/addnewinceptiumid" + root + "&new_inceptiumid=S4ACME");
        acmeAdmin = ServerHarness.auth("S4ACME", "admin", ServerHarness.login("S4ACME", "admin", "CHANGE_ME"));
    }

    /** a user of the super ID with super_user 1, password s4pw */
    static void addSuperIdUser(String user, String profile) throws Exception {
        // super_user and the profile decide the answers: with profile users the add-ID route
        // answers ONLY ADMIN USERS CAN ADD RECORD, as onlyASuperAdminAddsAnIdAndOnlyOnce checks.
        try (Connection cnn = ServerHarness.db("inceptium_cloud")) {
            cnn.createStatement().executeUpdate("insert into webusers (inceptiumID,`user`,password,user_type,user_profile,super_user,statusIO,visualized_name)"
                    + " values ('super','" + user + "',sha2('s4pw',256),'USER','" + profile + "',1,'','" + user + "')");
        }
    }

    static String call(String route, String auth, String params) throws Exception {
        // auth and params are appended as given, so params must start with its own & separator.
        return ServerHarness.get("/" + route + auth + params).body();
    }

    static String addUser(String user, String password, String profile) throws Exception {
        // Always acts as the S4ACME admin, with new_user_type fixed to USER.
        return call("addusertoinceptiumid", acmeAdmin, "&new_user=" + user + "&new_user_password=" + password + "&new_user_type=USER&user_profile=" + profile);
    }

    static String update(String auth, JSONObject user) throws Exception {
        // The user JSON is Base64-encoded and then URL-encoded, since Base64 output can contain +,
        // / and =, which carry meaning in a query.
        String data = Base64.getEncoder().encodeToString(user.toString().getBytes(StandardCharsets.UTF_8));
        return call("updateuserofinceptiumid", auth, "&jsondata=" + URLEncoder.encode(data, StandardCharsets.UTF_8));
    }

    static JSONObject userByLogin(String login) throws Exception {
        // Parses the answer as one JSON object; an unknown login is answered with an empty string,
        // which callers compare as text instead of parsing.
        return JSONObject.fromObject(call("getuserbylogin", acmeAdmin, "&user_login=" + login));
    }

    static String sql(String query) throws Exception {
        try (Connection cnn = ServerHarness.db("inceptium_cloud"); ResultSet rs = cnn.createStatement().executeQuery(query)) {
            // First column of the first row, or null when the query returns no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void addNewInceptiumIdMakesTheIdAndAnAdminWhoLogsIn() throws Exception {
        assertEquals("NEW INCEPTIUMID ADDED", call("addnewinceptiumid", root, "&new_inceptiumid=S4NEW"));
        // The new ID's admin gets profile admins but super_user 0; later acmeAdmin, made the same
        // way, is refused when it tries to create an ID.
        assertEquals("admins/0", sql("select concat(user_profile,'/',super_user) from webusers where inceptiumID='S4NEW' and `user`='admin'"));
        // A session is 32 lowercase hex characters.
        assertTrue(ServerHarness.login("S4NEW", "admin", "CHANGE_ME").matches("[0-9a-f]{32}"));
        // Creating an ID also creates a database named inc_ plus the ID in lower case.
        assertEquals("inc_s4new", sql("show databases like 'inc_s4new'"));
    }

    @Test
    void onlyASuperAdminAddsAnIdAndOnlyOnce() throws Exception {
        assertEquals("ERROR TO CREATE INCEPTIUM ID - already exists ", call("addnewinceptiumid", root, "&new_inceptiumid=S4ACME"));
        // The existing-ID check ignores case, so s4acme is refused too and only one row remains.
        assertEquals("ERROR TO CREATE INCEPTIUM ID - already exists ", call("addnewinceptiumid", root, "&new_inceptiumid=s4acme"));
        assertEquals("1", sql("select count(*) from WebInceptiumID where inceptiumID='S4ACME'"));
        // An ID admin with super_user 0 is refused, a super-ID user with profile users gets a
        // different text, and neither attempt leaves a row.
        assertEquals("ONLY SUPER USER ADMIN CAN ADD INCEPTIUM ID", call("addnewinceptiumid", acmeAdmin, "&new_inceptiumid=S4NO1"));
        String rootUser = ServerHarness.auth("super", "s4rootusr", ServerHarness.login("super", "s4rootusr", "s4pw"));
        assertEquals("ONLY ADMIN USERS CAN ADD RECORD", call("addnewinceptiumid", rootUser, "&new_inceptiumid=S4NO2"));
        assertEquals("0", sql("select count(*) from WebInceptiumID where inceptiumID like 'S4NO%'"));
    }

    @Test
    void addUserGivesTheUserWhoLogsIn() throws Exception {
        // addUser answers a JSON array holding the new user.
        JSONObject bob = JSONArray.fromObject(addUser("s4bob", "pw1", "users")).getJSONObject(0);
        assertEquals("s4bob", bob.getString("user"));
        assertEquals("S4ACME", bob.getString("inceptiumID"));
        assertEquals("users", bob.getString("user_profile"));
        assertTrue(ServerHarness.login("S4ACME", "s4bob", "pw1").matches("[0-9a-f]{32}"));
    }

    @Test
    void addUserRefusesADuplicateAndANonAdmin() throws Exception {
        addUser("s4carl", "pw1", "users");
        // A second user with the same login in the same ID is refused, even with another password
        // and profile.
        assertEquals("USER ALREADY EXISTS", addUser("s4carl", "pw2", "admins"));
        String carl = ServerHarness.auth("S4ACME", "s4carl", ServerHarness.login("S4ACME", "s4carl", "pw1"));
        // A caller with profile users cannot add a user, and no s4x is left behind, as the empty
        // getuserbylogin answer confirms.
        assertEquals("ONLY ADMIN USERS CAN ADD RECORD", call("addusertoinceptiumid", carl, "&new_user=s4x&new_user_password=p&user_profile=users"));
        assertEquals("", call("getuserbylogin", acmeAdmin, "&user_login=s4x"));
    }

    @Test
    void deleteUserRemovesItFromTheId() throws Exception {
        addUser("s4dan", "pw1", "users");
        String dan = ServerHarness.auth("S4ACME", "s4dan", ServerHarness.login("S4ACME", "s4dan", "pw1"));
        // id_WebUsers is the key the delete route takes.
        long id = userByLogin("s4dan").getLong("id_WebUsers");
        assertEquals("ONLY ADMIN USERS CAN ADD RECORD", call("deleteduserofinceptiumid", dan, "&id_web_user=" + id));
        String rootId = sql("select id_WebUsers from webusers where `user`='s4root'");
        // A user of another ID, here the super ID's s4root, cannot be deleted through S4ACME and
        // gets SQL_UPDATE_ERROR.
        assertEquals("SQL_UPDATE_ERROR", call("deleteduserofinceptiumid", acmeAdmin, "&id_web_user=" + rootId));
        assertEquals("SQL_UPDATE_SUCCESS", call("deleteduserofinceptiumid", acmeAdmin, "&id_web_user=" + id));
        assertEquals("", call("getuserbylogin", acmeAdmin, "&user_login=s4dan"));
        assertFalse(call("getusersofinceptiumid", acmeAdmin, "").contains("\"s4dan\""));
        // After deletion the old password no longer gives a session; the session route answers
        // 401.
        assertEquals(401, ServerHarness.get("/getnewinceptiumsession?inceptiumid=S4ACME&user=s4dan&password=pw1").statusCode());
    }

    @Test
    void adminUpdatesAUserAndTheNewPasswordIsStoredAsSha() throws Exception {
        addUser("s4eve", "pw1", "users");
        JSONObject eve = userByLogin("s4eve");
        eve.put("user_name", "Eve");
        eve.put("password", "pw2");
        assertEquals("UPDATE SUCCESSFUL", update(acmeAdmin, eve));
        // The stored password is compared with sha2 of pw2, and the comparison gives 1, so the
        // plain password sent in the JSON was stored hashed.
        assertEquals("Eve/1", sql("select concat(user_name,'/',password=sha2('pw2',256)) from webusers where `user`='s4eve'"));
        assertTrue(ServerHarness.login("S4ACME", "s4eve", "pw2").matches("[0-9a-f]{32}"));
    }

    @Test
    void aUserUpdatesOnlyItselfAndAnUnknownUserIsRefused() throws Exception {
        addUser("s4fay", "pw1", "users");
        String fay = ServerHarness.auth("S4ACME", "s4fay", ServerHarness.login("S4ACME", "s4fay", "pw1"));
        JSONObject self = userByLogin("s4fay");
        self.put("user_surname", "Self");
        // A plain user may update its own row, and its password stays pw1.
        assertEquals("UPDATE SUCCESSFUL", update(fay, self));
        assertEquals("Self/1", sql("select concat(user_surname,'/',password=sha2('pw1',256)) from webusers where `user`='s4fay'"));
        JSONObject admin = userByLogin("admin");
        admin.put("user_name", "hacked");
        // Changing another user's row needs admin rights, and the admin's user_name stays empty.
        assertEquals("ONLY ADMIN USERS CAN CHANGE RECORD", update(fay, admin));
        assertEquals("", sql("select user_name from webusers where inceptiumID='S4ACME' and `user`='admin'"));
        // Renaming the login to one that does not exist makes the update miss, for the admin and
        // the user alike.
        self.put("user", "s4ghost");
        assertEquals("USER NOT EXISTS", update(acmeAdmin, self));
        assertEquals("USER NOT EXISTS", update(fay, self));
    }

    @Test
    void theOpenSessionOfADeletedUserIsAnsweredAndSeesNoUser() throws Exception {
        // hal has profile admins, so the refusals below come from the deletion, not from the
        // profile.
        addUser("s4hal", "pw1", "admins");
        String hal = ServerHarness.auth("S4ACME", "s4hal", ServerHarness.login("S4ACME", "s4hal", "pw1"));
        assertEquals("SQL_UPDATE_SUCCESS", call("deleteduserofinceptiumid", acmeAdmin, "&id_web_user=" + userByLogin("s4hal").getLong("id_WebUsers")));
        // The still-open session of a deleted user sees no user, and every write below is refused
        // as for a non-admin.
        assertEquals("", call("getuserbylogin", hal, "&user_login=admin"));
        assertEquals("ONLY ADMIN USERS CAN ADD RECORD", call("addusertoinceptiumid", hal, "&new_user=s4ivy&new_user_password=p&user_profile=users"));
        assertEquals("ONLY ADMIN USERS CAN ADD RECORD", call("deleteduserofinceptiumid", hal, "&id_web_user=1"));
        assertEquals("USER NOT EXISTS", update(hal, new JSONObject().element("user", "s4hal")));
        assertEquals("ONLY SUPER USER ADMIN CAN ADD INCEPTIUM ID", call("addnewinceptiumid", hal, "&new_inceptiumid=S4NO3"));
    }

    @Test
    void updateWithoutAReadableJsondataAnswers() throws Exception {
        // Both a missing jsondata and a value that gives no readable user JSON are answered
        // INVALID JSONDATA.
        assertEquals("INVALID JSONDATA", call("updateuserofinceptiumid", acmeAdmin, ""));
        assertEquals("INVALID JSONDATA", call("updateuserofinceptiumid", acmeAdmin, "&jsondata=czQ="));
    }

    @Test
    void getUserByLoginGivesTheUserOfTheId() throws Exception {
        JSONObject admin = userByLogin("admin");
        assertEquals("S4ACME", admin.getString("inceptiumID"));
        assertEquals("admins", admin.getString("user_profile"));
        // A user of another ID is not found through S4ACME's admin.
        assertEquals("", call("getuserbylogin", acmeAdmin, "&user_login=s4root"));
    }

    @Test
    void getUsersOfInceptiumIdGivesOnlyTheIdsUsers() throws Exception {
        JSONArray users = JSONArray.fromObject(call("getusersofinceptiumid", acmeAdmin, ""));
        // The list is non-empty, every row carries S4ACME, and it includes admin.
        assertFalse(users.isEmpty());
        for (int i = 0; i < users.size(); i++) {
            assertEquals("S4ACME", users.getJSONObject(i).getString("inceptiumID"));
        }
        assertTrue(users.toString().contains("\"user\":\"admin\""));
    }

    @Test
    void serverAddressesGiveThisServersRow() throws Exception {
        // The half-second pause gives the server time to write its row before it is read.
        Thread.sleep(500);
        JSONArray servers = JSONArray.fromObject(call("getserverinceptiumaddress", acmeAdmin, ""));
        assertEquals(1, servers.size());
        // Exactly one server row, with code T01, reachable at localhost on the harness port.
        assertEquals("T01", servers.getJSONObject(0).getString("server_code"));
        assertEquals("localhost:" + ServerHarness.HTTP_PORT, servers.getJSONObject(0).getString("server_url_for_request"));
    }

    @Test
    void watchdogUpdatesItsRowEveryFiveSeconds() throws Exception {
        Thread.sleep(500);
        // last_server_update is read as a number, then read again after a 5.5 second wait; a
        // larger value shows the row was rewritten in between.
        long first = Long.parseLong(sql("select last_server_update from INWebServerInfo30 where server_code='T01'"));
        Thread.sleep(5500);
        assertTrue(Long.parseLong(sql("select last_server_update from INWebServerInfo30 where server_code='T01'")) > first);
        // Updates rewrite the same row instead of adding one, and the open-session count is above
        // zero after the logins made in setup.
        assertEquals("1", sql("select count(*) from INWebServerInfo30 where server_code='T01'"));
        assertTrue(Integer.parseInt(sql("select currentOpenSession from INWebServerInfo30 where server_code='T01'")) > 0);
    }
}
