/*
 * In-memory token for an ID: a random UUID without hyphens (32 hex characters), with an expiry
 * fixed at construction from the given duration.
 */
package com.inceptium.core.security;

import java.util.UUID;

/**
 * A token of an Inceptium ID that lives a given time.
 */
public class INToken {

    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final String inceptiumID;
    private final long time_expire;

    public INToken(String inceptiumID, long durationMs) {
        this.inceptiumID = inceptiumID;
        this.time_expire = System.currentTimeMillis() + durationMs;
    }

    public String getToken() {
        return token;
    }

    public String getInceptiumID() {
        return inceptiumID;
    }

    public boolean isExpired() {
        // Still valid at exactly time_expire; it expires only once the clock passes that instant.
        return System.currentTimeMillis() > time_expire;
    }
}
