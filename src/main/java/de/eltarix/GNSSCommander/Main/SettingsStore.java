/*
 * Holds the app's settings as public fields, loads them from the default SharedPreferences, and
 * moves them to and from a JSON file. Fields stay at their initializers until loadFromPreferences
 * fills them; the constructor never loads. On import, importJson parses the file and runs every
 * applyX method; each one reads one key, clamps or decodes the value, and writes a changed value
 * to both the field and the preferences. On export, exportToFile builds a fresh instance from the
 * preferences and writes it out. Both directions use the same string-resource keys, so an exported
 * file imports back.
 */
package de.eltarix.GNSSCommander.Main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import de.eltarix.coreapk.NMEADataServer;
import de.eltarix.gnsscommander.R;
import de.eltarix.log.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several field initializers differ from the fallbacks loadFromPreferences uses for absent keys.
 * For example, syncFiles starts at -1 but loads as 0, and displayStayAwake starts true but loads
 * as false. So the values seen depend on whether a load has run.
 */
public class SettingsStore {
	/**
	 * Import clamps this to -1..5. A load turns a stored -1 into 1, so -1 only survives in an
	 * instance that was never loaded.
	 */
	public int		dataSource = -1;
	/**
	 * A load always resets this to 0, whatever is stored; import clamps it to -1..0.
	 */
	public int		usbDeviceType = 0;
	/**
	 * Import clamps to 4800..115200, while setUsbBaud accepts any positive value.
	 */
	public int		usbBaud = 115200;
	public int		serialBaud = 115200;
	/**
	 * Can hold several lines; getMoreBtFirstLine and getMoreBtRest split it at the first newline.
	 */
	public String 	moreBt = "";
	public boolean	usbFwdRtcm = false;
	public boolean	btFwdRtcm = false;
	public boolean	serialFwdRtcm = false;

	public boolean	mockUse = false;
	/**
	 * Kept within 0..2 by both import and load.
	 */
	public int		mockHeight = 1;

	public boolean	debugLog = false;
	public boolean	libusbLog = false;

	public boolean	transSysUse = false;
	public String	transSys = "";
	public boolean	transLocUse = false;
	/**
	 * These coordinates live in memory as floats but in preferences as text with three decimals,
	 * and load parses that text back.
	 */
	public float	transLocX = 0.0f;
	public float	transLocY = 0.0f;
	public float	transLocZ = 0.0f;
	public float	transAntZ = 0.0f;

	public boolean	gpsoutFileSave = false;
	public boolean	gpsoutAddTs = false;

	public String 	gprsSvrHost = "";
	public int 		gprsSvrPort = 0;
	public String 	gprsSvrMount = "";
	public String 	gprsCfgUser = "";
	/**
	 * Held as plain text in memory and preferences; only the exported JSON carries it
	 * Base64-encoded.
	 */
	public String 	gprsCfgPwd = "";
	public boolean	gprsConTimeUse = false;
	/**
	 * -1 means unset; load raises it to at least 15 only when gprsConTimeUse is true.
	 */
	public short	gprsConTime = -1;
	public boolean	gprsStopFixUse = false;
	/**
	 * Load raises this to at least 5 only when gprsStopFixUse is true.
	 */
	public short	gprsStopFix = -1;
	public boolean	gprsConDistUse = false;
	public short	gprsConDist = -1;
	public boolean	gprsConAutoUse = false;
	/**
	 * Range 0..4 after import; getRtcmMode maps it to an RTCM_MODE, and it is private so callers
	 * only see the mapped mode.
	 */
	private int		rtcmFixMode = 0;

	public String 	licFirstName = "";
	public String 	licLastName = "";
	public String 	licCompany = "";
	public String 	licEmail = "";
	/**
	 * Only load, saveLicense and copy touch this; exportToFile leaves it out of the JSON.
	 */
	private String 	licFullVersion = "";
	public String 	licKeyline1 = "";
	public String 	licKeyline2 = "";
	public String 	licKeyline3 = "";
	/**
	 * Load resets any stored value outside 0..3 to 0.
	 */
	public int		licStatus = 0;
	//0 = DEMO
	//1 = Signed up
	//2 = Confirmed
	//3 = Trial
	public String 	licCurrStatus = "";
	/**
	 * Stored in preferences as an int and narrowed to short on load.
	 */
	public short	licTrialLeft = 0;
	public boolean	licDenyTrial = false;
	public boolean	licTrialReq = false;

	public long		syncFiles = -1;

	/**
	 * 0 or 1 after load; load maps every nonzero stored value to 1.
	 */
	public int		veloUnit 	= 0;
	/**
	 * 0..2 with 2 as fallback; load replaces any other value with 2.
	 */
	public int		wgs84Unit	= 2;
	/**
	 * 0..2 with 0 as fallback; load replaces any other value with 0.
	 */
	public int		localUnit	= 0;

	public boolean	configAll = false;
	public String	configStartup = "";

	public boolean	displayStayAwake = true;
	public String	warnRingtone = "";
	public boolean	warnStatus = false;
	public boolean	warnAccuracy = false;
	/**
	 * Kept within 10..100 by both import and load.
	 */
	public int		warnBoundary = 10;

	/**
	 * Every applyX method follows the same contract. It looks up the key through its string
	 * resource and reads that key from root. A missing key or a wrong type throws JSONException;
	 * the method logs it and returns false, with field and preference untouched. Only a value
	 * different from the current field is written, to both the field and the preference, so
	 * importing an identical file writes nothing. Booleans are stored as booleans; numbers are
	 * stored as strings.
	 */
	private boolean applyGprsConTimeUse(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_con_time_use);
			boolean newVal = root.getBoolean(key);
			if (gprsConTimeUse != newVal) {
				gprsConTimeUse = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * The int is narrowed to short with no range check, so 40000 becomes -25536. The minimum of 15
	 * is applied only by loadFromPreferences, not here.
	 */
	private boolean applyGprsConTime(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_con_time);
			short newVal = (short) root.getInt(key);
			if (gprsConTime != newVal) {
				gprsConTime = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyGprsStopFixUse(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_stop_fix_use);
			boolean newVal = root.getBoolean(key);
			if (gprsStopFixUse != newVal) {
				gprsStopFixUse = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * No minimum here; the floor of 5 is enforced only when the value is loaded again.
	 */
	private boolean applyGprsStopFix(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_stop_fix);
			short newVal = (short) root.getInt(key);
			if (gprsStopFix != newVal) {
				gprsStopFix = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyGprsConDistUse(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_con_dist_use);
			boolean newVal = root.getBoolean(key);
			if (gprsConDistUse != newVal) {
				gprsConDistUse = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Unlike connection time and stop-fix, this value gets no minimum on import or on load.
	 */
	private boolean applyGprsConDist(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_con_dist);
			short newVal = (short) root.getInt(key);
			if (gprsConDist != newVal) {
				gprsConDist = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyGprsConAutoUse(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_con_auto_use);
			boolean newVal = root.getBoolean(key);
			if (gprsConAutoUse != newVal) {
				gprsConAutoUse = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Clamps to the 0..4 range that getRtcmMode understands. For example, 7 becomes 4 and -2
	 * becomes 0, which maps to RTCM_OFF.
	 */
	private boolean applyRtcmFixMode(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_rtcm_fixmode);
			int newVal = root.getInt(key);
			if (newVal > 4) {
				newVal = 4;
			} else if (newVal < 0) {
				newVal = 0;
			}
			if (rtcmFixMode != newVal) {
				rtcmFixMode = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Returns false both when an owner already exists and when a key is missing. Because
	 * importJson combines results with a non-short-circuit OR, that false alone does not fail the
	 * import. If a later key is missing, the fields assigned before it keep their new values, but
	 * nothing reaches the preferences.
	 */
	private boolean applyLicenseOwner(Context ctx, SharedPreferences prefs, JSONObject root) {
		// Do NOT overwrite existing license fields.
		// JSON data will only be set if no license owner exists on this installation.
		if (TextUtils.isEmpty(licFirstName) && TextUtils.isEmpty(licLastName) &&
				TextUtils.isEmpty(licCompany) && TextUtils.isEmpty(licEmail)) {
			String keyFN = ctx.getString(R.string.pkey_lic_firstname);
			String keyLN = ctx.getString(R.string.pkey_lic_lastname);
			String keyCo = ctx.getString(R.string.pkey_lic_company);
			String keyEM = ctx.getString(R.string.pkey_lic_email);

			try {
				licFirstName = root.getString(keyFN).trim();
				licLastName = root.getString(keyLN).trim();
				licCompany = root.getString(keyCo).trim();
				licEmail = root.getString(keyEM).trim();

				// All four values are written in one editor batch, and only after every key was
				// read.
				prefs.edit()
						.putString(keyFN, licFirstName)
						.putString(keyCo, licCompany)
						.putString(keyLN, licLastName)
						.putString(keyEM, licEmail)
						.apply();
			} catch (JSONException e) {
				Logger.logException(e);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Clamps to 0..1, e.g. 3 becomes 1; load likewise maps any nonzero value to 1.
	 */
	private boolean applyVeloUnit(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsrmc_velo_unit);
			int newVal = root.getInt(key);
			if (newVal > 1) {
				newVal = 1;
			} else if (newVal < 0) {
				newVal = 0;
			}
			if (veloUnit != newVal) {
				veloUnit = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Clamps to 0..2, e.g. 5 becomes 2 and -1 becomes 0.
	 */
	private boolean applyWgs84Unit(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpspos_wgs84_unit);
			int newVal = root.getInt(key);
			if (newVal > 2) {
				newVal = 2;
			} else if (newVal < 0) {
				newVal = 0;
			}
			if (wgs84Unit != newVal) {
				wgs84Unit = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Same 0..2 clamp as the WGS84 unit, but load falls back to 0 for this one instead of 2.
	 */
	private boolean applyLocalUnit(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpspos_local_unit);
			int newVal = root.getInt(key);
			if (newVal > 2) {
				newVal = 2;
			} else if (newVal < 0) {
				newVal = 0;
			}
			if (localUnit != newVal) {
				localUnit = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyConfigAll(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_config_all);
			boolean newVal = root.getBoolean(key);
			if (configAll != newVal) {
				configAll = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * The value is trimmed before comparing, so " abc " and "abc" count as the same and cause no
	 * write.
	 */
	private boolean applyConfigStartup(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_config_startup);
			String newVal = root.getString(key).trim();
			if (!configStartup.equals(newVal)) {
				configStartup = newVal;
				prefs.edit().putString(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyDisplayStayAwake(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_display_stayawake);
			boolean newVal = root.getBoolean(key);
			if (displayStayAwake != newVal) {
				displayStayAwake = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Trimmed like the other string settings; an empty value clears the stored ringtone.
	 */
	private boolean applyWarnRingtone(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_warn_ringtone);
			String newVal = root.getString(key).trim();
			if (!warnRingtone.equals(newVal)) {
				warnRingtone = newVal;
				prefs.edit().putString(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyWarnStatus(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_warn_status);
			boolean newVal = root.getBoolean(key);
			if (warnStatus != newVal) {
				warnStatus = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyWarnAccuracy(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_warn_accuracy);
			boolean newVal = root.getBoolean(key);
			if (warnAccuracy != newVal) {
				warnAccuracy = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Uses the same 10..100 clamp as load, e.g. 5 becomes 10 and 250 becomes 100.
	 */
	private boolean applyWarnBoundary(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_warn_boundary);
			int newVal = root.getInt(key);
			if (newVal < 10) {
				newVal = 10;
			} else if (newVal > 100) {
				newVal = 100;
			}
			if (warnBoundary != newVal) {
				warnBoundary = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Handles four optional keys that only summary text depends on, so a missing key is skipped,
	 * not treated as an error. It mirrors exportToFile, which blanks the summary placeholders.
	 * Here an empty value is turned back into the placeholder string, so an exported "" for the
	 * country filter is stored as that summary resource. The first JSONException stops the
	 * remaining keys, and the method reports nothing to its caller.
	 */
	private void applyDefaultSummaries(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_country_filter);
			if (root.has(key)) {
				String val = root.getString(key);
				if (TextUtils.isEmpty(val)) {
					val = ctx.getString(R.string.pobj_trans_country_filter_sum);
				}
				prefs.edit().putString(key, val).apply();
			}
			key = ctx.getString(R.string.pkey_gprs_cfg);
			if (root.has(key)) {
				String val = root.getString(key);
				if (TextUtils.isEmpty(val)) {
					val = ctx.getString(R.string.pobj_gprs_cfg_sum);
				}
				prefs.edit().putString(key, val).apply();
			}
			// User data and caster lists are stored as given, empty strings included, with no
			// placeholder substitution.
			key = ctx.getString(R.string.pkey_gprs_cfg_user_data);
			if (root.has(key)) {
				String val = root.getString(key);
				prefs.edit().putString(key, val).apply();
			}
			key = ctx.getString(R.string.pkey_gprs_cfg_casters);
			if (root.has(key)) {
				String val = root.getString(key);
				prefs.edit().putString(key, val).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}

	/**
	 * Reads a string preference and treats missing and empty alike. For example, stored "" with
	 * default "115200" gives "115200", and stored "" with default "" gives "". The result is
	 * therefore never null.
	 */
	private String getStringPref(Context ctx, SharedPreferences pr, int keyId, String defPref) {
		String val = pr.getString(ctx.getString(keyId), defPref);
		if (TextUtils.isEmpty(val)) {
			val = TextUtils.isEmpty(defPref) ? "" : defPref;
		}
		return val;
	}

	/**
	 * Clamps to -1..5, e.g. 9 becomes 5. An imported -1 is stored as-is and becomes 1 on the next
	 * load.
	 */
	private boolean applyDataSource(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsin_read);
			int newVal = root.getInt(key);
			if (newVal > 5) {
				newVal = 5;
			} else if (newVal < -1) {
				newVal = -1;
			}
			if (dataSource != newVal) {
				dataSource = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Reads the preference directly rather than the debugLog field, so it works without an
	 * instance and sees values written by import before any reload.
	 */
	public static boolean isDebugLogEnabled(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(ctx.getString(R.string.pkey_debug_log), false);
	}

	/**
	 * Clamps to -1..0, so any positive value, e.g. 3, is stored as 0.
	 */
	private boolean applyUsbDeviceType(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsin_usb_dev);
			int newVal = root.getInt(key);
			if (newVal > 0) {
				newVal = 0;
			} else if (newVal < -1) {
				newVal = -1;
			}
			if (usbDeviceType != newVal) {
				usbDeviceType = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * The constructor clears this preference, so it reads false after any instance is created with
	 * a context, until something sets it again.
	 */
	public static boolean isLibusbLogEnabled(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(ctx.getString(R.string.pkey_libusb_log), false);
	}

	/**
	 * Clamps to 4800..115200: 230400 becomes 115200 and 2400 becomes 4800. A value inside the
	 * range, such as 5000, is kept even if it is not a common baud rate.
	 */
	private boolean applyUsbBaud(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsin_usb_baud);
			int newVal = root.getInt(key);
			if (newVal > 115200) {
				newVal = 115200;
			} else if (newVal < 4800) {
				newVal = 4800;
			}
			if (usbBaud != newVal) {
				usbBaud = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Defaults to true when the key is absent; no field mirrors this setting.
	 */
	public static boolean isAutoUsbEnabled(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(ctx.getString(R.string.pkey_display_autousb), true);
	}

	private boolean applySerialBaud(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsin_serial_baud);
			int newVal = root.getInt(key);
			if (newVal > 115200) {
				newVal = 115200;
			} else if (newVal < 4800) {
				newVal = 4800;
			}
			if (serialBaud != newVal) {
				serialBaud = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * trim removes leading and trailing newlines too, so "\nA\nB\n" is stored as "A\nB", and the
	 * first-line split then yields "A".
	 */
	private boolean applyMoreBt(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsin_more_bt);
			String newVal = root.getString(key).trim();
			if (!this.moreBt.equals(newVal)) {
				this.moreBt = newVal;
				prefs.edit().putString(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyUsbFwdRtcm(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsin_usb_fwd_rtcm);
			boolean newVal = root.getBoolean(key);
			if (usbFwdRtcm != newVal) {
				usbFwdRtcm = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyBtFwdRtcm(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsin_bt_fwd_rtcm);
			boolean newVal = root.getBoolean(key);
			if (btFwdRtcm != newVal) {
				btFwdRtcm = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applySerialFwdRtcm(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsin_serial_fwd_rtcm);
			boolean newVal = root.getBoolean(key);
			if (serialFwdRtcm != newVal) {
				serialFwdRtcm = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyMockUse(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsmock_use);
			boolean newVal = root.getBoolean(key);
			if (mockUse != newVal) {
				mockUse = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyMockHeight(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsmock_height);
			int newVal = root.getInt(key);
			if (newVal > 2) {
				newVal = 2;
			} else if (newVal < 0) {
				newVal = 0;
			}
			if (mockHeight != newVal) {
				mockHeight = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyDebugLog(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_debug_log);
			boolean newVal = root.getBoolean(key);
			if (debugLog != newVal) {
				debugLog = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyLibusbLog(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_libusb_log);
			boolean newVal = root.getBoolean(key);
			if (libusbLog != newVal) {
				libusbLog = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyGpsoutFileSave(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsout_file_save);
			boolean newVal = root.getBoolean(key);
			if (gpsoutFileSave != newVal) {
				gpsoutFileSave = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyGpsoutAddTs(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gpsout_add_ts);
			boolean newVal = root.getBoolean(key);
			if (gpsoutAddTs != newVal) {
				gpsoutAddTs = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyTransSysUse(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_sys_use);
			boolean newVal = root.getBoolean(key);
			if (transSysUse != newVal) {
				transSysUse = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyTransSys(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_sys);
			String newVal = root.getString(key).trim();
			if (!transSys.equals(newVal)) {
				transSys = newVal;
				prefs.edit().putString(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyTransLocUse(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_loc_use);
			boolean newVal = root.getBoolean(key);
			if (transLocUse != newVal) {
				transLocUse = newVal;
				prefs.edit().putBoolean(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * The double is narrowed to float and written with Locale.US and three decimals, so the
	 * decimal point is always '.', which Float.parseFloat in load needs. A comma locale would
	 * write "12,346" and break that parse. For example, 12.34567 is stored as "12.346" while the
	 * field keeps 12.34567f, so memory and a later reload differ past the third decimal.
	 */
	private boolean applyTransLocX(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_loc_x);
			float newVal = (float) root.getDouble(key);
			if (transLocX != newVal) {
				transLocX = newVal;
				prefs.edit().putString(key, String.format(Locale.US, "%.3f", newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyTransLocY(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_loc_y);
			float newVal = (float) root.getDouble(key);
			if (transLocY != newVal) {
				transLocY = newVal;
				prefs.edit().putString(key, String.format(Locale.US, "%.3f", newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyTransLocZ(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_loc_z);
			float newVal = (float) root.getDouble(key);
			if (transLocZ != newVal) {
				transLocZ = newVal;
				prefs.edit().putString(key, String.format(Locale.US, "%.3f", newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyTransAntZ(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_trans_ant_z);
			float newVal = (float) root.getDouble(key);
			if (transAntZ != newVal) {
				transAntZ = newVal;
				prefs.edit().putString(key, String.format(Locale.US, "%.3f", newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Port is taken as given, with no range check.
	 */
	private boolean applyGprsSvrPort(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_svr_port);
			int newVal = root.getInt(key);
			if (gprsSvrPort != newVal) {
				gprsSvrPort = newVal;
				prefs.edit().putString(key, String.valueOf(newVal)).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyGprsSvrHost(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_svr_host);
			String newVal = root.getString(key).trim();
			if (!gprsSvrHost.equals(newVal)) {
				gprsSvrHost = newVal;
				prefs.edit().putString(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyGprsSvrMount(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_svr_mount);
			String newVal = root.getString(key).trim();
			if (!gprsSvrMount.equals(newVal)) {
				gprsSvrMount = newVal;
				prefs.edit().putString(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	private boolean applyGprsCfgUser(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_cfg_user);
			String newVal = root.getString(key).trim();
			if (!gprsCfgUser.equals(newVal)) {
				gprsCfgUser = newVal;
				prefs.edit().putString(key, newVal).apply();
			}
		} catch (JSONException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * The JSON carries the password Base64-encoded, as exportToFile writes it. An empty value
	 * skips decoding and clears the stored password. The comparison runs on the decoded text, so
	 * it matches what load reads back.
	 */
	private boolean applyGprsCfgPwd(Context ctx, SharedPreferences prefs, JSONObject root) {
		try {
			String key = ctx.getString(R.string.pkey_gprs_cfg_pwd);
			String newVal = root.getString(key).trim();

			if (!TextUtils.isEmpty(newVal)) {
				// trim has already removed the trailing line break that Base64.DEFAULT encoding
				// adds on export.
				byte[] data = Base64.decode(newVal, Base64.DEFAULT);
				newVal = new String(data, "UTF-8");
			}
			if (!gprsCfgPwd.equals(newVal)) {
				gprsCfgPwd = newVal;
				prefs.edit().putString(key, newVal).apply();
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			Logger.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * The null context keeps the constructor from touching preferences. Every field is a primitive
	 * or an immutable String, so later assignments on either instance do not affect the other.
	 */
	public SettingsStore copy() {
		SettingsStore dest = new SettingsStore(null);
		dest.dataSource = dataSource;
		dest.usbDeviceType = usbDeviceType;
		dest.usbBaud = usbBaud;
		dest.serialBaud = serialBaud;
		dest.moreBt = moreBt;
		dest.usbFwdRtcm = usbFwdRtcm;
		dest.btFwdRtcm = btFwdRtcm;
		dest.serialFwdRtcm = serialFwdRtcm;
		dest.mockUse = mockUse;
		dest.mockHeight = mockHeight;
		dest.debugLog = debugLog;
		dest.libusbLog = libusbLog;
		dest.transSysUse = transSysUse;
		dest.transSys = transSys;
		dest.transLocUse = transLocUse;
		dest.transLocX = transLocX;
		dest.transLocY = transLocY;
		dest.transLocZ = transLocZ;
		dest.transAntZ = transAntZ;
		dest.gpsoutFileSave = gpsoutFileSave;
		dest.gpsoutAddTs = gpsoutAddTs;
		dest.gprsSvrHost = gprsSvrHost;
		dest.gprsSvrMount = gprsSvrMount;
		dest.gprsCfgUser = gprsCfgUser;
		dest.gprsCfgPwd = gprsCfgPwd;
		dest.gprsConTimeUse = gprsConTimeUse;
		dest.gprsConTime = gprsConTime;
		dest.gprsStopFixUse = gprsStopFixUse;
		dest.gprsStopFix = gprsStopFix;
		dest.gprsConDistUse = gprsConDistUse;
		dest.gprsConDist = gprsConDist;
		dest.gprsConAutoUse = gprsConAutoUse;
		dest.rtcmFixMode = rtcmFixMode;
		dest.gprsSvrPort = gprsSvrPort;
		dest.licFirstName = licFirstName;
		dest.licLastName = licLastName;
		dest.licCompany = licCompany;
		dest.licEmail = licEmail;
		dest.licFullVersion = licFullVersion;
		dest.licKeyline1 = licKeyline1;
		dest.licKeyline2 = licKeyline2;
		dest.licKeyline3 = licKeyline3;
		dest.licStatus = licStatus;
		dest.licCurrStatus = licCurrStatus;
		dest.licTrialLeft = licTrialLeft;
		dest.licDenyTrial = licDenyTrial;
		dest.licTrialReq = licTrialReq;
		dest.syncFiles = syncFiles;
		dest.veloUnit = veloUnit;
		dest.wgs84Unit = wgs84Unit;
		dest.localUnit = localUnit;
		dest.configAll = configAll;
		dest.configStartup = configStartup;
		dest.displayStayAwake = displayStayAwake;
		dest.warnRingtone = warnRingtone;
		dest.warnStatus = warnStatus;
		dest.warnAccuracy = warnAccuracy;
		dest.warnBoundary = warnBoundary;
		return dest;
	}

	/**
	 * With a null context this builds a plain instance with initializer values, as copy and
	 * exportToFile use. With a context it resets two stored preferences but leaves all fields as
	 * initialized; loadFromPreferences must still run.
	 */
	public SettingsStore(Context ctx) {
		if (null != ctx) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

			// libusb-log is switched off on every start
			String key = ctx.getString(R.string.pkey_libusb_log);
			// Writes only when the flag is currently set, which avoids an editor commit on each
			// start.
			if (prefs.getBoolean(key, false)) {
				prefs.edit().putBoolean(key, false).apply();
			}

			// Reset the stored USB device selection to 0
			String none = String.format(Locale.US, "%d", 0);
			// A missing key reads as "-1", which differs from "0" and so is written as "0", the
			// same as any other stored selection.
			String dev = getStringPref(ctx, prefs, R.string.pkey_gpsin_usb_dev, "-1");
			if (dev.compareTo(none) != 0) {
				key = ctx.getString(R.string.pkey_gpsin_usb_dev);
				prefs.edit().putString(key, none).apply();
			}
		}
	}

	// Loads all settings from the default shared preferences
	void loadFromPreferences(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		dataSource = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_gpsin_read, "-1"));
		if (-1 == dataSource) {
			// The stored -1, also the fallback for a missing key, is shown as source 1 in memory,
			// while the preference itself keeps -1.
			dataSource = 1;
		}
		usbDeviceType = 0;
		usbBaud = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_gpsin_usb_baud, "115200"));
		serialBaud = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_gpsin_serial_baud, "115200"));
		moreBt = getStringPref(ctx, prefs, R.string.pkey_gpsin_more_bt, "");
		usbFwdRtcm = prefs.getBoolean(ctx.getString(R.string.pkey_gpsin_usb_fwd_rtcm), false);
		btFwdRtcm = prefs.getBoolean(ctx.getString(R.string.pkey_gpsin_bt_fwd_rtcm), false);
		serialFwdRtcm = prefs.getBoolean(ctx.getString(R.string.pkey_gpsin_serial_fwd_rtcm), false);

		mockUse = prefs.getBoolean(ctx.getString(R.string.pkey_gpsmock_use), false);
		mockHeight = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_gpsmock_height, "0"));
		if (mockHeight < 0 || mockHeight > 2) {
			mockHeight = 0;
		}

		debugLog = prefs.getBoolean(ctx.getString(R.string.pkey_debug_log), false);
		libusbLog = prefs.getBoolean(ctx.getString(R.string.pkey_libusb_log), false);

		gpsoutFileSave = prefs.getBoolean(ctx.getString(R.string.pkey_gpsout_file_save), false);
		gpsoutAddTs = prefs.getBoolean(ctx.getString(R.string.pkey_gpsout_add_ts), true);

		transSysUse = prefs.getBoolean(ctx.getString(R.string.pkey_trans_sys_use), false);
		transSys = getStringPref(ctx, prefs, R.string.pkey_trans_sys, "");
		transLocUse = prefs.getBoolean(ctx.getString(R.string.pkey_trans_loc_use), false);
		transLocX = Float.parseFloat(getStringPref(ctx, prefs, R.string.pkey_trans_loc_x, "0"));
		transLocY = Float.parseFloat(getStringPref(ctx, prefs, R.string.pkey_trans_loc_y, "0"));
		transLocZ = Float.parseFloat(getStringPref(ctx, prefs, R.string.pkey_trans_loc_z, "0"));
		transAntZ = Float.parseFloat(getStringPref(ctx, prefs, R.string.pkey_trans_ant_z, "0"));

		gprsSvrPort = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_gprs_svr_port, "0"));
		gprsSvrHost = getStringPref(ctx, prefs, R.string.pkey_gprs_svr_host, "");
		// A host equal to the summary placeholder text counts as no host.
		if (gprsSvrHost.equals(ctx.getString(R.string.pobj_gprs_svr_host_sum))) {
			gprsSvrHost = "";
		}
		gprsSvrMount = getStringPref(ctx, prefs, R.string.pkey_gprs_svr_mount, "");
		if (gprsSvrMount.equals(ctx.getString(R.string.pobj_gprs_svr_mount_sum))) {
			gprsSvrMount = "";
		}
		gprsCfgUser = getStringPref(ctx, prefs, R.string.pkey_gprs_cfg_user, "");
		gprsCfgPwd = getStringPref(ctx, prefs, R.string.pkey_gprs_cfg_pwd, "");

		gprsConTimeUse = prefs.getBoolean(ctx.getString(R.string.pkey_gprs_con_time_use), false);
		gprsConTime = Short.parseShort(getStringPref(ctx, prefs, R.string.pkey_gprs_con_time, "-1"));
		// For example, with the flag on and stored "-1", connection time becomes 15; with the flag
		// off, -1 is kept.
		if (gprsConTimeUse && gprsConTime < 15) {
			gprsConTime = 15;
		}
		gprsStopFixUse = prefs.getBoolean(ctx.getString(R.string.pkey_gprs_stop_fix_use), false);
		gprsStopFix = Short.parseShort(getStringPref(ctx, prefs, R.string.pkey_gprs_stop_fix, "-1"));
		if (gprsStopFixUse && gprsStopFix < 5) {
			gprsStopFix = 5;
		}
		gprsConDistUse = prefs.getBoolean(ctx.getString(R.string.pkey_gprs_con_dist_use), false);
		gprsConDist = Short.parseShort(getStringPref(ctx, prefs, R.string.pkey_gprs_con_dist, "-1"));
		gprsConAutoUse = prefs.getBoolean(ctx.getString(R.string.pkey_gprs_con_auto_use), false);
		rtcmFixMode = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_trans_rtcm_fixmode, "0"));

		licFirstName = getStringPref(ctx, prefs, R.string.pkey_lic_firstname, "").trim();
		licLastName = getStringPref(ctx, prefs, R.string.pkey_lic_lastname, "").trim();
		licCompany = getStringPref(ctx, prefs, R.string.pkey_lic_company, "").trim();
		licEmail = getStringPref(ctx, prefs, R.string.pkey_lic_email, "").trim();
		licFullVersion = getStringPref(ctx, prefs, R.string.pkey_lic_fullver, "");
		licKeyline1 = getStringPref(ctx, prefs, R.string.pkey_lic_keyline1, "");
		licKeyline2 = getStringPref(ctx, prefs, R.string.pkey_lic_keyline2, "");
		licKeyline3 = getStringPref(ctx, prefs, R.string.pkey_lic_keyline3, "");
		licCurrStatus = getStringPref(ctx, prefs, R.string.pkey_lic_curr_status, "");
		// Unlike most numeric settings, license status and trial count are stored as ints,
		// matching what saveLicense writes.
		licStatus = prefs.getInt(ctx.getString(R.string.pkey_lic_status), 0);
		if (licStatus > 3 || licStatus < 0) {
			licStatus = 0;
		}
		licTrialLeft = (short) prefs.getInt(ctx.getString(R.string.pkey_lic_trial_left), 0);
		licDenyTrial = prefs.getBoolean(ctx.getString(R.string.pkey_lic_deny_trial), false);
		licTrialReq = prefs.getBoolean(ctx.getString(R.string.pkey_lic_trial_req), false);

		syncFiles = prefs.getLong(ctx.getString(R.string.pkey_sync_files), 0L);

		// Any nonzero stored value, e.g. 5, becomes 1.
		veloUnit = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_gpsrmc_velo_unit, "0")) == 0 ? 0 : 1;
		wgs84Unit = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_gpspos_wgs84_unit, "2"));
		if (wgs84Unit != 0 && wgs84Unit != 1 && wgs84Unit != 2) {
			wgs84Unit = 2;
		}
		localUnit = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_gpspos_local_unit, "0"));
		if (localUnit != 0 && localUnit != 2 && localUnit != 1) {
			localUnit = 0;
		}

		configAll = prefs.getBoolean(ctx.getString(R.string.pkey_config_all), false);
		configStartup = getStringPref(ctx, prefs, R.string.pkey_config_startup, "");

		displayStayAwake = prefs.getBoolean(ctx.getString(R.string.pkey_display_stayawake), false);
		warnRingtone = getStringPref(ctx, prefs, R.string.pkey_warn_ringtone, "");
		warnStatus = prefs.getBoolean(ctx.getString(R.string.pkey_warn_status), false);
		warnAccuracy = prefs.getBoolean(ctx.getString(R.string.pkey_warn_accuracy), false);
		warnBoundary = Integer.parseInt(getStringPref(ctx, prefs, R.string.pkey_warn_boundary, "10"));
		if (warnBoundary < 10) {
			warnBoundary = 10;
		} else if (warnBoundary > 100) {
			warnBoundary = 100;
		}
	}

	/**
	 * Rejects non-positive and unchanged rates without writing, and returns true only when it
	 * stored a new rate. It has no 4800..115200 clamp, so 230400 is accepted here but would be
	 * clamped on import.
	 */
	public boolean setUsbBaud(Context ctx, int baud) {
		if (0 < baud && usbBaud != baud) {
			String baudStr = String.format(Locale.US, "%d", baud);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			prefs.edit().putString(ctx.getString(R.string.pkey_gpsin_usb_baud), baudStr).apply();
			usbBaud = baud;
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the file parses as JSON and at least one applyX method returns true.
	 * A missing, unreadable or empty file, or text that is not JSON, returns false after logging.
	 */
	public boolean importJson(Context ctx, File jsonFile) {
		FileInputStream fis = null;
		StringBuilder buffer = new StringBuilder();
		byte[] bytes;

		try {
			bytes = new byte[1024];
			fis = new FileInputStream(jsonFile);
			// Only the bytes read count, and the text is decoded once, so no character is split.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int count;
			// Reads until end of stream and collects exactly the bytes returned by each read. If a
			// read throws, the append below is skipped, so the buffer stays empty.
			while ((count = fis.read(bytes)) != -1) {
				data.write(bytes, 0, count);
			}
			buffer.append(data.toString("UTF-8"));
		} catch (Exception e) {
			Logger.logException(e);
		}
		// Closed here after the read, whether or not it failed.
		if (null != fis) {
			try {
				fis.close();
			} catch (IOException e) {
				// close errors are ignored
			}
		}
		// An empty buffer covers a missing file, a read error and an empty file alike.
		if (!TextUtils.isEmpty(buffer)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			try {
				// The chain below uses the non-short-circuit |, so every apply method runs even
				// after one fails, and success is true if any single one returns true. For
				// example, a file holding only the warn-boundary key imports that value and
				// returns true, while each missing key is logged.
				JSONObject json = new JSONObject(buffer.toString());
				// @formatter:off
				boolean success = applyLicenseOwner(ctx,    prefs, json)
								| applyDataSource(ctx,		prefs, json)
								| applyUsbDeviceType(ctx,	prefs, json)
								| applyUsbBaud(ctx,			prefs, json)
								| applySerialBaud(ctx,		prefs, json)
								| applyMoreBt( ctx,			prefs, json)
								| applyUsbFwdRtcm( ctx,		prefs, json)
								| applyBtFwdRtcm( ctx,		prefs, json)
								| applySerialFwdRtcm( ctx,	prefs, json)
								| applyMockUse( ctx,		prefs, json)
								| applyMockHeight( ctx,		prefs, json)
								| applyDebugLog( ctx,		prefs, json)
								| applyLibusbLog( ctx,		prefs, json)
								| applyGpsoutFileSave( ctx,	prefs, json)
								| applyGpsoutAddTs( ctx,	prefs, json)
								| applyTransSysUse( ctx,	prefs, json)
								| applyTransSys( ctx,		prefs, json)
								| applyTransLocUse( ctx,	prefs, json)
								| applyTransLocX( ctx,		prefs, json)
								| applyTransLocY( ctx,		prefs, json)
								| applyTransLocZ( ctx,		prefs, json)
								| applyTransAntZ( ctx,		prefs, json)
								| applyGprsSvrPort( ctx,	prefs, json)
								| applyGprsSvrHost( ctx,	prefs, json)
								| applyGprsSvrMount( ctx,	prefs, json)
								| applyGprsCfgUser( ctx,	prefs, json)
								| applyGprsCfgPwd( ctx,		prefs, json)
								| applyGprsConTimeUse( ctx,	prefs, json)
								| applyGprsConTime( ctx,	prefs, json)
								| applyGprsStopFixUse(ctx,	prefs, json)
								| applyGprsStopFix( ctx,	prefs, json)
								| applyGprsConDistUse(ctx,	prefs, json)
								| applyGprsConDist( ctx,	prefs, json)
								| applyGprsConAutoUse(ctx,	prefs, json)
								| applyRtcmFixMode(ctx,		prefs, json)
								| applyVeloUnit(ctx,		prefs, json)
								| applyWgs84Unit(ctx,		prefs, json)
								| applyLocalUnit(ctx,		prefs, json)
								| applyConfigAll(ctx,		prefs, json)
								| applyConfigStartup(ctx,	prefs, json)
								| applyDisplayStayAwake(ctx,prefs, json)
								| applyWarnRingtone(ctx,	prefs, json)
								| applyWarnStatus(ctx,		prefs, json)
								| applyWarnAccuracy(ctx,	prefs, json)
								| applyWarnBoundary(ctx,	prefs, json);
				// @formatter:on
				if (success) {
					// Summary texts are applied only after at least one setting was accepted.
					applyDefaultSummaries(ctx, prefs, json);
					return true;
				} else {
					// Reached when every apply returned false, e.g. valid JSON with none of the
					// keys while a license owner already exists.
					Logger.logError("JSON is invalid");
					return false;
				}
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		return false;
	}

	/**
	 * Maps 1..4 to specific modes; 0 and any other value give RTCM_OFF.
	 */
	public NMEADataServer.RTCM_MODE getRtcmMode() {
		if (1 == rtcmFixMode) {
			return NMEADataServer.RTCM_MODE.RTCM_SYS;
		} else if (2 == rtcmFixMode) {
			return NMEADataServer.RTCM_MODE.RTCM_XYZ;
		} else if (3 == rtcmFixMode) {
			return NMEADataServer.RTCM_MODE.RTCM_XY;
		} else if (4 == rtcmFixMode) {
			return NMEADataServer.RTCM_MODE.RTCM_Z;
		} else {
			return NMEADataServer.RTCM_MODE.RTCM_OFF;
		}
	}

	/**
	 * Returns what follows the first newline, e.g. "A\nB\nC" gives "B\nC". Without a newline, or
	 * with one at index 0, the whole string is returned, so "\nX" gives "\nX".
	 */
	public String getMoreBtRest() {
		String btRest;

		int idx = moreBt.indexOf("\n");
		if (0 < idx) {
			btRest = moreBt.substring(idx + 1);
		} else {
			btRest = moreBt;
		}
		return btRest;
	}

	/**
	 * Returns the text before the first newline, e.g. "A\nB" gives "A", with the same whole-string
	 * fallback as getMoreBtRest.
	 */
	public String getMoreBtFirstLine() {
		int idx = moreBt.indexOf("\n");
		if (0 < idx) {
			return moreBt.substring(0, idx);
		} else {
			return moreBt;
		}
	}

	/**
	 * Writes each license value through its own editor, then derives licCurrStatus from licStatus
	 * and stores it. A status outside 0..3 leaves licCurrStatus as it was.
	 */
	public void saveLicense(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_firstname), licFirstName).apply();
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_lastname), licLastName).apply();
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_company), licCompany).apply();
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_email), licEmail).apply();
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_fullver), licFullVersion).apply();
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_keyline1), licKeyline1).apply();
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_keyline2), licKeyline2).apply();
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_keyline3), licKeyline3).apply();
		prefs.edit().putInt(ctx.getString(R.string.pkey_lic_status), licStatus).apply();

		if (licStatus == 0) {
			licCurrStatus = ctx.getString(R.string.lic_status_demo);
		} else if (1 == licStatus) {
			licCurrStatus = ctx.getString(R.string.lic_status_signedup);
		} else if (2 == licStatus) {
			licCurrStatus = ctx.getString(R.string.lic_status_confirmed);
		} else if (3 == licStatus) {
			licCurrStatus = ctx.getString(R.string.lic_status_trial);
			// The shown count is one less than licTrialLeft, e.g. 5 shows ": 4"; zero or negative
			// shows ": 0".
			licCurrStatus += String.format(Locale.US, ": %d", (0 < licTrialLeft) ? (licTrialLeft - 1) : 0);
		}
		prefs.edit().putString(ctx.getString(R.string.pkey_lic_curr_status), licCurrStatus).apply();
		prefs.edit().putInt(ctx.getString(R.string.pkey_lic_trial_left), licTrialLeft).apply();
		prefs.edit().putBoolean(ctx.getString(R.string.pkey_lic_deny_trial), licDenyTrial).apply();
		prefs.edit().putBoolean(ctx.getString(R.string.pkey_lic_trial_req), licTrialReq).apply();
	}

	/**
	 * Read-and-clear: returns true at most once for each time the flag is set, and clears it at
	 * that point.
	 */
	public boolean consumeTrialCall(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (prefs.getBoolean(ctx.getString(R.string.pkey_lic_trial_call), false)) {
			prefs.edit().putBoolean(ctx.getString(R.string.pkey_lic_trial_call), false).apply();
			return true;
		}
		return false;
	}

	/**
	 * Exports what is in the preferences, not this instance's fields, so in-memory changes not yet
	 * stored are left out. Returns the written file, or null when encoding, JSON building or
	 * writing fails.
	 */
	public File exportToFile(Context ctx) {
		try {
			// A null context keeps the constructor from resetting preferences before they are
			// read.
			SettingsStore fileInternal = new SettingsStore(null);
			fileInternal.loadFromPreferences(ctx);

			// Create JSON root and add items
			JSONObject root = new JSONObject();

			// The password is written Base64-encoded
			String pwdConverted = "";
			// Encoded as UTF-8 bytes, then Base64, the reverse of applyGprsCfgPwd; an empty
			// password stays "".
			if (!TextUtils.isEmpty(fileInternal.gprsCfgPwd)) {
				byte[] data = fileInternal.gprsCfgPwd.getBytes("UTF-8");
				pwdConverted = Base64.encodeToString(data, Base64.DEFAULT);
			}

			String userName = fileInternal.gprsCfgUser;
			// A user name equal to the summary placeholder is exported as empty.
			if (userName.equals(ctx.getString(R.string.pobj_gprs_cfg_user_sum))) {
				userName = "";
			}

			root.put(ctx.getString(R.string.pkey_lic_firstname), fileInternal.licFirstName);
			root.put(ctx.getString(R.string.pkey_lic_lastname), fileInternal.licLastName);
			root.put(ctx.getString(R.string.pkey_lic_company), fileInternal.licCompany);
			root.put(ctx.getString(R.string.pkey_lic_email), fileInternal.licEmail);
			root.put(ctx.getString(R.string.pkey_gpsin_read), fileInternal.dataSource);
			root.put(ctx.getString(R.string.pkey_gpsin_usb_dev), fileInternal.usbDeviceType);
			root.put(ctx.getString(R.string.pkey_gpsin_usb_baud), fileInternal.usbBaud);
			root.put(ctx.getString(R.string.pkey_gpsin_serial_baud), fileInternal.serialBaud);
			root.put(ctx.getString(R.string.pkey_gpsin_more_bt), fileInternal.moreBt);
			root.put(ctx.getString(R.string.pkey_gpsin_usb_fwd_rtcm), fileInternal.usbFwdRtcm);
			root.put(ctx.getString(R.string.pkey_gpsin_bt_fwd_rtcm), fileInternal.btFwdRtcm);
			root.put(ctx.getString(R.string.pkey_gpsin_serial_fwd_rtcm), fileInternal.serialFwdRtcm);
			root.put(ctx.getString(R.string.pkey_gpsmock_use), fileInternal.mockUse);
			root.put(ctx.getString(R.string.pkey_gpsmock_height), fileInternal.mockHeight);
			root.put(ctx.getString(R.string.pkey_debug_log), fileInternal.debugLog);
			root.put(ctx.getString(R.string.pkey_libusb_log), fileInternal.libusbLog);
			root.put(ctx.getString(R.string.pkey_gpsout_file_save), fileInternal.gpsoutFileSave);
			root.put(ctx.getString(R.string.pkey_gpsout_add_ts), fileInternal.gpsoutAddTs);
			root.put(ctx.getString(R.string.pkey_trans_sys_use), fileInternal.transSysUse);
			root.put(ctx.getString(R.string.pkey_trans_sys), fileInternal.transSys);
			root.put(ctx.getString(R.string.pkey_trans_loc_use), fileInternal.transLocUse);
			// JSONObject.put takes the float as a double, so 0.1f is written as
			// 0.10000000149011612; importing narrows it back to exactly 0.1f.
			root.put(ctx.getString(R.string.pkey_trans_loc_x), fileInternal.transLocX);
			root.put(ctx.getString(R.string.pkey_trans_loc_y), fileInternal.transLocY);
			root.put(ctx.getString(R.string.pkey_trans_loc_z), fileInternal.transLocZ);
			root.put(ctx.getString(R.string.pkey_trans_ant_z), fileInternal.transAntZ);
			root.put(ctx.getString(R.string.pkey_gprs_svr_port), fileInternal.gprsSvrPort);
			root.put(ctx.getString(R.string.pkey_gprs_svr_host), fileInternal.gprsSvrHost);
			root.put(ctx.getString(R.string.pkey_gprs_svr_mount), fileInternal.gprsSvrMount);
			root.put(ctx.getString(R.string.pkey_gprs_cfg_user), userName);
			root.put(ctx.getString(R.string.pkey_gprs_cfg_pwd), pwdConverted);
			root.put(ctx.getString(R.string.pkey_gprs_con_time_use), fileInternal.gprsConTimeUse);
			// The short values are widened to int, so -1 is written as -1.
			root.put(ctx.getString(R.string.pkey_gprs_con_time), fileInternal.gprsConTime);
			root.put(ctx.getString(R.string.pkey_gprs_stop_fix_use), fileInternal.gprsStopFixUse);
			root.put(ctx.getString(R.string.pkey_gprs_stop_fix), fileInternal.gprsStopFix);
			root.put(ctx.getString(R.string.pkey_gprs_con_dist_use), fileInternal.gprsConDistUse);
			root.put(ctx.getString(R.string.pkey_gprs_con_dist), fileInternal.gprsConDist);
			root.put(ctx.getString(R.string.pkey_gprs_con_auto_use), fileInternal.gprsConAutoUse);
			root.put(ctx.getString(R.string.pkey_trans_rtcm_fixmode), fileInternal.rtcmFixMode);
			root.put(ctx.getString(R.string.pkey_gpsrmc_velo_unit), fileInternal.veloUnit);
			root.put(ctx.getString(R.string.pkey_gpspos_wgs84_unit), fileInternal.wgs84Unit);
			root.put(ctx.getString(R.string.pkey_gpspos_local_unit), fileInternal.localUnit);
			root.put(ctx.getString(R.string.pkey_config_all), fileInternal.configAll);
			root.put(ctx.getString(R.string.pkey_config_startup), fileInternal.configStartup);
			root.put(ctx.getString(R.string.pkey_display_stayawake), fileInternal.displayStayAwake);
			root.put(ctx.getString(R.string.pkey_warn_ringtone), fileInternal.warnRingtone);
			root.put(ctx.getString(R.string.pkey_warn_status), fileInternal.warnStatus);
			root.put(ctx.getString(R.string.pkey_warn_accuracy), fileInternal.warnAccuracy);
			root.put(ctx.getString(R.string.pkey_warn_boundary), fileInternal.warnBoundary);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String key = ctx.getString(R.string.pkey_trans_country_filter);
			// Summary placeholders are exported as "", and applyDefaultSummaries turns "" back
			// into the placeholder on import.
			String sum = prefs.getString(key, "").trim();
			sum = sum.equals(ctx.getString(R.string.pobj_trans_country_filter_sum)) ? "" : sum;
			root.put(key, sum);

			key = ctx.getString(R.string.pkey_gprs_cfg);
			sum = prefs.getString(key, "").trim();
			sum = sum.equals(ctx.getString(R.string.pobj_gprs_cfg_sum)) ? "" : sum;
			root.put(key, sum);

			// User data and caster lists are exported trimmed, with no placeholder handling.
			key = ctx.getString(R.string.pkey_gprs_cfg_user_data);
			String val = prefs.getString(key, "").trim();
			root.put(key, val);

			key = ctx.getString(R.string.pkey_gprs_cfg_casters);
			val = prefs.getString(key, "").trim();
			root.put(key, val);

			File jsonFile = GpsState.getPrefsFile();
			// FileWriter replaces any earlier content of the file, so each export overwrites the
			// last one.
			BufferedWriter out = new BufferedWriter(new FileWriter(jsonFile));
			out.write(root.toString());
			out.close();

			return jsonFile;
		} catch (IOException | JSONException e) {
			// Any failure is logged and reported to the caller as a null return.
			Logger.logException(e);
		}
		return null;
	}
}
