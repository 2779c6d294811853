/*
 * Turns mails into plain-text files in a spool folder. sentMessage builds a cpMail from an
 * INMessageMail, with a noreply sender at the ID, and marks it ready. addToSpool writes the
 * headers and body as one UTF-8 file.
 */
package com.inceptium.core.mail;

import com.inceptium.mail.cpMail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The mail spool: each mail is written as a file into the spool folder, where the mail sender takes it.
 */
public class INControllerMailSpooler {

    private final File spoolFolder;
    /**
     * Suffix that keeps apart two files created in the same millisecond.
     */
    private final AtomicLong counter = new AtomicLong();

    public INControllerMailSpooler(File spoolFolder) {
        this.spoolFolder = spoolFolder;
    }

    public void sentMessage(INMessageMail mail) {
        cpMail cp = new cpMail(mail.getTo(), "noreply@" + mail.getInceptiumID());
        cp.setMailSubject(mail.getSubject());
        cp.setMailBody(mail.getBody());
        cp.readyToSend(true);
        addToSpool(cp);
    }

    public void addToSpool(cpMail mail) {
        // Creates the folder on demand; if that fails, the write below fails and is reported.
        spoolFolder.mkdirs();
        // Ready mails end in .eml, others in .draft, e.g. mail_<millis>_3.eml.
        File file = new File(spoolFolder, "mail_" + System.currentTimeMillis() + "_" + counter.incrementAndGet() + (mail.isReady() ? ".eml" : ".draft"));
        String text = "To: " + mail.getMailTo() + "\r\nFrom: " + mail.getMailFrom() + "\r\nSubject: " + mail.getMailSubject()
                + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + mail.getMailBody() + "\r\n";
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // A write error is only printed; the mail is lost for this call.
            System.err.println("INControllerMailSpooler -> " + file + ": " + ex.getMessage());
        }
    }
}
