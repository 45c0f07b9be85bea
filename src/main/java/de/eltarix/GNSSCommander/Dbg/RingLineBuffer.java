package de.eltarix.GNSSCommander.Dbg;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a byte stream into text lines and keeps the last N of them.
 */
class RingLineBuffer {

    /**
     * A stream without line ends (binary data) is cut at this length, so the open line stays
     * bounded.
     */
    private static final int MAX_LINE_LENGTH = 1024;

    /**
     * Needs at least one line: all index arithmetic takes the remainder by lines.length.
     */
    private final String[] lines;
    private int nextIndex = 0;
    private int lineCount = 0;
    /**
     * The open line carries over between feed calls, so a CR LF or a line split across chunks is
     * joined.
     */
    private final StringBuilder openLine = new StringBuilder();

    RingLineBuffer(int maxLines) {
        lines = new String[maxLines];
    }

    /**
     * Adds the bytes of the stream. Lines end at LF; a CR before it and empty lines are dropped.
     *
     * @return the line completed by these bytes (several ones joined by LF), null if none
     */
    String feed(byte[] data) {
        StringBuilder completed = null;
        if (null != data) {
            for (byte b : data) {
                // One char per byte (ISO-8859-1), so a chunk boundary never splits a character.
                char c = (char) (b & 0xFF);
                // A full open line is flushed before c, and c starts the next line. A CR in
                // mid-line is kept; only a trailing one is dropped.
                if ('\n' == c || openLine.length() >= MAX_LINE_LENGTH) {
                    int len = openLine.length();
                    if (len > 0 && '\r' == openLine.charAt(len - 1)) {
                        openLine.setLength(len - 1);
                    }
                    if (openLine.length() > 0) {
                        String line = openLine.toString();
                        addLine(line);
                        if (null == completed) {
                            completed = new StringBuilder(line);
                        }
                        else {
                            completed.append('\n').append(line);
                        }
                    }
                    openLine.setLength(0);
                }
                if ('\n' != c) {
                    openLine.append(c);
                }
            }
        }
        // Contains only lines finished in this call, but each in full, even if it began in an
        // earlier chunk.
        return (null == completed) ? null : completed.toString();
    }

    /**
     * @return the kept lines, oldest first
     */
    List<String> getLines() {
        List<String> result = new ArrayList<>(lineCount);
        // Adding lines.length keeps the value non-negative, as Java's % keeps the sign. With 4
        // slots after 6 lines: nextIndex 2, lineCount 4, first (2 - 4 + 4) % 4 = 2, read as 2, 3,
        // 0, 1.
        int first = (nextIndex - lineCount + lines.length) % lines.length;
        for (int i = 0; i < lineCount; i++) {
            result.add(lines[(first + i) % lines.length]);
        }
        return result;
    }

    private void addLine(String line) {
        lines[nextIndex] = line;
        nextIndex = (nextIndex + 1) % lines.length;
        if (lineCount < lines.length) {
            lineCount++;
        }
    }
}
