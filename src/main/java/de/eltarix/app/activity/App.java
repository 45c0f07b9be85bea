/*
 * Creates the logger when the application starts and installs it as the handler. If the logger
 * also implements the listener interface, it is registered as the listener too. Both lifecycle
 * hooks log their entry.
 */
package de.eltarix.app.activity;

import android.app.Application;
import android.content.res.Configuration;
import de.eltarix.log.Logger;

/**
 * Application extension that installs the logger.
 */
public class App extends Application {

    protected Logger log = null;

    protected Logger createLog(){
        return new Logger();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logFuncEntryVerbose();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        Logger.logFuncEntryVerbose();

        super.onCreate();
        // Subclasses can override createLog; a null result still reaches installHandler but skips
        // listener registration.
        log = createLog();
        Logger.installHandler(log);

        if(log != null) {
            if (log instanceof Logger.LogListener) {
                Logger.setListener((Logger.LogListener) log);
            }
        }
    }

}//class
