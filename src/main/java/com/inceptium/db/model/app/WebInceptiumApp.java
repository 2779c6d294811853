/*
 * Holds one store app row with its names, description and counters, its strings defaulting to
 * empty; linking rows find it by id_WebInceptiumApp.
 */
package com.inceptium.db.model.app;

import com.inceptium.db.model.INBaseRecord;

/**
 * An app of the store, as users see it.
 */
public class WebInceptiumApp extends INBaseRecord {

    /**
     * Key that AppsOfWebInceptiumID.id_WebInceptiumApp refers to.
     */
    private long id_WebInceptiumApp;
    private String canonicalName = "";
    private String appName = "";
    private String description = "";
    /**
     * Compared with 1 when the super ID lists its apps, and those rows are returned in place of
     * linked ones.
     */
    private int coreApp;
    private int numberOfNotification;

    public long getId_WebInceptiumApp() {
        return id_WebInceptiumApp;
    }

    public void setId_WebInceptiumApp(long id_WebInceptiumApp) {
        this.id_WebInceptiumApp = id_WebInceptiumApp;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCoreApp(int coreApp) {
        this.coreApp = coreApp;
    }

    public int getNumberOfNotification() {
        return numberOfNotification;
    }

    public void setNumberOfNotification(int numberOfNotification) {
        this.numberOfNotification = numberOfNotification;
    }
}
