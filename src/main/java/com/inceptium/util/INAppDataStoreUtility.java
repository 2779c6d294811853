package com.inceptium.util;

import com.inceptium.bridge.INBridge;
import com.inceptium.core.io.INAreaContext;
import com.inceptium.core.localstorage.INLocalStorage;
import com.inceptium.core.websession.INWebSession;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Where the files of the apps are: under dataStoragePath/IDStorage/&lt;ID&gt;/AppData/&lt;AREA&gt;/&lt;app&gt;/upload, or, when
 * the admin settings of the ID name an SMB server (smb_server_for_data_store, an smb:// URL), under
 * &lt;smb_server_for_data_store&gt;/AppData/&lt;AREA&gt;/&lt;app&gt;/upload, where /download_file reads them.
 */
public class INAppDataStoreUtility {

    private static final String ADMIN_APP = "com.coreadmin.IncAppAdminSettings";

    public static String getDataUploadPath(Class app, String inceptiumID) {
        // Without a session there is no SMB lookup, so this is always a local path in the PRIVATE
        // area with no subclass folder.
        return getDataUploadPath(app, null, INAreaContext.PRIVATE, inceptiumID, "");
    }

    public static String getDataUploadPath(Class app, Class subClass, INAreaContext area, INWebSession web_session) {
        return getDataUploadPath(app, subClass, area, web_session.getInceptiumID().getInceptiumID(), smbServer(web_session.getCnn_sql()));
    }

    private static String getDataUploadPath(Class app, Class subClass, INAreaContext area, String inceptiumID, String smbServer) {
        // The area is added through its toString. Example: app com.a.App with no subclass gives
        // "AppData/<area>/com.a.App/upload".
        String path = "AppData/" + area + "/" + app.getCanonicalName() + "/upload" + (subClass == null ? "" : "/" + subClass.getCanonicalName());
        // Example: ID "X1" gives <dataStoragePath>/IDStorage/X1/AppData/... with platform
        // separators. An SMB path is joined with "/".
        return smbServer.isEmpty() ? new File(INBridge.dataStoragePath, "IDStorage/" + inceptiumID + "/" + path).getPath() : smbServer + "/" + path;
    }

    /**
     * @return true when folder/name stays inside folder (no ".." leads out of it)
     */
    public static boolean isInFolder(String folder, String name) {
        // Compares whole name elements after normalizing. Example: with folder "/d/up", "a/b"
        // gives true and "a/../../x" gives false (it resolves to "/d/x"). "/d/upload2" does not
        // count as inside "/d/up".
        return new File(folder + "/" + name).toPath().normalize().startsWith(new File(folder).toPath().normalize());
    }

    /**
     * makes the folders of the upload path with the prefix
     *
     * @return the upload path (an "smb://" one on the SMB server)
     * @throws IOException when the prefix leads out of the upload path
     */
    public static String create_directories_in_upload(Class app, Class subClass, String prefix, INAreaContext area, INWebSession web_session) throws IOException {
        String path = getDataUploadPath(app, subClass, area, web_session);
        // Checked before anything is created, so a bad prefix makes no folder.
        if (!isInFolder(path, prefix)) {
            throw new IOException("Invalid upload prefix: " + prefix);
        }
        if (!path.startsWith("smb://")) {
            new File(path + "/" + prefix).mkdirs();
        } else {
            // jcifs treats a URL as a directory only when it ends with "/".
            new jcifs.smb.SmbFile(path + "/" + prefix + "/", getSMBAutentication(web_session)).mkdirs();
        }
        return path;
    }

    private static String smbServer(Connection cnn) {
        // A null connection means no SMB server, so files stay local.
        return cnn == null ? "" : INLocalStorage.getNewInstance(ADMIN_APP, cnn).getValue("smb_server_for_data_store");
    }

    public static NtlmPasswordAuthentication getSMBAutentication(INWebSession web_session) {
        return getSMBAutentication(web_session.getCnn_sql());
    }

    /**
     * @return the SMB credentials of the ID's admin settings, null when they name no SMB server (local files)
     */
    public static NtlmPasswordAuthentication getSMBAutentication(Connection cnn) {
        if (smbServer(cnn).isEmpty()) {
            return null;
        }
        // The credentials come from the same admin settings that named the SMB server.
        INLocalStorage storage = INLocalStorage.getNewInstance(ADMIN_APP, cnn);
        return new NtlmPasswordAuthentication(storage.getValue("smb_domain"), storage.getValue("smb_user"), storage.getValue("smb_password"));
    }
}
