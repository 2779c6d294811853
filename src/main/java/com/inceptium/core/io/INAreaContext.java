package com.inceptium.core.io;

/**
 * Where the data of an app are: private to the ID's users or public.
 */
public enum INAreaContext {
    /**
     * ordinal() follows declaration order: PRIVATE is 0, PUBLIC is 1.
     */
    PRIVATE, PUBLIC
}
