/*
 * Checks that the server's scheduler thread runs the action of each due notification that is not
 * deleted, and records the outcome in actionPerformed. notification writes a notification and its
 * action into the scheduler database, naming by default S9Action, whose runs are counted in RUNS
 * by title. The tests then poll with waitFor and read actionPerformed through performed, where 1
 * marks a done action and 0 one not done.
 */
package calreno;

import static calreno.RemoteSyncTest.query;
import static calreno.RemoteSyncTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inceptium.core.scheduler.INNotification;
import com.inceptium.core.scheduler.INNotificationAction;
import com.inceptium.core.scheduler.action.INCalendarAbstractAction;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The INControllerScheduler thread runs the actions of the due unread notifications.
 */
public class SchedulerActionTest {

    /**
     * Written by the scheduler thread and read by the test thread, hence the concurrent map; each
     * test uses its own titles so their counts stay apart.
     */
    static final Map<String, Integer> RUNS = new ConcurrentHashMap<>();

    /**
     * counts its runs by notification title; for "s9retry" the first run fails
     */
    public static class S9Action extends INCalendarAbstractAction {

        @Override
        public boolean execute(INNotificationAction action, INNotification notification) {
            // merge stores 1 on the first run and adds one after that, returning the new count.
            int runs = RUNS.merge(notification.getTitle(), 1, Integer::sum);
            // false reports a failed run: for s9retry run 1 returns false and run 2 true, so the
            // retry test waits for exactly 2 runs.
            return !notification.getTitle().equals("s9retry") || runs > 1;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start();
    }

    /**
     * @return the id of the action of a new notification
     */
    static long notification(String title, long start, boolean deleted) throws Exception {
        return notification(title, start, deleted, S9Action.class.getName());
    }

    static long notification(String title, long start, boolean deleted, String actionClass) throws Exception {
        try (Connection cnn = ServerHarness.db("inceptium_cloud_scheduler")) {
            INNotification n = new INNotification();
            n.setSql_connection(cnn);
            n.setTitle(title);
            n.setStart_Date(start);
            n.addToDB();
            // The soft delete happens before the action is added, so the action belongs to an
            // already deleted notification.
            if (deleted) {
                n.deleteRecordSoft();
            }
            INNotificationAction a = new INNotificationAction();
            a.setSql_connection(cnn);
            // The action is tied to the key that addToDB gave the notification.
            a.setId_INNotification(n.getId_INNotification());
            a.setActionCommandClass(actionClass);
            a.addToDB();
            return a.getId_INNotificationAction();
        }
    }

    static String performed(long action) throws Exception {
        return query("inceptium_cloud_scheduler", "select actionPerformed from INNotificationAction where id_INNotificationAction=" + action);
    }

    @Test
    void aDueNotificationRunsItsActionOnce() throws Exception {
        // A start one second in the past makes the notification due at once.
        long action = notification("s9due", System.currentTimeMillis() - 1000, false);
        waitFor(() -> RUNS.containsKey("s9due") && performed(action).equals("1"), 20);
        // The six second pause lets later scheduler passes run; the count staying 1 shows a
        // performed action is not run again.
        Thread.sleep(6000);
        assertEquals(1, RUNS.get("s9due"));
    }

    @Test
    void aFailedActionRunsAgainAndNotDueOrDeletedNotificationsRunNothing() throws Exception {
        // Due only in an hour, so it must not run during the test.
        long later = notification("s9later", System.currentTimeMillis() + 3600000, false);
        long deleted = notification("s9deleted", System.currentTimeMillis() - 1000, true);
        long retry = notification("s9retry", System.currentTimeMillis() - 1000, false);
        // Waits up to 30 seconds because the failed run must be followed by a second run in a
        // later pass.
        waitFor(() -> RUNS.getOrDefault("s9retry", 0) == 2 && performed(retry).equals("1"), 30);
        assertEquals(null, RUNS.get("s9later"));
        assertEquals(null, RUNS.get("s9deleted"));
        assertEquals("0", performed(later));
        assertEquals("0", performed(deleted));
    }

    @Test
    void anActionWhoseClassIsMissingIsNotMarkedPerformed() throws Exception {
        // The class name resolves to no class; this notification is due before s9after.
        long missing = notification("s9missing", System.currentTimeMillis() - 2000, false, "no.such.Action");
        notification("s9after", System.currentTimeMillis() - 1000, false);
        // s9after running shows the thread went on past the missing class.
        waitFor(() -> RUNS.containsKey("s9after"), 20);
        waitFor(() -> performed(missing).equals("0"), 10);
        try (Connection cnn = ServerHarness.db("inceptium_cloud_scheduler")) {
            // Marking the notification deleted keeps later passes from picking up its action
            // again.
            cnn.createStatement().execute("update INNotification set record_deleted=1 where title='s9missing'");
        }
    }
}
