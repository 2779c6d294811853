package com.inceptium.util.log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the logs of the server: one file a name under the log folder, grouped by folder.
 */
public class INControllerFactoryLog {

    private final File logFolder;
    private final List<INFactoryLog> logs = new ArrayList<>();

    public INControllerFactoryLog(File logFolder) {
        this.logFolder = logFolder;
    }

    /**
     * @param keepDays days after which the file is started anew
     */
    public synchronized INFactoryLog getNewFactoryLog(long keepDays, String group, String name) {
        // Each call makes a new log with verbose off, even for a group and name already handed
        // out. The file is logFolder/group/name.log.
        INFactoryLog log = new INFactoryLog(new File(new File(logFolder, group), name + ".log"), keepDays, false);
        logs.add(log);
        return log;
    }

    /**
     * Closes every log handed out so far and forgets them. Later calls start a new list.
     */
    public synchronized void close() {
        for (INFactoryLog log : logs) {
            log.close();
        }
        logs.clear();
    }
}
