/*
 * Holds as protected fields what a client reads of a task, for subclasses to fill: empty texts,
 * progress out of 100 and time_start 0 by default.
 */
package com.inceptium.bridge.webtask;

/**
 * What a client reads of a task.
 */
public class INWebTask {

    protected String taskID = "";
    protected String taskName = "";
    protected String user = "";
    protected String inceptiumID = "";
    protected String currentStatus = "";
    protected String currentMessage = "";
    protected int progressValue = 0;
    protected int progressMax = 100;
    protected long time_start = 0;
}
