package de.eltarix.coreapk;

import android.os.Bundle;

import java.util.Locale;

public class PTLString extends NMEAString
{  
  /// RTCM Fix-position modes enumeration 
  public enum RTCM_FIX
  { 
      OFF, XYZ, XY, Z, SYS 
  }
  
  //error codes while projecting (if any)
  public static final int ERR_TRS_WRONG_PROJECTION_TYPE =-1056763904; 
  /**
   * The codes are consecutive except for gaps before REFSYSTEM_INVALID and PARAMETER_EMPTY.
   * getErrorText() maps each one to its name.
   */
  public static final int ERR_TRS_REFSYS_PARAMETER      =-1056763903;
  public static final int ERR_TRS_COORD_OUT_OF_SCOPE    =-1056763902;
  public static final int ERR_TRS_UNKNOWN_PROJECTION    =-1056763901;
  public static final int ERR_TRS_REFSYSTEM_INVALID     =-1056763895;
  public static final int ERR_TRS_ELLIPSOID_INVALID     =-1056763894;
  public static final int ERR_TRS_DATESHIFT_INVALID     =-1056763893;
  public static final int ERR_TRS_PROJECTION_INVALID    =-1056763892;

  public static final int ERR_TRS_PARAMETER_INVALID     =-1056763891;
  public static final int ERR_TRS_PARAMETER_EMPTY       =-1056763889;
  public static final int ERR_TRS_DATESHIFTS_EMPTY      =-1056763888;
  public static final int ERR_TRS_BAD_GPS_QUALITY       =-1056763887;
  public static final int ERR_TRS_RTCM_FIX_INVALID      =-1056763886;
  
  private Coord3D     m_LocalPos  = null;
  private RTCM_FIX    m_FixMode   = RTCM_FIX.OFF;
  private int         m_ErrorCode = 0;

  /**
   * JNI declarations to extract or set values from/in a native PTLString object
   */
  private native long     jniCreate();
  private native boolean  jniGetLocalCoord(long ptr, double[] pos);
  private native int      jniGetErrorCode(long ptr);
  private native int      jniGetRTCMPosFix(long ptr);

  /**
   * Extract all JNI values and store them in PJO containers
   * After that all get() calls will read the values form the PJO!
   */
  @Override
  protected void extractJNI()
  {
    // Cleared first so the getters below read from native code and do not return the old cached
    // values.
    m_AllExtracted=false;
    if (0L!=m_PtrNative)
    { //extract JNI data...
      m_LocalPos = getLocalCoord();
      m_FixMode = getRTCMPosFix();
      m_ErrorCode = getErrorCode();
      m_AllExtracted=true; 
    }
  }
    
  /**
   * Return the error code from the native object
   * @return error code or -1 if no JNI-Object exists
   * @see #ERR_TRS_WRONG_PROJECTION_TYPE
   */
  public int getErrorCode()
  {
    if (m_AllExtracted) return m_ErrorCode;
    else if (0L!=m_PtrNative)
    {
      return jniGetErrorCode(m_PtrNative);
    }
    // -1 also doubles as the result when no native object exists, so it is not a native error code
    // here.
    return -1;
  }
  
  
  /**
   * Return the last error-text stored in native
   * @return error text or <NULL> if no error
   */
  public String getErrorText()
  {
    int errCode=getErrorCode();
    // 0 means no error.
    if (errCode==0) return null;  
    if      (ERR_TRS_WRONG_PROJECTION_TYPE ==errCode) return "WRONG_PROJECTION_TYPE";
    else if (ERR_TRS_REFSYS_PARAMETER      ==errCode) return "REFSYS_PARAMETER";
    else if (ERR_TRS_COORD_OUT_OF_SCOPE    ==errCode) return "COORD_OUT_OF_SCOPE";
    else if (ERR_TRS_UNKNOWN_PROJECTION    ==errCode) return "UNKNOWN_PROJECTION";
    else if (ERR_TRS_REFSYSTEM_INVALID     ==errCode) return "REFSYSTEM_INVALID";
    else if (ERR_TRS_ELLIPSOID_INVALID     ==errCode) return "ELLIPSOID_INVALID";
    else if (ERR_TRS_DATESHIFT_INVALID     ==errCode) return "DATESHIFT_INVALID";
    else if (ERR_TRS_PROJECTION_INVALID    ==errCode) return "PROJECTION_INVALID";
    else if (ERR_TRS_PARAMETER_INVALID     ==errCode) return "PARAMETER_INVALID";
    else if (ERR_TRS_PARAMETER_EMPTY       ==errCode) return "PARAMETER_EMPTY";
    else if (ERR_TRS_DATESHIFTS_EMPTY      ==errCode) return "DATESHIFTS_EMPTY";
    else if (ERR_TRS_BAD_GPS_QUALITY       ==errCode) return "BAD_GPS_QUALITY";
    else if (ERR_TRS_RTCM_FIX_INVALID      ==errCode) return "RTCM_FIX_INVALID";
    // An unknown code is shown in hex, e.g. "ERR: 0xC1040000".
    return String.format(Locale.US, "ERR: 0x%X", errCode);
  }
  
  /**
   * Return the local cartesian coordinates (still as they are in NMEA)
   * @return always a valid Coord3D object (not NULL!)
   */
  public Coord3D getLocalCoord()
  {
    // Cached value; after loadFromBundle it is never null.
    if (m_AllExtracted) return m_LocalPos;
    else if (0L!=m_PtrNative)
    {
      double[] darrPosition=new double[3];
      if (jniGetLocalCoord(m_PtrNative,darrPosition))
      {
        return new Coord3D(
                     darrPosition[0],
                     darrPosition[1],
                     darrPosition[2]);
      }
    }
    // Returned when the native read fails or no native object exists, so the caller never gets
    // null from this path.
    return new Coord3D();
  }
  
  /**
   * Return the RTCM position fix mode
   * @return fix mode, OFF if unknown or no JNI-Object exists
   */
  public RTCM_FIX getRTCMPosFix()
  {
    if (m_AllExtracted) return m_FixMode;
    else if (0L!=m_PtrNative)
    {
      // The native values 1..4 map to XYZ, XY, Z, SYS. Any other value, including 0, maps to OFF.
      int fixNo=jniGetRTCMPosFix(m_PtrNative);
      switch (fixNo)
      {
        case 1:  return RTCM_FIX.XYZ; 
        case 2:  return RTCM_FIX.XY;
        case 3:  return RTCM_FIX.Z; 
        case 4:  return RTCM_FIX.SYS; 
        default: return RTCM_FIX.OFF; 
      }
    }
    return RTCM_FIX.OFF;
  }
  
  /**
   * Dump this object to debug output
   * @return a readable dump string in style 'PTL(local coordinate string)'
   */
  @Override
  public String toString()
  {
    return "PTL("+getLocalCoord().toString()+")";
  }
  
  @Override 
  protected long implCreateJNI()
  {
    return jniCreate();
  }
  
  /**
   * load a PTLString with values from a local bundle
   * @param bnd A Bundle with the PTL-values or null
   * @return TRUE if load was successful: FALSE otherwise
   */
  public boolean loadFromBundle(Bundle bnd)
  {
    if (bnd==null) return false;
        
    // Fills the cache without any native object; from then on the getters return these values.
    double dx=bnd.getDouble("x", 0.0);
    double dy=bnd.getDouble("y", 0.0);
    double dz=bnd.getDouble("z", 0.0);
    m_LocalPos=new Coord3D(dx,dy,dz);
    
    String sFix="OFF";
    try
    {
      sFix=bnd.getString("fix","OFF");
      // An unknown or null "fix" string throws and is replaced by OFF.
      m_FixMode=RTCM_FIX.valueOf(sFix);
    }
    catch(Exception e)
    {
      m_FixMode=RTCM_FIX.OFF;
    }
    
    m_ErrorCode=bnd.getInt("err", 0);
    
    m_AllExtracted=true;
    
    return true;
  }
 
  
  /**
   * Fill a Bundle with the PTLString values
   * @param bnd Bundle to be filled or null
   * @return  True if successful: False if Bundle==null
   */
  public boolean saveToBundle(Bundle bnd)
  {
    if (bnd==null) return false;
    // Fills the cache first if needed. Without a native object the cache stays empty, so fix is
    // still OFF and err is 0.
    if (!m_AllExtracted) extractJNI();

    double x=0.0,y=0.0,z=0.0;
    if (m_LocalPos != null)
    {
      x=m_LocalPos.getX();
      y=m_LocalPos.getY();
      z=m_LocalPos.getZ();
    }
    bnd.putDouble("x", x);
    bnd.putDouble("y", y);
    bnd.putDouble("z", z);
    
    // Written by enum name so that loadFromBundle can read it back with valueOf.
    bnd.putString("fix", m_FixMode.toString());
    
    bnd.putInt("err", m_ErrorCode);
    
    return true;  
  } 
  
  /**
   * Makes a plain Java copy. The clone borrows the native pointer without owning it, caches all
   * values, then lets go. The returned copy holds no native object.
   */
  public PTLString clonePJO()
  {
    PTLString ptl=new PTLString();
    if (0L!=m_PtrNative)
    {
      ptl.attachJNI(m_PtrNative, false);
      ptl.extractJNI();
      ptl.destroyJNI();
    }
    else if (m_AllExtracted)
    {
      // Restored by loadFromBundle, without a native object: the clone takes the same values.
      Bundle values = new Bundle();
      saveToBundle(values);
      ptl.loadFromBundle(values);
    }
    return ptl;
  }
}
