/*
 * Authorizes a login by loading the ID record by its inceptiumID column, asking it for the named
 * user, and comparing the stored password with the SHA-256 text of the given one.
 */
package com.inceptium.core.security;

import com.inceptium.core.classtodb.INFactoryRecords;
import com.inceptium.core.security.crypto.cpSHA;
import com.inceptium.db.model.inceptiumid.WebInceptiumID;
import com.inceptium.db.model.user.WebUsers;

import java.sql.Connection;

/**
 * Checks a login: the user of the ID whose stored SHA-256 is the one of the password.
 */
public class INConvalidAuth {

    public boolean isAuthorized(String inceptiumID, String user, String password, Connection cnn) {
        // Any null argument is a refusal, not an exception.
        if (inceptiumID == null || user == null || password == null || cnn == null) {
            return false;
        }
        WebInceptiumID incID = (WebInceptiumID) INFactoryRecords.getNewIstance(cnn).getSingleRecordObject(cnn, WebInceptiumID.class, "inceptiumID", inceptiumID);
        if (incID == null) {
            return false;
        }
        WebUsers us = incID._getWebUser(user);
        // An unknown user is a refusal; the comparison is exact, so the stored value must be in
        // the text form cpSHA produces.
        return us != null && us.getPassword().equals(cpSHA.getSHAString(password, "SHA-256"));
    }
}
