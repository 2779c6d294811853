/*
 * Checks the messaging routes for users of ID s5: sending, reading by time range, id, later ids
 * and origin, the sent and received lists with an optional where clause, secret messages,
 * deletion, status updates, and the count of new messages per sender. Setup creates the ID and
 * three users in the database when s5 is missing, then logs in s5alice and s5bob, whose query
 * prefixes qa and qb are shared. send always writes as s5alice and returns the id of her newest
 * original row. The tests expect the copies for other recipients to follow with the next ids and
 * point back at it. row reads one database row joined by |, which many checks compare against.
 */
package calreno;

import static calreno.ServerHarness.auth;
import static calreno.ServerHarness.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Messages between the users s5alice and s5bob of the ID s5.
 */
public class MessagesTest {

    /**
     * Session prefixes for s5alice and s5bob; s5carl logs in within the tests that need it.
     */
    static String qa, qb;

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
        try (Connection c = ServerHarness.db("inceptium_cloud"); Statement st = c.createStatement()) {
            // Users are inserted only when s5 does not exist yet, so a rerun against the same
            // database keeps the first rows.
            if (!st.executeQuery("select 1 from WebInceptiumID where inceptiumID='s5'").next()) {
                st.execute("insert into WebInceptiumID (inceptiumID) values ('s5')");
                for (String u : new String[]{"s5alice", "s5bob", "s5carl"}) {
                    // All three share password pw, stored as sha2 256, with profile users.
                    st.execute("insert into WebUsers (inceptiumID, `user`, password, statusIO, user_type, user_profile) values ('s5', '" + u
                            + "', sha2('pw', 256), '', 'USER', 'users')");
                }
            }
        }
        qa = auth("s5", "s5alice", ServerHarness.login("s5", "s5alice", "pw"));
        qb = auth("s5", "s5bob", ServerHarness.login("s5", "s5bob", "pw"));
    }

    /** s5alice sends; query names the recipients and the rest */
    static long send(String query) throws Exception {
        assertEquals("SQL_UPDATE_SUCCESS", get("/sendmessage" + qa + "&from=s5alice&" + query).body());
        // An original row has an empty id_origin_WebMessage, while copies carry the original's id
        // there; max picks the newest original alice sent.
        return Long.parseLong(row("select max(id_WebMessage) from WebMessage where msg_from='s5alice' and id_origin_WebMessage=''"));
    }

    static String row(String sql) throws Exception {
        try (Connection c = ServerHarness.db("inceptium_cloud"); ResultSet rs = c.createStatement().executeQuery(sql)) {
            // Fails with the query as the message when no row comes back.
            assertTrue(rs.next(), sql);
            StringBuilder out = new StringBuilder(rs.getString(1));
            // Columns after the first are joined with |, and a SQL null in them becomes the text
            // null.
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                out.append('|').append(rs.getString(i));
            }
            return out.toString();
        }
    }

    static JSONArray array(String path) throws Exception {
        return JSONArray.fromObject(get(path).body());
    }

    @Test
    void sendWritesACopyARecipientPointingAtTheFirst() throws Exception {
        // message_duration is in seconds: 60 gives deadline minus created of 60000 milliseconds in
        // the original row.
        long id = send("to=s5bob&to_cc=s5carl&to_ccn=s5alice&message=hi%20all&message_type=STANDARD&message_duration=60");
        // The first row goes to the to recipient with an empty origin; the sender side is SENT and
        // the recipient side NEW.
        assertEquals("s5bob||SENT|NEW|60000", row("select msg_to, id_origin_WebMessage, message_status_from, message_status_to, deadline-created from WebMessage where id_WebMessage=" + id));
        // id + 1 is the cc copy with origin id, and id + 2 is the blind copy, the only one whose
        // to_ccn names its recipient.
        assertEquals("s5carl|" + id + "|hi all|", row("select msg_to, id_origin_WebMessage, message, to_ccn from WebMessage where id_WebMessage=" + (id + 1)));
        assertEquals("s5alice|" + id + "|s5alice", row("select msg_to, id_origin_WebMessage, to_ccn from WebMessage where id_WebMessage=" + (id + 2)));
    }

    @Test
    void readerGivesTheMessagesFromToInTheTimeRange() throws Exception {
        long t0 = System.currentTimeMillis();
        send("to=s5bob&message=range%20one&message_type=STANDARD");
        // bob reads alice-to-bob messages created between t0 and now, and only the one just sent
        // falls in that range.
        JSONArray found = array("/messagereader" + qb + "&from=s5alice&to=s5bob&start_time=" + t0 + "&end_time=" + System.currentTimeMillis());
        assertEquals(1, found.size());
        assertEquals("range one", found.getJSONObject(0).getString("message"));
        // The reverse direction has none; end_time can be left out.
        assertEquals(0, array("/messagereader" + qb + "&from=s5bob&to=s5alice&start_time=" + t0).size());
    }

    @Test
    void readerByIdGivesOneMessageOrNothing() throws Exception {
        long id = send("to=s5bob&message=by%20id&message_type=STANDARD");
        assertEquals("by id", JSONObject.fromObject(get("/messagereaderbyid" + qb + "&id_web_message=" + id).body()).getString("message"));
        // An unknown id is answered with an empty body instead of a JSON object.
        assertEquals("", get("/messagereaderbyid" + qb + "&id_web_message=999999").body());
    }

    @Test
    void readerFromIdGivesTheLaterMessages() throws Exception {
        long first = send("to=s5bob&message=first&message_type=STANDARD");
        send("to=s5bob&message=second&message_type=STANDARD");
        // from_id is exclusive: the message with that id is left out and only the later one comes
        // back.
        JSONArray later = array("/messagereaderfromid" + qb + "&from=s5alice&to=s5bob&from_id=" + first);
        assertEquals(1, later.size());
        assertEquals("second", later.getJSONObject(0).getString("message"));
    }

    @Test
    void readerFromOriginGivesTheCopiesOfTheAskingUser() throws Exception {
        long id = send("to=s5bob&to_cc=s5carl&message=copies&message_type=STANDARD");
        // The sender sees both copies of the origin, while bob sees only his own.
        assertEquals(2, array("/messagereaderfromoriginid" + qa + "&id_origin=" + id + "&limit=10").size());
        JSONArray bobs = array("/messagereaderfromoriginid" + qb + "&id_origin=" + id + "&limit=10");
        assertEquals(1, bobs.size());
        assertEquals("s5bob", bobs.getJSONObject(0).getString("msg_to"));
    }

    @Test
    void sentAndReceivedFollowTheDirectionAndTheWhereClause() throws Exception {
        long t0 = System.currentTimeMillis();
        send("to=s5bob&message=dir&message_type=STANDARD");
        // RICEVIED lists what the caller received from t0 on, and SEND lists what the caller sent.
        assertEquals(1, array("/getmessagesendricevied" + qb + "&message_direction=RICEVIED&start_time=" + t0).size());
        assertEquals(0, array("/getmessagesendricevied" + qb + "&message_direction=SEND&start_time=" + t0).size());
        assertEquals(1, array("/getmessagesendricevied" + qa + "&message_direction=SEND&start_time=" + t0 + "&limit=5").size());
        // where_clausule narrows the list; message='other' matches nothing here.
        assertEquals(0, array("/getmessagesendricevied" + qb + "&message_direction=RICEVIED&start_time=" + t0
                + "&where_clausule=message%3D%27other%27").size());
    }

    @Test
    void whereClauseReadsOnlyTheMessagesOfTheAskingUser() throws Exception {
        long t0 = System.currentTimeMillis();
        send("to=s5carl&message=for%20carl&message_type=STANDARD");
        String carls = "/getmessagesendricevied" + qb + "&message_direction=RICEVIED&start_time=" + t0 + "&where_clausule=";
        // The clause tries to close and reopen parentheses around a message meant for carl, and
        // bob still gets nothing, so the extra condition does not widen the caller's own filter.
        assertEquals(0, array(carls + "message%3D%27for%20carl%27)%20or%20(message%3D%27for%20carl%27").size());
        send("to=s5bob&message=it%27s%20for%20bob&message_type=STANDARD");
        // A doubled single quote inside a literal and a like pattern with % still work while they
        // stay within bob's messages.
        assertEquals(1, array(carls + "message%20like%20%27it%27%27s%25%27%20and%20message_type%3D%27STANDARD%27").size());
    }

    @Test
    void secretMessageIsReadOnlyWithItsKeyBeforeItsDeadline() throws Exception {
        // A SECRET_AND_VOLATILE message with a key and a 60-second life leaves the database
        // message column empty.
        long id = send("to=s5bob&to_cc=s5carl&message=top%20secret&message_type=SECRET_AND_VOLATILE&secret_key=k3y&message_duration=60");
        assertEquals("", row("select message from WebMessage where id_WebMessage=" + id));
        // The text is kept in a file named after the original id under volatile, holding a tag and
        // a lowercase hex body.
        String file = Files.readString(new File(ServerHarness.HOME, "volatile/msg_" + id + ".cry").toPath());
        assertTrue(file.matches("@\\[CRYPTO_MSG\\]\\{[0-9a-f]+\\}"), file);
        String crypto = "/cryptomessagereaderbyid" + qb + "&id_web_message=";
        assertEquals("top secret", JSONObject.fromObject(get(crypto + id + "&secret_key=k3y").body()).getString("message"));
        // The cc copy at id + 1 also gives the text with the same key.
        assertEquals("top secret", JSONObject.fromObject(get(crypto + (id + 1) + "&secret_key=k3y").body()).getString("message"));
        assertEquals("@[INCORRECT PASSWORD]", get(crypto + id + "&secret_key=wrong").body());
        // Duration 0 makes the deadline pass at once, so even the right key gives the expired
        // answer.
        long expired = send("to=s5bob&message=late&message_type=SECRET_AND_VOLATILE&secret_key=k3y&message_duration=0");
        assertEquals("@[EXPIRED MESSAGE]", get(crypto + expired + "&secret_key=k3y").body());
        long plain = send("to=s5bob&message=plain&message_type=STANDARD&message_duration=60");
        // A standard message and an unknown id get their own bracketed answers, which are not
        // JSON.
        assertEquals("@[INCOMPATIBLE MESSAGE TYPE]", get(crypto + plain + "&secret_key=k3y").body());
        assertEquals("@[MESSAGE NOT FOUND]", get(crypto + "999999&secret_key=k3y").body());
    }

    @Test
    void deleteMarksOnlyTheSideOfTheAskingUser() throws Exception {
        long t0 = System.currentTimeMillis();
        long id = send("to=s5bob&message=to%20delete&message_type=STANDARD");
        // Deleting marks only the caller's side: alice's becomes DELETED while bob's stays NEW, so
        // the message leaves her sent list but stays in his received list.
        assertEquals("SQL_UPDATE_SUCCESS", get("/deletemessagebyid" + qa + "&id_web_message=" + id).body());
        assertEquals("DELETED|NEW", row("select message_status_from, message_status_to from WebMessage where id_WebMessage=" + id));
        assertEquals(0, array("/getmessagesendricevied" + qa + "&message_direction=SEND&start_time=" + t0).size());
        assertEquals(1, array("/getmessagesendricevied" + qb + "&message_direction=RICEVIED&start_time=" + t0).size());
        String qc = auth("s5", "s5carl", ServerHarness.login("s5", "s5carl", "pw"));
        // carl is neither sender nor recipient of this row, so his delete is refused.
        assertEquals("SQL_UPDATE_ERROR", get("/deletemessagebyid" + qc + "&id_web_message=" + id).body());
        assertEquals("SQL_UPDATE_SUCCESS", get("/deletemessagebyid" + qb + "&id_web_message=" + id).body());
        assertEquals("DELETED|DELETED", row("select message_status_from, message_status_to from WebMessage where id_WebMessage=" + id));
    }

    @Test
    void aUserDeletedWhileLoggedInIsAnsweredAsTheOthers() throws Exception {
        // A time-based suffix gives a fresh user name on each run, since these tests do not remove
        // WebUsers rows.
        String user = "s5gone" + System.nanoTime() % 100000;
        try (Connection c = ServerHarness.db("inceptium_cloud"); Statement st = c.createStatement()) {
            st.execute("insert into WebUsers (inceptiumID, `user`, password, statusIO, user_type, user_profile) values ('s5', '" + user + "', sha2('pw', 256), '', 'USER', 'users')");
            String q = auth("s5", user, ServerHarness.login("s5", user, "pw"));
            // The user is marked DELETED only after logging in, so the session stays open, and
            // each route below still answers SUCCESS as for any other user.
            st.execute("update WebUsers set statusIO='DELETED' where `user`='" + user + "'");
            assertEquals("SQL_UPDATE_SUCCESS", get("/sendmessage" + q + "&from=" + user + "&to=s5bob&message=bye&message_type=STANDARD").body());
            String id = row("select max(id_WebMessage) from WebMessage where msg_from='" + user + "'");
            // Status updates here name only the user's own side, with no time range.
            assertEquals("SQL_UPDATE_SUCCESS", get("/updatemessagestatus" + q + "&from=" + user + "&msg_status_from=ARCHIVED").body());
            assertEquals("SQL_UPDATE_SUCCESS", get("/updatemessagetostatus" + q + "&to=" + user + "&msg_status_to=READ").body());
            assertEquals("SQL_UPDATE_SUCCESS", get("/deletemessagebyid" + q + "&id_web_message=" + id).body());
        }
    }

    @Test
    void updateStatusChangesTheMatchingRowsButNotADeletedSide() throws Exception {
        long t0 = System.currentTimeMillis();
        long id = send("to=s5bob&to_cc=s5carl&message=status&message_type=STANDARD");
        get("/deletemessagebyid" + qb + "&id_web_message=" + id);
        assertEquals("SQL_UPDATE_SUCCESS", get("/updatemessagestatus" + qb + "&from=s5alice&to=s5bob&start_time=" + t0
                + "&end_time=" + System.currentTimeMillis() + "&msg_status_from=ARCHIVED&msg_status_to=READ").body());
        // alice's side became ARCHIVED while bob's DELETED side stayed, and the cc copy to carl at
        // id + 1 is outside from and to, so it stays SENT|NEW.
        assertEquals("ARCHIVED|DELETED", row("select message_status_from, message_status_to from WebMessage where id_WebMessage=" + id));
        assertEquals("SENT|NEW", row("select message_status_from, message_status_to from WebMessage where id_WebMessage=" + (id + 1)));
    }

    @Test
    void updateToStatusChangesOnlyTheRowsInTheGivenStatus() throws Exception {
        long t0 = System.currentTimeMillis();
        long read = send("to=s5bob&message=read&message_type=STANDARD");
        try (Connection c = ServerHarness.db("inceptium_cloud")) {
            // read's recipient status is set to READ by hand, so only fresh is still NEW.
            c.createStatement().executeUpdate("update WebMessage set message_status_to='READ' where id_WebMessage=" + read);
        }
        long fresh = send("to=s5bob&message=fresh&message_type=STANDARD");
        assertEquals("SQL_UPDATE_SUCCESS", get("/updatemessagetostatus" + qb + "&to=s5bob&start_time=" + t0
                + "&msg_status_to=ARCHIVED&where_status_to_is=NEW").body());
        // where_status_to_is=NEW limits the change: the READ row stays READ and the NEW one
        // becomes ARCHIVED. A self-join reads both rows in one query.
        assertEquals("READ|ARCHIVED", row("select a.message_status_to, b.message_status_to from WebMessage a, WebMessage b where a.id_WebMessage="
                + read + " and b.id_WebMessage=" + fresh));
    }

    @Test
    void countGivesTheNewMessagesOfEachSender() throws Exception {
        String qc = auth("s5", "s5carl", ServerHarness.login("s5", "s5carl", "pw"));
        get("/updatemessagetostatus" + qc + "&to=s5carl&msg_status_to=READ&where_status_to_is=NEW");
        send("to=s5carl&message=one&message_type=STANDARD");
        assertEquals("SQL_UPDATE_SUCCESS", get("/sendmessage" + qb + "&from=s5bob&to=s5carl&message=two&message_type=STANDARD").body());
        get("/sendmessage" + qb + "&from=s5bob&to=s5carl&message=three&message_type=STANDARD");
        // The answer maps each sender to their NEW messages for carl: one from alice and two from
        // bob.
        assertEquals("{\"s5alice\":1,\"s5bob\":2}", get("/getnumnewmessusersofinceptiumid" + qc + "&msg_to=s5carl").body());
    }
}
