/*
 * Stands for a DataMan barcode reader device, which can't be had here. It speaks DMCC over plain
 * byte streams, so one class serves a TCP link (serveTcp), Bluetooth RFCOMM and MX bytes (serve
 * with the link's streams). It answers the login, keeps a parameter table (GET answers what SET
 * stored), and on TRIGGER ON sends a read result of the next code the run gave it to "see".
 * FORMAT.SCRIPT travels as counted binary data; SETUP.* parameters belong to the read setup that
 * SETUP.PROG-TARGET opens.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DmccReaderStandIn {

    private static final String BINARY = "FORMAT.SCRIPT";   // the data formatting script

    private final String password;   // null: no login dialogue (MX links)
    private final Map<String, String> params = new ConcurrentHashMap<>();
    private final Queue<String[]> seen = new ConcurrentLinkedQueue<>();
    private int resultId;
    private ServerSocket server;
    private volatile InputStream in;
    private volatile OutputStream out;

    public DmccReaderStandIn(String password, String type, String name, String firmware, int batteryCharge) {
        this.password = password;
        params.put("DEVICE.TYPE", type);
        params.put("DEVICE.NAME", name);
        params.put("DEVICE.FIRMWARE-VER", firmware);
        params.put("BATTERY.CHARGE", String.valueOf(batteryCharge));
    }

    /** A code in front of the reader: the next TRIGGER ON reads it. */
    public void see(String symbology, String text) {
        seen.add(new String[] {symbology, text});
    }

    /** The parameter table's value, or null. */
    public String param(String name) {
        return params.get(name.toUpperCase());
    }

    /** Accepts TCP links on 127.0.0.1 at a free port, one after another; returns the port. */
    public int serveTcp() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    serve(s.getInputStream(), s.getOutputStream());
                    s.close();
                }
            } catch (IOException ignored) {
                // server closed
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Serves one link on a thread of its own. */
    public void start(final InputStream in, final OutputStream out) {
        Thread t = new Thread(() -> serve(in, out));
        t.setDaemon(true);
        t.start();
    }

    /** The reader ends the link (and stops listening). */
    public void close() throws IOException {
        if (server != null) server.close();
        if (out != null) out.close();
        if (in != null) in.close();
    }

    /** Serves one link until it ends. All writes happen on the calling thread. */
    public void serve(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        try {
            if (password != null) {
                String user = readLine(in);
                String pass = readLine(in);
                boolean ok = "admin".equals(user) && password.equals(pass);
                write(out, ok ? "Login succeeded\r\n" : "Login failed\r\n");
                if (!ok) {
                    out.close();
                    return;
                }
            }
            String line;
            while ((line = readLine(in)) != null) {
                String id = null;
                String command = line;
                if (line.startsWith("||") && line.indexOf('>') > 0) {
                    String header = line.substring(2, line.indexOf('>'));
                    command = line.substring(line.indexOf('>') + 1);
                    int colon = header.indexOf(':');
                    if (colon >= 0) {
                        int end = header.indexOf(';', colon);
                        id = header.substring(colon + 1, end < 0 ? header.length() : end);
                    }
                }
                handle(out, id, command.trim());
            }
        } catch (IOException ignored) {
            // link ended
        }
    }

    private void handle(OutputStream out, String id, String command) throws IOException {
        String[] parts = command.split(" ", 3);
        String verb = parts[0].toUpperCase();
        int status = 0;
        String payload = "";
        String[] code = null;
        byte[] binary = null;
        String key = parts.length > 1 ? parts[1].toUpperCase() : "";
        // a read setup's own parameters live in the setup SETUP.PROG-TARGET opens
        if (key.startsWith("SETUP.") && !key.equals("SETUP.PROG-TARGET")) key += "@" + params.get("SETUP.PROG-TARGET");
        if (verb.equals("GET") && parts.length > 1) {
            payload = params.get(key);
            if (payload == null) {
                status = 102;
                payload = "";
            } else if (BINARY.equals(key)) {
                binary = payload.getBytes(StandardCharsets.UTF_8);
                payload = String.valueOf(binary.length);
            }
        } else if (verb.equals("SET") && parts.length > 2) {
            // a binary parameter comes as its byte count, the bytes following the command line
            params.put(key, BINARY.equals(key) ? new String(in.readNBytes(Integer.parseInt(parts[2].trim())), StandardCharsets.UTF_8) : parts[2]);
        } else if (verb.equals("TRIGGER") && parts.length > 1) {
            if (parts[1].equalsIgnoreCase("ON")) code = seen.poll();
        } else if (!verb.equals("BEEP")) {
            status = 101;
        }
        write(out, "||" + (id != null ? ":" + id : "") + "[" + status + "]" + escape(payload) + "\r\n");
        if (binary != null) {
            out.write(binary);
            out.flush();
        }
        if (code != null) sendResult(out, ++resultId, code[0], code[1]);
    }

    /** A read result: the read string (status 1) and the result XML (status 3, byte-counted). */
    private void sendResult(OutputStream out, int id, String symbology, String text) throws IOException {
        String full = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        byte[] xml = ("<?xml version=\"1.0\"?><result id=\"" + id + "\"><general>"
                + "<full_string encoding=\"base64\">" + full + "</full_string>"
                + "<symbology>" + symbology + "</symbology><status>GOOD READ</status>"
                + "</general></result>").getBytes(StandardCharsets.UTF_8);
        write(out, "||::" + id + "[1]" + escape(text) + "\r\n");
        write(out, "||::" + id + "[3]" + xml.length + "\r\n");
        out.write(xml);
        out.flush();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) return null;
            if (b != '\r') line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
