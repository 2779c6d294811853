package com.inceptium.core.task;

/**
 * The work of a task.
 */
public interface INTaskInterface {

    /**
     * Runs on the task's own thread, which is interrupted once the time limit passes.
     */
    void Run(INTask task);

    /**
     * @return the time after which the task is ended
     */
    int getMaxTimeToRunInSecond();
}
