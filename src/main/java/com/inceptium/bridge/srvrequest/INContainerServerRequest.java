/*
 * Shared queue between request threads and the request controller. addNewRequest appends a request
 * under the lock and then polls until the request is marked performed or 30 seconds pass. The
 * controller is expected to take the same lock while it walks the list from getRequestList.
 */
package com.inceptium.bridge.srvrequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The requests waiting for the request controller.
 */
public class INContainerServerRequest {

    /**
     * Maximum time addNewRequest waits for a request to be performed: 30000 ms.
     */
    private static final long WAIT_MS = 30000;
    private final ReentrantLock lock = new ReentrantLock();
    private final List<INServerRequest> requestList = new ArrayList<>();

    /**
     * lock and unlock are exposed so the consumer can hold the same lock while reading or changing
     * the list.
     */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Returns the live list, not a copy; callers must hold the lock while using it.
     */
    public List<INServerRequest> getRequestList() {
        return requestList;
    }

    /**
     * queues the request and waits until the controller has performed it
     */
    public INServerRequest addNewRequest(INServerRequestType type, String[] parameter, String session) {
        INServerRequest request = new INServerRequest(type, parameter, session);
        lock();
        try {
            // Only the add is done under the lock. The wait below runs without it, so the
            // controller can take the lock and perform the request meanwhile.
            requestList.add(request);
        } finally {
            unlock();
        }
        // Polls every 20 ms until the request is performed or the deadline passes. The request is
        // returned either way, so callers must check isRequestPerformed.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!request.isRequestPerformed() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and stops waiting early.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Always marked removed here, whether or not it was performed. It is not taken out of the
        // list by this method.
        request.setRemoved(true);
        return request;
    }
}
