/*
 * Wraps native trace-file logging behind static methods that share one flag, ms_IsTraceFileSet.
 * setTraceFile must run first: it passes the directory and size to native code and sets the flag.
 * logDebugMsg and logException forward to native code only while the flag is true. closeTraceFile
 * closes the native file and clears the flag, so later messages are dropped until setTraceFile is
 * called again.
 */
package de.eltarix.coreapk;

import android.util.Log;

public class TraceLogger {
	/**
	 * Shared gate for every log call; while false, messages are silently discarded rather than
	 * queued.
	 */
	public static boolean ms_IsTraceFileSet = false;

	/* JNI Methoden: Implementierung in native-lib */
	private native static void jniSetTracePath(String directory_path, int size);
	private native static void jniLogDebugMsg(String title, String method, String message);
	private native static void jniSetLogLevel(byte new_level);
	private native static void jniCloseTraceFile();

	/** Log Level Debug */
	public static final byte LOG_DEBUG = 0x01;
	/** Log Level Info */
	public static final byte LOG_INFO = 0x02;
	/** Log Level Error */
	public static final byte LOG_ERROR = 0x03;

	public static void setLogLevel(byte new_level) { 	jniSetLogLevel(new_level);	}

	public static boolean setTraceFile(String directory_path, int size)
	{
		// A second call returns false and leaves the native path and size unchanged; call
		// closeTraceFile first to switch files.
		if (ms_IsTraceFileSet)
			return false;
		
		jniSetTracePath(directory_path, size);
		// The flag is set before the first log call so the Licence.readOpSystem() message passes
		// the gate in logDebugMsg.
		ms_IsTraceFileSet = true;
		logDebugMsg("TraceLogger.java", "setTraceFile", Licence.readOpSystem());
		return true;
	}

	public static void closeTraceFile()
	{
		jniCloseTraceFile();
		ms_IsTraceFileSet = false;
	}

	public static boolean isActive()
	{
		return ms_IsTraceFileSet;
	}

	public static void logDebugMsg(String class_name, String sender_name, String message)
	{
		if (ms_IsTraceFileSet)
		{			
			jniLogDebugMsg(class_name, sender_name, message);
		}
	}

	public static void logException(String class_name, String sender_name, String message, Throwable e)
	{
		// A null message yields only the stack trace; otherwise the text is the message, a
		// newline, then the trace. The string is built even when tracing is off.
		String detailedMessage = (message == null) ? "" : (message + "\n");
		detailedMessage += Log.getStackTraceString(e);
		if (ms_IsTraceFileSet)
		{			
			jniLogDebugMsg(class_name, sender_name, detailedMessage);
		}		
	}


}
