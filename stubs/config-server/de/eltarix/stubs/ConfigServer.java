/*
 * A stand-in for the app's data-file server, for runs and tests that must not reach the real one. It listens on
 * 127.0.0.1 at a free port and answers a GET of its one path with a zip (application/zip) made from the files it
 * is given, each stored under its own name; any other path gets 404. The app keeps its own URL and reaches the
 * stand-in as its HTTP proxy (http.proxyHost/http.proxyPort), so only the path of the request is looked at.
 */
package de.eltarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConfigServer implements Closeable {
    private final HttpServer server;
    private final String path;
    private final File[] files;

    /** path: the path the app asks for, e.g. "/gnss_2501.zip"; files: what the zip holds, read at each request. */
    public ConfigServer(String path, File... files) throws IOException {
        this.path = path;
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod()) || !path.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (File file : files) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
