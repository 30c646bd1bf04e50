package com.solvilio.cmbsdk.interfaces;

/**
 * Receives the SDK's log messages and the traffic of its connections.
 */
public interface Logger {

    boolean isEnabled();

    void log(String tag, String message);

    void log(String tag, String message, Throwable throwable);

    /**
     * Logs len bytes of buf from off, sent or received on the session sessionId.
     */
    void logTraffic(int sessionId, boolean received, byte[] buf, int off, int len);

    /**
     * Returns a new session id for each opened connection.
     */
    int getNextUniqueSessionId();
}
