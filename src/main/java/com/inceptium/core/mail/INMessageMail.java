/*
 * Immutable value object with subject, body, recipient and sending ID; INControllerMailSpooler
 * reads it to build the spooled mail, putting the ID after "noreply@" in the sender.
 */
package com.inceptium.core.mail;

/**
 * A mail that an Inceptium ID sends to a user.
 */
public class INMessageMail {

    private final String subject;
    private final String body;
    private final String to;
    private final String inceptiumID;

    public INMessageMail(String subject, String body, String to, String inceptiumID) {
        this.subject = subject;
        this.body = body;
        this.to = to;
        this.inceptiumID = inceptiumID;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getTo() {
        return to;
    }

    public String getInceptiumID() {
        return inceptiumID;
    }
}
