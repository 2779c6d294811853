/*
 * Keeps the server's tasks in one list guarded by the instance lock. getNewTask prunes old
 * entries, creates a task, stamps it with the user and ID of the calling web session, and appends
 * it. The lookups then search that same list by name, by task ID or by owner.
 */
package com.inceptium.bridge.webtask;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.task.INTask;
import com.inceptium.core.task.INTaskInterface;
import com.inceptium.core.websession.INWebSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks of the server, with the user and the ID of the session that started each.
 */
public class INContainerWebTask {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long KEEP_MS = 60L * 60 * 1000;
    private final List<INTask> tasks = new ArrayList<>();

    public synchronized INTask getNewTask(String sessionId, INTaskInterface work, String taskName) {
        // Drops tasks started more than KEEP_MS ago; a task whose time_start is still 0 is kept
        // however old, since the first test fails for it.
        tasks.removeIf(t -> t.getTime_start() > 0 && t.getTime_start() < System.currentTimeMillis() - KEEP_MS);
        INTask task = new INTask(taskName, work);
        INWebSession ws = INBridge.controllerWebSession.getSession(sessionId);
        // When no session matches sessionId, the owner is not set but the task is still added and
        // returned.
        if (ws != null) {
            task.setOwner(ws.getCurrentWebUserStr(), ws.getInceptiumID().getInceptiumID());
        }
        tasks.add(task);
        return task;
    }

    /**
     * @return the last task of that name, null if none
     */
    public synchronized INTask getTaskFromName(String name) {
        // Walks from the end so the most recently added task of that name wins over older ones.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).getName().equals(name)) {
                return tasks.get(i);
            }
        }
        return null;
    }

    public synchronized INWebTask getTaskFromID(String id) {
        for (INTask task : tasks) {
            if (task.getTaskID().equals(id)) {
                return task;
            }
        }
        return null;
    }

    public synchronized List<INWebTask> getTasks(String user, String inceptiumID) {
        List<INWebTask> list = new ArrayList<>();
        for (INTask task : tasks) {
            // User and ID are both compared ignoring case; a null argument matches no task.
            if (task.getUser().equalsIgnoreCase(user) && task.getInceptiumID().equalsIgnoreCase(inceptiumID)) {
                list.add(task);
            }
        }
        return list;
    }
}
