package com.inceptium.db.model.user;

/**
 * Kinds of users.
 */
public enum WebUserType {
    /**
     * The only constant. WebUsers keeps its type as a String (user_type), not as this enum.
     */
    USER
}
