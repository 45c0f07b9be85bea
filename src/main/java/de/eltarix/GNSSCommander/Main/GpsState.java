package de.eltarix.GNSSCommander.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.GGAString.GPSQUALITY;
import de.eltarix.coreapk.GSTString;
import de.eltarix.gnsscommander.R;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the current GNSS state and the user settings.<br>
 * Stored in MainApplication.
 */
public class GpsState {
    // === Static context members ===
    /**
     * Default color of a quality label. Set in init()
     */
    public static int defaultColor = Color.WHITE;
    /**
     * Label for positioning state without fix.
     */
    private static String noFixLabel;
    /**
     * Label for GPS state.
     */
    private static String gpsFixLabel;
    /**
     * Label for DGPS state.
     */
    private static String dgpsFixLabel;
    /**
     * Label for PPS state.
     */
    private static String ppsFixLabel;
    /**
     * Label for RTK-fixed state.
     */
    private static String rtkFixedLabel;
    /**
     * Label for RTK-float state.
     */
    private static String rtkFloatLabel;

    /**
     * Color for GPS state.
     */
    private static int gpsFixColor = Color.WHITE;
    /**
     * Color for DGPS state.
     */
    private static int dgpsColor = Color.WHITE;
    /**
     * Color for RTK-float state.
     */
    private static int rtkFloatColor = Color.WHITE;
    /**
     * Color for RTK-fixed state.
     */
    private static int rtkFixedColor = Color.WHITE;

    // === Stored members ===
    /**
     * Created in init().
     */
    private SettingsStore settings = null;
    /**
     * Contains description from rtcm stream of reference system.
     */
    private String refSysInfo = "";
    /**
     * Contains actual rtcm transformation parameters.
     */
    private String rtcmParams = "";
    /**
     * Contains the position deviations for display.
     */
    private String positionInfo = "";
    /**
     * True after markInitialized().
     */
    private boolean initialized = false;
    /**
     * Optional ringtone to play on alarm.
     */
    private Ringtone alarmRingtone = null;

    // === Temporary members ===
    /**
     * To detect changes in order to play an alarm.
     */
    private GPSQUALITY lastQuality = GPSQUALITY.UNDEFINED;
    /**
     * To detect changes in order to play an alarm (init to high value to prevent alarm).
     */
    private float lastDeviation = 99999.9f;

    /**
     * Returns a string like "x.x km/h"
     *
     * @param speed Speed in meters per second
     * @param units 1 for mph, 0 for km/h, else m/s
     * @return String
     */
    public static String formatSpeed(final float speed, int units) {
        String s;

        if (1 == units) {
            // 1 m/s = 2.23694 mph, e.g. 10 m/s gives "22.4 mph".
            s = String.format(Locale.US, "%.1f mph", speed * 2.23694f);
        } else if (0 == units) {
            // 1 m/s = 3.6 km/h, e.g. 10 m/s gives "36.0 km/h". Locale.US keeps a dot as decimal
            // separator.
            s = String.format(Locale.US, "%.1f km/h", speed * 3.6f);
        } else {
            s = String.format(Locale.US, "%.1f m/s", speed);
        }

        return s;
    }

    /**
     * Returns the label of a GPS quality or RTK status.
     *
     * @param quality GGA quality
     * @return A string to add to the status
     */
    public static String getQualityLabel(final GPSQUALITY quality) {
        // Fallback for qualities not listed below. Resource labels stay null until init() has run.
        String label = "9:FIX";
        switch (quality) {
            case GPS_FIX:
                label = gpsFixLabel;
                break;

            case DGPS_FIX:
                label = dgpsFixLabel;
                break;

            case RTK_FLOAT:
                label = rtkFloatLabel;
                break;

            case RTK_FIXED:
                label = rtkFixedLabel;
                break;

            case PPS_FIX:
                label = ppsFixLabel;
                break;

            case NO_FIX:
                label = noFixLabel;
                break;

            case MANUALMODE:
                label = "7:MANUAL";
                break;

            case SIMULATION:
                label = "8:SIMU";
                break;
            case ESTIMATED:
                label = "6:ESTD";
                break;
        }

        return label;
    }

    /**
     * Shares the latest log file
     *
     * @param actCtx Context of activity
     */
    public static void shareLogFile(final Activity actCtx) {
        // Get last log file
        final File logFile = findLatestRawData();
        if (logFile != null) {
            Uri mailUri = null;
            try {
                // Throws IllegalArgumentException when the file is not under a path the provider
                // exposes; in that case nothing is shared.
                mailUri = FileProvider.getUriForFile(actCtx, "de.eltarix.gnsscommander.provider", logFile);
            } catch (IllegalArgumentException e) {
                MainLogger.logException(e);
            }

            if (mailUri != null) {
                final String subject = actCtx.getString(R.string.app_name) + " - NMEA";
                final Intent mailSendIntent = new Intent(Intent.ACTION_SEND);

                // Wildcard type lets any app that accepts a stream attachment appear in the
                // chooser.
                mailSendIntent.setType("*/*");
                mailSendIntent.putExtra(Intent.EXTRA_STREAM, mailUri);
                mailSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                actCtx.startActivity(Intent.createChooser(mailSendIntent, actCtx.getString(R.string.pobj_gpsout_mail_log)));
            }
        }
    }

    /**
     * Returns the color of a GPS quality or RTK status.
     *
     * @param quality GGA quality
     * @return An integer ARGB color
     */
    public static int getQualityColor(final GPSQUALITY quality) {
        // Qualities without their own color, including NO_FIX, use defaultColor.
        int color = defaultColor;
        switch (quality) {
            case GPS_FIX:
                color = gpsFixColor;
                break;

            case DGPS_FIX:
                color = dgpsColor;
                break;

            case RTK_FLOAT:
                color = rtkFloatColor;
                break;

            case RTK_FIXED:
                color = rtkFixedColor;
                break;

            // PPS shares the DGPS color.
            case PPS_FIX:
                color = dgpsColor;
                break;
        }

        return color;
    }

    /**
     * Returns the singleton file where data received from GNSS/GPS is stored.
     */
    public static File getRawDataFile() {
        return new File(MainApplication.getAppDataDir(), "gnss-rawdata.nmea");
    }

    /**
     * Returns the internal file containing the preference key/values for restore
     */
    static File getPrefsFile() {
        return new File(MainApplication.getAppDataDir(), "gnss-prefs.json");
    }

    /**
     * Returns the external downloads file containing the preference key/values for backup
     */
    public static File getDownloadPrefsFile() {
        final File dldir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(dldir, "gnss-prefs.json");
    }

    /**
     * Finds the latest raw data file in the app data directory
     *
     * @return Last modified raw data file, or null if none
     */
    private static File findLatestRawData() {
        File latestFile = null;

        final File[] dirFiles = MainApplication.getAppDataDir().listFiles();
        if (dirFiles != null) {
            for (int i = 0; i < dirFiles.length; i++) {
                final File curFile = dirFiles[i];
                // Matches any file whose name starts with "gnss-rawdata", not only the fixed raw
                // data file name, and picks the newest by modification time.
                if (curFile.getName().startsWith("gnss-rawdata")) {
                    if (null == latestFile || latestFile.lastModified() < curFile.lastModified()) {
                        latestFile = curFile;
                    }
                }
            }
        }

        return latestFile;
    }

    /**
     * Plays a warn ringtone and stops it after 2.5 seconds.
     */
    private void playAlarm() {
        // Copied to a local so a later applySettings() replacing alarmRingtone cannot change which
        // ringtone the timer stops.
        final Ringtone ringtone = alarmRingtone;
        if (ringtone != null) {
            ringtone.play();

            // A new Timer thread is created per alarm; the stop runs 2500 ms later on that thread,
            // which then ends with the timer.
            final Timer tmr = new Timer();

            // Create callback to stop the alarm
            final TimerTask stopTask = new TimerTask() {
                @Override
                public void run() {
                    ringtone.stop();
                    tmr.cancel();
                }
            };

            tmr.schedule(stopTask, 2500);
        }
    }

    /**
     * Returns preferences set in UI activity.
     */
    public SettingsStore getSettings() {
        return settings;
    }

    /**
     * Initializes the state to presentation default values.
     *
     * @param ctx Context to pick application resources
     */
    public void init(final Context ctx) {
        // Settings are created only once; later calls keep the existing store but reload labels
        // and colors.
        if (null == settings) {
            settings = new SettingsStore(ctx);
        }

        // Load the quality labels from resources
        noFixLabel = ctx.getString(R.string.gps_qual_no_fix);
        gpsFixLabel = ctx.getString(R.string.gps_qual_gps_fix);
        dgpsFixLabel = ctx.getString(R.string.gps_qual_dgps_fix);
        ppsFixLabel = ctx.getString(R.string.gps_qual_pps_fix);
        rtkFixedLabel = ctx.getString(R.string.gps_qual_rtk_fix);
        rtkFloatLabel = ctx.getString(R.string.gps_qual_rtk_float);

        // Load the quality colors
        defaultColor = ContextCompat.getColor(ctx, R.color.colorQualStd);
        gpsFixColor = ContextCompat.getColor(ctx, R.color.colorQualAuto);
        dgpsColor = ContextCompat.getColor(ctx, R.color.colorQualDPGS);
        rtkFixedColor = ContextCompat.getColor(ctx, R.color.colorQualFixed);
        rtkFloatColor = ContextCompat.getColor(ctx, R.color.colorQualFloat);
    }

    /**
     * Updates the quality member to detect a change.<br>
     * User is warned if configured and change to less quality detected.
     *
     * @param newGGA Latest GGA to update
     */
    public void updateQuality(final GGAString newGGA) {
        final GPSQUALITY newQuality = newGGA.getGPSQuality();

        // Alarm only when warnings are on and a ringtone is configured; lastQuality is still
        // updated either way.
        if (settings.warnStatus && !TextUtils.isEmpty(settings.warnRingtone)) {
            boolean isAlarm = false;

            // Only a drop from DGPS, PPS, RTK fixed or RTK float to GPS or no fix raises an alarm;
            // other changes, e.g. RTK fixed to RTK float, stay silent.
            switch (lastQuality) {
                // Falling back to GPS or no fix is a downgrade
                case DGPS_FIX:
                case PPS_FIX:
                case RTK_FIXED:
                case RTK_FLOAT:
                    isAlarm = (GPSQUALITY.GPS_FIX == newQuality) || (GPSQUALITY.NO_FIX == newQuality);
                    break;

                default:
                    isAlarm = false;
                    break;
            }

            if (isAlarm) {
                playAlarm();
            }
        }

        lastQuality = newQuality;
    }

    /**
     * Updates the deviation member to detect changes.<br>
     * User is warned if configured and change to higher deviation detected.
     *
     * @param newGST Latest GST to update
     */
    public void updateDeviation(final GSTString newGST) {
        // The deviation value is multiplied by 100, e.g. 0.25 becomes 25.0, before it is compared
        // with warnBoundary.
        final float newDevM = newGST.getDeviationPosition() * 100.0f;

        if (settings.warnAccuracy && !TextUtils.isEmpty(settings.warnRingtone)) {
            // Fires only when crossing the boundary upward, so a deviation staying above it does
            // not repeat the alarm. The initial lastDeviation of 99999.9 blocks an alarm on the
            // first value.
            if (lastDeviation < settings.warnBoundary && newDevM > settings.warnBoundary) {
                playAlarm();
            }
        }

        lastDeviation = newDevM;
    }

    /**
     * Stores the reference system description from RTCM stream.
     *
     * @param info Reference system description
     */
    public void setRefSysInfo(final String info) {
        // Null is stored as "" so getRefSysInfo() never returns null.
        refSysInfo = TextUtils.isEmpty(info) ? "" : info;
        MainLogger.logInfo("RTCM refsys: %s", refSysInfo);
    }

    /**
     * Reloads the settings and the alarm ringtone.
     *
     * @param ctx The context of the parent activity
     * @return The reloaded settings
     */
    public SettingsStore applySettings(final Context ctx) {
        // settings must already exist, so init() has to run before this.
        settings.loadFromPreferences(ctx);

        // Recreate alarm ringtone if present
        alarmRingtone = null;
        if (!TextUtils.isEmpty(settings.warnRingtone)) {
            alarmRingtone = RingtoneManager.getRingtone(ctx, Uri.parse(settings.warnRingtone));
        }

        return settings;
    }

    /**
     * Stores latest rtcm transformation parameters
     *
     * @param params Space separated parameter string
     */
    public void setRtcmParams(final String params) {
        // Reset so a short or empty input leaves no stale parameters.
        rtcmParams = "";
        if (!TextUtils.isEmpty(params)) {
            // Split the received string into fields
            final String[] fields = params.split(" ");
            if (fields.length >= 3) {
                rtcmParams = "T: " + fields[0] + " " + fields[1] + " " + fields[2];
            }
            if (fields.length >= 6) {
                rtcmParams += "\nR: " + fields[3] + " " + fields[4] + " " + fields[5];
            }
            if (fields.length >= 7) {
                rtcmParams += "\nS: " + fields[6];
            }
        }

        MainLogger.logInfo("RTCM params: %s", rtcmParams);
    }

    /**
     * Returns true after first init.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Stores that init has been done.
     */
    public void markInitialized() {
        initialized = true;
    }

    /**
     * Stores latest position deviations.
     *
     * @param info Space separated deviation string
     */
    public void setPositionInfo(final String info) {
        // An em dash is shown whenever the input is empty or has fewer than 6 fields.
        positionInfo = "\u2014";
        if (!TextUtils.isEmpty(info)) {
            final String[] fields = info.split(" ");
            if (fields.length >= 6) {
                // Only build the output if all fields are present
                String hdop = "0.0 m";
                try {
                    // Field 2 is divided by 1000 and shown with three decimals, e.g. "1234"
                    // becomes "1.234 m"; a parse failure keeps "0.0 m".
                    hdop = String.format(Locale.US, "%.3f m", Double.parseDouble(fields[2]) / 1000.0);
                } catch (NumberFormatException e) {
                    MainLogger.logException(e);
                }

                // Fields 3 and 4 are shown unchanged with an "mm" suffix.
                positionInfo = "E: " + fields[3] + " mm\nN: " + fields[4] + " mm\nH: " + hdop;
            }
        }
    }

    /**
     * Returns the reference system info (empty if none)
     */
    public String getRefSysInfo() {
        return refSysInfo;
    }

    /**
     * Returns the actual rtcm transformation params as formatted multiline string.
     */
    public String getRtcmParams() {
        return rtcmParams;
    }

    /**
     * Returns position with deviations for display
     */
    public String getPositionInfo() {
        return positionInfo;
    }
}
