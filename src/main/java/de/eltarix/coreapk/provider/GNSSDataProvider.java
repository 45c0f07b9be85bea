/*
 * Holds the latest GNSS records (GGA, GSA, GST, RMC, PTL) and a set of connection status values in
 * memory and serves each one as a single-row cursor. Writers push data through call() with a
 * method name and a Bundle; the matching record loads itself from the bundle and, if that
 * succeeds, observers of that record's content URI are notified. Readers query a URI, which the
 * URI matcher maps to a cursor builder that walks the requested projection, or the contract's
 * default one, and adds one value per column. Each returned cursor watches the queried URI, so
 * notifications sent from call() reach it. The record objects and status fields are the state that
 * call() writes and query() reads.
 */
package de.eltarix.coreapk.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.GSAString;
import de.eltarix.coreapk.GSTString;
import de.eltarix.coreapk.PTLString;
import de.eltarix.coreapk.RMCString;
import de.eltarix.coreapk.TraceLogger;

import java.util.ArrayList;

/**
 * Data provider for exporting GSA-, GST-, GGA-, RMC- and PTL-data.
 * Additionally some status information are provided like the GPS input type and the
 * connection states.
 *
 */
@SuppressLint("Registered")
public class GNSSDataProvider extends ContentProvider {

  /** Trace logger: current source code file. */
  private static final String LOG_DATA_PROVIDER = "GNSSDataProvider.java";
  
  // URI-Methods:
  public static final String METHOD_SET_GSA    = "setGSA";
  public static final String METHOD_SET_GGA    = "setGGA";
  public static final String METHOD_SET_GST    = "setGST";
  public static final String METHOD_SET_RMC    = "setRMC";
  public static final String METHOD_SET_PTL    = "setPTL";
  /**
   * Unlike the record methods, setStatus always notifies the status URI, even when the bundle is
   * null or carries none of the known keys.
   */
  public static final String METHOD_SET_STATUS = "setStatus";
 
  // URI matcher:
  private static final int URI_GGA     = 1;
  private static final int URI_GSA     = 2;
  private static final int URI_GST     = 3;
  private static final int URI_PTL     = 4;
  private static final int URI_RMC     = 5;
  private static final int URI_STATUS  = 6;
  /**
   * RTCM is registered with the matcher, but query() returns a null cursor for it and getType()
   * returns null for it.
   */
  private static final int URI_RTCM    = 99;
  /**
   * A URI that was not registered matches as NO_MATCH and falls to the default branches: query()
   * throws and getType() returns null.
   */
  private static final UriMatcher ms_UriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    // Each path under the contract authority maps to one code, so a URI ending in "gga" is
    // answered by getCursorGGA and getType returns the GGA content type for it.
    ms_UriMatcher.addURI(GNSSDataContract.AUTHORITY, "gga",    URI_GGA);
    ms_UriMatcher.addURI(GNSSDataContract.AUTHORITY, "gsa",    URI_GSA);
    ms_UriMatcher.addURI(GNSSDataContract.AUTHORITY, "gst",    URI_GST);
    ms_UriMatcher.addURI(GNSSDataContract.AUTHORITY, "rmc",    URI_RMC);
    ms_UriMatcher.addURI(GNSSDataContract.AUTHORITY, "ptl",    URI_PTL);
    ms_UriMatcher.addURI(GNSSDataContract.AUTHORITY, "status", URI_STATUS);
    ms_UriMatcher.addURI(GNSSDataContract.AUTHORITY, "rtcm",   URI_RTCM);
  }

  // --- Members ---
  private final GGAString m_GGA = new GGAString();
  /**
   * Created once per provider instance and updated in place by loadFromBundle in call(), so every
   * query reads whatever values were last loaded.
   */
  private final GSAString m_GSA = new GSAString();
  private final GSTString m_GST = new GSTString();
  private final RMCString m_RMC = new RMCString();
  private final PTLString m_PTL = new PTLString();
  // Status members:
  private String  m_GpsInput       = GNSSDataContract.DataStatus.GPS_OFFLINE;
  private boolean m_DevConnected   = false;
  private boolean m_NtripConnected = false;
  private boolean m_ProcessingRTCM = false;

  /**
   * Get a data-cursor for GGA data.
   * @param i_Projection Projection to be used for the returned data cursor.
   * @return Data-cursor pointing to GGA data.
   */
  private MatrixCursor getCursorGGA(String[] i_Projection) {
    // A null projection means all columns; the contract's default projection then fixes both the
    // column names and the order of the values.
    String[] local_Projection = i_Projection;
    
    if (local_Projection == null) {
      local_Projection = GNSSDataContract.DataGGA.PROJECTION;
    }
    
    // Values must be appended in the same order as the projection, because addRow pairs each value
    // with a column name by position.
    ArrayList<Object> colData = new ArrayList<>(local_Projection.length);
    
    for (String column : local_Projection) {
      // GPS quality:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.GPS_QUALITY) == 0) {
        // The quality enum is turned into the contract's matching constant, so readers compare
        // against contract values and never see the enum type.
        switch(m_GGA.getGPSQuality()) {
          case NO_FIX:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_NO_FIX);
            break;
          case GPS_FIX:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_GPS_FIX);
            break;
          case DGPS_FIX:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_DGPS_FIX);
            break;
          case PPS_FIX:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_PPS_FIX);
            break;
          case RTK_FIXED:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_RTK_FIXED);
            break;
          case RTK_FLOAT:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_RTK_FLOAT);
            break;
          case ESTIMATED:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_ESTIMATED);
            break;
          case MANUALMODE:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_MANUALMODE);
            break;
          case SIMULATION:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_SIMULATION);
            break;
          case ALMANAC:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_ALMANAC);
            break;
          case UNDEFINED:
            colData.add(GNSSDataContract.DataGGA.GPS_QUALITY_UNDEFINED);
            break;
        }
        // continue skips the remaining column checks and the final throw, which is reached only
        // when no name matched.
        continue;
      }
      
      // Longitude:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.LONGITUDE) == 0) {
        // Longitude and latitude come from the record's position object, read at the moment the
        // cursor is built.
        colData.add(m_GGA.getPosition().getLongitude());
        continue;
      }
      // Latitude:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.LATITUDE) == 0) {
        colData.add(m_GGA.getPosition().getLatitude());
        continue;
      }
      // Height:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.HEIGHT) == 0) {
        colData.add(m_GGA.getPosition().getZ());
        continue;
      }
      // Tracked sattelites:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.TRACKED_SATS) == 0) {
        colData.add(m_GGA.getTrackedSatellites());
        continue;
      }
      // DGPS age:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.DGPS_AGE) == 0) {
        // Floats are boxed explicitly before they go into the Object list.
        colData.add(Float.valueOf(m_GGA.getDGPSAge()));
        continue;
      }
      // DGPS station ID:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.DGPS_STATION) == 0) {
        colData.add(m_GGA.getDGPSStation());
        continue;
      }
      // HDOP:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.HDOP) == 0) {
        colData.add(Float.valueOf(m_GGA.getHDOP()));
        continue;
      }
      // Geoid height:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.GEOID_HEIGHT) == 0) {
        colData.add(Float.valueOf(m_GGA.getGeoidHeight()));
        continue;
      }
      // UTC timestamp:
      if (column.compareToIgnoreCase(GNSSDataContract.DataGGA.UTC_TIME) == 0) {
        colData.add(m_GGA.getTime().getFmtTime());
        continue;
      }
      
      // A single unknown column fails the whole query with IllegalArgumentException, which
      // propagates out of query(); no partial cursor is returned.
      throw new IllegalArgumentException("Unsupported GGA-column: "+column);
    }
    
    // For example, a projection of {HDOP, LATITUDE} gives a cursor with those two columns and
    // exactly one row holding the HDOP and latitude values in that order.
    MatrixCursor cursor = new MatrixCursor(local_Projection);
    cursor.addRow(colData);

    return cursor;    
  }

  /**
   * Get a data-cursor for GSA data.
   * @param i_Projection Projection to be used for the returned data cursor.
   * @return Data-cursor pointing to GSA data.
   */
  private MatrixCursor getCursorGSA(String[] i_Projection) {
    String[] local_Projection = i_Projection;
    
    if (local_Projection == null) {
      local_Projection = GNSSDataContract.DataGSA.PROJECTION;
    }
    
    ArrayList<Object> colData = new ArrayList<>(local_Projection.length);
    
    for (String column : local_Projection) {
      // An else-if chain is used here instead of continue, with the same effect: exactly one value
      // is added per known column, or an exception is thrown.
      if (column.compareToIgnoreCase(GNSSDataContract.DataGSA.PDOP) == 0) {
        colData.add(Float.valueOf(m_GSA.getPDOP()));
      }
      else if (column.compareToIgnoreCase(GNSSDataContract.DataGSA.HDOP) == 0) {
        colData.add(Float.valueOf(m_GSA.getHDOP()));
      }
      else if (column.compareToIgnoreCase(GNSSDataContract.DataGSA.VDOP) == 0) {
        colData.add(Float.valueOf(m_GSA.getVDOP()));
      }
      else {
        throw new IllegalArgumentException("Unsupported GSA-column: "+column);
      }
    }
    
    MatrixCursor cursor = new MatrixCursor(local_Projection);
    cursor.addRow(colData);

    return cursor;    
  }

  /**
   * Get a data-cursor for GST data.
   * @param i_Projection Projection to be used for the returned data cursor.
   * @return Data-cursor pointing to GST data.
   */
  private MatrixCursor getCursorGST(String[] i_Projection) {
    String[] local_Projection = i_Projection;
    
    if (local_Projection == null) {
      local_Projection = GNSSDataContract.DataGST.PROJECTION;
    }
    
    ArrayList<Object> colData = new ArrayList<>(local_Projection.length);
    
    for (String column : local_Projection) {
      // Only the altitude and position deviations are exposed; any other GST column name is
      // rejected below.
      if (column.compareToIgnoreCase(GNSSDataContract.DataGST.DEVIATION_ALT) == 0) {
        colData.add(Float.valueOf(m_GST.getDeviationAltitude()));
      }
      else if (column.compareToIgnoreCase(GNSSDataContract.DataGST.DEVIATION_POS) == 0) {
        colData.add(Float.valueOf(m_GST.getDeviationPosition()));
      }
      else {
        throw new IllegalArgumentException("Unsupported GST-column: "+column);
      }
    }
    
    MatrixCursor cursor = new MatrixCursor(local_Projection);
    cursor.addRow(colData);

    return cursor;    
  }

  /**
   * Get a data-cursor for PTL data.
   * @param i_Projection Projection to be used for the returned data cursor.
   * @return Data-cursor pointing to PTL data.
   */
  private MatrixCursor getCursorPTL(String[] i_Projection) {
    String[] local_Projection = i_Projection;
    
    if (local_Projection == null) {
      local_Projection = GNSSDataContract.DataPTL.PROJECTION;
    }
    
    ArrayList<Object> colData = new ArrayList<>(local_Projection.length);
    
    for (String column : local_Projection) {
      if (column.compareToIgnoreCase(GNSSDataContract.DataPTL.EASTING) == 0) {
        // Easting, northing and height come from the record's local coordinate object.
        colData.add(m_PTL.getLocalCoord().getEasting());
        continue;
      }
      if (column.compareToIgnoreCase(GNSSDataContract.DataPTL.NORTHING) == 0) {
        colData.add(m_PTL.getLocalCoord().getNorthing());
        continue;
      }
      if (column.compareToIgnoreCase(GNSSDataContract.DataPTL.HEIGHT) == 0) {
        colData.add(m_PTL.getLocalCoord().getZ());
        continue;
      }
      if (column.compareToIgnoreCase(GNSSDataContract.DataPTL.RTCM_FIX) == 0) {
        // The RTCM fix state is mapped to the contract's constants in the same way as the GGA
        // quality.
        switch(m_PTL.getRTCMPosFix()) {
          case OFF:
            colData.add(GNSSDataContract.DataPTL.RTCM_FIX_OFF);
            break;
          case SYS:
            colData.add(GNSSDataContract.DataPTL.RTCM_FIX_SYS);
            break;
          case XYZ:
            colData.add(GNSSDataContract.DataPTL.RTCM_FIX_XYZ);
            break;
          case XY:
            colData.add(GNSSDataContract.DataPTL.RTCM_FIX_XY);
            break;
          case Z:
            colData.add(GNSSDataContract.DataPTL.RTCM_FIX_Z);
            break;
        }
        continue;
      }
      if (column.compareToIgnoreCase(GNSSDataContract.DataPTL.TRANS_ERROR) == 0) {
        colData.add(m_PTL.getErrorCode());
        continue;
      }
      
      // As in the other builders, an unknown PTL column aborts the query with
      // IllegalArgumentException.
      throw new IllegalArgumentException("Unsupported PTL-column: "+column);
    }
    
    MatrixCursor cursor = new MatrixCursor(local_Projection);
    cursor.addRow(colData);

    return cursor;    
  }

  /**
   * Get a data-cursor for RMC data.
   * @param i_Projection Projection to be used for the returned data cursor.
   * @return Data-cursor pointing to RMC data.
   */
  private MatrixCursor getCursorRMC(String[] i_Projection) {
    String[] local_Projection = i_Projection;
    
    if (local_Projection == null) {
      local_Projection = GNSSDataContract.DataRMC.PROJECTION;
    }
    
    ArrayList<Object> colData = new ArrayList<>(local_Projection.length);
    
    for (String column : local_Projection) {
      // Course:
      if (column.compareToIgnoreCase(GNSSDataContract.DataRMC.COURSE) == 0) {
        colData.add(Float.valueOf(m_RMC.getCourse()));
        continue;
      }
      // Latitude:
      if (column.compareToIgnoreCase(GNSSDataContract.DataRMC.LATITUDE) == 0) {
        colData.add(m_RMC.getPosition().getLatitude());
        continue;
      }
      // Longitude:
      if (column.compareToIgnoreCase(GNSSDataContract.DataRMC.LONGITUDE) == 0) {
        colData.add(m_RMC.getPosition().getLongitude());
        continue;
      }
      // Variation:
      if (column.compareToIgnoreCase(GNSSDataContract.DataRMC.VARIATION) == 0) {
        colData.add(Float.valueOf(m_RMC.getVariation()));
        continue;
      }
      // Speed:
      if (column.compareToIgnoreCase(GNSSDataContract.DataRMC.SPEED) == 0) {
        colData.add(Float.valueOf(m_RMC.getSpeed()));
        continue;
      }
      // Nav status:
      if (column.compareToIgnoreCase(GNSSDataContract.DataRMC.NAV_STATUS) == 0) {
        // The boolean navigation status is stored as a byte, 1 for true and 0 for false, so
        // readers get it with the cursor's integer getters.
        colData.add((byte)(m_RMC.getNavStatus()?1:0));
        continue;
      }
      // UTC timestamp:
      if (column.compareToIgnoreCase(GNSSDataContract.DataRMC.UTC_TIME) == 0) {
        colData.add(m_RMC.getTime().getFmtTime());
        continue;
      }
      
      throw new IllegalArgumentException("Unsupported RMC-column: "+column);
    }
    
    MatrixCursor cursor = new MatrixCursor(local_Projection);
    cursor.addRow(colData);

    return cursor;    
  }

  /**
   * Get a data-cursor for status data.
   * @param i_Projection Projection to be used for the returned data cursor.
   * @return Data-cursor pointing to status data.
   */
  private MatrixCursor getCursorStatus(String[] i_Projection) {
    String[] local_Projection = i_Projection;
    
    if (local_Projection == null) {
      local_Projection = GNSSDataContract.DataStatus.PROJECTION;
    }
    
    ArrayList<Object> colData = new ArrayList<>(local_Projection.length);
    
    for (String column : local_Projection) {
      if (column.compareToIgnoreCase(GNSSDataContract.DataStatus.INPUT_TYPE) == 0) {
        // The input type string is returned exactly as setStatus last stored it, or the offline
        // default before any status call.
        colData.add(m_GpsInput);
      }
      else if (column.compareToIgnoreCase(GNSSDataContract.DataStatus.DEV_CONNECTED) == 0) {
        // The connection flags use the same 1/0 byte encoding as the RMC navigation status.
        colData.add((byte)(m_DevConnected?1:0));
      }
      else if (column.compareToIgnoreCase(GNSSDataContract.DataStatus.NTRIP_CONNECTED) == 0) {
        colData.add((byte)(m_NtripConnected?1:0));
      }
      else if (column.compareToIgnoreCase(GNSSDataContract.DataStatus.PROCESSING_RTCM) == 0) {
        colData.add((byte)(m_ProcessingRTCM?1:0));
      }
      else {
        throw new IllegalArgumentException("Unsupported status column: "+column);
      }
    }
    
    MatrixCursor cursor = new MatrixCursor(local_Projection);
    cursor.addRow(colData);

    return cursor;    
  }

  /**
   * Set a bundle of status informations received via call. The resulting contentResolver
   * change notifies observers of the status URI.
   *
   * The necessary bundle entries can be retrieved from {@link GNSSDataContract}.
   *
   * @param i_ContentResolver Content resolver to use for notifying change.
   * @param i_Bundle The bundle as transferred via 'call' method. May be null.
   */
  private void setStatus(ContentResolver i_ContentResolver, Bundle i_Bundle) {
    // With a null bundle the status fields stay unchanged, but the notification below still fires.
    if (i_Bundle != null) {
      // Each key is applied only if present, so a partial bundle updates just those fields.
      // Example: a bundle holding only the NTRIP flag leaves the input type and the other two
      // flags as they were. If the input type key is present but mapped to null, getString falls
      // back to the offline constant.
      if (i_Bundle.containsKey(GNSSDataContract.DataStatus.INPUT_TYPE)) {
        m_GpsInput = i_Bundle.getString(GNSSDataContract.DataStatus.INPUT_TYPE, GNSSDataContract.DataStatus.GPS_OFFLINE);
      }
      if (i_Bundle.containsKey(GNSSDataContract.DataStatus.DEV_CONNECTED)) {
        m_DevConnected = i_Bundle.getBoolean(GNSSDataContract.DataStatus.DEV_CONNECTED, false);
      }
      if (i_Bundle.containsKey(GNSSDataContract.DataStatus.NTRIP_CONNECTED)) {
        m_NtripConnected = i_Bundle.getBoolean(GNSSDataContract.DataStatus.NTRIP_CONNECTED, false);
      }
      if (i_Bundle.containsKey(GNSSDataContract.DataStatus.PROCESSING_RTCM)) {
        m_ProcessingRTCM = i_Bundle.getBoolean(GNSSDataContract.DataStatus.PROCESSING_RTCM, false);
      }
    }
    
    // Notify change to observers:
    i_ContentResolver.notifyChange(GNSSDataContract.DataStatus.CONTENT_URI, null);
  }
  
  /**
   * Accepts the set* method names and returns null on every path; its effect is the updated state
   * and the change notification.
   */
  @Override
  public Bundle call (String i_Method, String i_Arg, Bundle i_Bundle) {
    
    Uri notifyUri;

    ContentResolver contentResolver = null;
    try {
      // The resolver is fetched before any state changes. If getContext() returns null, the
      // resulting NullPointerException is logged and call() returns before any record is loaded.
      contentResolver = getContext().getContentResolver();
    }
    catch (NullPointerException e) {
      TraceLogger.logException(LOG_DATA_PROVIDER, "call", null, e);
      return null;
    }
    
    // Method names are compared as strings against the METHOD_SET_* constants; an unknown name
    // falls to default and does nothing.
    switch(i_Method) {
      
      case METHOD_SET_GGA:
        // The record parses the bundle itself. On false no observer is notified and null is
        // returned; what the record holds after a failed load depends on loadFromBundle.
        if (m_GGA.loadFromBundle(i_Bundle)) {
          notifyUri = GNSSDataContract.DataGGA.CONTENT_URI;
        }
        else {
          return null;
        }
        break;
        
      case METHOD_SET_GSA:
        if (m_GSA.loadFromBundle(i_Bundle)) {
          notifyUri = GNSSDataContract.DataGSA.CONTENT_URI;
        }
        else {
          return null;
        }
        break;
        
      case METHOD_SET_GST:
        if (m_GST.loadFromBundle(i_Bundle)) {
          notifyUri = GNSSDataContract.DataGST.CONTENT_URI;
        }
        else {
          return null;
        }
        break;
        
      case METHOD_SET_RMC:
        if (m_RMC.loadFromBundle(i_Bundle)) {
          notifyUri = GNSSDataContract.DataRMC.CONTENT_URI;
        }
        else {
          return null;
        }
        break;
        
      case METHOD_SET_PTL:
        if (m_PTL.loadFromBundle(i_Bundle)) {
          notifyUri = GNSSDataContract.DataPTL.CONTENT_URI;
        }
        else {
          return null;
        }
        break;
        
      case METHOD_SET_STATUS:
        // setStatus sends its own notification to the status URI, so this case returns directly
        // and skips the shared notifyChange below.
        setStatus(contentResolver, i_Bundle);
        return null;
        
      default:
        // Unknown methods return null without touching any state or notifying anyone.
        return null;
    }  
    
    // Every path that reaches here has set notifyUri, because all other branches return early.
    // Cursors from query() whose notification URI matches are told to re-query.
    contentResolver.notifyChange(notifyUri, null);
    
    return null;
  }

  /** Delete rows not supported. */
  @Override
  public int delete(Uri i_Uri, String i_Selection, String[] i_SelectionArgs) {
    // Records change only through call(), so delete, insert and update all throw
    // IllegalArgumentException.
    throw(new IllegalArgumentException("Calling unsupported GNSSDataProvider delete method"));
  }

  /** Obtain type of a URI. */
  @Override
  public String getType(Uri i_Uri) {
    
    // Uses the same matcher codes as query() to pick the contract's content type for each data
    // URI.
    switch(ms_UriMatcher.match(i_Uri)) {
      
      case URI_GGA:
        return GNSSDataContract.DataGGA.CONTENT_TYPE;

      case URI_GSA:
        return GNSSDataContract.DataGSA.CONTENT_TYPE;

      case URI_GST:
        return GNSSDataContract.DataGST.CONTENT_TYPE;

      case URI_RMC:
        return GNSSDataContract.DataRMC.CONTENT_TYPE;

      case URI_PTL:
        return GNSSDataContract.DataPTL.CONTENT_TYPE;

      case URI_STATUS:
        return GNSSDataContract.DataStatus.CONTENT_TYPE;
        
      default:
    }

    // Reached for RTCM and for unmatched URIs, which both get a null type.
    return null;
  }

  /** Insert rows not supported. */
  @Override
  public Uri insert(Uri i_Uri, ContentValues i_Values) {
    throw(new IllegalArgumentException("Calling unsupported GNSSDataProvider insert method"));
  }

  /** Create callback: only logs the provider instance. */
  @Override
  public boolean onCreate() {
    TraceLogger.logDebugMsg(LOG_DATA_PROVIDER, "onCreate", this.toString());
    // Returning true reports that the provider loaded; no data is prepared here, because all
    // records start empty and are filled through call().
    return true;
  }

  /** Perform a query. */
  @Override
  public Cursor query(Uri i_Uri, String[] i_Projection, String i_Selection, String[] i_SelectionArgs,
      String i_SortOrder) {

    Cursor cursor = null;
    
    // Selection, selection arguments and sort order are ignored, because every cursor holds a
    // single row built from the current state.
    switch(ms_UriMatcher.match(i_Uri)) {
    
      case URI_GGA:
        cursor = getCursorGGA(i_Projection);
        break;

      case URI_GSA:
        cursor = getCursorGSA(i_Projection);
        break;

      case URI_GST:
        cursor = getCursorGST(i_Projection);
        break;

      case URI_RMC:
        cursor = getCursorRMC(i_Projection);
        break;

      case URI_PTL:
        cursor = getCursorPTL(i_Projection);
        break;

      case URI_STATUS:
        cursor = getCursorStatus(i_Projection);
        break;
   
      case URI_RTCM:
        // RTCM data is not provided by a cursor:
        cursor = null;
        break;
      
      default:
        // Unmatched URIs are rejected here, before any cursor is built.
        throw new IllegalArgumentException("Unsupported URI: "+i_Uri);
    }
    
    // Only real cursors get a notification URI; the null RTCM result skips this block.
    if (cursor != null) {
      try {
        // Enable notifications on content change for cursor using this provider:
        cursor.setNotificationUri(getContext().getContentResolver(), i_Uri);
      }
      catch (NullPointerException e) {
        TraceLogger.logException(LOG_DATA_PROVIDER, "call", null, e);
        // If the context is null, the failure is logged under the method name "call" and null is
        // returned instead of a cursor that would never be notified.
        return null;
      }
    }
    
    // Returns the single-row cursor, or null for RTCM.
    return(cursor);
  }

  /** Update rows not supported. */
  @Override
  public int update(Uri i_Uri, ContentValues i_Values, String i_Selection, String[] i_SelectionArgs) {
    // Rejected in the same way as delete and insert.
    throw(new IllegalArgumentException("Calling unsupported GNSSDataProvider update method"));
  }

}
