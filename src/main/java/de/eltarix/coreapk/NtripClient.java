package de.eltarix.coreapk;

import de.eltarix.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Java class encapsulating the native NTRIP client. It is designed as a Proxy-JNI-PJO.
 */
public class NtripClient extends JniBase
{
  /**
   * Tag used for the debug trace output of this class.
   */
  private static final String LOG_NTRIP_CLIENT = "NtripClient.java";
 
  /**
   * JNI declarations to extract or set values from/in a native NtripClient object
   */
  private native long     jniCreate();
  private native void     jniDestroy(long ptr);
  private native String[] jniLoadCasterTable(long ptr, String path);
  private native String[] jniLoadStreamTable(long ptr, String host, short port, double lat, double lng);
   
  
  /**
   * Constructor for the local NtripClient handler. Creates the native object.
   */
  public NtripClient() 
  {
    TraceLogger.logDebugMsg(LOG_NTRIP_CLIENT, "ctor", "");
    // The native object is created at once, so load calls work without a separate create step.
    createJNI();
  }
  
  
  /**
   * Converts the flat caster table result (5 fields per entry) into NtripSource objects
   */
  private ArrayList<NtripSource> createCasterList(String[] retCasterTable)
  {
    ArrayList<NtripSource> tsList= new ArrayList<NtripSource>();

    // Steps through the flat array in records of five strings. A trailing partial record is
    // dropped by the break. An empty array gives an empty list.
    for(int i=0;i<retCasterTable.length;i+=5)
    {
      if (i+5<=retCasterTable.length)
      {
        NtripSource tSrc=new NtripSource();
        //handle fields 0..n of the string into NtripSource object
        tSrc.m_Network=retCasterTable[i+0];
        tSrc.m_PortNr=retCasterTable[i+1];
        tSrc.m_Identifier=retCasterTable[i+2];
        tSrc.m_Generator=retCasterTable[i+3];
        tSrc.m_Country=retCasterTable[i+4];
        
        tsList.add(tSrc);
      }  
      else break;
    }
    return tsList;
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
  
  /**
   * Load the NTRIP caster table
   */
  public List<NtripSource> loadCasterTable(String URLString)
  {
    TraceLogger.logDebugMsg(LOG_NTRIP_CLIENT, "loadCasterTable", URLString);
    // Returns null, not an empty list, when there is no native object or the native call returns
    // null.
    if (0L!=m_PtrNative)
    {
      String[] retCasterTable=jniLoadCasterTable(m_PtrNative, URLString);
      if (retCasterTable!=null) return createCasterList(retCasterTable); 
    }
    return null;
  }
  
  @Override
  protected long implCloneJNI()
  {
    // No native clone is made; 0 means there is no copy.
    return 0L;
  }
  /**
   * Load the NTRIP caster table from the URL
   */
  public List<NtripSource> loadCasterTableFromURL()
  {
    TraceLogger.logDebugMsg(LOG_NTRIP_CLIENT, "loadCasterTableFromURL", "");
    if (0L!=m_PtrNative)
    {
      // A null URL makes the native side use its own stored caster address.
      String[] retCasterTable=jniLoadCasterTable(m_PtrNative, null);
      if (retCasterTable!=null) return createCasterList(retCasterTable); 
    }
    return null;
  }

  /**
   * Load the NTRIP stream table (6 fields per entry), sorted by distance or identifier
   */
  public List<NtripSource> loadStreamTable(String casterHost,
                                    short casterPort,
                                    Coord3D referenceCoord)
  {
    List<NtripSource> ntripSourcesList = null;
    
    TraceLogger.logDebugMsg(LOG_NTRIP_CLIENT, "loadStreamTable", casterHost);
    if (0L!=m_PtrNative)
    {
      // -1.0 for both coordinates is passed when no reference position is given.
      double latitude=referenceCoord==null?-1.0:referenceCoord.getLatitude();
      double longitude=referenceCoord==null?-1.0:referenceCoord.getLongitude();
      
      String[] retStreamTable=jniLoadStreamTable(m_PtrNative, casterHost, 
                                       casterPort,
                                       latitude,longitude);
      
      if (retStreamTable!=null)
      {
        ntripSourcesList=new ArrayList<NtripSource>();

        // Records are six strings wide: network, identifier, mount point, generator, country,
        // distance. An incomplete tail record is dropped.
        for(int i=0;i<retStreamTable.length;i+=6)
        {
          if (i+6<=retStreamTable.length)
          {
            NtripSource tSrc=new NtripSource();
            //handle fields 0..n of the string into NtripSource object
            tSrc.m_Network=retStreamTable[i+0];
            tSrc.m_Identifier=retStreamTable[i+1];
            tSrc.m_MountPoint=retStreamTable[i+2];
            tSrc.m_Generator=retStreamTable[i+3];
            tSrc.m_Country=retStreamTable[i+4];
            try
            {
              // A distance that cannot be parsed is stored as -1, which the sort treats as having
              // no distance.
              tSrc.m_Distance=Double.valueOf(retStreamTable[i+5]);        
            }
            catch (NumberFormatException nfe)
            {
              Logger.logException(nfe);
              tSrc.m_Distance=-1d;
            }
            
            ntripSourcesList.add(tSrc);
          }  
          else break;
          
        }
      
        //...finally sort the list by distance or id (if no distance is given)...
        try
        {
          // Entries with a positive distance come first, nearest first. All others follow, ordered
          // by identifier. Example: distances 5, -1, 2 give 2, 5, -1.
          Collections.sort(ntripSourcesList, new Comparator<NtripSource>()
          {
            @Override
            public int compare(NtripSource lobj,NtripSource robj)
            {
              if (lobj.m_Distance>0.0 && robj.m_Distance>0.0)
                return Double.compare(lobj.m_Distance, robj.m_Distance);
              else if (lobj.m_Distance>0.0) return -1;
              else if (robj.m_Distance>0.0) return 1;
              else return lobj.m_Identifier.compareTo(robj.m_Identifier);
            }
          });  
        }
        catch(Exception e)// e.g. missing identifiers
        {
          // A sort failure (for example a null identifier) is only logged. The list is then
          // returned in its partly sorted or original order.
          Logger.logException(e);
        }
      }
    }
    
    //...and return the result...
    return ntripSourcesList;
  }

}
