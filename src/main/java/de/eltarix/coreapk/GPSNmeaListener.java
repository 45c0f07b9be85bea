package de.eltarix.coreapk;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

/**
 * An abstract object to hold a location manager to register the listeners at
 */
abstract class GPSNmeaListener
{
    // -----------------------------------------------------------------------
    // GLOBAL DEFINITIONS
    // -----------------------------------------------------------------------

    // The tag that is used for Logging
    private final static String LOG_FILE_JAVA = "GPSNmeaListener.java";

    // -----------------------------------------------------------------------
    // MEMBER VARIABLES
    // -----------------------------------------------------------------------
    private Object m_NmeaListener;     // Using weak type for the NMEA listener
    /**
     * The listener types differ by API level, so both fields are kept as Object and cast back in
     * the remove methods.
     */
    private Object m_StatusListener;   // Using weak type for the status listener

    // --- CONSTRUCTOR ---
    GPSNmeaListener()
    {
        // Initialize the member variables
        m_NmeaListener = null;
        m_StatusListener = null;
    }

    // --- CALLED BACK METHODS ---
    // To be implemented in the derived class

    /**
     * Called after the reading of a complete NMEA string
     *
     * @param timestamp             Time stamp of the measurement
     * @param sNmeaRead             NMEA string that has been read
     */
    protected abstract void onNmeaRead(long timestamp, String sNmeaRead);

    /**
     * Called after the creation of the GSV string
     *
     * @param gsvString             GSV object that has been created
     */
    protected abstract void onGSVChanged(GSVString gsvString);

    // --- HELPER METHODS ---
    /**
     * Adds the Listeners for the callback to the internal listener objects (depending on API level)
     *
     * @param locMgr Location Manager
     * @return Success of adding
     */
    private boolean addNmeaListener(final LocationManager locMgr)
    {
        boolean bSuccess;
        try
        {
            // Below API 24 the deprecated GpsStatus.NmeaListener is used; from API 24 on,
            // OnNmeaMessageListener takes its place.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)  // i.e. lower than API24
            {
                GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener()
                {
                    @Override
                    public void onNmeaReceived(long timestamp, String nmea)
                    {
                        onNmeaRead(timestamp, nmea);
                    }
                };
                // Save reference to keep listener valid
                m_NmeaListener = nmeaListener;
                bSuccess = locMgr.addNmeaListener(nmeaListener);
            }
            else    // i.e. API24 and higher
            {
                OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener()
                {
                    @Override
                    public void onNmeaMessage(String nmea, long timestamp)
                    {
                        // The parameter order differs from the legacy callback (message first,
                        // timestamp second), so the two are swapped here for onNmeaRead.
                        onNmeaRead(timestamp, nmea);
                    }
                };
                // Save reference to keep listener valid
                m_NmeaListener = nmeaListener;
                bSuccess = locMgr.addNmeaListener(nmeaListener);
            }
        }
        catch (SecurityException e)
        {
            // Permissions to the LocationManager are prequisite
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "addNmeaListener", e.toString());
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Adds the Listeners for the callback to the internal listener objects (depending on API level)
     *
     * @param locMgr Location Manager
     * @return Success of adding
     */
    private boolean addStatusListener(final LocationManager locMgr)
    {
        boolean bSuccess;
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)  // i.e. lower than API24
            {
                GpsStatus.Listener statusListener = new GpsStatus.Listener()
                {
                    public void onGpsStatusChanged(int event)
                    {
                        // Only process the satellite status updates
                        if (android.location.GpsStatus.GPS_EVENT_SATELLITE_STATUS == event)
                        {
                            try
                            {
                                // Passing null makes getGpsStatus create a new GpsStatus object on
                                // each call.
                                createGSVString(locMgr.getGpsStatus(null));
                            }
                            catch (SecurityException e)
                            {
                                TraceLogger.logDebugMsg(LOG_FILE_JAVA, "addStatusListener", e.toString());
                            }
                        }
                    }
                };
                // Save reference to keep listener valid
                m_StatusListener = statusListener;
                bSuccess = locMgr.addGpsStatusListener(statusListener);
            }
            else    // i.e. API24 and higher
            {
                GnssStatus.Callback statusListener = new GnssStatus.Callback()
                {
                    public void onSatelliteStatusChanged(GnssStatus status)
                    {
                        createGSVString(status);
                    }
                };
                // Save reference to keep listener valid
                m_StatusListener = statusListener;
                bSuccess = locMgr.registerGnssStatusCallback(statusListener);
            }
        }
        catch (SecurityException e)
        {
            // Permissions to the LocationManager are prequisite
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "addStatusListener", e.toString());
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Creates a GSV object from the GnssStatus object (Android level API24 and higher)
     *
     * @param gnssStatus              The GnssStatus object to process
     */
    private void createGSVString(GnssStatus gnssStatus)
    {
        GSVString gsvString = GSVString.createInternal(gnssStatus);
        onGSVChanged(gsvString);
    }

    /**
     * Creates a GSV object from the GpsStatus object (Up to Android level API23)
     *
     * @param gpsStatus              The GpsStatus object to process
     */
    private void createGSVString(GpsStatus gpsStatus)
    {
        GSVString gsvString = GSVString.createInternal(gpsStatus);
        onGSVChanged(gsvString);
    }

    /**
     * Removes the internal Listeners from the callback list
     *
     * @param locMgr Location Manager
     */
    private void removeNmeaListener(LocationManager locMgr)
    {
        // The stored listener is cast to the type chosen by the same SDK check in the add method;
        // a different check here would cause a ClassCastException.
        if (null != m_NmeaListener)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)  // i.e. lower than API24
                locMgr.removeNmeaListener((GpsStatus.NmeaListener) m_NmeaListener);
            else    // i.e. API24 and higher
                locMgr.removeNmeaListener((OnNmeaMessageListener) m_NmeaListener);
        }
    }

    /**
     * Removes the internal Listeners from the callback list
     *
     * @param locMgr Location Manager
     */
    private void removeStatusListener(LocationManager locMgr)
    {
        if (null != m_StatusListener)
        {
            // If adding failed inside the try block, the field may be null and removal is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)  // i.e. lower than API24
                locMgr.removeGpsStatusListener((GpsStatus.Listener) m_StatusListener);
            else    // i.e. API24 and higher
                locMgr.unregisterGnssStatusCallback((GnssStatus.Callback) m_StatusListener);
        }
    }

    // --- PUBLIC MEMBER FUNCTIONS ---
    /**
     * Adds the Listeners for the callback to the internal listener objects
     *
     * @param locMgr Location Manager
     * @return success
     */
    boolean addListeners(final LocationManager locMgr)
    {
        // Uses short-circuit evaluation: if the NMEA listener fails, no status listener is
        // registered, but a registered NMEA listener is not removed.
        return addNmeaListener(locMgr) && addStatusListener(locMgr);
    }

    /**
     * Removes the internal Listeners from the callback list
     *
     * @param locMgr Location Manager
     */
    void removeListeners(LocationManager locMgr)
    {
        // Remove both the NMEA and the status listener
        removeNmeaListener(locMgr);
        removeStatusListener(locMgr);
    }

};
