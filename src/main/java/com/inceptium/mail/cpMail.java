/*
 * Holds one mail: a recipient and sender fixed when it is built, a subject and body that can be
 * changed, and a ready flag that tells a spooler whether it may send the mail.
 */
package com.inceptium.mail;

/**
 * A mail: recipient, sender, subject and body.
 */
public class cpMail {

    /**
     * Both addresses are final and set only in the constructor, so changing either one means
     * building a new cpMail.
     */
    private final String mailTo;
    private final String mailFrom;
    private String mailSubject = "";
    private String mailBody = "";
    /**
     * Starts false, so a new mail is held back until readyToSend(true) is called, and that call
     * can be undone with false.
     */
    private boolean ready = false;

    public cpMail(String mailTo, String mailFrom) {
        this.mailTo = mailTo;
        this.mailFrom = mailFrom;
    }

    public String getMailTo() {
        return mailTo;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getMailBody() {
        return mailBody;
    }

    public void setMailBody(String mailBody) {
        this.mailBody = mailBody;
    }

    /**
     * @param ready true: the spooler may send it
     */
    public void readyToSend(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
