/*
 * Pairs a record class with the app class that registered it; both fields are final, so a
 * definition never changes once built.
 */
package com.inceptium.core.classloaderapi;

/**
 * A record class registered for an app.
 */
public class INClassDef {

    private final Class classInContainer;
    private final Class appClass;

    /**
     * Arguments come app class first, record class second.
     */
    public INClassDef(Class appClass, Class classInContainer) {
        this.appClass = appClass;
        this.classInContainer = classInContainer;
    }

    public Class getClassInContainer() {
        return classInContainer;
    }

    public Class getAppClass() {
        return appClass;
    }
}
