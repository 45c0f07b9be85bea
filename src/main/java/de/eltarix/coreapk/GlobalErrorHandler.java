/*
 * Logs an uncaught exception through TraceLogger: its message, its stack frames and the frames of
 * its direct cause. It then passes the exception on to the previous default handler, or ends the
 * process with status 1 when there was none.
 */
package de.eltarix.coreapk;

public class GlobalErrorHandler implements Thread.UncaughtExceptionHandler
{
	private static final String LOG_ERR_HANDLER = "GlobalErrorHandler.java";
	private Thread.UncaughtExceptionHandler m_OldHandler = null;

	public GlobalErrorHandler()
	{
		// Reads the default handler at construction, so the handler chained to is the one in place
		// when this object was created.
		m_OldHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
    public void uncaughtException(Thread t, Throwable e)
    {
		TraceLogger.logDebugMsg(LOG_ERR_HANDLER, "uncaughtException", e.toString());

		for(StackTraceElement elem : e.getStackTrace())
		{
			TraceLogger.logDebugMsg(LOG_ERR_HANDLER, "uncaughtException", elem.toString());
		}

		TraceLogger.logDebugMsg(LOG_ERR_HANDLER, "uncaughtException", "caused by");

		Throwable cause = e.getCause();

		if(null == cause)
		{
			TraceLogger.logDebugMsg(LOG_ERR_HANDLER, "uncaughtException", "Cause is not available!");
		}
		else
		{
			for (StackTraceElement elem : cause.getStackTrace())
			{
				TraceLogger.logDebugMsg(LOG_ERR_HANDLER, "uncaughtException", elem.toString());
			}
		}

        if(m_OldHandler != null)
        {
            m_OldHandler.uncaughtException(t , e);
        }
        else
		{
			System.exit(1);
		}
    }
}
