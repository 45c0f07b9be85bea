package de.eltarix.coreapk;

/**
 * Represents a NMEA compatible raw data string received from GPS/GNSS modules.
 * Implements a Proxy-JNI-Objects to the native NMEAString implementation.
 */
public class NMEAString extends JniBase
{
  /**
   * Once true, subclass getters return cached Java values instead of calling into native code.
   */
  protected boolean m_AllExtracted=false;
  
  /**
   * JNI declarations to access a native NMEAString object
   */
  private native long   jniCreate();
  private native void   jniDestroy(long ptr);
  private native long   jniClone(long ptr);
  private native String jniGetNMEAString(long ptr);

  /**
   * Marks the values as extracted if a native object exists
   */
  protected void extractJNI()
  { 
    // Without a native object the flag stays false, and getters fall back to their defaults.
    if (0L!=m_PtrNative) 
    {  
      m_AllExtracted=true;
    }
  }

  /**
   * Creates a deep clone of the native object.
   * @return pointer to the native clone
   */
  @Override
  protected long implCloneJNI()
  {
    // Called only with the current native pointer; the caller owns the returned clone.
    return jniClone(m_PtrNative);
  }

  /**
   * Return the JNI String value of the NMEA-String
   * @return string value from native
   */
  public String getNMEAString()
  {
    // Passes m_PtrNative unchecked, so this is called even when no native object exists.
    return jniGetNMEAString(m_PtrNative);
  }
  
  @Override 
  protected long implCreateJNI()
  {
    return jniCreate();
  }

  @Override
  protected void implDestroyJNI(long ptrNative)
  {
    jniDestroy(ptrNative);
  }
}
