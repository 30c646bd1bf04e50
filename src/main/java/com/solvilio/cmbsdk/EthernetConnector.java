/*
 * Provides AbstractSystemConnector's stream hooks over a TCP socket to one address and port, with
 * port 23 when none is given. openStream connects within a timeout and returns the elapsed
 * milliseconds. readStream reads under a per-call socket timeout and reports 0 for a timeout and
 * -1 for failure or a Closed connector. writeStream writes straight to the socket output, and
 * closeStream releases the streams and then the socket.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class EthernetConnector extends AbstractSystemConnector {

    private InetAddress address;
    private int port;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    EthernetConnector(final InetAddress address) {
        this(address, 23);
    }

    EthernetConnector(final InetAddress address, final int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    protected int openStream(final int timeoutMS) throws IOException {
        final long startTime = System.currentTimeMillis();
        socket = new Socket();
        // Connect waits up to timeoutMS and throws IOException on failure; the socket field is
        // already set, so closeStream can still close it.
        socket.connect(new InetSocketAddress(address, port), timeoutMS);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        // The elapsed time is truncated to int milliseconds.
        final int timeTaken = (int)(System.currentTimeMillis() - startTime);
        log("EthernetConnector.connectImpl",
                String.format("TCP connection opened to %s:%d",
                        address.toString(),
                        port));

        return timeTaken;
    }

    @Override
    protected void closeStream() throws IOException {
        // Each field is nulled after closing, so calling closeStream again does nothing.
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }

        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    protected int readStream(final byte[] buffer, final int offset, final int maxBytes, final int timeoutMS) {
        log("EthernetConnector.readImpl", "Reading with timeout" + timeoutMS + "...");

        try {
            // The timeout applies to this read only; the finally block sets it back to 0, meaning
            // no timeout.
            socket.setSoTimeout(timeoutMS);
            // A -1 from read at end of stream passes through unchanged.
            return inputStream.read(buffer, offset, maxBytes);
        }
        catch (InterruptedIOException e1) {     // timeout
            // Timeouts arrive as InterruptedIOException; 0 means no data yet, but a Closed
            // connector returns -1 instead.
            if (state == SystemConnectorState.Closed) // communication was cancelled
                return -1;

            // ignore the exception
            log("EthernetConnector.readImpl", "Operation timed out.");
            return 0;
        }
        catch (Exception e) {   // connection lost or otherwise unusable
            if (state != SystemConnectorState.Closed)
                log("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());
            return -1;
        }
        finally {
            try {
                socket.setSoTimeout(0);
            } catch (Exception ignored) {
                // ignore
            }
        }
    }

    @Override
    protected void writeStream(final byte[] buffer, final int offset, final int length)
                                throws IOException {
        outputStream.write(buffer, offset, length);
    }
}
