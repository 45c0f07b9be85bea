/*
 * Connects the device's own GPS provider to an NMEADataServer. startListener registers for
 * location updates and, through the base class, for NMEA and status callbacks; stopListener
 * removes both. Each location fix becomes a GSTString built from its horizontal accuracy, each
 * NMEA sentence is forwarded after making sure it ends in CRLF, and each satellite status arrives
 * as a GSVString. All three go to the data server, and nothing is forwarded while that server is
 * null.
 */
package de.eltarix.coreapk;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Locale;

public class InternalGPS extends GPSNmeaListener implements LocationListener
{
    private final NMEADataServer m_DataServer;
    private LocationManager m_LocationMgr = null;
    private boolean m_IsListening = false;

    private static final String LOG_FILE_JAVA = "InternalGPS.java";

    public InternalGPS(final NMEADataServer dataServer)
    {
        m_DataServer = dataServer;
    }

    public boolean isListening()
    {
        return m_IsListening;
    }
    
    @Override
    protected void onGSVChanged(GSVString gsvString)
    {
        if(null != m_DataServer)
        {
            m_DataServer.onInternalGSV(gsvString);
        }
    }
    
    @Override
    public void onLocationChanged(Location location)
    {
        if(null != m_DataServer)
        {
            //Assume the accuracy to be valid!
            GSTString internalGSTString = GSTString.createInternal(location.getAccuracy());
            m_DataServer.onInternalGST(internalGSTString);
        }
    }
    
    @Override
    protected void onNmeaRead(long utc, String nmeaString)
    {
        if(null != m_DataServer)
        {
            //nmeaString may not end with CRLF
            String checkedString = null;
            // Strings shorter than two characters are forwarded unchanged. Otherwise a sentence
            // such as "$GPGGA,...\n" is trimmed of surrounding whitespace and gets "\r\n"
            // appended, so the server sees a single CRLF ending.
            if(nmeaString.length() >= 2)
            {
                if(nmeaString.charAt(nmeaString.length() - 2) != '\r' || nmeaString.charAt(nmeaString.length() - 1) != '\n')
                {
                    //Missing CRLF at the end of the NMEA string! -> fix it now!
                    checkedString = nmeaString.trim() + "\r\n";
                }
            }

            m_DataServer.routeNmeaToServer((null != checkedString) ? checkedString : nmeaString);
        }
    }
    
    @Override
    public void onProviderDisabled(String provider)
    {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "onProviderDisabled", provider);
    }
    
    @Override
    public void onProviderEnabled(String provider)
    {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "onProviderEnabled", provider);
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        String strMsg = String.format(Locale.US, "prov=%s, status=%d", provider, status);

        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "onStatusChanged", strMsg);
    }
    
    public boolean startListener(LocationManager locationMng)
    {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startListener", "");

        try
        {
            m_LocationMgr = locationMng;
            // Asks for GPS fixes at most every 500 ms and after moves of at least 0.01 m. The
            // manager is stored before this call, so stopListener can still attempt removal if a
            // later step throws.
            m_LocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, (float)0.01, this);
            m_LocationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // Listening only once the NMEA/status listeners are registered as well; a throw above
            // leaves it false.
            m_IsListening = addListeners(m_LocationMgr);
            return m_IsListening;
        }
        catch (java.lang.SecurityException e)
        {
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startListener", e.toString());
        }
        catch(java.lang.IllegalArgumentException e)
        {
            TraceLogger.logDebugMsg(LOG_FILE_JAVA, "startListener", e.toString());
        }

        return false;
    }

    public void stopListener()
    {
        TraceLogger.logDebugMsg(LOG_FILE_JAVA, "stopListener", "");

        // The flag is cleared before removal, so isListening reports false even if removal throws.
        // The manager reference is dropped either way, so a second stopListener call attempts no
        // removal.
        m_IsListening = false;

        if(null != m_LocationMgr)
        {
            try
            {
                removeListeners(m_LocationMgr);
                m_LocationMgr.removeUpdates(this);
            }
            catch (java.lang.SecurityException e)
            {
                TraceLogger.logDebugMsg(LOG_FILE_JAVA, "stopListener", e.toString());
            }

            m_LocationMgr = null;
        }
    }
}
