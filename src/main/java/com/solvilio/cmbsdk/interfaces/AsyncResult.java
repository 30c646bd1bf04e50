package com.solvilio.cmbsdk.interfaces;

import com.solvilio.cmbsdk.DmccResponse;

import java.util.concurrent.TimeoutException;

/**
 * The pending response of a command sent to a reader.
 */
public interface AsyncResult {

    /**
     * Waits for the response.
     */
    DmccResponse get() throws InterruptedException;

    /**
     * Waits at most timeout ms for the response.
     */
    DmccResponse get(long timeout) throws InterruptedException, TimeoutException;

    boolean isCompleted();
}
