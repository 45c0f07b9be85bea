/*
 * Holds the true heading of an HDT sentence. The value is read from the native object behind
 * m_PtrNative or from the field filled by extractJNI. clonePJO attaches a new instance to the same
 * native object, copies the heading, then calls destroyJNI on it.
 */
package de.eltarix.coreapk;

import java.util.Locale;

public class HDTString extends NMEAString
{
    private float m_Heading = 0f;

    public HDTString clonePJO()
    {
        HDTString hdtString = new HDTString();
        if(0 != m_PtrNative)
        {
            hdtString.attachJNI(m_PtrNative, false);
            hdtString.extractJNI();
            hdtString.destroyJNI();
        }
        return hdtString;
    }

    @Override
    protected void extractJNI()
    {
        // Cleared first so that getHeading reads the native value rather than the old field. It
        // stays false without a native object, and getHeading then returns 0.
        m_AllExtracted = false;
        if(0 != m_PtrNative)
        {
            m_Heading = getHeading();

            m_AllExtracted = true;
        }
    }

    public float getHeading()
    {
        if(m_AllExtracted)
        {
            return m_Heading;
        }
        else if(0 != m_PtrNative)
        {
            return jniGetHeading(m_PtrNative);
        }

        return 0f;
    }

    /////////////////////////////////////////////////
    // JNI Access
    /////////////////////////////////////////////////
    private native long jniCreate();
    private native float jniGetHeading(long ptr);

    @Override
    protected long implCreateJNI() { return jniCreate(); }

    @Override
    public String toString()
    {
        // Locale.US forces a dot as the decimal separator, for example HDT(value=123.4).
        return String.format(Locale.US, "HDT(value=%.1f)", getHeading());
    }
}
