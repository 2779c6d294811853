/*
 * Drives the register, reset-password and invite-activation routes over HTTP and checks their
 * results in the database and in the mail spool folder, where each sent mail is a file that starts
 * with its To header. The class setup makes the ID s8acme once, logs its admin in so the ID's own
 * database exists, builds the app tables there and adds register point 8. Most tests ask a
 * registration through askRegistration, which takes the token from the last mail to that address
 * via mailTo and group, then use or misuse that token. mailTo, read and group also serve
 * PortalUserSyncTest.
 */
package calreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calreno.core.server.IncServer;
import com.coreadmin.IncAppAdminSettings;
import com.inceptium.bridge.INBridge;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Register a user by the mailed link, reset a password, activate an invite; mail through the spool.
 */
public class RegisterResetInviteTest {

    /**
     * Every test here shares this one ID, so each test uses its own user mails to keep their
     * tokens and users apart.
     */
    static final String ID = "s8acme";

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        // The super ID's admin logs in to get the session that /addnewinceptiumid needs.
        String session = ServerHarness.login("super", "admin", "CHANGE_ME");
        ServerHarness.get("/addnewinceptiumid" + ServerHarness.auth("super", "admin", session) + "&new_inceptiumid=" + ID);
        ServerHarness.login(ID, "admin", "CHANGE_ME"); // the first login makes inc_s8acme
        try (Connection cnn = ServerHarness.db("inc_" + ID)) {
            // The insert below needs the INUseScopeRegisterPoint table, which updateDB builds in
            // the ID's database for the app settings class.
            IncServer.updateDB(INBridge.containerINBaseRecordClass, cnn, "inc_" + ID, null, IncAppAdminSettings.class.getCanonicalName(), false);
            // Register point 8 with group G8 is the one registerByTheMailedLink asks for with
            // id_registerpoint=8.
            cnn.createStatement().execute("insert into INUseScopeRegisterPoint (id_INUseScopeRegisterPoint, groupIDForNewUser, groupDescription) values (8, 'G8', 'Soci')");
        }
    }

    /**
     * Encodes the text's bytes in the platform default charset; the routes take descriptions and
     * passwords in this form in their .b64 parameters, and logins send that same encoded text as
     * the password.
     */
    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /**
     * @return the text of the last spooled mail to that address
     */
    static String mailTo(String to) throws IOException {
        // An address with no mail returns the empty string, and a later group call on it then
        // fails the test.
        String found = "";
        long last = 0;
        File[] files = new File(ServerHarness.HOME, "mailspool").listFiles();
        // listFiles gives null when the spool folder does not exist yet; that case is treated as
        // no files.
        for (File f : files == null ? new File[0] : files) {
            String text = read(f.toPath());
            // The >= comparison lets a later file in listing order win a tie: two mails with the
            // same modification time return the one met last.
            if (text.startsWith("To: " + to + "\r\n") && f.lastModified() >= last) {
                found = text;
                last = f.lastModified();
            }
        }
        return found;
    }

    static String read(Path file) {
        try {
            // Read errors become UncheckedIOException so this method can be called inside the
            // stream lambda of PortalUserSyncTest.mails.
            return Files.readString(file);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static String group(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A missing match fails the test with the whole text as message, instead of m.group
        // throwing IllegalStateException.
        assertTrue(m.find(), text);
        // Only the first match and its first capture group are returned; later matches are
        // ignored.
        return m.group(1);
    }

    /**
     * @return the token of a registration request of that mail, read from the mail: the answer only says that it was sent
     */
    static String askRegistration(String mail, String passwordB64, String extra) throws Exception {
        // Parameters after the first are joined with :: instead of &, and the description and
        // password are sent Base64-encoded; extra is appended as is, so it must begin with ::.
        String body = ServerHarness.get("/registernewuser?inceptiumid=" + ID + "::newusermail=" + mail + "::newuserdescription.b64="
                + b64("Anna Bianchi") + "::newuserpassword.b64=" + passwordB64 + "::userwhosentinvitation=admin" + extra).body();
        assertEquals("MAIL_SENT", body);
        // The token comes from the last mail to that address, so tests must read it before another
        // mail goes there.
        return group("authtoken=([0-9a-f]{32})", mailTo(mail));
    }

    static String userField(String user, String field) throws Exception {
        // Returns the given column of that user of the shared ID, or null when the user does not
        // exist; tests use null to prove that a refused request made no user.
        try (Connection cnn = ServerHarness.db("inceptium_cloud");
                ResultSet rs = cnn.createStatement().executeQuery("select " + field + " from WebUsers where inceptiumID='" + ID + "' and user='" + user + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void registerByTheMailedLink() throws Exception {
        // Register point 8 makes the token carry the group G8 checked below.
        String token = askRegistration("s8anna@b.example", b64("pw8"), "::id_registerpoint=8");
        String mail = mailTo("s8anna@b.example");
        assertTrue(mail.contains("Ciao, Anna Bianchi\n"), mail);
        // The link must use this server's HTTP port and the same token; the capture keeps only
        // path and query so the harness can fetch it.
        String link = group("http://localhost:" + ServerHarness.HTTP_PORT + "(/registernewuser\\?\\S*authtoken=" + token + ")", mail);
        try (Connection cnn = ServerHarness.db("inceptium_cloud");
                ResultSet rs = cnn.createStatement().executeQuery("select varStringObject from INToken where token='" + token + "'")) {
            assertTrue(rs.next());
            // the group of the register point travels in the token (WebUsers._addGroup is not written on this branch)
            assertTrue(rs.getString(1).contains("\"id_group\":\"G8\",\"groupName\":\"Soci\""), rs.getString(1));
        }

        // Following the mailed link answers a page that refreshes to the congratulations page.
        String page = ServerHarness.get(link).body();
        assertTrue(page.contains("http-equiv=\"refresh\"") && page.contains("/inapi/invite/congratulations.html?linkforlogin="), page);
        // The new user's name is the description, its profile is users and its inviter is the
        // userwhosentinvitation value.
        assertEquals("Anna Bianchi", userField("s8anna@b.example", "user_name"));
        assertEquals("users", userField("s8anna@b.example", "user_profile"));
        assertEquals("admin", userField("s8anna@b.example", "userWhoSentInvitation"));
        // the password is the newuserpassword.b64 value as it was sent
        assertTrue(ServerHarness.login(ID, "s8anna@b.example", b64("pw8")).matches("[0-9a-f]{32}"));
        // Using the token deletes it from INToken, so the link works only once.
        try (Connection cnn = ServerHarness.db("inceptium_cloud");
                ResultSet rs = cnn.createStatement().executeQuery("select count(*) from INToken where token='" + token + "'")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void anIDWhoseAdminNeverLoggedInOrIsOfProfileUsersAnswers() throws Exception {
        String session = ServerHarness.login("super", "admin", "CHANGE_ME");
        // A fresh ID whose admin has not logged in, so it differs from the shared one in that way.
        ServerHarness.get("/addnewinceptiumid" + ServerHarness.auth("super", "admin", session) + "&new_inceptiumid=s8new");
        // Registration on it is still accepted and mailed.
        assertEquals("MAIL_SENT", ServerHarness.get("/registernewuser?inceptiumid=s8new::newusermail=s8new@b.example::newuserdescription.b64=" + b64("Anna")
                + "::newuserpassword.b64=eHg=").body());
        // as the portal user sync makes it: the admin is of profile users
        try (Connection cnn = ServerHarness.db("inceptium_cloud")) {
            cnn.createStatement().execute("update WebUsers set user_profile='users' where inceptiumID='s8new' and user='admin'");
        }
        // The reset is still mailed after the admin's profile is changed to users.
        assertEquals("MAIL_SENT", ServerHarness.get("/resetuserpassword?inceptiumid=s8new::newusermail=admin").body());
    }

    @Test
    void registerRefusesUsedAndMadeUpTokensKnownUsersAndUnknownIDs() throws Exception {
        String token = askRegistration("s8bob@b.example", "eHg=", "");
        // use is a format: %s takes the mail that each request claims, always with the same token.
        String use = "/registernewuser?inceptiumid=" + ID + "::newusermail=%s::authtoken=" + token;
        // The first use, for the mailed user, succeeds.
        assertTrue(ServerHarness.get(String.format(use, "s8bob@b.example")).body().contains("congratulations.html"));
        // The now used token, for another mail, is refused and makes no user.
        assertEquals("invalid token", ServerHarness.get(String.format(use, "s8carl@b.example")).body());
        assertEquals(null, userField("s8carl@b.example", "user"));
        // A token that was never issued is refused.
        assertEquals("invalid token", ServerHarness.get("/registernewuser?inceptiumid=" + ID + "::newusermail=s8carl@b.example::authtoken=0123abcd").body());
        // Asking registration for a user that now exists is refused.
        assertEquals("USER ALREADY EXISTS", ServerHarness.get("/registernewuser?inceptiumid=" + ID + "::newusermail=s8bob@b.example").body());
        // An unknown ID is refused before anything else is checked for that user.
        assertEquals("INCEPTIUM_ID NOT EXISTS", ServerHarness.get("/registernewuser?inceptiumid=s8nobody::newusermail=s8bob@b.example").body());
    }

    @Test
    void resetPasswordByMailThenNewPasswordLogsIn() throws Exception {
        String token = askRegistration("s8dora@b.example", "b2xk", "");
        // Using the token makes the user with the password given in askRegistration.
        ServerHarness.get("/registernewuser?inceptiumid=" + ID + "::newusermail=s8dora@b.example::authtoken=" + token);

        assertEquals("MAIL_SENT", ServerHarness.get("/resetuserpassword?inceptiumid=" + ID + "::newusermail=s8dora@b.example").body());
        String mail = mailTo("s8dora@b.example");
        assertTrue(mail.contains("Subject: Reset Incepitum User Password"), mail);
        // The reset mail links to invite/changepassword.html; the test keeps the link so its query
        // can be reused.
        String reset = group("http://localhost:" + ServerHarness.HTTP_PORT + "/(invite/changepassword\\.html\\?\\S*authtoken=[0-9a-f]{32})", mail);
        // The part after '?' is sent to /resetuserpassword with a new password added by &; the
        // first use answers UPDATE_OK.
        assertEquals("UPDATE_OK", ServerHarness.get("/resetuserpassword?" + reset.substring(reset.indexOf('?') + 1) + "&newuserpassword.b64=bmV3").body());
        // A second use of the same reset link is refused, so a reset token works once.
        assertEquals("invalid token", ServerHarness.get("/resetuserpassword?" + reset.substring(reset.indexOf('?') + 1) + "&newuserpassword.b64=b2xk").body());
        // Only the new password logs in afterwards; the old one is refused.
        assertTrue(ServerHarness.login(ID, "s8dora@b.example", "bmV3").matches("[0-9a-f]{32}"));
        assertEquals("UNAUTHORIZED", ServerHarness.login(ID, "s8dora@b.example", "b2xk"));
        // A reset for a user unknown in the ID is refused without a mail.
        assertEquals("USER NOT EXISTS", ServerHarness.get("/resetuserpassword?inceptiumid=" + ID + "::newusermail=s8nobody@b.example").body());
    }

    @Test
    void aTokenServesOnlyTheUserItWasMailedTo() throws Exception {
        String token = askRegistration("s8gil@b.example", "eHg=", "");
        // A registration token used for another mail is refused and makes no user.
        assertEquals("invalid token", ServerHarness.get("/registernewuser?inceptiumid=" + ID + "::newusermail=s8hugo@b.example::authtoken=" + token).body());
        assertEquals(null, userField("s8hugo@b.example", "user"));
        String reset = "/resetuserpassword?inceptiumid=" + ID + "::newuserpassword.b64=bmV3::newusermail=";
        // A reset for admin is refused with a made-up token and with the registration token of
        // another user.
        assertEquals("invalid token", ServerHarness.get(reset + "admin::authtoken=0123abcd").body());
        assertEquals("invalid token", ServerHarness.get(reset + "admin::authtoken=" + token).body());
        ServerHarness.get("/registernewuser?inceptiumid=" + ID + "::newusermail=s8gil@b.example::authtoken=" + token);
        // The reset mailed to admin gives a token that belongs to admin only.
        assertEquals("MAIL_SENT", ServerHarness.get("/resetuserpassword?inceptiumid=" + ID + "::newusermail=admin").body());
        // The admin's reset token, used for the registered user, is refused.
        assertEquals("invalid token", ServerHarness.get(reset + "s8gil@b.example::authtoken=" + group("authtoken=([0-9a-f]{32})", mailTo("admin"))).body());
        // Neither password changed: admin and the registered user both still log in with their
        // passwords.
        assertTrue(ServerHarness.login(ID, "admin", "CHANGE_ME").matches("[0-9a-f]{32}"));
        assertTrue(ServerHarness.login(ID, "s8gil@b.example", "eHg=").matches("[0-9a-f]{32}"));
    }

    @Test
    void activeInviteKnowsOnlyLiveTokens() throws Exception {
        // A made-up code is refused.
        assertEquals("invalid token", ServerHarness.get("/activeinvite?inceptiumid=" + ID + "::bringfriendcode=0123abcd").body());
        String token = askRegistration("s8eva@b.example", "eHg=", "");
        // A live registration token answers 200 with an empty body.
        var good = ServerHarness.get("/activeinvite?inceptiumid=" + ID + "::bringfriendcode=" + token);
        assertEquals(200, good.statusCode());
        assertEquals("", good.body());
        // a reset token carries only the user it was mailed to
        assertEquals("MAIL_SENT", ServerHarness.get("/resetuserpassword?inceptiumid=" + ID + "::newusermail=admin").body());
        String resetToken = group("authtoken=([0-9a-f]{32})", mailTo("admin"));
        assertEquals("", ServerHarness.get("/activeinvite?inceptiumid=" + ID + "::bringfriendcode=" + resetToken).body());
    }
}
