/*
 * Holds the error statistics of one GST sentence: RMS, error-ellipse axes and orientation,
 * per-axis deviations for latitude, longitude and altitude, a combined position deviation and a
 * UTC time. Each getter answers from the Java fields once m_AllExtracted is set. Otherwise it asks
 * the native object behind m_PtrNative, and otherwise it returns zero or an empty time. The fields
 * are filled in three ways: extractJNI copies them from native, loadFromBundle restores them, and
 * createInternal derives them from a single horizontal accuracy. saveToBundle and loadFromBundle
 * share key names, and clonePJO relies on that round trip when there is no native object.
 */
package de.eltarix.coreapk;

import android.os.Bundle;

import java.util.Locale;

public class GSTString extends NMEAString
{
    /**
     * Stays null for objects built by createInternal, so getTime returns null for them and
     * saveToBundle writes a zero time.
     */
    private NMEADateTime m_UtcTime = null;
    private float m_DeviationRMS = 0f;
    private float m_DeviationMajor = 0f;
    private float m_DeviationMinor = 0f;
    private float m_DeviationLat = 0f;
    private float m_DeviationLong = 0f;
    private float m_DeviationAlt = 0f;
    private float m_DeviationPos = 0f;
    private float m_Orientation = 0f;

    static GSTString createInternal(float gpsAccuracyM)
    {
        GSTString gstString = new GSTString();

        // An accuracy of zero or below, as for a fix without accuracy, leaves every deviation at
        // zero but still marks the object extracted.
        if(gpsAccuracyM > 0f)
        {
            //Derive the lat/long/alt deviations from the horizontal accuracy only.
            gstString.m_DeviationPos = gpsAccuracyM;
            // Splits the horizontal accuracy evenly over two axes. With 5 m, lat = long = sqrt(25
            // / 2) ≈ 3.54 m, so sqrt(lat² + long²) gives back 5 m. Altitude is taken as 1.5 × 5 =
            // 7.5 m.
            gstString.m_DeviationLat = (float)Math.sqrt((gpsAccuracyM * gpsAccuracyM) / 2.0);
            gstString.m_DeviationLong = gstString.m_DeviationLat;
            gstString.m_DeviationAlt = gstString.m_DeviationPos * 1.5f;
        }

        // Makes the getters read these fields instead of a native object; RMS, ellipse axes,
        // orientation and time keep their defaults.
        gstString.m_AllExtracted = true;

        return gstString;
    }

    public GSTString clonePJO()
    {
        GSTString gstString = new GSTString();
        // extractJNI runs while the clone is attached to this native object, so every value is
        // copied into the clone's fields before destroyJNI is called on it.
        if(0 != m_PtrNative)
        {
            gstString.attachJNI(m_PtrNative, false);
            gstString.extractJNI();
            gstString.destroyJNI();
        }
        else if (m_AllExtracted)
        {
            // Restored by loadFromBundle, without a native object: the clone takes the same values.
            Bundle values = new Bundle();
            saveToBundle(values);
            gstString.loadFromBundle(values);
        }
        // With neither a native object nor extracted values, the clone keeps all defaults.
        return gstString;
    }

    @Override
    protected void extractJNI()
    {
        // Cleared first so that the getters called below go to the native object instead of
        // returning the old fields. It is set again only after every value is read, and it stays
        // false when there is no native object.
        m_AllExtracted = false;
        if(0 != m_PtrNative)
        {
            m_UtcTime = getTime();
            m_DeviationRMS = getDeviationRMS();
            m_DeviationMajor = getDeviationMajor();
            m_DeviationMinor = getDeviationMinor();
            m_DeviationLat = getDeviationLatitude();
            m_DeviationLong = getDeviationLongitude();
            m_DeviationAlt = getDeviationAltitude();
            m_DeviationPos = getDeviationPosition();
            m_Orientation = getOrientationMajor();

            m_AllExtracted = true;
        }
    }

    /**
     * Changes only RTK float fixes from a receiver whose name contains the checked model string;
     * every other case keeps its values. rcvrName must be non-null when quality is RTK_FLOAT,
     * since contains is called on it.
     */
    void fix10xxAccuracy(GGAString.GPSQUALITY quality, String rcvrName)
    {
        if(quality == GGAString.GPSQUALITY.RTK_FLOAT)
        {
            //Expand the deviations of a ZED-F9P in RTK float mode
            if(rcvrName.contains("ZED-F9P"))
            {
                // Triples each per-axis deviation, then recomputes the position deviation from the
                // new lat and long. With lat = long ≈ 3.54 m they become ≈ 10.61 m and pos =
                // sqrt(2 × 112.5) = 15 m. A second call would triple them again.
                m_DeviationAlt = m_DeviationAlt * 3.0f;
                m_DeviationLat = m_DeviationLat * 3.0f;
                m_DeviationLong = m_DeviationLong * 3.0f;
                m_DeviationPos = (float)Math.sqrt((m_DeviationLat * m_DeviationLat) + (m_DeviationLong * m_DeviationLong));
            }
        }
    }

    /**
     * Same lookup order as every getter here: the extracted field first, then a live native read,
     * else 0.
     */
    public float getDeviationAltitude()
    {
        if(m_AllExtracted)
        {
            return m_DeviationAlt;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetDeviationAlt(m_PtrNative);
        }

        return 0.0f;
    }

    public float getDeviationLatitude()
    {
        if(m_AllExtracted)
        {
            return m_DeviationLat;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetDeviationLat(m_PtrNative);
        }

        return 0.0f;
    }

    public float getDeviationLongitude()
    {
        if(m_AllExtracted)
        {
            return m_DeviationLong;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetDeviationLong(m_PtrNative);
        }

        return 0.0f;
    }

    public float getDeviationMajor()
    {
        if(m_AllExtracted)
        {
            return m_DeviationMajor;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetDeviationMajor(m_PtrNative);
        }

        return 0.0f;
    }

    public float getDeviationMinor()
    {
        if(m_AllExtracted)
        {
            return m_DeviationMinor;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetDeviationMinor(m_PtrNative);
        }

        return 0.0f;
    }

    public float getDeviationPosition()
    {
        if(m_AllExtracted)
        {
            return m_DeviationPos;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetDeviationPos(m_PtrNative);
        }

        return 0.0f;
    }

    public float getDeviationRMS()
    {
        if(m_AllExtracted)
        {
            return m_DeviationRMS;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetDeviationRMS(m_PtrNative);
        }

        return 0.0f;
    }

    public float getOrientationMajor()
    {
        if(m_AllExtracted)
        {
            return m_Orientation;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetOrientation(m_PtrNative);
        }

        return 0.0f;
    }

    public NMEADateTime getTime()
    {
        if(m_AllExtracted)
        {
            return m_UtcTime;
        }
        else if(0 != m_PtrNative)
        {
            // jniGetTime fills hour, minute, second and tenth-second in that order. If it reports
            // false, the method falls through to an empty NMEADateTime.
            byte [] utctime = new byte[4];
            if(jniGetTime(m_PtrNative, utctime))
            {
                NMEADateTime date = new NMEADateTime();
                date.setTime(utctime[0], utctime[1], utctime[2], utctime[3]);
                return date;
            }
        }

        return new NMEADateTime();
    }

    @Override
    protected long implCreateJNI() { return jniCreate(); }


    public boolean loadFromBundle(Bundle bundle)
    {
        if(null == bundle)
        {
            return false;
        }

        // Keys absent from the bundle read as 0. The object is marked extracted regardless, so
        // afterwards these values win over any native object in the getters.
        m_DeviationRMS = bundle.getFloat("rms", 0f);
        m_DeviationMajor = bundle.getFloat("major", 0f);
        m_DeviationMinor = bundle.getFloat("minor", 0f);
        m_DeviationLat = bundle.getFloat("lat", 0f);
        m_DeviationLong = bundle.getFloat("long", 0f);
        m_DeviationAlt = bundle.getFloat("alt", 0f);
        m_DeviationPos = bundle.getFloat("pos", 0f);
        m_Orientation = bundle.getFloat("ori", 0f);

        byte hour = bundle.getByte("th", (byte) 0);
        byte min = bundle.getByte("tm", (byte) 0);
        byte sec = bundle.getByte("ts", (byte) 0);
        byte fraction = bundle.getByte("tt", (byte) 0);

        // A fresh time object is always built, so a bundle without time keys yields 00:00:00.0
        // rather than null.
        m_UtcTime = new NMEADateTime();
        m_UtcTime.setTime(hour, min, sec, fraction);

        m_AllExtracted = true;

        return true;
    }

    public boolean saveToBundle(Bundle bundle)
    {
        if(null == bundle)
        {
            return false;
        }

        // Pulls values from native first when needed. Without a native object, extractJNI changes
        // nothing and the current fields are written.
        if(!m_AllExtracted)
        {
            extractJNI();
        }

        bundle.putFloat("rms", m_DeviationRMS);
        bundle.putFloat("major", m_DeviationMajor);
        bundle.putFloat("minor", m_DeviationMinor);
        bundle.putFloat("lat", m_DeviationLat);
        bundle.putFloat("long", m_DeviationLong);
        bundle.putFloat("alt", m_DeviationAlt);
        bundle.putFloat("pos", m_DeviationPos);
        bundle.putFloat("ori", m_Orientation);

        byte hour = 0, min = 0, sec = 0, fraction = 0;

        if(null != m_UtcTime)
        {
            hour = m_UtcTime.getHour();
            min = m_UtcTime.getMinute();
            sec = m_UtcTime.getSecond();
            fraction = m_UtcTime.getTenthSecond();
        }

        bundle.putByte("th", hour);
        bundle.putByte("tm", min);
        bundle.putByte("ts", sec);
        bundle.putByte("tt", fraction);

        return true;
    }

    @Override
    public String toString()
    {
        // Locale.US keeps a dot as the decimal separator; a 5 m internal fix prints
        // GST(RMS-H=5.00; RMS-V=7.50).
        return String.format(Locale.US, "GST(RMS-H=%.2f; RMS-V=%.2f)", getDeviationPosition(), getDeviationAltitude());
    }

    /////////////////////////////////////////////////
    // JNI Access
    /////////////////////////////////////////////////
    private native long jniCreate();
    private native boolean jniGetTime(long ptr, byte[] utctime);
    private native float jniGetDeviationRMS(long ptr);
    private native float jniGetDeviationMajor(long ptr);
    private native float jniGetDeviationMinor(long ptr);
    private native float jniGetDeviationLat(long ptr);
    private native float jniGetDeviationLong(long ptr);
    private native float jniGetDeviationAlt(long ptr);
    private native float jniGetDeviationPos(long ptr);
    private native float jniGetOrientation(long ptr);
}
