package com.solvilio.cmbsdk;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DataManSystem over the SDK's EthernetConnector, linked to a scripted reader end on a loopback
 * socket. The system is built on its own looper thread, so its parser and callbacks run there
 * while the test thread waits.
 */
class DmccTestLink implements Closeable {

    private static final Pattern COMMAND = Pattern.compile("\\|\\|0:(\\d+);1>(.*)");

    /** Command text → what the reader answers after "||:id": "[status]payload". Default "[0]". */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    final DataManSystem system;
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final HandlerThread thread = new HandlerThread("dmcc-test");
    private volatile OutputStream out;

    DmccTestLink() throws Exception {
        new Thread(this::serve).start();
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        DataManSystem[] made = new DataManSystem[1];
        CountDownLatch built = new CountDownLatch(1);
        handler.post(() -> {
            made[0] = new DataManSystem(new EthernetConnector(server.getInetAddress(), server.getLocalPort()), handler);
            built.countDown();
        });
        assertTrue(built.await(5, SECONDS));
        system = made[0];
    }

    void connect() throws InterruptedException {
        CountDownLatch connected = new CountDownLatch(1);
        system.setOnConnectedListener(s -> connected.countDown());
        system.connect();
        assertTrue(connected.await(10, SECONDS));
    }

    /** Sends bytes unasked, as a reader does with results. */
    synchronized void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    void send(String text) throws IOException {
        send(text.getBytes(US_ASCII));
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), US_ASCII));
            in.readLine();  // user name
            in.readLine();  // password
            send("\r\n");   // any line without "Login failed" passes the login
            for (String line; (line = in.readLine()) != null; ) {
                Matcher m = COMMAND.matcher(line);
                if (m.matches()) {
                    // a reader's turnaround: the sender registers the command after writing it
                    Thread.sleep(20);
                    send("||:" + m.group(1) + replies.getOrDefault(m.group(2), "[0]") + "\r\n");
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        system.disconnect();
        server.close();
        thread.quitSafely();
    }
}
