package de.eltarix.coreapk;

import android.os.Bundle;

import java.util.Locale;

/**
 * A GSAstring represents a single line of NMEA data
 */
public class GSAString extends NMEAString
{
    // -----------------------------------------------------------------------------------
    // DEFINITIONS
    // -----------------------------------------------------------------------------------
    /** The type of selection considered for the GPS datum */
    public enum SELECTION {
        /** The automatic mode is used */
        AUTOMATIC,
        /** The manual mode is used */
        MANUAL,
        /** The selection mode is undefined */
        UNDEFINED
    }

    /** Possible values for saving the the used dimension information */
    public enum FIXMODE {
        /** Dimension not recognized */
        UNKNOWN,
        /** A fix is not available */
        NO_FIX,
        /** A 2-dimensional fix is present */
        MODE_2D,
        /** A 3-dimensional fix is present */
        MODE_3D,
        /** The received dimension signal is not considered */
        UNDEFINED
    }

    // -----------------------------------------------------------------------------------
    // MEMBER VARIABLES
    // -----------------------------------------------------------------------------------
    private SELECTION m_Selection;
    /**
     * These cached values are valid only while m_AllExtracted is true; otherwise the getters query
     * the native object.
     */
    private FIXMODE m_FixMode;

    private float m_PDOP;
    private float m_HDOP;
    private float m_VDOP;

    // -----------------------------------------------------------------------------------
    // JNI FUNCTIONS
    // -----------------------------------------------------------------------------------
    private native long jniCreate();
    private native int jniGetSelection(long ptrNative);
    private native int jniGetFixMode(long ptrNative);
    private native float jniGetPDOP(long ptrNative);
    private native float jniGetHDOP(long ptrNative);
    private native float jniGetVDOP(long ptrNative);

    // -----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // -----------------------------------------------------------------------------------
    public GSAString()
    {
        // The constructor defaults are UNDEFINED, which matches what the getters return when no
        // native pointer exists.
        m_Selection = SELECTION.UNDEFINED;
        m_FixMode = FIXMODE.UNDEFINED;

        m_PDOP = 0.0f;
        m_HDOP = 0.0f;
        m_VDOP = 0.0f;
    }

    @Override
    protected long implCreateJNI()
    {
        return jniCreate();
    }

    @Override
    protected void extractJNI()
    {
        // Cleared first so that the getters below read from the native object instead of from
        // stale cached fields.
        m_AllExtracted = false;
        if (0 != m_PtrNative)
        {
            m_Selection = getSelection();
            m_FixMode = getFixMode();

            m_PDOP = getPDOP();
            m_HDOP = getHDOP();
            m_VDOP = getVDOP();

            // Set only when a native pointer exists; otherwise the getters keep returning their
            // default values.
            m_AllExtracted = true;
        }
    }

    /** Clone the whole object */
    public GSAString clonePJO()
    {
        GSAString clonedItem = new GSAString();
        if (0 != m_PtrNative)
        {
            // Borrows the source's native pointer just long enough to copy the values into the
            // clone's fields, then detaches it.
            clonedItem.attachJNI(m_PtrNative, false);
            clonedItem.extractJNI();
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
     * Returns the selected GPS datum mode used in this sentence.
     * If not extracted previously the function converts the internal numeric value to a more comfortable enum type
     * @return the selection mode
     */
    public SELECTION getSelection()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_Selection;
        }
        else
        {
            if (0 != m_PtrNative)
            {
                // return enum type conversion
                switch (jniGetSelection(m_PtrNative)) {
                    case 0:
                        return SELECTION.AUTOMATIC;
                    case 1:
                        return SELECTION.MANUAL;
                    default:
                        return SELECTION.UNDEFINED;
                }
            }
        }
        return SELECTION.UNDEFINED;
    }

    /**
     * Returns the dimension of the received GPS signal.
     * If not extracted previously the function converts the internal numeric value to a more comfortable enum type
     * @return the dimension quality
     */
    public FIXMODE getFixMode()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_FixMode;
        }
        else
        {
            if (0 != m_PtrNative)
            {
                // return enum type conversion
                switch (jniGetFixMode(m_PtrNative)) {
                    case 0:
                        return FIXMODE.UNKNOWN;
                    case 1:
                        return FIXMODE.NO_FIX;
                    case 2:
                        return FIXMODE.MODE_2D;
                    case 3:
                        return FIXMODE.MODE_3D;
                    default:
                        return FIXMODE.UNDEFINED;
                }
            }
        }
        return FIXMODE.UNDEFINED;
    }

    /** Returns the received PDOP */
    public float getPDOP()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_PDOP;
        }
        else
        {
            if (0 != m_PtrNative)
            {
                return jniGetPDOP(m_PtrNative);
            }
        }
        // Without a native object or any cached values, every DOP value is reported as 0.
        return 0.0f;
    }

    /** Returns the received HDOP */
    public float getHDOP()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_HDOP;
        }
        else
        {
            if (0 != m_PtrNative)
            {
                return jniGetHDOP(m_PtrNative);
            }
        }
        return 0.0f;
    }

    /** Returns the received VDOP */
    public float getVDOP()
    {
        if (m_AllExtracted)
        {
            // Saved values fetched before
            return m_VDOP;
        }
        else
        {
            if (0 != m_PtrNative)
            {
                return jniGetVDOP(m_PtrNative);
            }
        }
        return 0.0f;
    }

    public boolean loadFromBundle(Bundle saveBundle)
    {
        if (null == saveBundle)
            return false;

        // Enum values need string as transferable format
        String sLastSel;
        try
        {
            sLastSel = saveBundle.getString("sel", "UNDEFINED");
            // valueOf throws on a name that is not in the enum, and the catch below turns that
            // into UNDEFINED.
            m_Selection = SELECTION.valueOf(sLastSel);
        }
        catch (Exception e)
        {
            m_Selection = SELECTION.UNDEFINED;
        }

        String sLastFix;
        try
        {
            sLastFix = saveBundle.getString("fix", "UNDEFINED");
            m_FixMode = FIXMODE.valueOf(sLastFix);
        }
        catch (Exception e)
        {
            m_FixMode = FIXMODE.UNDEFINED;
        }

        m_PDOP = saveBundle.getFloat("pdop", 0.0f);
        m_HDOP = saveBundle.getFloat("hdop", 0.0f);
        m_VDOP = saveBundle.getFloat("vdop", 0.0f);

        // From here on the getters return the restored fields and no native pointer is consulted.
        m_AllExtracted = true;

        return true;
    }

    /**
     * The keys sel, fix, pdop, hdop and vdop have to match those read in loadFromBundle.
     */
    public boolean saveToBundle(Bundle saveBundle)
    {
        if (null == saveBundle)
            return false;

        // Make sure that all data is extracted from JNI level, if still not happened
        if (!m_AllExtracted)
            extractJNI();

        // Enum values need string as transferable format
        saveBundle.putString("sel", m_Selection.toString());
        saveBundle.putString("fix", m_FixMode.toString());

        saveBundle.putFloat("pdop", m_PDOP);
        saveBundle.putFloat("hdop", m_HDOP);
        saveBundle.putFloat("vdop", m_VDOP);

        return true;
    }

    /**
     * For debugging: Compose the relevant internal information as text string
     * @return The essential string content
     */
    @Override
    public String toString()
    {
        // Locale.US forces a dot as the decimal separator, for example 1.2 rather than 1,2.
        return String.format( Locale.US, "GSA(pdop=%.1f; hdop=%.1f; vdop=%.1f)", getPDOP(), getHDOP(), getVDOP());
    }

}
