package com.inceptium.db.model.messagge;

/**
 * Kinds of messages: a SECRET_AND_VOLATILE one keeps its text encrypted in a file and expires at its deadline.
 */
public enum WebMessageType {
    /**
     * message_type is compared with toString() of these names, so renaming a constant changes what
     * matches.
     */
    STANDARD, SECRET_AND_VOLATILE
}
