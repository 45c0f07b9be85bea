package de.eltarix.GNSSCommander.Main;

import de.eltarix.log.Logger;
import de.eltarix.coreapk.TraceLogger;

import java.io.File;
import java.util.Locale;

/**
 * Logger that forwards messages to the native trace log.
 */
public class MainLogger extends Logger implements Logger.LogListener {
    /**
     * Last time of dumping the heap, to dump only once in a while.
     */
    private static long lastHeapDumpNanos = 0;

    /**
     * Returns the native log file.
     */
    public static File getLogFile() {
        return new File(MainApplication.getAppDataDir(), "ppm-commander.log");
    }

    /**
     * Open the native log file.
     * @param verbose Passed on to the logger configuration
     */
    public static void openLog(boolean verbose) {
        Logger.configure(true, verbose);
        // Log file is capped at 4*1024*1024 bytes = 4 MB.
        TraceLogger.setTraceFile(MainLogger.getLogFile().getAbsolutePath(), 4*1024*1024); // = 4MB
        TraceLogger.logDebugMsg("MainLogger.java", "openNativeLog", "de.eltarix.gnsscommander: 2.8.2.3");
    }

    /**
     * Flush and close the native log file
     */
    public static void closeLog() {
        TraceLogger.closeTraceFile();
    }

    /**
     * Returns true if the native log file is opened for writing.
     */
    public static boolean isLogActive() {
        return TraceLogger.isActive();
    }

    /**
     * Dump memory usage, but only once a WHILE.
     */
    public static void dumpHeapStats() {
        if (TraceLogger.isActive()) {
            final long curTimeNanos = System.nanoTime();
            // Log at most every 5 seconds
            if (curTimeNanos - lastHeapDumpNanos >= 5000000000L) {
                lastHeapDumpNanos = curTimeNanos;

                final Runtime rt = Runtime.getRuntime();
                // Converts bytes to whole MB by integer division, e.g. 157286400 bytes used gives
                // 150 MB; fractions are dropped.
                final long usedMem = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
                final long maxHeap = rt.maxMemory() / (1024 * 1024);

                TraceLogger.logDebugMsg("Logger", "dumpHeap", String.format(Locale.US, "usedMem:%dMB maxHeap:%dMB availHeap:%dMB", usedMem, maxHeap, maxHeap-usedMem));
            }
        }
    }

    @Override
    public void onLog(String className, String methodName, String msg) {
        TraceLogger.logDebugMsg(className, methodName, msg);
    }

    @Override
    public void onLog(String className, String methodName, Throwable ex) {
        // No extra message is passed, only the exception itself.
        TraceLogger.logException(className, methodName, null, ex);
    }
}
