/*
 * Android service that owns one NMEADataServer and one NMEABoundClient. It creates them on the
 * first start command and forwards most public calls to the server, returning neutral values when
 * the server is absent. Parsed GGA, GST, GSA, GSV, RMC and PTL data arrive through the setMocking*
 * and contentProvSet* methods. The first group fills a Bundle of extras and a Location that are
 * published as the GPS test provider; the second forwards the data to a content provider when that
 * is enabled. Licence requests run on worker threads that poll the Licence object and report the
 * outcome to clients as a Message, while the GPS and NTRIP notifications are built once and later
 * changed only when their icon or state changes.
 */
package de.eltarix.coreapk;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import de.eltarix.log.Logger;
import de.eltarix.service.BaseService;
import de.eltarix.coreapk.GGAString.GPSQUALITY;
import de.eltarix.coreapk.provider.GNSSDataContract;
import de.eltarix.coreapk.provider.GNSSDataProvider;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

// Bound service that runs the NMEA data server and client, handles licence
// requests, mocked locations and status notifications.

public class NMEABoundService extends BaseService {

	/**
	 * Message codes sent to clients in Message.what, grouped by tens: NMEA updates, internal NMEA,
	 * raw data, NTRIP, input, licence and device events. Of these, only the licence codes are sent
	 * from this class.
	 */
	public static final int MSG_NMEA_GGA_CHANGED = 1;
	public static final int MSG_NMEA_PTL_CHANGED = 2;
	public static final int MSG_NMEA_GSV_CHANGED = 3;
	public static final int MSG_NMEA_GVC_CHANGED = 4;
	public static final int MSG_NMEA_GSA_CHANGED = 5;
	public static final int MSG_NMEA_GST_CHANGED = 6;
	public static final int MSG_NMEA_HDT_CHANGED = 7;
	public static final int MSG_NMEA_RMC_CHANGED = 8;

	public static final int MSG_NMEA_GST_INTERNAL = 15;
	public static final int MSG_NMEA_GVC_INTERNAL = 16;

	public static final int MSG_RAW_DATA_READ = 20;
	public static final int MSG_DATA_MISSING = 21;
	public static final int MSG_RTCM_MSG_LIST = 22;

	public static final int MSG_NTRIP_OPENED = 30;
	public static final int MSG_NTRIP_CLOSED = 31;
	public static final int MSG_NTRIP_FAILED = 32;
	public static final int MSG_NTRIP_REFSYS = 33;
	public static final int MSG_NTRIP_REFSYS_PARAMS = 34;
	public static final int MSG_NTRIP_RTCM_USED_FIX = 35;

	public static final int MSG_INPUT_OPENED = 40;
	public static final int MSG_INPUT_CLOSED = 41;

	public static final int MSG_LICENCE_INVALID = 50;
	public static final int MSG_LICENCE_VALID = 51;
	public static final int MSG_LICENCE_SIGNEDUP = 52;
	public static final int MSG_LICENCE_TRIAL = 53;

	public static final int MSG_10XX_CONNECTED = 60;

	/**
	 * Port used by both the server and the localhost client when the start intent carries no PORT
	 * extra.
	 */
	public static final short SERVER_PORT_DEFAULT = 3125;

	/**
	 * Keys of start-intent extras read in onStartCommand: LISTEN_NMEA and LISTEN_RAW carry
	 * listener subgroup values, PORT a short, ENABLE_DATA_PROV a boolean and REFSYS_PATH a file
	 * path.
	 */
	public static final String LISTEN_NMEA = "LISTEN_NMEA";
	public static final String LISTEN_RAW = "LISTEN_RAW";
	public static final String ENABLE_DATA_PROVIDER = "ENABLE_DATA_PROV";
	public static final String SERVER_PORT = "PORT";
	public static final String REFSYS_PATH = "REFSYS_PATH";
	public static final String REFSYS_RTCM_PATH = "REFSYS_RTCM_PATH";

	/**
	 * Selects which height setMockingPosition writes as altitude: the GGA position height
	 * unchanged, that height plus the GGA geoid height, or the height from the last PTL local
	 * coordinate.
	 */
	public enum MockHeight {
		Orthometric,
		Ellipsoidal,
		Local
	}

	/**
	 * Last NTRIP state shown by notifyNtripStatus, kept so the notification is posted only on a
	 * change.
	 */
	private enum RTCMStatus {
		Offline,
		Connected,
		Processing
	}

	private static final String LOG_BOUND_SVC = "NMEABoundService.java";
	/** accuracy value used when the accuracy is unknown */
	private static final float BAD_ACCURACY = 99.9f;
	/**
	 * Shares the foreground notification ID, so notify() with it replaces the foreground
	 * notification instead of adding a second one.
	 */
	private static final int NOTIFY_GPS_STATUS = SVC_FOREGND_NOTIFY_ID;
	/**
	 * Separate ID for the NTRIP notification. It is also used as the PendingIntent request code,
	 * so its intent stays apart from the GPS one.
	 */
	private static final int NOTIFY_NTRIP_STATUS = 1;

	NMEADataServer m_NMEAServer = null;

	NMEABoundClient m_NMEAClient = null;

	private boolean m_IsMockedProvider = false;
	/**
	 * Extras attached to each mocked Location, filled from GST/GGA accuracy, GSA DOPs and GSV
	 * satellite counts. They are cleared when the provider is added or removed and when a reader
	 * stops.
	 */
	private Bundle m_MockExtras = new Bundle();
	/**
	 * Reused Location object; once set, it keeps the last position so timer re-posts can publish
	 * it again with a fresh time.
	 */
	private Location m_LastMockLoc = null;
	private MockUpdateTimer m_MockTimer = null;
	private MockHeight m_MockHeight = MockHeight.Orthometric;
	private double m_LocalHeight = 0.0;
	private float m_Bearing = 0f;
	private float m_Speed = 0f;
	/**
	 * Wall-clock time of the last GST seen by setMockedAccuracy; 0 means none has been seen since
	 * the last reader stop.
	 */
	private long m_RecvTimeGST = 0;

	private LocationManager m_LocationMgr = null;
	private NotificationManager m_NotificationMgr = null;

	private Licence m_LicenceMgr = null;
	/**
	 * Outcome of the last licence request, written by the worker threads and read through
	 * getLicenceStatus.
	 */
	private int m_LicReqStatus = MSG_LICENCE_INVALID;
	/**
	 * Three key lines from a valid sign-up response. The worker clears and refills the same array
	 * that getLicenceKeyLines hands out.
	 */
	private final String m_LicKeyLines[] = { "", "", "" };
	/**
	 * Days left from the last trial check, or -1 when no response arrived within the wait.
	 */
	private short m_LicTrialDaysLeft = 0;

	private Class<?> m_GNSSCmdClass = null;

	private boolean m_IsTarget10xx = false;

	private String m_10xxDevName = "";

	private NMEADataServer.RTCM_MODE m_ActiveRtcmMode = NMEADataServer.RTCM_MODE.RTCM_OFF;
	private String m_BoardsCfgPath = "";

	/**
	 * Holds the drawable ID last posted by notifyGpsSystemStatus, not a quality value. The start
	 * value -1 matches no resource, so the first call posts.
	 */
	private int m_LastQuality = -1;
	private RTCMStatus m_LastRTCMState = RTCMStatus.Offline;

	/**
	 * Set only from the ENABLE_DATA_PROV extra when the server is first created. Every
	 * contentProvSet* call and the NTRIP status forwarding are skipped while it is false.
	 */
	private boolean m_DataProviderEnabled = false;

	/**
	 * Created in onCreate and reused, so later updates change only the icon and text set on them.
	 */
	private NotificationCompat.Builder m_GpsStatusNFB = null;
	private NotificationCompat.Builder m_NtripStatusNFB = null;

	/**
	 * Licence check is performed inside a worker thread.
	 */
	@SuppressWarnings("BusyWait")
	private void checkFreeTrial(final int licApp, final int internalVer, final String fullVer,
								final boolean sendRequest) {

		// Runs off the calling thread because the wait below can block for up to 10 s.
		Runnable licChecker = new Runnable() {
			public void run() {
				if (null != m_LicenceMgr) {
					// Either sends a new trial request or only asks for the current trial state;
					// fullVer is used only for the request.
					boolean resSent = sendRequest
										? m_LicenceMgr.sendFreeTrialRequest(licApp, internalVer, fullVer)
										: m_LicenceMgr.sendCheckFreeTrial(licApp, internalVer);
					if (resSent) {
						int waitUntilMillis = 10000;
						int currentWaitTime = 0;
						// Polls every 250 ms until a response arrives or 10000 ms pass, which is
						// at most 40 sleeps. An interrupted sleep is logged and does not add to
						// the wait time.
						while (!m_LicenceMgr.checkFreeTrialResponse() && (currentWaitTime < waitUntilMillis)) {
							try {
								Thread.sleep(250);
								currentWaitTime += 250;
							} catch (Exception ex) {
								TraceLogger.logDebugMsg(LOG_BOUND_SVC, "ckFtrRsp", ex.toString());
								ex.printStackTrace();
							}
						}
					}
					// No response gives -1 days; otherwise the days come from the response. The
					// status ends as MSG_LICENCE_TRIAL in both cases, so clients read
					// getFreeTrialDaysLeft to see the outcome.
					m_LicReqStatus = MSG_LICENCE_INVALID;
					m_LicTrialDaysLeft = m_LicenceMgr.checkFreeTrialResponse() ?
											m_LicenceMgr.getFreeTrialDaysLeft() :
											(short) -1;
					TraceLogger.logDebugMsg(LOG_BOUND_SVC, "ckFtrRsp", String.format(Locale.US, "V:%d", m_LicTrialDaysLeft));
					m_LicReqStatus = MSG_LICENCE_TRIAL;
					// Clients receive the status code as Message.what with both arguments set to
					// 0.
					notifyClients(Message.obtain(null, m_LicReqStatus, 0, 0));
				}
			}
		};
		Thread licCheckThread = new Thread(licChecker);
		licCheckThread.start();
	}

	/**
	 * Licence check is performed inside a worker thread.
	 */
	@SuppressWarnings("BusyWait")
	private void checkSignUp(final int licApp, final int internalVer, final String fullVer,
							 final String fname, final String lname, final String company, final String email,
							 final boolean sendRequest) {

		Runnable licChecker = new Runnable() {
			public void run() {
				if (null != m_LicenceMgr) {
					// Reset before sending, so a reader during the wait sees INVALID rather than
					// the previous outcome.
					m_LicReqStatus = MSG_LICENCE_INVALID;
					if (sendRequest) {
						m_LicenceMgr.sendSignUpRequest(licApp, internalVer, fullVer, fname, lname, company, email);
					} else {
						m_LicenceMgr.sendCheckSignUp(licApp, internalVer, fname, lname, company, email);
					}
					// Keys from an earlier valid response are wiped before waiting; they are
					// refilled only when this response is valid.
					for (int i = 0; i < m_LicKeyLines.length; ++i) {
						m_LicKeyLines[i] = "";
					}
					int waitUntilMillis = 10000;
					int currentWaitTime = 0;
					// Uses the same 250 ms polling with a 10000 ms limit as the trial check.
					while (!m_LicenceMgr.checkLicenceResponse() && (currentWaitTime < waitUntilMillis)) {
						try {
							Thread.sleep(250);
							currentWaitTime += 250;
						} catch (Exception ex) {
							TraceLogger.logDebugMsg(LOG_BOUND_SVC, "ckSuRsp", ex.toString());
							ex.printStackTrace();
						}
					}
					// A valid licence wins and fills the key lines; otherwise a signed-up response
					// gives SIGNEDUP. Anything else leaves the status at INVALID.
					if (m_LicenceMgr.checkLicenceResponse() && m_LicenceMgr.signUpResponseIsLicValid()) {
						TraceLogger.logDebugMsg(LOG_BOUND_SVC, "ckSuRsp", "V");
						m_LicReqStatus = MSG_LICENCE_VALID;
						m_LicKeyLines[0] = m_LicenceMgr.signUpResponseGetKey1();
						m_LicKeyLines[1] = m_LicenceMgr.signUpResponseGetKey2();
						m_LicKeyLines[2] = m_LicenceMgr.signUpResponseGetKey3();
					} else if (m_LicenceMgr.signUpResponseIsSignedUp()) {
						TraceLogger.logDebugMsg(LOG_BOUND_SVC, "ckSuRsp", "S");
						m_LicReqStatus = MSG_LICENCE_SIGNEDUP;
					}
					notifyClients(Message.obtain(null, m_LicReqStatus, 0, 0));
				}
			}
		};
		Thread licCheckThread = new Thread(licChecker);
		licCheckThread.start();
	}

	private Class<?> getGNSSCommanderClass() {
		// Looks the activity class up once by name and caches it. On ClassNotFoundException the
		// field stays null, and the lookup is tried again on the next call.
		if (null == m_GNSSCmdClass) {
			try {
				m_GNSSCmdClass = Class.forName("de.eltarix.GNSSCommander.App.ActivityMainApp");
			} catch (ClassNotFoundException e) {
				TraceLogger.logDebugMsg(LOG_BOUND_SVC, "getGNSSCmdClass", e.toString());
			}
		}
		return m_GNSSCmdClass;
	}

	/**
	 * Checks if mock locations are allowed for this app.
	 */
	private boolean isMockAllowed() {
		boolean isAllowed = false;

		// From Android 6 the mock permission is an app-op checked for this UID and package.
		// Earlier versions use the global ALLOW_MOCK_LOCATION setting, where any non-zero value
		// allows it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			if (null != opsManager) {
				if (opsManager.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), getApplicationContext().getPackageName())
					== AppOpsManager.MODE_ALLOWED) {
					isAllowed = true;
				}
			}
		} else {
			isAllowed = (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0);
		}
		return isAllowed;
	}

	/**
	 * Switches libusb debug messages on or off.
	 *
	 * @param enableDebug <br>
	 *            {@code true}: switch debugging on<br>
	 *            {@code false}: switch debugging off
	 */
	public static void setLibUsbDebugLevel(boolean enableDebug) {
		// Static, so it can be called without a service instance.
		NMEADataServer.setLibUsbDebugLevel(enableDebug);
	}

	/**
	 * Assembles mocking data from GPS quality and accuracy information.<br>
	 * GST values are used when present; if no GST was received within the
	 * last 10 seconds, the accuracy is estimated from GGA quality / HDOP.<br>
	 *
	 * @param ggaData GGA data
	 * @param gstData GST data
	 * @return Calculated time stamp for mocking data.<br>
	 */
	private long setMockedAccuracy(GGAString ggaData, GSTString gstData) {
		// Wall-clock time returned to the caller and also stored as the GST reception time.
		long timestamp = System.currentTimeMillis();

		if (null != gstData) {
			// A present GST supplies hrms and vrms directly from its position and altitude
			// deviations. It also marks the time, which suppresses the estimate below for 10 s.
			m_RecvTimeGST = timestamp;
			m_MockExtras.putFloat("hrms", gstData.getDeviationPosition());
			m_MockExtras.putFloat("vrms", gstData.getDeviationAltitude());
		} else {
			// The estimate is used when no GST has been seen or the last one is more than 10000 ms
			// away in either direction. Between those cases, and when ggaData is null, the stored
			// hrms and vrms are left as they are.
			boolean gstMissing = (0 == m_RecvTimeGST) || (Math.abs(timestamp - m_RecvTimeGST) > 10000);
			if (gstMissing && (null != ggaData)) {
				float horz = BAD_ACCURACY;

				GPSQUALITY quality = ggaData.getGPSQuality();
				if ((GPSQUALITY.DGPS_FIX == quality) || (GPSQUALITY.PPS_FIX == quality))
				{
					// For DGPS or PPS, a station ID in 120..151 gives 1.0 and any other ID gives
					// 0.75.
					short statId = ggaData.getDGPSStation();
					horz = ((statId >= 120) && (statId <= 151)) ? 1.0f : 0.75f;
				}
				else if (GPSQUALITY.RTK_FLOAT == quality)
				{
					horz = 0.3f;
				}
				else if (GPSQUALITY.RTK_FIXED == quality)
				{
					horz = 0.1f;
				}
				else if (GPSQUALITY.GPS_FIX == quality)
				{
					// estimate horizontal accuracy from HDOP
					float hdop = ggaData.getHDOP();
					// Example: HDOP 1.8 is above 1.3 and at most 2.0, so horz is 5.0 and vrms
					// becomes 7.5. HDOP above 9.9 keeps 99.9.
					if (hdop <= 1.3f) {
						horz = 3.0f;
					} else if (hdop <= 2.0f) {
						horz = 5.0f;
					} else if (hdop <= 5.0f) {
						horz = 10.0f;
					} else if (hdop <= 9.9f) {
						horz = 50.0f;
					}
					// else --> use BAD_ACCURACY;
				}
				m_MockExtras.putFloat("hrms", horz);
				// Vertical is 1.5 times horizontal. The unknown value 99.9 passes through
				// unscaled, so setMockingPosition still recognises it as unknown.
				float vert = horz < BAD_ACCURACY ? horz * 1.5f : horz;
				m_MockExtras.putFloat("vrms", vert);
			}
		}

		if (null != ggaData) {
			// Maps quality to an int: DGPS or PPS gives 2, RTK float 5, RTK fixed 4, plain GPS 1
			// and anything else 0.
			int diffStatus = 0;
			GPSQUALITY quality = ggaData.getGPSQuality();
			if ((GPSQUALITY.DGPS_FIX == quality) || (GPSQUALITY.PPS_FIX == quality)) {
				diffStatus = 2;
			} else if (GPSQUALITY.RTK_FLOAT == quality) {
				diffStatus = 5;
			} else if (GPSQUALITY.RTK_FIXED == quality) {
				diffStatus = 4;
			} else if (GPSQUALITY.GPS_FIX == quality) {
				diffStatus = 1;
			}
			// An RTK fixed fix is reported as 1 when a server exists but NTRIP is not connected.
			if (GPSQUALITY.RTK_FIXED == quality) {
				if ((null != m_NMEAServer) && !m_NMEAServer.m_IsNtripConnected) {
					diffStatus = 1;
				}
			}
			m_MockExtras.putInt("diffStatus", diffStatus);
			// diffAge and hdop are refreshed from every GGA. A later GSA also writes hdop, so
			// whichever of the two came last wins.
			m_MockExtras.putFloat("diffAge", ggaData.getDGPSAge());
			m_MockExtras.putFloat("hdop", ggaData.getHDOP());
		}
		return timestamp;
	}

	private void showGpsSettingsDlg(final Context appCtx) {
		// Uses the caller's context both for the dialog and for starting the settings activity. OK
		// opens the system location source settings; Cancel only closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appCtx);

		alertDialogBuilder.setTitle(getString(R.string.gps_settings_msg_title));
		alertDialogBuilder
				.setMessage(getString(R.string.gps_settings_msg_info))
				.setPositiveButton(R.string.gps_settings_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent callGpsSettingsIntent =
								new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						appCtx.startActivity(callGpsSettingsIntent);
					}
				})
				.setNegativeButton(R.string.gps_settings_btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}
				);

		alertDialogBuilder.show();
	}

	/**
	 * Synchronous check, unlike the send* methods. Returns false while the Licence object has not
	 * yet been created by onStartCommand.
	 */
	public boolean checkLicence(int licApplication, int intFuncVer, String formatted,
								String fstName, String lstName, String company, String email, String key) {
		if (null != m_LicenceMgr) {
			return m_LicenceMgr.checkLicence(licApplication, intFuncVer, formatted, fstName, lstName, company,
						email, key);
		}
		return false;
	}

	void closeUsbDeviceSilent() {
		if (null != m_NMEAServer) {
			m_NMEAServer.closeUsbConnectionSilent();
		}
	}

	void contentProvSetGGA(GGAString ggaString) {
		// Each contentProvSet* method does nothing while the data provider is disabled, and skips
		// the call when the sentence cannot be saved to the bundle.
		if (m_DataProviderEnabled) {
			Bundle callBundle = new Bundle();
			if (ggaString.saveToBundle(callBundle)) {
				getContentResolver().call(GNSSDataContract.DataGGA.CONTENT_URI, GNSSDataProvider.METHOD_SET_GGA, null, callBundle);
			}
		}
	}

	void contentProvSetGSA(GSAString gsaString) {
		if (m_DataProviderEnabled) {
			Bundle callBundle = new Bundle();
			if (gsaString.saveToBundle(callBundle)) {
				getContentResolver().call(GNSSDataContract.DataGGA.CONTENT_URI, GNSSDataProvider.METHOD_SET_GSA, null, callBundle);
			}
		}
	}

	void contentProvSetGST(GSTString gstString) {
		if (m_DataProviderEnabled) {
			Bundle callBundle = new Bundle();
			if (gstString.saveToBundle(callBundle)) {
				getContentResolver().call(GNSSDataContract.DataGGA.CONTENT_URI, GNSSDataProvider.METHOD_SET_GST, null, callBundle);
			}
		}
	}

	void contentProvSetInput(String inputType, boolean isSet) {
		if (m_DataProviderEnabled) {
			Bundle callBundle = new Bundle();
			// A null type leaves INPUT_TYPE out of the bundle; stopCurrentReader uses this to
			// report only the disconnect.
			if (null != inputType) {
				callBundle.putString(GNSSDataContract.DataStatus.INPUT_TYPE, inputType);
			}
			callBundle.putBoolean(GNSSDataContract.DataStatus.DEV_CONNECTED, isSet);
			getContentResolver().call(GNSSDataContract.DataStatus.CONTENT_URI, GNSSDataProvider.METHOD_SET_STATUS, null, callBundle);
		}
	}

	void contentProvSetPTL(PTLString ptlString) {
		if (m_DataProviderEnabled) {
			Bundle callBundle = new Bundle();
			if (ptlString.saveToBundle(callBundle)) {
				getContentResolver().call(GNSSDataContract.DataGGA.CONTENT_URI, GNSSDataProvider.METHOD_SET_PTL, null, callBundle);
			}
		}
	}

	void contentProvSetRMC(RMCString rmcString) {
		if (m_DataProviderEnabled) {
			Bundle callBundle = new Bundle();
			if (rmcString.saveToBundle(callBundle)) {
				getContentResolver().call(GNSSDataContract.DataGGA.CONTENT_URI, GNSSDataProvider.METHOD_SET_RMC, null, callBundle);
			}
		}
	}

	public String get10xxDeviceName() {
		return m_10xxDevName;
	}

	public String getActiveRefSystem() {
		// Server-backed getters return empty values (empty string, null, a new Coord3D or false)
		// when the server or client does not exist.
		return (null != m_NMEAServer) ? m_NMEAServer.getActiveRefSystem() : "";
	}

	public NMEADataServer.RTCM_MODE getActiveRtcmMode() {
		return m_ActiveRtcmMode;
	}

	public String getBoardsCfgPath() {
		return m_BoardsCfgPath;
	}

	public Coord3D getCurrentLocation() {
		return (null != m_NMEAClient) ? m_NMEAClient.getCurrentLocation() : null;
	}

	/*
	 * Builds the GPS status notification used for the foreground service and
	 * prepares the NTRIP status notification.
	 */
	@SuppressWarnings({"AccessStaticViaInstance"})
	@Override
	protected Notification getForegroundNotification() {
		// Any exception while building is logged, and null is returned.
		try {

			// open the GNSSCommander main activity, fall back to this service class
			Class<?> targetActivityClass = getGNSSCommanderClass();
			if (null == targetActivityClass) {
				targetActivityClass = NMEABoundService.class;
			}
			Intent appIntent = new Intent(this, targetActivityClass);
			// FLAG_UPDATE_CURRENT lets a repeat call reuse the same PendingIntent. The request
			// code NOTIFY_GPS_STATUS keeps it apart from the NTRIP one.
			PendingIntent pendingMain = PendingIntent.getActivity(this, NOTIFY_GPS_STATUS, appIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			String content = getString(R.string.gps_qual_notify_content) + " " + getString(R.string.gps_qual_no_fix);

			// The GPS notification starts as no fix; notifyGpsSystemStatus later swaps only its
			// icon and text.
			m_GpsStatusNFB.setContentTitle(getString(R.string.gps_qual_notify_header))
					.setContentText(content)
					.setWhen(50L).setShowWhen(false).setOngoing(true).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_gps_nopos_white_24dp).setContentIntent(pendingMain);

			pendingMain = PendingIntent.getActivity(this, NOTIFY_NTRIP_STATUS, appIntent
					, PendingIntent.FLAG_UPDATE_CURRENT);
			// The NTRIP builder is only prepared here. It is first posted by notifyNtripStatus
			// when a connection is reported.
			m_NtripStatusNFB.setContentTitle(getString(R.string.ntrip_conn_notify_header))
					.setContentText(getString(R.string.ntrip_conn_notify_content))
					.setWhen(40L).setShowWhen(false).setOngoing(true).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_ntrip_white_24dp).setContentIntent(pendingMain);

			// Only the GPS notification is returned for the foreground start.
			return m_GpsStatusNFB.build();
		}
		catch (Exception e) {
			Logger.logException(e);
		}

		return null;
	}

	public final short getFreeTrialDaysLeft() {
		return m_LicTrialDaysLeft;
	}

	/**
	 * Returns all three licence key lines of the last sign up response.<br>
	 */
	public final String[] getLicenceKeyLines() {
		return m_LicKeyLines;
	}

	/**
	 * Returns the result of the last licence request.<br>
	 */
	public final int getLicenceStatus() {
		return m_LicReqStatus;
	}

	public Coord3D getLocalOffset() {
		return (null != m_NMEAServer) ? m_NMEAServer.getLocalOffset() : new Coord3D();
	}

	public String getRefSystemsPath() {
		return (null != m_NMEAServer) ? m_NMEAServer.getRefSystemsPath() : "";
	}

	public boolean is10xxDeviceSelected() {
		return m_IsTarget10xx;
	}

	public boolean isDeviceOffline() {
		// Reports the device as offline when no server exists.
		return (null == m_NMEAServer) || m_NMEAServer.m_IsDeviceOffline;
	}

	public boolean isNtripConnected() {
		return (null != m_NMEAServer) && m_NMEAServer.m_IsNtripConnected;
	}

	public boolean isUsbDeviceConnected() {
		return (null != m_NMEAServer) && (null != m_NMEAServer.getCurrentUsbDev());
	}

	/**
	 * Loads NTRIP data on the server side.<br>
	 *
	 * @return returns {@code true} data loaded.<br>
	 * {@code false} otherwise.<br>
	 */
	public boolean loadNtripData(final String host, final short port, final String baseName, final String user,
								 final String password, final boolean sendPositionToServer) {
		if (null != m_NMEAServer) {
			return m_NMEAServer.loadNtripData(host, port, baseName, user, password, sendPositionToServer);
		}
		return false;
	}

	/**
	 * Loads the reference systems on native (server) side.<br>
	 *
	 * @param refsysPath Path/file name of reference systems file.
	 * @return {@code true} if loading succeeded, {@code false} otherwise
	 */
	public boolean loadRefSystems(String refsysPath) {
		if (null != m_NMEAServer) {
			return m_NMEAServer.loadRefSystems(refsysPath);
		}
		return false;
	}

	public boolean modifyListener(int group, int subgroup, boolean remove) {
		return (null != m_NMEAClient) && m_NMEAClient.modifyListener(group, subgroup, remove);
	}

	@SuppressWarnings("MagicNumber")
	public void notifyGpsSystemStatus(GGAString gga) {
		if (null != m_NotificationMgr) {
			String qualityTxt;

			int newDrawable = R.drawable.ic_gps_nopos_white_24dp;
			// The text starts with the header text; the quality label, or a number line for
			// unlisted qualities, is appended.
			String newContent = getString(R.string.gps_qual_notify_content) + " ";

			if (null != gga) {
				GPSQUALITY quality = gga.getGPSQuality();
				switch (quality) {
					case DGPS_FIX:
						newContent += getString(R.string.gps_qual_dgps_fix);
						newDrawable = R.drawable.ic_gps_dgps_white_24dp;
						break;
					case RTK_FLOAT:
						newContent += getString(R.string.gps_qual_rtk_float);
						newDrawable = R.drawable.ic_gps_float_white_24dp;
						break;
					case RTK_FIXED:
						newContent += getString(R.string.gps_qual_rtk_fix);
						newDrawable = R.drawable.ic_gps_fixed_white_24dp;
						break;
					case PPS_FIX:
						newContent += getString(R.string.gps_qual_pps_fix);
						newDrawable = R.drawable.ic_gps_dgps_white_24dp;
						break;
					case GPS_FIX:
						newContent += getString(R.string.gps_qual_gps_fix);
						newDrawable = R.drawable.ic_gps_autonom_white_24dp;
						break;
					case NO_FIX:
						newContent += getString(R.string.gps_qual_no_fix);
						newDrawable = R.drawable.ic_gps_nopos_white_24dp;
						break;
					default:
						// Fallback for qualities without their own label; it shows the enum's
						// text.
						qualityTxt = getString(R.string.gps_qual_number) + ": " + quality.toString();
						newContent += qualityTxt;
						newDrawable = R.drawable.ic_gps_nopos_white_24dp;
						break;
				}
			} else {
				newContent += getString(R.string.gps_qual_no_fix);
			}

			// only update the notification when the icon changes
			if (newDrawable != m_LastQuality) {
				try {
					m_GpsStatusNFB.setSmallIcon(newDrawable).setContentText(newContent);
					m_NotificationMgr.notify(NOTIFY_GPS_STATUS, m_GpsStatusNFB.build());
					m_LastQuality = newDrawable;
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}
	}

	public void notifyNtripStatus(boolean isConnected, boolean processingRTCM) {
		// Example: with the last state Offline, a connection without RTCM gives Connected !=
		// Offline, so the notification is posted. A disconnect while already Offline changes
		// nothing.
		boolean statusChanged = isConnected ? (processingRTCM && (RTCMStatus.Processing != m_LastRTCMState)) ||
											  (!processingRTCM && (RTCMStatus.Connected != m_LastRTCMState))
											: (RTCMStatus.Offline != m_LastRTCMState);
		if (statusChanged && (null != m_NotificationMgr)) {
			if (isConnected) {
				String content = getString(R.string.ntrip_conn_notify_content) + " ";
				int newDrawable = processingRTCM ? R.drawable.ic_ntrip_rtcm_white_24dp : R.drawable.ic_ntrip_white_24dp;
				content += processingRTCM ? getString(R.string.ntrip_conn_process_rtcm) : getString(R.string.ntrip_conn_connected);

				try {
					m_NtripStatusNFB.setSmallIcon(newDrawable).setContentText(content);
					m_NotificationMgr.notify(NOTIFY_NTRIP_STATUS, m_NtripStatusNFB.build());
					m_LastRTCMState = processingRTCM ? RTCMStatus.Processing : RTCMStatus.Connected;
				} catch (Exception e) {
					Logger.logException(e);
				}
			} else {
				// A disconnect removes the NTRIP notification entirely rather than showing an
				// offline text.
				m_NotificationMgr.cancel(NOTIFY_NTRIP_STATUS);
				m_LastRTCMState = RTCMStatus.Offline;
			}
		}

		// The provider receives the same change, but only when it was detected as a change.
		if (statusChanged && m_DataProviderEnabled) {
			Bundle callBundle = new Bundle();
			callBundle.putBoolean(GNSSDataContract.DataStatus.NTRIP_CONNECTED, isConnected);
			callBundle.putBoolean(GNSSDataContract.DataStatus.PROCESSING_RTCM, processingRTCM);
			getContentResolver().call(GNSSDataContract.DataStatus.CONTENT_URI, GNSSDataProvider.METHOD_SET_STATUS,
						null, callBundle);
		}
	}

	@Override
	public void onCreate() {
		// The builders are created here because getForegroundNotification and both notify methods
		// dereference them without null checks.
		super.onCreate();

		m_GpsStatusNFB = new NotificationCompat.Builder(this, SVC_FOREGND_CHANNEL_ID);
		m_NtripStatusNFB = new NotificationCompat.Builder(this, SVC_FOREGND_CHANNEL_ID);
	}

	@Override
	public void onDestroy() {
		Logger.logFuncEntryVerbose();
		// Mocking is torn down first, then the reader, the notifications, the client and last the
		// server the client connects to. Each JNI object is stopped before destroyJNI.
		removeMockedProvider();
		stopCurrentReader();
		if (null != m_NotificationMgr) {
			m_NotificationMgr.cancel(NOTIFY_GPS_STATUS);
			m_NotificationMgr.cancel(NOTIFY_NTRIP_STATUS);
		}
		if (null != m_NMEAClient) {
			m_NMEAClient.stopClient();
			m_NMEAClient.destroyJNI();
			m_NMEAClient = null;
		}
		if (null != m_NMEAServer) {
			m_NMEAServer.stopServer();
			m_NMEAServer.destroyJNI();
			m_NMEAServer = null;
		}
		super.onDestroy();
	}

	/**
	 * Starts the NMEA server and the bound client on the requested port.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is possible after a sticky restart, so every extra below is read behind a
		// null check.
		Logger.logInfo((null == intent) ? "null" : intent.toString());

		try {
			// Managers are created lazily and kept across repeated start commands. A failure here
			// is logged, and the method continues.
			if (null == m_LocationMgr) {
				m_LocationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}

			if (null == m_NotificationMgr) {
				m_NotificationMgr = (NotificationManager) NMEABoundService.this
										.getSystemService(Context.NOTIFICATION_SERVICE);
			}

			if (null == m_LicenceMgr) {
				m_LicenceMgr = new Licence(getContentResolver());
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		// try to get an optional passed port nr
		short portNr = SERVER_PORT_DEFAULT;
		// The port is read on every start but used only when the server or client is created.
		if ((null != intent) && intent.hasExtra(SERVER_PORT)) {
			portNr = intent.getShortExtra(SERVER_PORT, SERVER_PORT_DEFAULT);
		}
		// The server is created once. A startServer failure is only logged, and the instance is
		// kept.
		if (null == m_NMEAServer) {
			Logger.logInfo("startServer: portNr = " + portNr);
			m_NMEAServer = new NMEADataServer(this);
			if (!m_NMEAServer.startServer(null, portNr)) {
				Logger.logError("start server failed");
			}
			// This clears a mock GPS provider that may remain after an earlier run of the service;
			// this instance has not installed one, so the flag is set for removeMockedProvider to try.
			m_IsMockedProvider = true;
			removeMockedProvider();

			// The provider flag is read only here, on first creation; later start commands do not
			// change it.
			if ((null != intent) && intent.hasExtra(ENABLE_DATA_PROVIDER)) {
				m_DataProviderEnabled = intent.getBooleanExtra(ENABLE_DATA_PROVIDER, false);
			}
		}
		// The client connects over localhost to the same port as the server, so it is created only
		// once the server object exists.
		if ((null == m_NMEAClient) && (null != m_NMEAServer)) {
			Logger.logInfo("startClient: portNr = " + portNr);
			m_NMEAClient = new NMEABoundClient(this);
			if (!m_NMEAClient.startClient("localhost", portNr)) {
				Logger.logError("start client failed");
			} else {
				// Non-zero listener values add subscriptions only when the client starts
				// successfully.
				if ((null != intent) && intent.hasExtra(LISTEN_NMEA)) {
					int listenNmea = intent.getIntExtra(LISTEN_NMEA, 0);
					if (0 != listenNmea) {
						m_NMEAClient.modifyListener(NMEADataClient.GRP_NMEA, listenNmea, false);
					}
				}
				if ((null != intent) && intent.hasExtra(LISTEN_RAW)) {
					int listenRaw = intent.getIntExtra(LISTEN_RAW, 0);
					if (0 != listenRaw) {
						m_NMEAClient.modifyListener(NMEADataClient.GRP_RAW, listenRaw, false);
					}
				}
				// default listeners of the bound client
				m_NMEAClient.modifyListener(NMEADataClient.GRP_STATUS, NMEADataClient.SUB_GRP_ALL, false);
				m_NMEAClient.modifyListener(NMEADataClient.GRP_RTCM, NMEADataClient.SUB_RTCM_MSG_LIST, false);

				// Reference systems from REFSYS_PATH are loaded once, after the client is up.
				if ((null != intent) && intent.hasExtra(REFSYS_PATH)) {
					String refsysPath = intent.getStringExtra(REFSYS_PATH);
					if (null != refsysPath) {
						m_NMEAServer.loadRefSystems(refsysPath);
					}
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent.
		return START_STICKY;
	}

	/**
	 * Sets the RTCM3.1 parsing mode and passes it to the server.
	 *
	 * @param rtcmMode RTCM parsing mode.<br>
	 * @param useRefSys passed unchanged to the server.
	 */
	public void parseRTCM31Data(NMEADataServer.RTCM_MODE rtcmMode, boolean useRefSys) {
		// The mode is stored even without a server, so getActiveRtcmMode reports the last
		// requested mode.
		m_ActiveRtcmMode = rtcmMode;
		if (null != m_NMEAServer) {
			m_NMEAServer.parseRTCM31Data(rtcmMode, useRefSys);
		}
	}

	public void removeMockedProvider() {

		// The re-post timer is stopped even when no provider is installed.
		if (null != m_MockTimer) {
			m_MockTimer.stop();
		}
		// The test provider is torn down only when the flag is set (installed by this service, or
		// possibly left by an earlier run at the first start), and the flag is reset even if a step
		// throws.
		if ((null != m_LocationMgr) && m_IsMockedProvider) {
			Logger.logFuncEntryVerbose();
			try {
				// The four calls run in order inside one try, so the first one to throw skips the
				// rest.
				m_LocationMgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
				m_LocationMgr.clearTestProviderEnabled(LocationManager.GPS_PROVIDER);
				m_LocationMgr.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
				m_LocationMgr.removeTestProvider(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				Logger.logException(e);
			}
			m_IsMockedProvider = false;
			// Extras are cleared together with the flag, so a later provider starts without old
			// accuracy values.
			m_MockExtras.clear();
		}
	}

	// Pass the RTCM messages to Bluetooth GPS if Bluetooth modus.
	public boolean routeRTCMtoBT() {
		return (null != m_NMEAServer) && m_NMEAServer.routeRTCMtoBT();
	}

	public boolean routeRTCMtoSerial(int portNr, String portName) {
		return (null != m_NMEAServer) && m_NMEAServer.routeRTCMtoSerial(portNr, portName);
	}

	public boolean routeRTCMtoUSB(short sourceType) {
		return (null != m_NMEAServer) && m_NMEAServer.routeRTCMtoUSB(sourceType);
	}

	public void saveNtripData(String ntripLogPathName) {
		if (null != m_NMEAServer) {
			m_NMEAServer.saveNtripData(ntripLogPathName);
		}
	}

	public void saveRawData(String rawLogPathName, boolean rawUseFile) {
		if (null != m_NMEAServer) {
			m_NMEAServer.saveRawData(rawLogPathName, rawUseFile);
		}
	}

	/** Request the number of free days to use as Trial. */
	public boolean sendCheckFreeTrial(int licApp, int internalVer) {
		if (null != m_LicenceMgr) {
			TraceLogger.logDebugMsg(LOG_BOUND_SVC, "sendFtrCk", "");
			// The version text is ignored on this path, because checkFreeTrial uses fullVer only
			// when sending a request.
			checkFreeTrial(licApp, internalVer, "FULL_VER", false);
			// true means the worker thread was started, not that a trial exists; the outcome
			// arrives later as a client message.
			return true;
		}
		return false;
	}

	public boolean sendCheckSignUp(int licApplic, int funcVerInt, String fstName,
								   String lstName, String company, String email) {
		if (null != m_LicenceMgr) {
			TraceLogger.logDebugMsg(LOG_BOUND_SVC, "sendSguCk", "");
			// fullVer is not used when only checking the sign-up.
			checkSignUp(licApplic, funcVerInt, "FULL_VER", fstName, lstName, company, email, false);
			return true;
		}
		return false;
	}

	public void sendCmdToBluetooth(String command) {
		if ((null != m_NMEAServer) && (null != command)) {
			m_NMEAServer.sendCmdToBluetooth(command);
		}
	}

	public NMEADataServer.SEND_CFG_RESPONSE sendCommand(final String cmd, final String waitForAck,
														final int millisecToWait) {
		// Without a server, the command is reported as CFG_ERROR.
		return (null != m_NMEAServer) ? m_NMEAServer.sendCommand(cmd, waitForAck, millisecToWait) :
										NMEADataServer.SEND_CFG_RESPONSE.CFG_ERROR;
	}

	/**
	 * Requests a free trial; the result is reported asynchronously to the
	 * clients as {@code MSG_LICENCE_TRIAL}.
	 *
	 * @param licApp      application ID
	 * @param internalVer internal version
	 * @param fullVer     full version text
	 * @return {@code true} if the request was started
	 */
	public boolean sendFreeTrialRequest(int licApp, int internalVer, String fullVer) {
		if (null != m_LicenceMgr) {
			TraceLogger.logDebugMsg(LOG_BOUND_SVC, "sendFtrRq", "");
			checkFreeTrial(licApp, internalVer, fullVer, true);
			return true;
		}
		return false;
	}

	/** Send the RTCM messages to Bluetooth GPS. */
	public void sendRTCMtoBT(byte[] rtcmBuffer) {
		if (null != m_NMEAServer) {
			m_NMEAServer.sendRTCMtoBT(rtcmBuffer);
		}
	}

	public boolean sendSignUpRequest(int licApplic, int funcVerInt, String fullVer, String fstName,
									 String lstName, String company, String email) {
		if (null != m_LicenceMgr) {
			TraceLogger.logDebugMsg(LOG_BOUND_SVC, "sendSguRq", "");
			checkSignUp(licApplic, funcVerInt, fullVer, fstName, lstName, company, email, true);
			return true;
		}
		return false;
	}

	protected void set10xxDeviceName(String deviceName) {
		m_10xxDevName = deviceName;
	}

	public void set10xxDeviceSelected(String boardsCfgPath) {
		// The device name is cleared here and set later through set10xxDeviceName;
		// stopCurrentReader clears both the flag and the name.
		m_IsTarget10xx = true;
		m_10xxDevName = "";
		m_BoardsCfgPath = boardsCfgPath;
	}

	public boolean setActiveRefSystem(String sysName) {
		return (null != m_NMEAServer) && m_NMEAServer.setActiveRefSystem(sysName);
	}

	public void setAntennaHeight(double value) {
		if (null != m_NMEAServer) {
			m_NMEAServer.setAntennaHeight(value);
		}
	}

	public void setAsMockedProvider() {
		// no mocking while the internal GPS is used
		boolean skipMocking =
				(null == m_NMEAServer) || m_NMEAServer.isInternalGpsUsed();
		// Nothing happens when the provider is already installed, or when the server is absent or
		// reads the internal GPS. The test provider takes the same GPS_PROVIDER name that the
		// internal reader uses.
		if (!m_IsMockedProvider && !skipMocking) {
			try {
				// Without mock permission, only a Toast is shown and the flag stays false, so a
				// later call tries again.
				if (!isMockAllowed()) {
					Toast toast = Toast.makeText(getBaseContext(), getString(R.string.msg_mock_not_allowed),
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					if (null == m_LocationMgr) {
						m_LocationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					}
					if (null != m_LocationMgr) {
						// Registers the test provider as needing no network, satellite or cell and
						// having no cost, with altitude, speed and bearing, high power and fine
						// accuracy.
						m_LocationMgr.addTestProvider(LocationManager.GPS_PROVIDER, false, false,
								false, false, true, true, true,
								Criteria.POWER_HIGH, Criteria.ACCURACY_FINE);
						m_LocationMgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
						m_LocationMgr.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE,
								null, System.currentTimeMillis());
						// The flag is set only after the provider is added and enabled; an
						// exception before this point leaves it false.
						m_IsMockedProvider = true;
						m_MockExtras.clear();
					}
					// Logs all provider names for diagnosis.
					StringBuilder provMsg = new StringBuilder("Providers: ");
					List<String> providers = m_LocationMgr.getAllProviders();
					for (String str : providers) {
						provMsg.append(str).append("; ");
					}
					Logger.logInfo(provMsg.toString());
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	public void setLocalOffset(Coord3D localOffset) {
		if (null != m_NMEAServer) {
			m_NMEAServer.setLocalOffset(localOffset);
		}
	}

	public void setMockingGSA(GSAString parsedData) {
		if (null != parsedData) {
			// GSA DOPs go straight into the extras and are sent with the next published location.
			m_MockExtras.putFloat("hdop", parsedData.getHDOP());
			m_MockExtras.putFloat("vdop", parsedData.getVDOP());
			m_MockExtras.putFloat("pdop", parsedData.getPDOP());
		}
	}

	public void setMockingGSV(GSVString parsedData) {
		if (null != parsedData) {
			// satellitesView and totalSatInView carry the same in-view count.
			m_MockExtras.putInt("satellites", parsedData.getSatellitesInUse());
			m_MockExtras.putInt("totalSatInView", parsedData.getSatellitesInView());
			m_MockExtras.putInt("satellitesView", parsedData.getSatellitesInView());
		}
	}

	public void setMockingHeight(MockHeight mockHeight) {
		// Changing the mode drops the stored local height until the next PTL supplies one.
		m_MockHeight = mockHeight;
		m_LocalHeight = 0;
	}

	public void setMockingPTL(PTLString parsedData) {
		if (null != parsedData) {
			m_LocalHeight = parsedData.getLocalCoord().getZ();
		}
	}

	public void setMockingPosition(GGAString parsedData, GSTString gstData) {
		if (m_IsMockedProvider) {
			// The timer calls this with both arguments null. In that case no extras change, and
			// the last location is re-posted with a new time.
			long timestamp = setMockedAccuracy(parsedData, gstData);
			if (null != parsedData) {
				// The height is adjusted on a new Coord3D built from the GGA position.
				Coord3D pos = new Coord3D(parsedData.getPosition());
				if (MockHeight.Ellipsoidal == m_MockHeight) {
					double geoidHeight = parsedData.getGeoidHeight();
					// Ellipsoidal adds the GGA geoid height to the position height. Local replaces
					// it with the last PTL height, which is 0 when none has arrived since the mode
					// was set or the reader stopped.
					pos.setZ(pos.getZ() + geoidHeight);
				} else if (MockHeight.Local == m_MockHeight) {
					pos.setZ(m_LocalHeight);
				}
				if (null == m_LastMockLoc) {
					m_LastMockLoc = new Location(LocationManager.GPS_PROVIDER);
				}
				// position is stored in rad, Location expects degrees
				m_LastMockLoc.setLatitude(pos.getLatitude() *180 / Math.PI);
				// Example: 0.5 rad times 180 / pi gives about 28.65 degrees.
				m_LastMockLoc.setLongitude(pos.getLongitude() *180 / Math.PI);
				m_LastMockLoc.setAltitude(pos.getZ());
			}
			if (null != m_LastMockLoc) {
				// hrms becomes the Location accuracy; a missing key gives 99.9.
				float accuracy = m_MockExtras.getFloat("hrms", BAD_ACCURACY);

				// Bearing and speed come from the last RMC. They are 0 until one arrives and after
				// a reader stop.
				m_LastMockLoc.setBearing(m_Bearing);
				m_LastMockLoc.setSpeed(m_Speed);
				m_LastMockLoc.setAccuracy(accuracy);
				m_LastMockLoc.setTime(timestamp);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					accuracy = m_MockExtras.getFloat("vrms", BAD_ACCURACY);
					// Vertical accuracy is set only on Android 8 and later, and only when it is
					// known, that is, below 99.9.
					if (accuracy < BAD_ACCURACY) {
						m_LastMockLoc.setVerticalAccuracyMeters(accuracy);
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// setTestProviderLocation rejects a location without elapsed realtime on
					// Android 4.2 and later, so it is filled from the monotonic clock.
					m_LastMockLoc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				}
				m_LastMockLoc.setExtras(m_MockExtras);
				try {
					m_LocationMgr.setTestProviderLocation(LocationManager.GPS_PROVIDER, m_LastMockLoc);
					// On Android 6 and later, each publish restarts a 600 ms timer whose callback
					// publishes again. The last position is therefore re-posted every 600 ms until
					// removeMockedProvider stops the timer or setTestProviderLocation throws.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (null == m_MockTimer) {
							m_MockTimer = new MockUpdateTimer(this);
						}
						m_MockTimer.restart();
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}
	}

	public void setMockingRMC(RMCString parsedData) {
		if (null != parsedData) {
			// Course and speed are stored and applied with the next published location.
			m_Bearing = parsedData.getCourse();
			m_Speed = parsedData.getSpeed();
		}
	}

	public void setNtripAutoConnect(String hostNode, short portNr, String baseName, String userName, String password,
									boolean sendPositionToServer) {
		if (null != m_NMEAServer) {
			m_NMEAServer.setNtripAutoConnect(hostNode, portNr, baseName, userName, password,
					sendPositionToServer);
		}
	}

	public void setNtripReconnectOnDist(short meters) {
		if (null != m_NMEAServer) {
			m_NMEAServer.setNtripReconnectOnDist(meters);
		}
	}

	public void setNtripReconnectOnTime(short seconds) {
		if (null != m_NMEAServer) {
			m_NMEAServer.setNtripReconnectOnTime(seconds);
		}
	}

	public void setNtripStopIfStatic(short seconds) {
		if (null != m_NMEAServer) {
			m_NMEAServer.setNtripStopIfStatic(seconds);
		}
	}

	public boolean startBluetoothGpsReader(BluetoothDevice bluetoothDevice) {
		boolean success = false;
		if (null != m_NMEAServer) {
			success = m_NMEAServer.startBluetoothGpsReader(bluetoothDevice);
			// The reader result is also published to the content provider as the connected state
			// for this input type.
			contentProvSetInput(GNSSDataContract.DataStatus.GPS_BLUETOOTH, success);
		}
		return success;
	}

	public boolean startFileReader(String pathName) {
		boolean success = false;
		if (null != m_NMEAServer) {
			success = m_NMEAServer.startFileReader(pathName);
			contentProvSetInput(GNSSDataContract.DataStatus.GPS_SIMULATION, success);
		}
		return success;
	}

	public boolean startInternalGpsReader(Context appCtx) {
		// Any test provider is removed before the real GPS provider is queried and read.
		removeMockedProvider();

		boolean isProviderEnabled = m_LocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// A disabled GPS provider only prompts the user; the reader is started anyway.
		if (!isProviderEnabled) {
			showGpsSettingsDlg(appCtx);
		}

		boolean success = false;
		if (null != m_NMEAServer) {
			success = m_NMEAServer.startInternalGpsReader(m_LocationMgr);
			contentProvSetInput(GNSSDataContract.DataStatus.GPS_ONBOARD, success);
		}
		return success;
	}

	public boolean startSerialReader(int portNr, String portName, long baudRate) {
		boolean success = false;
		if (null != m_NMEAServer) {
			success = m_NMEAServer.startSerialReader(portNr, portName, baudRate);
			contentProvSetInput(GNSSDataContract.DataStatus.GPS_SERIAL, success);
		}
		return success;
	}

	public int startUSBReader(UsbDevice usbDevice, long baudRate, Context context) {
		int portId = -1;
		if (null != m_NMEAServer) {
			portId = m_NMEAServer.startUSBReader(usbDevice, baudRate, context);
			// A port ID of 0 counts as connected for the provider; -1 is returned when no server
			// exists.
			contentProvSetInput(GNSSDataContract.DataStatus.GPS_USB, 0 == portId);
		}
		return portId;
	}

	public void stopCurrentReader() {
		// Resets all per-device state, including the GST time, so the next device uses GGA-based
		// accuracy estimates until its first GST.
		m_IsTarget10xx = false;
		m_10xxDevName = "";
		m_RecvTimeGST = 0;
		m_LocalHeight = 0;
		m_Bearing = 0f;
		m_Speed = 0f;
		m_MockExtras.clear();
		if (null != m_NMEAServer) {
			m_NMEAServer.stopCurrentReader();
		}
		// Reports the input as disconnected without a type.
		contentProvSetInput( null, false);
	}

	public void stopNtripAutoConnect() {
		if (null != m_NMEAServer) {
			m_NMEAServer.stopNtripAutoConnect();
		}
	}

	public void stopNtripData() {
		if (null != m_NMEAServer) {
			m_NMEAServer.stopNtripData();
		}
	}

	public void stopRTCMRouting() {
		if (null != m_NMEAServer) {
			m_NMEAServer.stopRTCMRouting();
		}
	}

	/*
	 * Re-publishes the last mocked location when no new data arrived within
	 * 600 ms.
	 */
	private static class MockUpdateTimer extends Handler {

		/**
		 * Weak reference, so callbacks pending on the main looper do not keep a destroyed service
		 * reachable.
		 */
		private WeakReference<NMEABoundService> m_Parent;
		private Runnable m_Runner = new Runnable() {

			@Override
			public void run() {
				NMEABoundService proxy = MockUpdateTimer.this.m_Parent.get();
				if (null != proxy) {
					proxy.setMockingPosition(null, null);
				}
			}
		};

		MockUpdateTimer(NMEABoundService parent) {
			// Bound to the main looper, so the callback and setMockingPosition run on the main
			// thread whichever thread calls restart.
			super(Looper.getMainLooper());
			m_Parent = new WeakReference<>(parent);
		}

		void restart() {
			// Removing before posting keeps at most one callback pending, so each publish pushes
			// the next re-post 600 ms out.
			removeCallbacks(m_Runner);
			postDelayed(m_Runner, 600);
		}

		void stop() {
			removeCallbacks(m_Runner);
		}
	}
}
