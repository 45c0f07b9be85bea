package de.eltarix.coreapk;

import android.os.Bundle;

/**
 * Stores additional values of an NMEA GGA string.
 * 
 * This object has to be created by the receiving Parser object
 * on receiving values from the corresponding string.
 */
public class GGAString extends NMEAString
{
    // -----------------------------------------------------------------------------------
    // NESTED TYPES
    // -----------------------------------------------------------------------------------
    /** Possible values for saving the the used GGA quality information */
    public enum GPSQUALITY
    {
        /** A fix is not available (invalid GPS data) */
        NO_FIX,
        /** A plain autonomous (non-DGPS) GPS fix is present */
        GPS_FIX,
        /** A fix is dervied from satellite-based augmentation systems (SBAS) */
        DGPS_FIX,
        /** An out-of-spec PPS fix is present */
        PPS_FIX,
        /** A RTK fix is present */
        RTK_FIXED,
        /** A RTK float fix is present */
        RTK_FLOAT,
        /** An estimated value from a dead reckoning mode is present */
        ESTIMATED,
        /** A fix is generated in manual input mode */
        MANUALMODE,
        /** Fix valid, but in simulator mode */
        SIMULATION,
        /** A determined GPS fix is based of ephemeris */
        ALMANAC,
        /** The received quality signal is not considered */
        UNDEFINED
    }

    // -----------------------------------------------------------------------------------
    // MEMBER VARIABLES
    // -----------------------------------------------------------------------------------
    private GPSQUALITY m_GpsQuality;
    private Coord3D m_Position;
    private NMEADateTime m_UtcTime;
    private short m_SatCount;

    private float m_DGPSAge;
    private short m_DGPSStation;
    private float m_HDOP;
    private float m_GeoidHeight;

    // -----------------------------------------------------------------------------------
    // JNI FUNCTIONS
    // -----------------------------------------------------------------------------------
    private native long jniCreate();
    private native int jniGetGPSQuality(long ptrNative);
    private native boolean jniGetPosition(long ptrNative, double[] coordValues);
    private native boolean jniGetTime(long ptrNative, byte[] timeValues);
    private native short jniGetSatCount(long ptrNative);
    private native float jniGetDGPSAge(long ptrNative);
    private native short jniGetDGPSStation(long ptrNative);
    private native float jniGetHDOP(long ptrNative);
    private native float jniGetGeoidHeight(long ptrNative);

    // -----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // -----------------------------------------------------------------------------------
    public GGAString()
    {
        // Initialize variables
        m_GpsQuality = GPSQUALITY.NO_FIX;
        m_Position = null;
        m_UtcTime = null;
        m_SatCount = 0;
        m_DGPSAge = 0.0f;
        m_DGPSStation = 0;
        m_HDOP = 0.0f;
        m_GeoidHeight = 0.0f;
    }

    @Override
    protected long implCreateJNI()
    {
        return jniCreate();
    }

    @Override
    protected void extractJNI()
    {
        m_AllExtracted = false;
        if (0 != m_PtrNative)
        {
            // Clears the cached flag first so that each getter below reads from the native object
            // instead of returning the stale cached fields.
            m_GpsQuality = getGPSQuality();
            m_Position = getPosition();
            m_UtcTime = getTime();
            m_SatCount = getTrackedSatellites();
            m_DGPSAge = getDGPSAge();
            m_DGPSStation = getDGPSStation();
            m_HDOP = getHDOP();
            m_GeoidHeight = getGeoidHeight();

            // Only set when a native pointer exists; with no pointer the object stays unextracted
            // and every getter falls back to its default value.
            m_AllExtracted = true;
        }
    }

    /** Clone the whole object */
    public GGAString clonePJO()
    {
        GGAString clonedItem = new GGAString();
        if (0 != m_PtrNative)
        {
            // Borrows the source's native pointer so that extractJNI can copy every value into the
            // clone's own fields; the second argument is passed as false.
            clonedItem.attachJNI(m_PtrNative, false);
            clonedItem.extractJNI();
            // Detaches the clone again once the values are cached; from here on the clone answers
            // only from its fields, through m_AllExtracted.
            clonedItem.destroyJNI();
        }
        else if (m_AllExtracted)
        {
            // Restored by loadFromBundle, without a native object: the clone takes the same values.
            Bundle values = new Bundle();
            saveToBundle(values);
            clonedItem.loadFromBundle(values);
        }
        return clonedItem;
    }

    /**
     * Returns the quality measure of the received GPS data.
     * If not extracted previously the function converts the internal numeric value to a more comfortable enum type
     * @return the GPS signal quality
     */
    public GPSQUALITY getGPSQuality()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_GpsQuality;
        }
        if (0 != m_PtrNative)
        {
            // return enum type conversion
            switch (jniGetGPSQuality(m_PtrNative))
            {
                case 0: return GPSQUALITY.NO_FIX;
                case 1: return GPSQUALITY.GPS_FIX;
                case 2: return GPSQUALITY.DGPS_FIX;
                case 3: return GPSQUALITY.PPS_FIX;
                case 4: return GPSQUALITY.RTK_FIXED;
                case 5: return GPSQUALITY.RTK_FLOAT;
                case 6: return GPSQUALITY.ESTIMATED;
                case 7: return GPSQUALITY.MANUALMODE;
                case 8: return GPSQUALITY.SIMULATION;
                case 9: return GPSQUALITY.ALMANAC;
                // Any value outside 0..9 becomes UNDEFINED rather than raising an error.
                default: return GPSQUALITY.UNDEFINED;
            }
        }
        // Without a native object the result is UNDEFINED, while the constructor's cached default
        // is NO_FIX.
        return GPSQUALITY.UNDEFINED;
    }

    /** Returns the received WGS84-Coordinate as 3D Object */
    public Coord3D getPosition()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_Position;
        }
        if (0 != m_PtrNative)
        {
            // Arrayof [dLat, dLon, dAlt]
            double[] nativeData = new double[3];
            if (jniGetPosition(m_PtrNative, nativeData))
            {
                // The array holds latitude, longitude and altitude in that order, so it fills the
                // X, Y and Z of the Coord3D.
                return new Coord3D(nativeData[0], nativeData[1], nativeData[2]);
            }
        }
        // When the native read fails, a default Coord3D is returned, so this getter never returns
        // null unless a null was cached by loading.
        return new Coord3D();
    }

    /** Returns the received UTC-Time */
    public NMEADateTime getTime()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_UtcTime;
        }
        if (0 != m_PtrNative)
        {
            // Array of [hour,minute,second,tenth]
            byte[] nativeData = new byte[4];
            if (jniGetTime(m_PtrNative, nativeData))
            {
                NMEADateTime devTime = new NMEADateTime();
                // The four bytes are hour, minute, second and tenth of a second; for example {12,
                // 30, 45, 5} stands for 12:30:45.5 UTC.
                devTime.setTime(nativeData[0], nativeData[1], nativeData[2], nativeData[3]);
                return devTime;
            }
        }
        return new NMEADateTime();
    }

    /** Returns the received number of satellites */
    public short getTrackedSatellites()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_SatCount;
        }
        if (0 != m_PtrNative)
        {
            return jniGetSatCount(m_PtrNative);
        }
        return 0;
    }

    /** Returns the received age of corrections from the base station */
    public float getDGPSAge()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_DGPSAge;
        }
        if (0 != m_PtrNative)
        {
            return jniGetDGPSAge(m_PtrNative);
        }
        return 0;
    }

    /** Returns the received ID of the base station */
    public short getDGPSStation()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_DGPSStation;
        }
        if (0 != m_PtrNative)
        {
            return jniGetDGPSStation(m_PtrNative);
        }
        return 0;
    }

    /** Returns the received horizontal accuracy */
    public float getHDOP()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_HDOP;
        }
        if (0 != m_PtrNative)
        {
            return jniGetHDOP(m_PtrNative);
        }
        return 0;
    }

    /** Returns the received height of geoid, mean sea level */
    public float getGeoidHeight()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_GeoidHeight;
        }
        if (0 != m_PtrNative)
        {
            return jniGetGeoidHeight(m_PtrNative);
        }
        return 0;
    }

    /**
     * Restores every field from the keys written by saveToBundle and marks the object as
     * extracted, so no native object is needed afterwards.
     */
    public boolean loadFromBundle(Bundle saveBundle)
    {
        if (null == saveBundle)
            return false;

        // Enum values need string as transferable format
        String sLastQuality;
        try
        {
            // The enum is stored under its name; valueOf throws on an unknown name, and that case
            // falls back to UNDEFINED.
            sLastQuality = saveBundle.getString("qual", "UNDEFINED");
            m_GpsQuality = GPSQUALITY.valueOf(sLastQuality);
        }
        catch (Exception e)
        {
            m_GpsQuality = GPSQUALITY.UNDEFINED;
        }

        m_SatCount = saveBundle.getShort("sats", (short)0);
        m_DGPSAge = saveBundle.getFloat("age", 0.0f);
        m_DGPSStation = saveBundle.getShort("base", (short)0);
        m_HDOP = saveBundle.getFloat("hdop", 0.0f);
        m_GeoidHeight = saveBundle.getFloat("gh", 0.0f);

        // The position is saved as vector
        double dx = saveBundle.getDouble("x", 0.0);
        double dy = saveBundle.getDouble("y", 0.0);
        double dz = saveBundle.getDouble("z", 0.0);
        // The keys x, y and z carry the Coord3D components, which getPosition fills as latitude,
        // longitude and altitude.
        m_Position = new Coord3D(dx, dy, dz);

        // UTC time handling needs special handling
        byte bTimeH = saveBundle.getByte("th", (byte)0);
        byte bTimeM = saveBundle.getByte("tm", (byte)0);
        byte bTimeS = saveBundle.getByte("ts", (byte)0);
        byte bTimeZ = saveBundle.getByte("tt", (byte)0);

        m_UtcTime = new NMEADateTime();
        m_UtcTime.setTime(bTimeH, bTimeM, bTimeS, bTimeZ);

        // Setting this flag makes every getter return the restored fields instead of querying a
        // native pointer.
        m_AllExtracted = true;

        return true;
    }

    /**
     * The key names written here have to match those read in loadFromBundle.
     */
    public boolean saveToBundle(Bundle saveBundle)
    {
        if (null == saveBundle)
            return false;

        // Make sure that all data is extracted from JNI level, if still not happened
        if (!m_AllExtracted)
            extractJNI();

        // Variables used within saving process
        double pvdx = 0.0;
        double pvdy = 0.0;
        double pvdz = 0.0;
        // The position and the time can still be null after the constructor, so zeros are written
        // in their place.
        if (null != m_Position)
        {
            pvdx = m_Position.getX();
            pvdy = m_Position.getY();
            pvdz = m_Position.getZ();
        }

        // The position is saved as vector
        saveBundle.putDouble("x", pvdx);
        saveBundle.putDouble("y", pvdy);
        saveBundle.putDouble("z", pvdz);

        // Enum values need string as transferable format
        saveBundle.putString("qual", m_GpsQuality.toString());

        saveBundle.putShort("sats", m_SatCount);
        saveBundle.putFloat("age", m_DGPSAge);
        saveBundle.putShort("base", m_DGPSStation);
        saveBundle.putFloat("hdop", m_HDOP);
        saveBundle.putFloat("gh", m_GeoidHeight);

        // UTC time handling needs special handling
        byte pbTimeH = 0;
        byte pbTimeM = 0;
        byte pbTimeS = 0;
        byte pbTimeZ = 0;
        if (null != m_UtcTime)
        {
            pbTimeH = m_UtcTime.getHour();
            pbTimeM = m_UtcTime.getMinute();
            pbTimeS = m_UtcTime.getSecond();
            pbTimeZ = m_UtcTime.getTenthSecond();
        }
        saveBundle.putByte("th", pbTimeH);
        saveBundle.putByte("tm", pbTimeM);
        saveBundle.putByte("ts", pbTimeS);
        saveBundle.putByte("tt", pbTimeZ);

        return true;
    }

    /**
     * For debugging: Compose the relevant internal information as text string
     * @return The essential string content
     */
    @Override
    public String toString()
    {
        // Both getters return non-null objects when nothing has been extracted; once a value is
        // cached, a null position or time would throw here.
        return String.format("GGA(Quality=%s; WGS84=%s)", getGPSQuality().toString(), getPosition().toStringGMS());
    }

}
