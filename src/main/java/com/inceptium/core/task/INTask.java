/*
 * Runs one unit of work on a daemon thread and watches it with a second daemon thread. start()
 * records the start time and marks the task running, and the worker marks it ended when Run
 * returns. The watcher waits up to the work's time limit and, if the worker is still alive, ends
 * the task and interrupts it. The status enum and the inherited currentStatus text are always
 * written together, under the object's lock, so readers see them in step.
 */
package com.inceptium.core.task;

import com.inceptium.bridge.webtask.INWebTask;

import java.util.UUID;

/**
 * A task: runs its INTaskInterface in its own thread, and is ended at getMaxTimeToRunInSecond at the latest.
 */
public class INTask extends INWebTask {

    private final transient INTaskInterface work;
    private transient Thread thread;
    private transient INTASK_STATUS status = INTASK_STATUS.TASK_WAIT;

    public INTask(String name, INTaskInterface work) {
        this.work = work;
        // A UUID without its four hyphens is 32 hex characters, so every id is 36 characters long
        // and starts with "TASK".
        this.taskID = "TASK" + UUID.randomUUID().toString().replace("-", "");
        this.taskName = name;
        this.currentStatus = status.toString();
    }

    public void setOwner(String user, String inceptiumID) {
        this.user = user;
        this.inceptiumID = inceptiumID;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getName() {
        return taskName;
    }

    public String getUser() {
        return user;
    }

    public String getInceptiumID() {
        return inceptiumID;
    }

    public long getTime_start() {
        return time_start;
    }

    public synchronized void start() {
        time_start = System.currentTimeMillis();
        setCurrentStatus(INTASK_STATUS.TASK_RUNNING);
        thread = new Thread(() -> {
            try {
                work.Run(this);
            } catch (RuntimeException ex) {
                // A runtime exception does not stop the status change below; it is only recorded
                // as the message.
                setCurrentMessage("task error -> " + ex);
            }
            setCurrentStatus(INTASK_STATUS.TASK_END);
        }, taskName.isEmpty() ? taskID : taskName);
        thread.setDaemon(true);
        thread.start();
        Thread watch = new Thread(() -> {
            try {
                // The limit is in seconds, so a limit of 30 gives join(30000); a limit of 0 gives
                // join(0), which waits with no limit.
                thread.join(1000L * work.getMaxTimeToRunInSecond());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            if (thread.isAlive()) {
                setCurrentMessage("task time out");
                setCurrentStatus(INTASK_STATUS.TASK_END);
                // Interrupting only stops work that checks for interruption, so the worker may
                // still run and later set TASK_END again.
                thread.interrupt();
            }
        }, taskID + "_timeout");
        watch.setDaemon(true);
        watch.start();
    }

    public synchronized void setCurrentStatus(INTASK_STATUS status) {
        this.status = status;
        this.currentStatus = status.toString();
    }

    public synchronized INTASK_STATUS getCurrentStatus() {
        return status;
    }

    public synchronized void setCurrentMessage(String message) {
        this.currentMessage = message;
    }

    public synchronized void setProgressValue(int value) {
        this.progressValue = value;
    }

    public synchronized void setProgressValue(int value, int max) {
        this.progressValue = value;
        this.progressMax = max;
    }
}
