/*
 * Checks work the shared test server does in background threads, reading and setting the server's
 * static state from the same JVM. The first test covers the reset of the request counter and the
 * removal of timed out or closed SQL connections from the connection controller. The second kills
 * two connections in MySQL and checks that the lookup drops the dead one and that the server keeps
 * writing its heartbeat time into INWebServerInfo30. The third sends each request type through
 * INBridge.containerINServerRequest and checks the returned connection or session.
 */
package calreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calreno.core.server.IncServer;
import calreno.core.sqlutil.InceptiumSQLUtil;
import com.inceptium.bridge.INBridge;
import com.inceptium.bridge.srvrequest.INServerRequestType;
import com.inceptium.core.websession.INWebSession;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GC counter, the time out of SQL connections and the server requests, through the threads the server starts.
 */
public class ServerThreadsTest {

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
    }

    @Test
    void gcResetsTheRequestCounterAndExpiredOrClosedConnectionsGo() throws Exception {
        // 201 is set and, half a second later, the counter must be lower, so a server thread has
        // reset it within that time.
        IncServer.RequestCounter.set(201);
        Thread.sleep(500);
        assertTrue(IncServer.RequestCounter.get() < 201);

        Connection timed = ServerHarness.db("inceptium_cloud");
        // timed is registered with a time out of 1 and must be closed by the controller within the
        // 2.5 second wait below. closed is registered under inceptium_cloud and s3gc, so the
        // lookup finds it while it is open.
        IncServer.controllerSQLConnection.addConnection(timed, 1, true, "inceptium_cloud", false, "s3gc");
        Connection closed = ServerHarness.db("inceptium_cloud");
        IncServer.controllerSQLConnection.addConnection(closed, 60, false, "inceptium_cloud", true, "s3gc");
        assertSame(closed, IncServer.controllerSQLConnection.findEverOpenConnectionONDB("inceptium_cloud", "s3gc"));
        // After closing it by hand, the controller must drop it within the wait, which the null
        // lookup checks.
        closed.close();
        Thread.sleep(2500);
        assertTrue(timed.isClosed());
        assertNull(IncServer.controllerSQLConnection.findEverOpenConnectionONDB("inceptium_cloud", "s3gc"));
    }

    static String connectionId(Connection cnn) throws Exception {
        // connection_id() gives the MySQL id of this session, the argument KILL needs to end it
        // from another connection.
        try (ResultSet rs = cnn.createStatement().executeQuery("select connection_id()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void aConnectionDroppedByTheDatabaseIsMadeAnewAndTheHeartbeatGoesOn() throws Exception {
        Connection dropped = ServerHarness.db("inceptium_cloud");
        IncServer.controllerSQLConnection.addConnection(dropped, 60, false, "inceptium_cloud", true, "s3drop");
        // A new connection obtained from the server's own utility; killing it alongside the
        // registered one checks that the heartbeat survives the loss.
        Connection watchdog = InceptiumSQLUtil.getNewCnnOnIncServer(false, 0, true);
        try (Connection cnn = ServerHarness.db("inceptium_cloud")) {
            cnn.createStatement().execute("kill " + connectionId(dropped));
            cnn.createStatement().execute("kill " + connectionId(watchdog));
        }
        // Time of the kills; the heartbeat must write a last_server_update later than this before
        // the wait limit of 15 runs out.
        long killed = System.currentTimeMillis();
        // Right after the kill the lookup must already return null, so a dead connection is not
        // handed out.
        assertNull(IncServer.controllerSQLConnection.findEverOpenConnectionONDB("inceptium_cloud", "s3drop"));
        RemoteSyncTest.waitFor(() -> Long.parseLong(RemoteSyncTest.query("inceptium_cloud",
                "select last_server_update from INWebServerInfo30 where server_code='T01'")) > killed, 15);
    }

    @Test
    void requestControllerAnswersEveryRequestType() throws Exception {
        // The argument array holds the ID, and the connection returned is on its catalog,
        // inc_super for super.
        Connection inc = (Connection) INBridge.containerINServerRequest.addNewRequest(INServerRequestType.SQLCONNECTION_EVER_OPENED, new String[]{"super"}, "").getReturnedObject();
        assertEquals("inc_super", inc.getCatalog());
        Connection scheduler = (Connection) INBridge.containerINServerRequest.addNewRequest(INServerRequestType.SQLCONNECTION_SHEDULER_EVER_OPENED, null, "s3sched").getReturnedObject();
        assertEquals("inceptium_cloud_scheduler", scheduler.getCatalog());
        // A second request with the same key s3sched must return the very same connection object,
        // not a new one.
        assertSame(scheduler, INBridge.containerINServerRequest.addNewRequest(INServerRequestType.SQLCONNECTION_SHEDULER_EVER_OPENED, null, "s3sched").getReturnedObject());

        // The arguments are the ID and a time out of "30", which comes back as 30000 ms on the
        // session; the session must also be registered in the web session controller under its own
        // id.
        INWebSession admin = (INWebSession) INBridge.containerINServerRequest.addNewRequest(INServerRequestType.NEW_INWEBSessionAdminUser, new String[]{"super", "30"}, "").getReturnedObject();
        assertEquals("admins", admin.getCurrentWebUser().getUser_profile());
        assertEquals(30000L, admin.getTimeout());
        assertSame(admin, INBridge.controllerWebSession.getSession(admin.getID_Session()));
        admin.close();
        // For an unknown ID a session object is still returned, but with no current user.
        assertNull(((INWebSession) INBridge.containerINServerRequest.addNewRequest(INServerRequestType.NEW_INWEBSessionAdminUser, new String[]{"s3none", "30"}, "").getReturnedObject()).getCurrentWebUser());
    }
}
