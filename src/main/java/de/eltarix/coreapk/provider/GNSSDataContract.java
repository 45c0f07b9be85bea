/*
 * Constants for clients of a content provider under one authority, giving its URIs, column names,
 * MIME types and string values. Each nested class describes one record type: column-name
 * constants, a CONTENT_TYPE, a CONTENT_URI formed by appending one path segment to the base URI,
 * and a PROJECTION array. A client passes a class's CONTENT_URI and PROJECTION to a query and
 * reads columns by these names. Some categorical columns carry fixed string values, also declared
 * here.
 */
package de.eltarix.coreapk.provider;

import android.net.Uri;

public class GNSSDataContract {
	
    public static final String AUTHORITY = "de.eltarix.provider.gnssdata";
    public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY );

	public static final class DataGGA {
		// Name der Spalten
		public static final String GPS_QUALITY = "gps_quality";
		public static final String LONGITUDE = "longitude";
		public static final String LATITUDE = "latitude";
		public static final String HEIGHT = "height";
		public static final String TRACKED_SATS = "tracked_sats";
		public static final String GEOID_HEIGHT = "geoid_height";
		public static final String HDOP = "hdop";
		public static final String DGPS_AGE = "dgps_age";
		public static final String DGPS_STATION = "dgps_station";
		public static final String UTC_TIME = "utc_time";

		// data values
		public static final String GPS_QUALITY_UNDEFINED = "UNDEFINED";
		/**
		 * With UNDEFINED above, these are the declared string values for the gps_quality column;
		 * they are Strings, so compare them with equals.
		 */
		public static final String GPS_QUALITY_NO_FIX = "NO_FIX";
		public static final String GPS_QUALITY_GPS_FIX = "GPS_FIX";
		public static final String GPS_QUALITY_DGPS_FIX = "DGPS_FIX";
		public static final String GPS_QUALITY_PPS_FIX = "PPS_FIX";
		public static final String GPS_QUALITY_RTK_FIXED = "RTK_FIXED";
		public static final String GPS_QUALITY_RTK_FLOAT = "RTK_FLOAT";
		public static final String GPS_QUALITY_ESTIMATED = "ESTIMATED";
		public static final String GPS_QUALITY_MANUALMODE = "MANUALMODE";
		public static final String GPS_QUALITY_SIMULATION = "SIMULATION";
		public static final String GPS_QUALITY_ALMANAC = "ALMANAC";

		
		/**
		 * The vnd.android.cursor.item prefix is the Android MIME form for a single record, not a
		 * list of rows.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.eltarix.gga";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "gga");
        /**
         * Column order differs from declaration order: dgps_age and dgps_station come before hdop
         * and geoid_height. Cursor indexes follow this array, so index 7 is hdop and index 9 is
         * utc_time.
         */
        public static final String[] PROJECTION = { GPS_QUALITY, LONGITUDE, LATITUDE, HEIGHT, TRACKED_SATS, DGPS_AGE, DGPS_STATION, HDOP, GEOID_HEIGHT, UTC_TIME };
	}

	public static final class DataGSA {
		// Name der Spalten
		public static final String PDOP = "pdop";
		/**
		 * Same column name as DataGGA.HDOP; only the gsa path segment tells the two apart.
		 */
		public static final String HDOP = "hdop";
		public static final String VDOP = "vdop";
	
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.eltarix.gsa";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "gsa");
        public static final String[] PROJECTION = { PDOP, HDOP, VDOP };
	}

	public static final class DataGST {
		// Name der Spalten
		public static final String DEVIATION_POS = "dev_pos";
		public static final String DEVIATION_ALT = "dev_alt";

		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.eltarix.gst";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "gst");
        public static final String[] PROJECTION = { DEVIATION_POS, DEVIATION_ALT };
	}

	public static final class DataRMC {
		// Name der Spalten
				public static final String UTC_TIME = "utc_time";
				public static final String NAV_STATUS = "nav_status";
				public static final String LATITUDE = "latitude";
				public static final String LONGITUDE = "longitude";
				public static final String SPEED = "speed";
				public static final String COURSE = "course";
				public static final String VARIATION = "variation";
					
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.eltarix.rmc";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "rmc");
        public static final String[] PROJECTION = { UTC_TIME, NAV_STATUS, LATITUDE, LONGITUDE, SPEED, COURSE, VARIATION };
	}

	public static final class DataPTL {
		// Name der Spalten
		public static final String EASTING = "easting";
		public static final String NORTHING = "northing";
		public static final String HEIGHT = "height";
		/**
		 * Declared values for this column are the FIX_ strings below.
		 */
		public static final String RTCM_FIX = "rtcm_fix";
		public static final String TRANS_ERROR = "trans_error";
		
		// data values
		public static final String RTCM_FIX_OFF = "FIX_OFF";    //kein RTCM
		public static final String RTCM_FIX_SYS = "FIX_SYS";    //keine Koordinaten vorhanden
		public static final String RTCM_FIX_XY = "FIX_XY";      //nur X/Y
		public static final String RTCM_FIX_Z = "FIX_Z";        //nur Z
		public static final String RTCM_FIX_XYZ = "FIX_XYZ";    //X/Y/Z
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.eltarix.ptl";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "ptl");
        public static final String[] PROJECTION = { EASTING, NORTHING, HEIGHT, RTCM_FIX, TRANS_ERROR };
	}

	/**
	 * Its only column, ntrip_connected, is also declared in DataStatus under the status URI.
	 */
	@Deprecated
	public static final class DataRTCM {
		// Name der Spalten
		public static final String NTRIP_CONNECTED = "ntrip_connected";
				
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.eltarix.rtcm";
        public static final Uri CONTENT_URI = Uri.withAppendedPath( GNSSDataContract.CONTENT_URI, "rtcm");
        public static final String[] PROJECTION = { NTRIP_CONNECTED };
	}

	public static final class DataStatus {
		// Name der Spalten
		public static final String DEV_CONNECTED = "dev_connected";
		public static final String NTRIP_CONNECTED = "ntrip_connected";
		public static final String PROCESSING_RTCM = "processing_rtcm";
		/**
		 * Declared values for this column are the GPS_ strings below.
		 */
		public static final String INPUT_TYPE = "input_type";
		
		// possible values
		public static final String GPS_OFFLINE = "GPS_OFFLINE";
		public static final String GPS_ONBOARD = "GPS_ONBOARD";
		public static final String GPS_BLUETOOTH = "GPS_BLUETOOTH";
		public static final String GPS_USB = "GPS_USB";
		public static final String GPS_SERIAL = "GPS_SERIAL";
		public static final String GPS_SIMULATION = "GPS_SIMULATION";
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.item/de.eltarix.status";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(GNSSDataContract.CONTENT_URI, "status");
        /**
         * input_type is declared last but listed first, so it is cursor index 0 and dev_connected
         * is index 1.
         */
        public static final String[] PROJECTION = { INPUT_TYPE, DEV_CONNECTED, NTRIP_CONNECTED, PROCESSING_RTCM };
	}
}
