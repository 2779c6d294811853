package com.inceptium.core;

/**
 * An object of the platform with an id and a description.
 */
public abstract class INObject {

    /**
     * Subclasses return a fixed id, as IncAppGuest returns "INGuest".
     */
    public abstract String getObjectID();

    public abstract String getObjectDescription();
}
