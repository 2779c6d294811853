package com.inceptium.core.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app classes registered at start.
 */
public class INContainerInceptiumAppClass {

    /**
     * Keyed by canonical name. LinkedHashMap keeps registration order for getApps.
     */
    private final Map<String, Class> apps = new LinkedHashMap<>();

    public synchronized void addApp(Class appClass) {
        // A second class with the same canonical name replaces the first but keeps its place in
        // the order.
        apps.put(appClass.getCanonicalName(), appClass);
    }

    /**
     * @return the app class, null if it is not registered
     */
    public synchronized Class getAppFromCanonicalName(String canonicalName) {
        return apps.get(canonicalName);
    }

    /**
     * @return the registered app classes, in the order they were added
     */
    public synchronized List<Class> getApps() {
        return new ArrayList<>(apps.values());
    }

    public synchronized boolean findAppFromCanonicalName(String canonicalName) {
        return apps.containsKey(canonicalName);
    }

    /**
     * @return a new instance of the app, null if it is not registered
     */
    public InceptiumApp getNewIstanceFromCanonicalName(String canonicalName) {
        Class app = getAppFromCanonicalName(canonicalName);
        try {
            // The class needs a no-arg constructor. Reflection failures are logged with the name
            // and give null.
            return app == null ? null : (InceptiumApp) app.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger(INContainerInceptiumAppClass.class.getName()).log(Level.SEVERE, canonicalName, ex);
            return null;
        }
    }
}
