/*
 * Carries one request from a waiting thread to the request controller and carries the answer back.
 * The controller writes the result and sets the performed flag. The waiting thread polls that
 * flag, then reads the result and marks the request removed.
 */
package com.inceptium.bridge.srvrequest;

/**
 * A request to the request controller: what is asked, its parameters and, once performed, its result.
 */
public class INServerRequest {

    private final INServerRequestType request;
    private final String[] parameter;
    private final String session;
    /**
     * The volatile fields let one thread see the writes made by another without locking. The
     * result should be set before requestPerformed, so a waiter that sees the flag also sees the
     * result.
     */
    private volatile Object returnedObject;
    private volatile boolean requestPerformed = false;
    private volatile boolean removed = false;

    public INServerRequest(INServerRequestType request, String[] parameter, String session) {
        this.request = request;
        // A null parameter array becomes an empty one, so readers never get null.
        this.parameter = parameter == null ? new String[0] : parameter;
        this.session = session;
    }

    public INServerRequestType getRequest() {
        return request;
    }

    public String[] getParameter() {
        return parameter;
    }

    public String getSession() {
        return session;
    }

    public Object getReturnedObject() {
        return returnedObject;
    }

    public void setReturnedObject(Object returnedObject) {
        this.returnedObject = returnedObject;
    }

    public boolean isRequestPerformed() {
        return requestPerformed;
    }

    public void setRequestPerformed(boolean requestPerformed) {
        this.requestPerformed = requestPerformed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
