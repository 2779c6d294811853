package com.inceptium.util.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of a group of operations: each line goes to its file (and to the console in verbose mode).
 */
public class INFactoryLog {

    /**
     * the time at the start of each line, read back from the first line by started()
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final File file;
    private final long keepDays;
    private Connection cnnfactory;
    private String classCreator = "";
    private String user = "";
    private boolean verboseMode = false;

    public INFactoryLog(File file, long keepDays, boolean verboseMode) {
        this.file = file;
        this.keepDays = keepDays;
        this.verboseMode = verboseMode;
        // The folder is made here so that the first write can open the file.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
    }

    public void setCnnfactory(Connection cnnfactory) {
        this.cnnfactory = cnnfactory;
    }

    public void setClassCreator(Class creator, String user) {
        this.classCreator = creator.getSimpleName();
        this.user = user;
    }

    public void setVerboseMode(boolean verboseMode) {
        this.verboseMode = verboseMode;
    }

    public void log(String text) {
        log(INSingleLogLevel.INFO, text);
    }

    /**
     * This verbose overrides verboseMode for this one line only.
     */
    public void log(String text, boolean verbose) {
        write(INSingleLogLevel.INFO, text, verbose);
    }

    public void log(Object value) {
        log(String.valueOf(value));
    }

    public void log(INSingleLogLevel level, String text) {
        write(level, text, verboseMode);
    }

    private synchronized void write(INSingleLogLevel level, String text, boolean verbose) {
        // A new SimpleDateFormat is made for each line, since one instance can't be shared between
        // threads. A line reads "time LEVEL [Creator/user] text".
        String line = new SimpleDateFormat(TIME_FORMAT).format(new Date()) + " " + level + " "
                + (classCreator.isEmpty() ? "" : "[" + classCreator + (user.isEmpty() ? "" : "/" + user) + "] ") + text;
        if (verbose) {
            System.out.println(line);
        }
        // The file is started anew once its first line is older than keepDays; 7 days is
        // 604,800,000 ms. A keepDays of 0 or less never deletes. This check reads the first line
        // on every write.
        if (file.exists() && keepDays > 0 && started() < System.currentTimeMillis() - keepDays * 1000L * 60 * 60 * 24) {
            file.delete();
        }
        // Opened in append mode for each line, so the file is not held open between lines. When it
        // can't be written, the line goes to the error console.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(line);
        } catch (IOException ex) {
            System.err.println(line);
        }
    }

    /**
     * @return the time of the first line of the file (when it was started), its last change when that can't be read
     */
    private long started() {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            // parse reads only the time at the start of the line and ignores the rest. An empty
            // file gives "null", which fails to parse and falls back to the last change.
            return new SimpleDateFormat(TIME_FORMAT).parse(String.valueOf(in.readLine())).getTime();
        } catch (IOException | ParseException ex) {
            return file.lastModified();
        }
    }

    public void close() {
        cnnfactory = null;
    }
}
