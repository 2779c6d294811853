/*
 * Keeps every (app, record class) pair in one list behind the instance lock. addClass appends
 * without checking for duplicates, getClasses filters by app, and getClassForCanonicalName
 * searches across all apps.
 */
package com.inceptium.core.classloaderapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The record classes of each registered app.
 */
public class INContainerINBaseRecordClass {

    private final List<INClassDef> classes = new ArrayList<>();

    public synchronized void addClass(Class appClass, Class recordClass) {
        classes.add(new INClassDef(appClass, recordClass));
    }

    public synchronized List<INClassDef> getClasses(Class appClass) {
        List<INClassDef> list = new ArrayList<>();
        for (INClassDef def : classes) {
            // Apps are compared by identity, so an equal-named class from another class loader
            // does not match.
            if (def.getAppClass() == appClass) {
                list.add(def);
            }
        }
        return list;
    }

    /**
     * @return the record class, null if no app has it
     */
    public synchronized Class getClassForCanonicalName(String canonicalName) {
        // The first match in insertion order wins when two apps registered classes with the same
        // canonical name.
        for (INClassDef def : classes) {
            if (def.getClassInContainer().getCanonicalName().equals(canonicalName)) {
                return def.getClassInContainer();
            }
        }
        return null;
    }
}
