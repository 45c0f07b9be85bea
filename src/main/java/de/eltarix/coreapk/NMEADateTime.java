/*
 * Holds a date and time as separate byte fields, with the year kept as an offset from 1980.
 * setDate and setTime clamp every input into a fixed range instead of rejecting it, so stored
 * values stay inside those ranges. Getters return the raw fields, getYear adds 1980 back, and
 * getTimeInMillis builds epoch milliseconds through a GregorianCalendar.
 */
package de.eltarix.coreapk;

import java.util.GregorianCalendar;
import java.util.Locale;

public class NMEADateTime
{
  /**
   * The defaults describe 1 January 1980, 00:00:00.0.
   */
  private byte m_Day   = 1;
  private byte m_Month = 1;
  /**
   * This is an offset from 1980; setDate keeps it in 0..120, so it always fits in a byte.
   */
  private byte m_Year  = 0;
  private byte m_Hour  = 0;
  private byte m_Minute= 0;
  private byte m_Second= 0;
  private byte m_Tenth = 0;
  
  public NMEADateTime()
  {
  }
  
  public NMEADateTime(NMEADateTime time)
  {
    m_Year=time.m_Year;
    m_Month=time.m_Month;
    m_Day=time.m_Day;
    m_Hour=time.m_Hour;
    m_Minute=time.m_Minute;
    m_Second=time.m_Second;
    m_Tenth=time.m_Tenth;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    else if (obj == null) return false;
    else if (getClass() != obj.getClass()) return false;
    
    NMEADateTime other = (NMEADateTime) obj;
    // Each of the seven fields must match, tenths included.
    if ((other.m_Year!=m_Year)
     ||(other.m_Month!=m_Month)
     ||(other.m_Day!=m_Day)
     ||(other.m_Hour!=m_Hour)
     ||(other.m_Minute!=m_Minute)
     ||(other.m_Second!=m_Second)
     ||(other.m_Tenth!=m_Tenth)) return false;
    
    return true;
  }

  public final byte getDay()
  {
    return m_Day;
  }

  public final String getFmtTime()
  {
    return String.format(Locale.US, "%02d:%02d:%02d", m_Hour, m_Minute, m_Second);
  }

  public final byte getHour()
  {
    return m_Hour;
  }

  public final byte getMinute()
  {
    return m_Minute;
  }

  public final byte getMonth()
  {
    return m_Month;
  }

  public final byte getSecond()
  {
    return m_Second;
  }
  
  public final byte getTenthSecond()
  {
    return m_Tenth;
  }

  public final long getTimeInMillis()
  {
    // Calendar months are zero-based, hence m_Month-1; tenths are dropped and the default time
    // zone applies.
    GregorianCalendar gc = new GregorianCalendar(getYear(),m_Month-1,m_Day,m_Hour,m_Minute,m_Second);
    return gc.getTimeInMillis();
  }
  
  public final short getYear()
  {
    // For example, a stored offset of 44 gives 2024.
    return (short) (m_Year + 1980);
  }
  
  /**
   * For example, 1975 is stored as 0 (1980) and 2150 as 120 (2100); days are clamped to 1..31
   * whatever the month.
   */
  public final void setDate(short newYear, byte newMonth, byte newDay)
  {
    // the year is stored as offset to 1980
    if (newYear < 1980) m_Year=0;
    else if (newYear > 2100) m_Year=(2100-1980);
    else m_Year=(byte)(newYear-1980);
    
    if (newMonth < 1) m_Month=1;
    else if (newMonth > 12) m_Month=12;
    else m_Month=newMonth;
    
    if (newDay < 1) m_Day=1;
    else if (newDay > 31) m_Day=31;
    else m_Day=newDay; 
  }
  
  /**
   * Each field is clamped, so a second of 60 becomes 59 and a tenth of 12 becomes 9.
   */
  public final void setTime(byte newHour, byte newMinute, byte newSecond, byte newTenth)
  {
    if (newHour < 0) m_Hour=0;
    else if (newHour > 23) m_Hour=23;
    else m_Hour=newHour;
     
    if (newMinute < 0) m_Minute=0;
    else if (newMinute > 59) m_Minute=59;
    else m_Minute=newMinute;
        
    if (newSecond < 0) m_Second=0;
    else if (newSecond > 59) m_Second=59;
    else m_Second=newSecond;

    if (newTenth < 0) m_Tenth=0;
    else if (newTenth > 9) m_Tenth=9;
    else m_Tenth=newTenth;
  }
  
  @Override
  public String toString()
  {
    // Prints the raw year offset rather than the full year, for example 44 for 2024.
    return("NMEADateTime(" 
     + m_Day + "." + m_Month+ "." + m_Year 
     + "  " 
     + m_Hour+ ":" + m_Minute + ":" + m_Second + "." + m_Tenth 
     + ")");
  }
  
}
