package com.inceptium.util.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread that writes the lines it is given into a file, in order; close() waits until all are written.
 */
public class INLoggerControllerToFile extends Thread {

    private static final String END = "\u0000END";
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final File file;
    private final boolean append;

    public INLoggerControllerToFile(String name, File file, boolean append) {
        setName(name.isEmpty() ? "INLoggerControllerToFile" : name);
        this.file = file;
        this.append = append;
    }

    public void log(String text) {
        queue.add(text == null ? "null" : text);
    }

    public void close() {
        queue.add(END);
        try {
            join(10000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try (PrintWriter out = new PrintWriter(new FileWriter(file, append))) {
            String line;
            while (!(line = queue.take()).equals(END)) {
                out.println(line);
                out.flush();
            }
        } catch (IOException | InterruptedException ex) {
            System.err.println("INLoggerControllerToFile -> " + ex.getMessage());
        }
    }
}
