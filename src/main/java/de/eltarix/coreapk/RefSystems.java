/*
 * Wraps a native reference-system handler that is filled from files. load and loadExtra create the
 * native object on first use and pass it a file name. The list getters never create it, so before
 * a load they return empty lists. Each getter returns a new empty ArrayList when the native call
 * yields null or no entries, and otherwise a fixed-size list backed by the native array.
 */
package de.eltarix.coreapk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RefSystems-java class encapsulates the native ref system handler. It is designed as a Proxy-JNI-PJO.
 */
public class RefSystems extends JniBase
{  
  /**
   * This is the source tag passed to the trace logger.
   */
  private static final String FNAME="RefSystems.java";
  
  /**
   * JNI declarations to extract or set values from/in a native RefSystems object
   */
  private native long     jniCreate();
  private native void     jniDestroy(long ptr);
  private native long     jniClone(long ptr);
  private native boolean  jniLoadRefSystemsExtra(long ptr, String fileName);
  private native boolean  jniLoadRefSystems(long ptr, String fileName);
  private native String[] jniGetSystemCountryList(long ptr);
  private native String[] jniGetSystemNamesList(long ptr);
  private native String[] jniGetSystemNamesOfCountry(long ptr, String country);
  
  
  public List<String> getSystemCountryList()
  {
    if (0L!=m_PtrNative)
    {
      String[] result=jniGetSystemCountryList(m_PtrNative);
      // Arrays.asList gives a fixed-size view, so add or remove on it throws
      // UnsupportedOperationException, unlike the empty fallback.
      if (result!=null && result.length>0) return Arrays.asList(result);
    }
    return new ArrayList<String>();
  }

  
  public List<String> getSystemNamesList()
  {
    if (0L!=m_PtrNative)
    {
      String[] result=jniGetSystemNamesList(m_PtrNative);
      if (result!=null && result.length>0) return Arrays.asList(result);
    }
    return new ArrayList<String>();
  }

 
  public List<String> getSystemNamesOfCountry(String country)
  {
    if (0L!=m_PtrNative)
    {
      String[] result=jniGetSystemNamesOfCountry(m_PtrNative, country);
      if (result!=null && result.length>0) return Arrays.asList(result);
    }
    return new ArrayList<String>();
  }
  
  @Override
  protected long implCloneJNI()
  {
    // Copying the native state is delegated to the native clone call.
    return jniClone(m_PtrNative);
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
  

  public boolean load(String fileFullName)
  {
    TraceLogger.logDebugMsg(FNAME, "load", fileFullName);
    // Creates the native object if none exists yet, so a load can be the first call.
    if (0L==m_PtrNative) createJNI();
    return jniLoadRefSystems(m_PtrNative, fileFullName);
  }
  
  public boolean loadExtra(String extraFileFullName)
  {
    TraceLogger.logDebugMsg(FNAME, "loadExtra", extraFileFullName);
    if (0L==m_PtrNative) createJNI();
    return jniLoadRefSystemsExtra(m_PtrNative, extraFileFullName);
  }
 
}
