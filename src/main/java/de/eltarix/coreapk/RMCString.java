package de.eltarix.coreapk;

import android.os.Bundle;

import java.util.Locale;

/**
 * RMC record proxy. Getters read native values until extractJNI or loadFromBundle fills the cache.
 */
public class RMCString extends NMEAString
{  
  private Coord3D     m_Position = null;
  private NMEADateTime m_UtcTime = null;
  private boolean      m_IsValid = false;
  private float        m_SpeedMpS = 0;
  private float        m_Course = 0;
  private float        m_Variation = 0;
  
  
  /**
   * JNI declarations to extract or set values from/in a native RMCString object
   */
  private native long     jniCreate();
  private native boolean  jniGetPosition(long ptr, double[] pos);
  private native boolean  jniGetTime(long ptr, byte[] utctime);
  private native float    jniGetSpeedMpS(long ptr);
  private native float    jniGetCourse(long ptr);
  private native float    jniGetVariation(long ptr);
  private native boolean  jniGetNavStatus(long ptr);

  /**
   * Extract all JNI values and store them in PJO containers
   * After that all get() calls will read the values form the PJO!
   */
  @Override
  protected void extractJNI()
  {
    // Cleared so the getters below read live native values, not the stale cache.
    m_AllExtracted=false;
    if (0L!=m_PtrNative)
    { //extract JNI data...
      // The order does not matter: each getter reads native directly while m_AllExtracted is
      // false.
      m_Position = getPosition();
      m_UtcTime = getTime();
      m_IsValid = getNavStatus();
      m_SpeedMpS = getSpeed();
      m_Course = getCourse();
      m_Variation = getVariation();
      
      m_AllExtracted=true; 
    }
  }

  /**
   * Return the course value
   * @return course value
   */
  public float getCourse()
  {
    if (m_AllExtracted) return m_Course;
    else if (0L!=m_PtrNative)
    {
      return jniGetCourse(m_PtrNative);
    }
    return 0.0f;
  }
  
  /**
   * Return the navigation status value
   * @return true if the nav. status is valid, false otherwise
   */
  public boolean getNavStatus()
  {
    if (m_AllExtracted) return m_IsValid;
    else if (0L!=m_PtrNative)
    {
      return jniGetNavStatus(m_PtrNative);
    }
    return false;
  }
  
  /**
   * Return the position (still as it is in NMEA)
   * @return always a valid Coord3D object (not NULL!)
   */
  public Coord3D getPosition()
  {
    if (m_AllExtracted) return m_Position;
    else if (0L!=m_PtrNative)
    {
      double[] darrPosition=new double[3];
      if (jniGetPosition(m_PtrNative,darrPosition))
      {
        return new Coord3D(
                     darrPosition[0],
                     darrPosition[1],
                     darrPosition[2]);
      }
    }
    return new Coord3D();
  }
  
  /**
   * Return the speed value
   * @return speed value in meter/second
   */
  public float getSpeed()
  {
    if (m_AllExtracted) return m_SpeedMpS;
    else if (0L!=m_PtrNative)
    {
      return jniGetSpeedMpS(m_PtrNative);
    }
    return 0.0f;
  }
  
  /**
   * Return the UTC time
   * @return a NMEADateTime object with the time values
   */
  public NMEADateTime getTime()
  {
    // A cached time holds only hour, minute, second and tenth; the date fields keep their
    // defaults.
    if (m_AllExtracted) return m_UtcTime;
    else if (0L!=m_PtrNative)
    {
      // Four bytes: hour, minute, second, tenth. setTime clamps any out-of-range values.
      byte[] utcbytes=new byte[4];
      if (jniGetTime(m_PtrNative,utcbytes))
      {
        NMEADateTime nmeadt = new NMEADateTime();
        nmeadt.setTime(utcbytes[0], utcbytes[1], utcbytes[2], utcbytes[3]);
        return nmeadt;
      }
    }
    return new NMEADateTime();
  }
  
  /**
   * Return the variation value
   * @return variation value
   */
  public float getVariation()
  {
    if (m_AllExtracted) return m_Variation;
    else if (0L!=m_PtrNative)
    {
      return jniGetVariation(m_PtrNative);
    }
    return 0.0f;
  }
  
  /**
   * Dump this object to debug output
   * @return a readable dump string in style 'RMC(status: s=speed c=course)'
   */
  @Override
  public String toString()
  {
    return String.format(Locale.US, "RMC(%b: s=%.1f c=%.1f)", getNavStatus(), getSpeed(), getCourse());
  }
  
  @Override 
  protected long implCreateJNI()
  {
    return jniCreate();
  }
  
  /**
   * load a RMCString with values from a local bundle
   * @param bnd A Bundle with the RMC-values or null
   * @return TRUE if load was successful: FALSE otherwise
   */
  public boolean loadFromBundle(Bundle bnd)
  {
    if (bnd==null) return false;
        
    double dx=bnd.getDouble("x", 0.0);
    double dy=bnd.getDouble("y", 0.0);
    double dz=bnd.getDouble("z", 0.0);
    m_Position=new Coord3D(dx,dy,dz);
    
    m_IsValid=bnd.getBoolean("vd", false);
    m_SpeedMpS=bnd.getFloat("sg", 0.0f);
    m_Course=bnd.getFloat("ct", 0.0f);
    m_Variation=bnd.getFloat("mv", 0.0f);
    
    // Missing time keys default to 00:00:00.0. The bundle keys must match those written by
    // saveToBundle.
    byte hours = bnd.getByte("th", (byte)0);
    byte minutes = bnd.getByte("tm", (byte)0);
    byte seconds = bnd.getByte("ts", (byte)0);
    byte subseconds = bnd.getByte("tt", (byte)0);
    m_UtcTime = new NMEADateTime();
    m_UtcTime.setTime(hours, minutes, seconds, subseconds);
    
    m_AllExtracted=true;
    
    return true;
  }
 
  
  /**
   * Fill a Bundle with the RMCString values
   * @param bnd Bundle to be filled or null
   * @return  True if successful: False if Bundle==null
   */
  public boolean saveToBundle(Bundle bnd)
  {
    if (bnd==null) return false;
    if (!m_AllExtracted) extractJNI();

    // Zeros are written when no position was extracted, for example when there is no native
    // object.
    double x=0.0,y=0.0,z=0.0;
    if (m_Position != null)
    {
      x=m_Position.getX();
      y=m_Position.getY();
      z=m_Position.getZ();
    }
    bnd.putDouble("x", x);
    bnd.putDouble("y", y);
    bnd.putDouble("z", z);
    bnd.putBoolean("vd", m_IsValid);
    bnd.putFloat("sg", m_SpeedMpS);
    bnd.putFloat("ct", m_Course);
    bnd.putFloat("mv", m_Variation);

    byte hours = (byte)0;
    byte minutes = (byte)0;
    byte seconds = (byte)0;
    byte subseconds = (byte)0;
    if(m_UtcTime != null) 
    {
      hours=m_UtcTime.getHour();
      minutes=m_UtcTime.getMinute();
      seconds=m_UtcTime.getSecond();
      subseconds=m_UtcTime.getTenthSecond();
    }
    bnd.putByte("th", hours);
    bnd.putByte("tm", minutes);
    bnd.putByte("ts", seconds);
    bnd.putByte("tt", subseconds);

    
    return true;  
  } 
  
  /**
   * Same approach as the PTL copy: borrow the pointer without owning it, cache the values, then
   * detach. The result has no native object.
   */
  public RMCString clonePJO()
  {
    RMCString rmc=new RMCString();
    if (0L!=m_PtrNative)
    {
      rmc.attachJNI(m_PtrNative, false);
      rmc.extractJNI();
      rmc.destroyJNI();
    }
    else if (m_AllExtracted)
    {
      // Restored by loadFromBundle, without a native object: the clone takes the same values.
      Bundle values = new Bundle();
      saveToBundle(values);
      rmc.loadFromBundle(values);
    }
    return rmc;
  }
}
