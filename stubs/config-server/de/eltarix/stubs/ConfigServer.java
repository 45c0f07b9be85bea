/*
 * A stand-in for the app's data-file server, for runs and tests that must not reach the real one. It listens on
 * 127.0.0.1 at a free port as the HTTPS proxy of the app's URL (https.proxyHost/https.proxyPort): it accepts the
 * CONNECT, speaks TLS inside the tunnel with a certificate for the URL's host that it makes with the JDK's keytool,
 * and answers a GET of the URL's path with a zip (application/zip) made from the files it is given, each stored
 * under its own name; any other path gets 404. getClientSocketFactory trusts that certificate alone.
 */
package de.eltarix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ConfigServer implements Closeable {
    private static final String STORE_PASS = "config-server";

    private final ServerSocket server;
    private final String path;
    private final File[] files;
    private final SSLContext serverContext;
    private final SSLContext clientContext;

    /** url: what the app asks for, e.g. "https://host/gnss_2501.zip"; files: what the zip holds, read at each request. */
    public ConfigServer(String url, File... files) throws IOException, GeneralSecurityException, InterruptedException {
        URI uri = URI.create(url);
        this.path = uri.getPath();
        this.files = files;
        File store = new File(Files.createTempDirectory("config-server").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASS,
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + uri.getHost(), "-ext", "SAN=dns:" + uri.getHost()).inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASS.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "config-server-client").start();
                }
            } catch (IOException closed) {
                // close() ends the loop
            }
        }, "config-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** For HttpsURLConnection: trusts the stand-in's certificate and no other. */
    public SSLSocketFactory getClientSocketFactory() {
        return clientContext.getSocketFactory();
    }

    private void serve(Socket plain) {
        try (Socket socket = plain) {
            // Only the word CONNECT is checked, and the target host and port are never used. Every
            // tunnel ends in this stub, whereas a real proxy connects to the named target.
            if (!readHead(socket.getInputStream()).startsWith("CONNECT ")) {
                socket.getOutputStream().write(head("405 Method Not Allowed", null, 0));
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            try (SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
                tls.setUseClientMode(false);
                String[] request = readHead(tls.getInputStream()).split(" ");
                OutputStream out = tls.getOutputStream();
                if (request.length < 2 || !"GET".equals(request[0]) || !path.equals(request[1])) {
                    out.write(head("404 Not Found", null, 0));
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                        for (File file : files) {
                            zip.putNextEntry(new ZipEntry(file.getName()));
                            zip.write(Files.readAllBytes(file.toPath()));
                            zip.closeEntry();
                        }
                    }
                    out.write(head("200 OK", "application/zip", bytes.size()));
                    bytes.writeTo(out);
                }
                out.flush();
            }
        } catch (IOException e) {
            // the app dropped the connection
        }
    }

    /** Reads a request head up to its empty line and gives its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.length() >= 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4)
                break;
        }
        int end = head.indexOf("\r\n");
        return end < 0 ? head.toString() : head.substring(0, end);
    }

    private static byte[] head(String status, String contentType, int length) {
        return ("HTTP/1.1 " + status + "\r\n" + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
                + "Content-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
