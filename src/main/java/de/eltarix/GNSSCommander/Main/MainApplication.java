package de.eltarix.GNSSCommander.Main;

import android.os.Environment;

import de.eltarix.app.activity.App;
import de.eltarix.log.Logger;
import de.eltarix.coreapk.LibInit;

import java.io.File;

/**
 * Stores variable data that live over the life time of the application process
 */
public class MainApplication extends App {
    static {
        // Initialize the native library for this app
        LibInit.initialize(LibInit.Packages.GNSSCommander);
    }

    public GpsState gpsState = null;

    /**
     * Returns the base directory for app data
     *
     * @return /Android/data/de.eltarix.gnsscommander/
     */
    public static File getAppDataDir() {
        // Path is built under the external storage root, so the directory depends on storage
        // access and may not exist yet.
        return new File(Environment.getExternalStorageDirectory(), "/Android/data/de.eltarix.gnsscommander");
    }

    @Override
    protected Logger createLog() {
        return new MainLogger();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created after super.onCreate() and kept for the whole process, so activities share one
        // state instance.
        gpsState = new GpsState();
    }
}
