/*
 * Maps one row linking an Inceptium ID to a store app through id_WebInceptiumApp, and loads that
 * app lazily on first request; WebInceptiumID reads the rows of its ID and turns them into apps.
 */
package com.inceptium.db.model.app;

import com.inceptium.core.classtodb.INFactoryRecords;

import com.inceptium.db.model.INBaseRecord;

/**
 * An app given to an Inceptium ID.
 */
public class AppsOfWebInceptiumID extends INBaseRecord {

    private long id_AppsOfWebInceptiumID;
    private String inceptiumID = "";
    private long id_WebInceptiumApp;
    private boolean hideApp;
    /**
     * Transient, so Java serialization skips this cache of the loaded app.
     */
    private transient WebInceptiumApp webInceptiumApp;

    public String getInceptiumID() {
        return inceptiumID;
    }

    public void setInceptiumID(String inceptiumID) {
        this.inceptiumID = inceptiumID;
    }

    public long getId_WebInceptiumApp() {
        return id_WebInceptiumApp;
    }

    public void setId_WebInceptiumApp(long id_WebInceptiumApp) {
        this.id_WebInceptiumApp = id_WebInceptiumApp;
    }

    public boolean isHideApp() {
        return hideApp;
    }

    /**
     * @return the app of the store this row names, read once (null if there is none)
     */
    public WebInceptiumApp getWebInceptiumApp() {
        // A null cache means not loaded yet or not found, so a missing row or a failed read is
        // queried again on the next call.
        if (webInceptiumApp == null) {
            try {
                webInceptiumApp = (WebInceptiumApp) INFactoryRecords.getNewIstance(cnn()).getSingleRecordObject(cnn(), WebInceptiumApp.class, "id_WebInceptiumApp", id_WebInceptiumApp);
            } catch (java.sql.SQLException ex) {
                return null;
            }
        }
        return webInceptiumApp;
    }
}
