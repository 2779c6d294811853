/*
 * Writes text for a web session into one file under the data storage folder of the session's
 * Inceptium ID. Each store gets a random id of 32 hex characters when it is built. The path is
 * fixed in the constructor. write creates any missing folders, replaces the file's content, and
 * returns errors as text instead of throwing them.
 */
package com.inceptium.webfilestore;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.websession.INWebSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A file of a web session that a client fills through its id: under
 * dataStoragePath/IDStorage/&lt;ID&gt;/WebFileStore/&lt;boxPosition&gt;/&lt;fileName&gt;.
 */
public class WebFileStore {

    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final File file;

    public WebFileStore(INWebSession ws, String boxPosition, String fileName) {
        File box = new File(new File(new File(new File(INBridge.dataStoragePath, "IDStorage"), ws.getInceptiumID().getInceptiumID()), "WebFileStore"),
                new File(boxPosition == null ? "" : boxPosition).getName());
        // Only the last name of fileName is kept, so "sub/a.txt" gives "a.txt". A null or empty
        // name falls back to the id.
        this.file = new File(box, new File(fileName == null || fileName.isEmpty() ? id : fileName).getName());
    }

    public String getId() {
        return id;
    }

    public String getIdWebStoreAndFulPathName() {
        return id + "::" + file.getAbsoluteFile().toPath().normalize();
    }

    /**
     * writes data into the file of the store
     *
     * @return what was done
     */
    public String write(String data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
            return "data written to " + file.getName();
        } catch (IOException ex) {
            return "error writing " + file.getName() + " -> " + ex.getMessage();
        }
    }
}
