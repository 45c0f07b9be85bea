/*
 * A stand-in for an NTRIP caster (NTRIP 1.0), for runs and tests that must not reach a real one.
 * It listens on 127.0.0.1, answers "GET /" (and unknown mount points) with a source table built from the
 * streams it holds, checks Basic authorisation, answers a stream request with "ICY 200 OK" and relays the bytes
 * fed to that stream, and keeps the GGA lines the clients send.
 */
package de.eltarix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtripCaster implements Closeable {

    private static final class Stream {
        String identifier, network, country, generator;
        double lat, lon;
        final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    }

    private final ServerSocket server;
    private final String user, password;
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<String> ggaLines = new CopyOnWriteArrayList<>();

    /** port 0 = any free port (see getPort); user null = no login needed. */
    public NtripCaster(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "NtripCaster-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** A stream of the source table; lat/lon in degrees. */
    public synchronized void addStream(String mount, String identifier, String network, String country,
                                       double lat, double lon, String generator) {
        Stream s = new Stream();
        s.identifier = identifier;
        s.network = network;
        s.country = country;
        s.lat = lat;
        s.lon = lon;
        s.generator = generator;
        streams.put(mount, s);
    }

    /** Relays the bytes to every client of that stream; returns how many clients got them. */
    public int feed(String mount, byte[] bytes) {
        Stream s;
        synchronized (this) {
            s = streams.get(mount);
        }
        if (s == null) return 0;
        int sent = 0;
        for (OutputStream out : s.clients) {
            try {
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
                sent++;
            } catch (IOException e) {
                s.clients.remove(out);
            }
        }
        return sent;
    }

    /** The number of clients currently receiving that stream. */
    public synchronized int clients(String mount) {
        Stream s = streams.get(mount);
        return s == null ? 0 : s.clients.size();
    }

    /** The GGA lines the clients sent, oldest first. */
    public List<String> getGgaLines() {
        return new ArrayList<>(ggaLines);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "NtripCaster-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket sock) {
        Stream stream = null;
        OutputStream out = null;
        try (Socket s = sock) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            out = s.getOutputStream();
            List<String> head = new ArrayList<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) head.add(line);
            String[] req = head.isEmpty() ? new String[0] : head.get(0).split(" ");
            // Only GET is served here, so a SOURCE request from an NTRIP server gets 400. A real
            // NTRIP 1.0 caster takes its streams that way, but this stub gets them only through
            // feed.
            if (req.length < 2 || !req[0].equals("GET") || !req[1].startsWith("/")) {
                write(out, "HTTP/1.0 400 Bad Request\r\n\r\n");
                return;
            }
            String mount = req[1].substring(1);
            synchronized (this) {
                stream = streams.get(mount);
            }
            if (stream == null) {
                write(out, sourceTable());
                return;
            }
            if (user != null && !authorised(head)) {
                write(out, "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/" + mount + "\"\r\n"
                        + "Content-Type: text/plain\r\n\r\n401 Unauthorized\r\n");
                return;
            }
            synchronized (out) {
                write(out, "ICY 200 OK\r\n");
                stream.clients.add(out);
            }
            s.setSoTimeout(0);
            for (String line = readLine(in); line != null; line = readLine(in)) {
                if (line.startsWith("$") && line.length() > 6 && line.startsWith("GGA", 3)) ggaLines.add(line);
            }
        } catch (IOException e) {
            // client gone or closed
        } finally {
            if (stream != null && out != null) stream.clients.remove(out);
            sockets.remove(sock);
        }
    }

    private boolean authorised(List<String> head) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        for (String h : head) {
            int c = h.indexOf(':');
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Authorization")
                    && h.substring(c + 1).trim().equals(expected)) return true;
        }
        return false;
    }

    private synchronized String sourceTable() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Stream> e : streams.entrySet()) {
            Stream s = e.getValue();
            // Every stream is listed with the same fixed format, NMEA flag and bitrate of 9600,
            // whereas a real caster lists the values set for each stream.
            body.append(String.format(Locale.ROOT, "STR;%s;%s;RTCM 3;;0;;%s;%s;"
                            + "%.2f;%.2f;1;0;%s;none;%s;N;9600;\r\n", e.getKey(), s.identifier, s.network,
                    s.country, s.lat, s.lon, s.generator, user != null ? "B" : "N"));
        }
        body.append("ENDSOURCETABLE\r\n");
        return "SOURCETABLE 200 OK\r\nServer: NTRIP NtripCaster stand-in/1.0\r\nContent-Type: text/plain\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** A line without its CR LF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r' && b.size() < 8192) b.write(c);
        }
        if (c < 0 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Runs a caster with one stream fed from standard input:
     * port mount [lat lon [user password]] (port 0 = any free; the port is printed).
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: NtripCaster port mount [lat lon [user password]]");
            System.exit(2);
        }
        double lat = args.length > 3 ? Double.parseDouble(args[2]) : 0;
        double lon = args.length > 3 ? Double.parseDouble(args[3]) : 0;
        NtripCaster caster = new NtripCaster(Integer.parseInt(args[0]), args.length > 5 ? args[4] : null,
                args.length > 5 ? args[5] : null);
        caster.addStream(args[1], args[1], "LOCAL", "DEU", lat, lon, "stand-in");
        System.out.println("NTRIP caster on 127.0.0.1:" + caster.getPort());
        byte[] buf = new byte[4096];
        for (int n; (n = System.in.read(buf)) > 0; ) caster.feed(args[1], java.util.Arrays.copyOf(buf, n));
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                caster.close();
                return;
            }
        }
    }
}
