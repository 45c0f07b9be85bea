package de.eltarix.GNSSCommander;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The receiver at the serial port, for the tests: socat joins a pseudo-terminal at /dev/ttyHSL3 (the port the app
 * opens) to a second one that the test reads and writes as the device.
 */
public final class SerialDevice implements AutoCloseable {
    public static final String PORT = "/dev/ttyHSL3";
    private final Process socat;
    private final File deviceSide;
    private final OutputStream out;
    private final InputStream in;

    public SerialDevice() throws IOException, InterruptedException {
        deviceSide = new File(Files.createTempDirectory("serial").toFile(), "device");
        // raw and echo=0 pass bytes unchanged and keep what the app writes from coming back to it;
        // link= makes PORT and deviceSide symlinks to the two pseudo-terminals.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + deviceSide)
                .redirectErrorStream(true).start();
        // socat creates the links after it starts, so this waits up to 5 s for both.
        long end = System.currentTimeMillis() + 5000;
        while (!(new File(PORT).exists() && deviceSide.exists()) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        out = new FileOutputStream(deviceSide);
        in = new FileInputStream(deviceSide);
    }

    /** The sentence as a receiver sends it: "$", the body, "*", its checksum, CR LF. */
    public static String nmea(String body) {
        // XOR of every character between "$" and "*"; for body "A" the sum is 0x41, giving
        // "$A*41\r\n".
        int sum = 0;
        for (char c : body.toCharArray())
            sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum);
    }

    /** Sends text from the device to the app. */
    public void write(String text) throws IOException {
        // ISO-8859-1 gives one byte per character below 256, so the text goes out byte for byte.
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads what the app sent to the device, waiting up to the timeout for at least minBytes. */
    public byte[] read(int minBytes, long timeoutMs) throws IOException, InterruptedException {
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[4096];
        // Returns what came within the timeout: fewer than minBytes when time runs out, possibly
        // more when a read brings extra.
        while (got.size() < minBytes && System.currentTimeMillis() < end) {
            // Reads only what is available, so a read never blocks past the timeout.
            int n = in.available();
            if (n > 0)
                got.write(buf, 0, in.read(buf, 0, Math.min(n, buf.length)));
            else
                Thread.sleep(10);
        }
        return got.toByteArray();
    }

    @Override
    public void close() throws IOException {
        out.close();
        in.close();
        socat.destroy();
    }
}
