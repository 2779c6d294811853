package com.inceptium.core.task;

/**
 * States of a task.
 */
public enum INTASK_STATUS {
    /**
     * INTask sets RUNNING at start, and END when the work returns or times out.
     */
    TASK_WAIT, TASK_RUNNING, TASK_END
}
