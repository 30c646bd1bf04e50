/*
 * Base for connectors that talk to a reader over a byte stream: subclasses supply the raw open,
 * close, read and write, while this class runs the connection life cycle around them. open() opens
 * the stream, performs a text login, then creates a single-threaded writer executor and starts a
 * reader thread that forwards each received block as a READ message. The shared lock serialises
 * state changes, the whole open sequence, WriteTask writes and the hand-off of read data. close()
 * tears down by queuing a DisconnectTask behind pending writes. Messages reach the app through the
 * ConnectorMessageSender set with setConnectionHandler.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.BTDeviceNotPairedException;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.cmbsdk.exceptions.NoAccessoryDeviceException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A base connector that handles all messages and basic operations
 * for any type of communication. Subclasses provide the stream
 * operations (open, close, read and write).
 */
abstract class AbstractSystemConnector implements SystemConnector, Application.ActivityLifecycleCallbacks {

    /**
     * Guards state changes: open() holds it for the whole connect and login, close() and
     * DisconnectTask take it to change state, WriteTask holds it while writing and the reader
     * thread while handing on data, so a close() made during open() waits until open() finishes.
     */
    protected final Object lock = new Object();
    /**
     * Created and started by a successful open(); stopped and cleared by DisconnectTask.
     */
    private ReaderTask readerTask;
    /**
     * A new single-thread executor is made per successful open(), so queued tasks run one at a
     * time in submission order; close() shuts it down.
     */
    protected ExecutorService writerExecutor;
    private ConnectorMessageSender connectionHandler;
    protected Logger logger;

    /**
     * Starts at the epoch and is set on a successful login and on every read that returns data.
     */
    private Date lastOperationTime = new Date(0);

    protected volatile SystemConnectorState state = SystemConnectorState.Closed;

    /**
     * Tags traffic log entries; taken from the logger on each open() or, with no logger,
     * incremented by one.
     */
    protected int sessionId = 0;

    /**
     * Returns the time spent opening, in the same unit as timeout; open() subtracts it to get what
     * is left for login.
     */
    protected abstract int openStream(int timeout) throws BTDeviceNotPairedException, CameraPermissionException, NoAccessoryDeviceException,
            IOException;

    protected abstract void closeStream() throws MXConnectException, IOException;

    /**
     * Callers treat a positive result as a byte count, 0 as nothing received and -1 as the end of
     * the stream.
     */
    protected abstract int readStream(byte[] readBuffer, int readBufferOffset, int readBufferLength, int timeout);

    protected abstract void writeStream(byte[] writeBuffer, int writeOffset, int writeLength) throws IOException, InterruptedException;

    /**
     * Cleared by each open(); while set, WriteTask skips its write and the reader thread stops
     * instead of passing data on.
     */
    protected volatile AtomicBoolean abortRequested = new AtomicBoolean(false);

    /**
     * Sends the username, the password and a SET DATA.RESULT-TYPE 0 command, each ending in CRLF,
     * then reads the reply until the deadline. A timeout of 0 means no limit; each read waits at
     * most 5000 ms, and a read of -1 ends the login with false. A failed username write is thrown
     * as an IOException.
     */
    protected boolean login(String username,String password,int timeout) throws IOException {
        byte[] buffer = new byte[1024];
        StringBuilder reply = new StringBuilder();

        try {
            String line = username + "\r\n";
            writeString(line);
        } catch (Exception ex) {
            throw new IOException("Failed to write to stream", ex);
        }


        try {
            String line = password + "\r\n";
            writeString(line);
            String line2 = "||;1>SET DATA.RESULT-TYPE 0\r\n";
            writeString(line2);
        } catch (Exception ex) {
        }

        // If opening used more than the whole timeout, loginTimeout is negative, the deadline is
        // already past, the loop is skipped and false is returned.
        Date endLoginTime = new Date(new Date().getTime() + timeout);
        while(timeout==0 || (endLoginTime.getTime() - new Date().getTime()) > 0) {
            int bytesRead = read(buffer,0,1024,5000);
            // Nothing arrived within 5000 ms; keep waiting until the deadline.
            if (bytesRead == 0)
                continue;
            if (bytesRead == -1)
                return false;
            for (int i = 0; i < bytesRead; i++) {
                // Each byte becomes one char, so the reply is read as single-byte text.
                reply.append((char)buffer[i]);
                // The first complete line decides: a line containing "Login failed" gives false,
                // while one containing "Login succeeded", or any other line, gives true.
                if (buffer[i] == '\n') {
                    if (reply.toString().contains("Login failed"))
                        return false;
                    if (reply.toString().contains("Login succeeded")) {
                        for (int j = i; j < bytesRead;j++) {
                            if (buffer[j] == '\n')
                                return true;
                        }
                        while(timeout==0 || (endLoginTime.getTime() - new Date().getTime()) > 0) {
                            bytesRead = read(buffer,0,1024,5000);
                            if (bytesRead == 0)
                                continue;
                            if (bytesRead == 1) {
                                for (int j = 0; j < bytesRead;j++) {
                                    if (buffer[j] == '\n')
                                        return true;
                                }
                            } else
                                return false;
                        }
                        continue;

                    } else {
                        return true;
                    }
                }
            }
        }
        // Reached when the deadline passes before a full line arrives.
        return false;
    }

    /**
     * Closes the active connection associated with this connector.
     *
     * This method should always be called after finishing operation
     * with the system.
     *
     * @see SystemConnectorState
     */
    @Override
    public void close() {

        // Read before the lock is taken, because the branch below must see the state as it was,
        // not the Closing value set next.
        SystemConnectorState localState = state;

        synchronized (lock) {

            // DisconnectTask acts only while it finds this state.
            state = SystemConnectorState.Closing;

            log("Connector.disconnect", "Disconnecting...");
        }

        // only an open or opening connection has to be torn down on the writer executor
        if( localState == SystemConnectorState.Closing) {
            // A teardown already under way finishes the close and sets Closed.
        } else if( !(localState == SystemConnectorState.Open || localState == SystemConnectorState.Opening))
        {
            // A connector that was never opened, or is already closed, goes straight to Closed
            // without touching the stream.
            state = SystemConnectorState.Closed;
        } else if( writerExecutor != null && !writerExecutor.isShutdown()) {

            try {
                // The executor is single-threaded, so writes queued before this task run first and
                // the stream is closed after them; a rejected submission is ignored.
                writerExecutor.execute(new DisconnectTask());
            } catch (RejectedExecutionException ignored) {}

            // Already queued tasks, DisconnectTask included, still run; new submissions are
            // refused.
            writerExecutor.shutdown();

            try {
                // Waits at most 4900 ms; if the teardown takes longer, close() returns while the
                // state may still be Closing.
                writerExecutor.awaitTermination(4900, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // we can ignore it, disconnect will be done anyway
            }
        }

        log("Connector.disconnect", "Disconnection succeeded.");
    }

    /**
     * Passes desired log-message to any defined external Logger.
     *
     * @param tag
     * @param message
     */
    protected void log(String tag, String message) {
        if(logger != null && logger.isEnabled()) {
            logger.log(tag,message);
        }
    }

    /**
     * Outgoing data is logged with received false and incoming with true, tagged with the current
     * sessionId.
     */
    protected void logTraffic(boolean received, byte[] buffer, int offset, int length){
        if(logger != null && logger.isEnabled()) {
            logger.logTraffic(sessionId,received,buffer,offset,length);
        }
    }

    /**
     * With no executor or a shut-down one the task is dropped silently; a failed submission is
     * reported as a WRITE_ERROR message instead of being thrown.
     */
    protected void runOnWriterExecutor(Runnable runnable) {
        // using local, atomic variable to avoid handling null-pointer exception
        ExecutorService service = writerExecutor;

        if(service != null && !service.isShutdown()) {
            try {
                service.execute(runnable);
            } catch (Exception e) {
                log("Connector.runOnWriterExecutor", "runOnWriterExecutor " + e.toString());
                sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
            }
        }
    }

    /**
     * Runs on the calling thread, which for login() is the thread running open(); a failure is
     * logged and rethrown unchanged.
     */
    protected void write(byte[] buffer, int offset, int count) throws IOException, InterruptedException {
        try {
            logTraffic(false,buffer,offset,count);
            writeStream(buffer,offset,count);
        } catch (Exception ex) {
            log("Connector.write", "Exception occured: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * The command is written later on the writer executor, in order with other queued writes;
     * without a live executor nothing is sent.
     */
    void enqueueCommand(CommandInfo command, String dmccSuffix, Charset dmccEncoding, boolean binaryCommand, CommandInfoHandler handler) {
        runOnWriterExecutor(new CommandWriterTask(command, dmccSuffix, dmccEncoding, binaryCommand, handler));
    }

    interface CommandInfoHandler {
        void onCommandInfoHandled(CommandInfo command);
    }

    protected void writeString(String data) throws IOException, InterruptedException {
        // US-ASCII encoding; characters outside it become replacement bytes.
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        write(bytes,0,bytes.length);
    }

    @Override
    public void open(String username, String password) throws IOException, BTDeviceNotPairedException, CameraPermissionException, MXConnectException, LoginFailedException, NoAccessoryDeviceException {
        // A timeout of 0 is logged as infinite and gives login no deadline.
        this.open(username,password,0);
    }

    @Override
    public int read(byte[] readBuffer, int readBufferOffset, int readBufferLength) {
            // Passes timeout 0 to readStream; this is the form the reader thread uses.
            return this.read(readBuffer,readBufferOffset,readBufferLength,0);
    }

    /**
     * The activity lifecycle callbacks are all empty here.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Runs on the writer executor behind any queued writes and does the actual teardown under the
     * lock: closes the stream ignoring its errors, stops the reader, sets Closed and sends
     * DISCONNECTED.
     */
    protected class DisconnectTask implements Runnable {

        @Override
        public void run() {

            synchronized (lock) {

                // The state may have changed since close() queued this task, for example by a
                // reopen; then nothing is done.
                if (state != SystemConnectorState.Closing) {
                    return;
                }

                log("Connection.disconnect", "Disconnecting...");

                try {
                    closeStream();
                } catch (Exception ex) {
                    log("Connection.disconnect", "Exception occurred: " + ex.getMessage());
                }

                // Stopping only clears the running flag; the reader thread leaves its loop after
                // its current read returns.
                if (readerTask != null && readerTask.isRunning()) {
                    readerTask.stop();
                    readerTask = null;
                }
                state = SystemConnectorState.Closed;

                sendMessageToHandler(SystemConnectorMessageType.DISCONNECTED);
            }
            log("Connection.disconnect", "Disconnection succeeded.");
        }
    }

    /**
     * Writes one byte range under the lock, skipped while an abort is requested; failures become
     * WRITE_ERROR messages rather than exceptions.
     */
    private class WriteTask implements Runnable {

        private final byte[] data;
        private final int offset;
        private final int lenght;

        WriteTask(byte[] data, int offset ,int length) {
            this.data = data;
            this.offset = offset;
            this.lenght = length;
        }

        @Override
        public void run() {

            synchronized (lock) {
                if(!abortRequested.get()) {
                    try {
                        write(data, offset, lenght);
                    } catch (Exception e) {
                        sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
                    }
                }
            }
        }
    }

    /**
     * Reports the command to its handler, then writes one DMCC command line and any data attached
     * to it. The handler is held weakly, so a collected handler is not called.
     */
    private class CommandWriterTask implements Runnable {

        private final CommandInfo command;
        private final String suffix;
        private final Charset charset;
        private final boolean binary;
        private final WeakReference<CommandInfoHandler> listener;

        /**
         * Null data sends nothing. In binary mode the data goes in chunks of at most 4096 bytes,
         * for example 10000 bytes as 4096, 4096 and 1808; otherwise it goes in one write.
         */
        private void writeBinary(byte[] data) throws IOException {

            if(data == null) {
                return;
            }

            if( binary) {
                byte[] buffer = new byte[4096];
                int length;
                try (ByteArrayInputStream inputStream = new ByteArrayInputStream(data)) {
                    while ((length = inputStream.read(buffer)) > 0) {

                            AbstractSystemConnector.this.write(buffer, 0, length);
                    }
                } catch (Exception ex) {
                    throw new IOException("Command binary data write has failed", ex);
                }
            } else {
                try {
                    AbstractSystemConnector.this.write( data,0, data.length);
                } catch (Exception ex) {
                    throw new IOException("Command binary data write has failed", ex);
                }
            }
        }

        private void writeCommand() throws IOException {

            String prefix = (suffix != null && !suffix.isEmpty()) ? ";" + suffix : "";
            // For command number 7, suffix X and text GET A this gives ||0:7;1;X>GET A plus CRLF;
            // with no suffix it gives ||0:7;1>GET A plus CRLF.
            String dmccComm = String.format("||0:%s;1%s>%s\r\n", this.command.getCommandNumber(), prefix, this.command.getCommand());


            // The CRLF is dropped from the log so the command shows on one line.
            log("WriterTask.writeCommand", String.format(Locale.getDefault(), "Sending command [#%d] to wire: ", this.command.getCommandNumber()) + dmccComm.replace("\r\n", ""));

            writeText(dmccComm);

            writeBinary(this.command.getData());
        }

        private void writeText(String text) throws IOException {

            // Encoded with the connector's DMCC charset, unlike login text, which is always
            // US-ASCII.
            byte[] msgInBytes = text.getBytes(this.charset);
            try {
                AbstractSystemConnector.this.write(msgInBytes,0, msgInBytes.length);
            } catch (Exception ex) {
                throw new IOException("Command write has failed");
            }
        }

        @Override
        public void run() {
            // Handed on before the write, so the command is registered before its reply can come.
            CommandInfoHandler handler = this.listener.get();
            if (handler != null)
            {
                handler.onCommandInfoHandled(this.command);
            }

            try {
                this.writeCommand();
            } catch (Exception ex) {
                log("WriterTask.run", String.format(Locale.getDefault(), "Command \"%s\" [#%d] could not be sent.", this.command.getCommand(), this.command.getCommandNumber()));

                // Failures are recorded on the command instead of thrown.
                this.command.setError(ex);
            }
        }

        private CommandWriterTask(CommandInfo command, String dmccSuffix, Charset dmccEncoding, boolean binaryCommand, CommandInfoHandler handler) {
            this.command = command;
            this.suffix = dmccSuffix;
            this.charset = dmccEncoding;
            this.binary = binaryCommand;
            this.listener = new WeakReference<>(handler);
        }
    }

    /**
     * Runs on its own thread started by open(), reading into a 16 KB buffer until stopped,
     * interrupted or the stream ends.
     */
    private class ReaderTask implements Runnable {

        private volatile boolean running = false;

        void stop() {
            running = false;
        }

        /**
         * Returns true if the reader loop is running.
         *
         * @return true if this thread is running, otherwise false
         */
        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            // The flag becomes true when the thread starts running, not when the task is created.
            running = true;
            log("ReaderThread.run", "Starting main loop...");

            byte[] buffer = new byte[16 * 1024];

            while( running && !Thread.interrupted()) {
                int bytesRead = AbstractSystemConnector.this.read(buffer,0,buffer.length);

                // if the end of the stream has been reached
                if(bytesRead == -1) {
                    log("ReaderThread.run", "Stream closed");
                    running = false;
                    // End of stream closes the connector from this thread; close() then waits for
                    // the writer executor's teardown.
                    AbstractSystemConnector.this.close();
                } else if(bytesRead == 0) {
                    log("ReaderThread.run", "0 bytes read");
                } else {
                    synchronized (lock) {
                        if(!abortRequested.get()) {
                            // The buffer is reused on the next pass, so each block is copied into
                            // a fresh array of exactly bytesRead bytes before it is sent off.
                            byte[] dataBlock = Arrays.copyOf(buffer, bytesRead);
                            sendMessageToHandler(SystemConnectorMessageType.READ, dataBlock);
                        } else {
                            // An abort request ends the loop and discards the data just read.
                            this.stop();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setConnectionHandler(ConnectorMessageSender handler) {
        this.connectionHandler = handler;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType messageType) {
        sendMessageToHandler(messageType, null);
    }

    /**
     * With no handler set, messages are dropped; null data selects the sender's form without data.
     */
    @Override
    public void sendMessageToHandler(SystemConnectorMessageType messageType, Object data) {
        if(connectionHandler != null) {
            if(data != null) {
                connectionHandler.sendMessageToHandler(messageType,data);
            } else {
                connectionHandler.sendMessageToHandler(messageType);
            }
        }
    }

    @Override
    public void writeBytesOnExecutor(byte[] data) {

        // using local, atomic variable to avoid handling null-pointer exception
        ExecutorService service = writerExecutor;

        if(service != null && !service.isShutdown()) {
            try {
                // A null array fails here when its length is read and is reported as WRITE_ERROR,
                // like a rejected submission; the array itself is held, not copied, until the task
                // writes it.
                writerExecutor.execute(new AbstractSystemConnector.WriteTask(data,0,data.length));
            } catch (Exception e) {
                sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
            }
        }
    }

    @Override
    public Date getLastOperationTime() {
        return lastOperationTime;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public SystemConnectorState getState() {
        return state;
    }

    @Override
    public void open(String username, String password,int timeout) throws IOException, BTDeviceNotPairedException, CameraPermissionException, MXConnectException, LoginFailedException, NoAccessoryDeviceException {
        // Cleared before the lock is taken so a new session starts without an abort request.
        abortRequested.set(false);
        synchronized (lock) {

            // only start reading if wasn't started yet
            if (state == SystemConnectorState.Open || state == SystemConnectorState.Opening) {
                // Calling open on an open or opening connector does nothing; any other state,
                // Closing included, starts a new connection.
                return;
            }

            // lock thread and change state - open connection cannot be imposed asynchronously
            state = SystemConnectorState.Opening;

            if (logger != null) {
                sessionId = logger.getNextUniqueSessionId();
            } else {
                sessionId = sessionId + 1;
            }

            log("Connector.connect", String.format("Connecting, timeout = %s...", timeout > 0 ? timeout + "ms" : "infinite"));

            try {

                // Login gets only what remains: with timeout 5000 and 1200 spent opening, login
                // gets 3800.
                int elapsedTime = openStream(timeout);

                int loginTimeout = timeout != 0 ? timeout - elapsedTime : 0;
                if (!login(username, password, loginTimeout)) {
                    throw new LoginFailedException();
                }
                lastOperationTime = new Date();
                // The executor and reader thread are created only after login succeeds, and each
                // open gets fresh ones.
                writerExecutor = Executors.newSingleThreadExecutor();
                readerTask = new ReaderTask();
                new Thread(readerTask).start();
                // Open is set only after the reader thread has started.
                state = SystemConnectorState.Open;

                log("Connection.connect", "Connection succeeded.");

            } catch (Exception ex) {
                // Any failure, a rejected login included, sets Closed and closes the stream; the
                // exception is then rethrown, unless closeStream throws first.
                state = SystemConnectorState.Closed;
                closeStream();
                log("Connector.connect", "Failed to connect.");
                throw ex;
            }
        }
    }

    @Override
    public int read(byte[] readBuffer, int readBufferOffset, int readBufferLength, int timeout) {
        // Only a positive count updates lastOperationTime and the traffic log, and only the bytes
        // actually read are logged.
        int bytesRead = readStream(readBuffer, readBufferOffset, readBufferLength, timeout);
        if (bytesRead > 0) {
            lastOperationTime = new Date();
            logTraffic(true,readBuffer,readBufferOffset,bytesRead);
        }

        return bytesRead;
    }

}
