package com.inceptium.util;

/**
 * Tests on classes.
 */
public class INClassUtility {

    public static INClassUtility getNewInstance() {
        return new INClassUtility();
    }

    /**
     * @return true when cls is base or one of its subclasses
     */
    public boolean findClass(Class cls, Class base) {
        // A null cls gives false, but base must not be null.
        return cls != null && base.isAssignableFrom(cls);
    }
}
