package com.inceptium.bridge.srvrequest;

/**
 * What a thread or a command asks of the request controller.
 */
public enum INServerRequestType {
    /**
     * Each constant names one request; renaming one changes its name() text.
     */
    SQLCONNECTION_EVER_OPENED, SQLCONNECTION_SHEDULER_EVER_OPENED, NEW_INWEBSessionAdminUser
}
