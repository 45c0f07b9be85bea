/*
 * Static logging front end that writes to Android's log and passes each entry to one optional
 * listener, tagging it with the calling frame found by walking the current thread's stack. The
 * shared enabled and verbose flags gate output: logDebug and logFuncEntryVerbose need both, the
 * other log methods only enabled. An instance can also become the process's default uncaught
 * exception handler, where it dumps the crash to the listener and log, then hands it to the
 * handler it replaced or exits.
 */
package de.eltarix.log;

import android.util.Log;

public class Logger implements Thread.UncaughtExceptionHandler {


    /**
     * Single listener shared by all static calls; a new one replaces the old, and null stops
     * forwarding.
     */
    private static LogListener listener = null;
    private static boolean enabled = true;
    private static boolean verbose = true;

    /**
     * Default handler that was in place before installHandler ran; uncaughtException hands each
     * crash on to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;


    public interface LogListener {
        public void onLog(String file, String function, String text);
        public void onLog(String file, String function, Throwable ex);
    }


    public static void setListener(LogListener newListener) {
        listener = newListener;
    }

    public static void installHandler(Logger newHandler) {
        if (newHandler != null) {
            // The previous handler is read before it is replaced, or the chain to it would be
            // lost.
            newHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(newHandler);
        }
    }


    public static void logDebug(String message, Object... args) {

        if (enabled && verbose) {
            String[] caller = getCallerInfo();
            // Formatting runs only when arguments are given, so a message without arguments is
            // logged verbatim even if it holds a percent sign.
            if (args.length > 0) {
                message = String.format(message, args);
            }
            // The caller's frame text (class, method, file and line) is the Android log tag.
            Log.d(caller[1], message);
            if (listener != null) {
                listener.onLog(caller[0], caller[1], message);
            }
        }
    }


    public static void logException(Throwable ex) {

        if (enabled) {

            String[] caller = getCallerInfo();
            Log.e(caller[1], ex.getMessage(), ex);
            if (listener != null) {
                listener.onLog(caller[0], caller[1], ex);
            }
        }
    }


    public static void configure(boolean initEnabled, boolean initVerbose) {
        enabled = initEnabled;
        verbose = initVerbose;
    }

    /**
     * Returns file name and frame text of the caller, or placeholders; it takes the frame two
     * below any "getCallerInfo" frame and skips synthetic access$ methods.
     */
    private static String[] getCallerInfo() {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        int len = st.length;
        int index;
        StackTraceElement element;

        for (index = 0; index < len; index++) {
            if (st[index].getMethodName().equals("getCallerInfo")) {
                // If the frame at index is getCallerInfo, index+1 is the Logger method that called
                // it and index+2 is that method's caller; e.g. getCallerInfo at 2, logDebug at 3,
                // user code at 4.
                index += 2;
                if (index < len) {
                    element = st[index];
                    // For an access$ frame the loop scans on past it for another getCallerInfo
                    // frame and, finding none, falls through to the placeholders.
                    if (!element.getMethodName().startsWith("access$")) {
                        return new String[] {element.getFileName(), element.toString()};
                    }
                }
            }
        }

        return new String[] {"?File?", "?Func?"};
    }


    /**
     * Writes the given information to Android-Log's default stream
     */
    public static void logInfo(String info, Object... args) {

        if (enabled) {
            if (args.length > 0) {
                info = String.format(info, args);
            }
            String[] caller = getCallerInfo();
            Log.d(caller[1], info);
            if (listener != null) {
                listener.onLog(caller[0], caller[1], info);
            }
        }
    }


    public static void logError(String err, Object... args) {

        if (enabled) {
            if (args.length > 0) {
                err = String.format(err, args);
            }
            String[] caller = getCallerInfo();
            Log.e(caller[1], err);
            if (listener != null) {
                listener.onLog(caller[0], caller[1], err);
            }
        }
    }


    public static void logFuncEntry() {

        if (enabled) {
            String[] caller = getCallerInfo();
            Log.d(caller[1], "FUNC-ENTRY");
            if (listener != null) {
                listener.onLog(caller[0], caller[1], "FUNC-ENTRY");
            }
        }
    }


    public static void logFuncEntryVerbose() {

        if (enabled && verbose) {
            String[] caller = getCallerInfo();
            Log.d(caller[1], "FUNC-ENTRY");
            if (listener != null) {
                listener.onLog(caller[0], caller[1], "FUNC-ENTRY");
            }
        }
    }


    public void uncaughtException(Thread t, Throwable ex) {

        // Only the logging depends on enabled; the crash is passed on below either way.
        if (enabled) {

            if (listener != null) {
                // The listener gets the exception line, one entry per stack frame, then "caused
                // by" and the cause's frames, or a fixed notice when there is no cause.
                listener.onLog("BaseLogger.java", "uncaughtException", ex.toString());
                for(StackTraceElement element : ex.getStackTrace()) {
                    listener.onLog("BaseLogger.java", "uncaughtException", element.toString());
                }

                String cause = "Cause is not available!";

                listener.onLog("BaseLogger.java", "uncaughtException", "caused by");
                Throwable inner = ex.getCause();
                if (inner == null) {
                    listener.onLog("BaseLogger.java", "uncaughtException", cause);
                } else {
                    for (StackTraceElement element : inner.getStackTrace()) {
                        listener.onLog("BaseLogger.java", "uncaughtException", element.toString());
                    }
                }
            }

            Log.e("uncaughtException", ex.getMessage(), ex);
        }

        // Without a prior handler the process is ended here with exit status 1.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, ex);
        } else {
            System.exit(1);
        }
    }
}
