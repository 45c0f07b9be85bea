/*
 * Hosts the app's settings screens: an activity built on ServiceActivity that binds the NMEA
 * service, plus static SettingsFragment subclasses that each inflate one preference XML and react
 * to clicks or shared-preference changes. Fragments call back into the activity for three file
 * tasks: syncing, exporting and importing settings. Each task is guarded by a storage permission
 * check, and once permission is granted it re-enters through onPermissionResult. Syncing downloads
 * a ZIP on an AsyncTask, unpacks it into the app data directory and records the sync time, which
 * GeneralPref shows as a summary. LicensePref sends sign-up data through the bound NMEA service.
 * NtripPref keeps its caster configurations as one JSON array string inside the shared
 * preferences.
 */
package de.eltarix.GNSSCommander.Pref;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.IOUtils;

import de.eltarix.GNSSCommander.Main.GpsState;
import de.eltarix.GNSSCommander.Main.MainApplication;
import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.GNSSCommander.Main.NmeaServiceConnector;
import de.eltarix.app.activity.PermissionResult;
import de.eltarix.app.dialog.DialogBuilder;
import de.eltarix.service.BaseService;
import de.eltarix.service.BaseServiceConnection;
import de.eltarix.ui.ServiceActivity;
import de.eltarix.ui.SettingsFragment;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.coreapk.RefSystems;
import de.eltarix.gnsscommander.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds through NmeaServiceConnector. Fragments reach the bound service with getNmeaService and
 * reach the file tasks through package-private methods.
 */
public class ActivityPreference extends ServiceActivity {

    @Override
    protected int getLayoutId() { return R.layout.base_layout_preference; }

    @Override
    protected int getHeadersResId() { return R.xml.pref_headers; }

    @Override
    protected int getToolbarId() { return R.id.base_awt_pref_toolbar; }

    /**
     * A new connector is created on each call.
     */
    @Override
    public BaseServiceConnection getConnection() { return new NmeaServiceConnector(); }

    // Request codes: 2 = export, 3 = import, 4 = file sync
    @Override
    protected void onPermissionResult(int requestCode, final PermissionResult result,
                                      Object userData) {
        // Only granted results act. Each request code repeats its permission-guarded entry method,
        // which now finds the permission granted and proceeds.
        if (PermissionResult.Granted == result) {
            if (2 == requestCode) {
                exportPrefs();
            } else if (3 == requestCode) {
                importPrefs();
            } else if (4 == requestCode) {
                syncFiles();
            }
        }
    }

    /**
     * The first requestPermission call uses request code 0. When it reports NotGranted, the second
     * call uses code 4, so a later grant reaches onPermissionResult and calls syncFiles again. The
     * download only starts when the app data directory exists or can be created; otherwise nothing
     * happens and nothing is reported.
     */
    private void syncFiles() {
        PermissionResult permRes = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, true, null);
        if (PermissionResult.Granted == permRes) {
            File tmpDir = MainApplication.getAppDataDir();
            if (tmpDir.exists() || tmpDir.mkdirs()) {
                new ConfigDownloadTask(this).execute();
            }
        } else if (PermissionResult.NotGranted == permRes) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, false, null);
        } else {
            MainLogger.logError("Permission WRITE_EXTERNAL [export] denied: " + permRes.toString());
        }
    }

    /**
     * Downloads and unpacks the configuration archive off the UI thread. The activity is held
     * through a WeakReference so a running download does not keep a closed activity alive, and
     * every use checks for null. The background result is an empty string on success, otherwise a
     * message that showResult displays.
     */
    private static class ConfigDownloadTask extends AsyncTask<Void, Void, String> {

        private WeakReference<ActivityPreference> activityRef;

        ConfigDownloadTask(ActivityPreference activity) { activityRef = new WeakReference<>(activity); }

        /**
         * Returns "" when the activity is gone. showResult then does nothing, since it also finds
         * no activity.
         */
        private String getStringSafe(int resId) {
            ActivityPreference activity = activityRef.get();
            return null != activity ? activity.getString(resId) : "";
        }

        /**
         * Returns "" on success, a resource message for a bad response or a cancellation, or the
         * text of an exception. The archive is first written whole into the app data directory,
         * then each entry is extracted beside it. The archive file is deleted in finally whatever
         * happened.
         */
        protected String downloadZip(Void... params) {
            String result = "";
            FileOutputStream out = null;
            InputStream in = null;
            ZipInputStream zipInput = null;
            HttpURLConnection conn = null;
            File zipFile = null;
            byte[] buffer = new byte[4096];

            try {
                // HttpURLConnection per GET-Request zum Webserver
                final String configZipFile = "gnss_2501.zip";
                MainLogger.logInfo("HTTP get: " + configZipFile);
                conn = (HttpURLConnection) new URL("https://gnss-config.example/" + configZipFile).openConnection();
                conn.connect();

                // Anything but HTTP 200 with content type application/zip (compared without case)
                // is rejected before any file is created.
                if (HttpURLConnection.HTTP_OK != conn.getResponseCode() ||
                        conn.getContentType().compareToIgnoreCase("application/zip") != 0) {
                    return getStringSafe(android.R.string.httpErrorBadUrl);
                }
                // Dateipfad abspeichern
                String path = MainApplication.getAppDataDir().getCanonicalPath();
                zipFile = new File(path, configZipFile);
                out = new FileOutputStream(zipFile.getAbsolutePath());
                in = conn.getInputStream();

                int count;
                // Cancellation is checked before each read of up to 4096 bytes, so cancelling
                // stops the copy at the next chunk.
                while (!isCancelled() && -1 != (count = in.read(buffer))) {
                    out.write(buffer, 0, count);
                }
                // A cancelled download leaves a partial archive; the delete in finally removes it.
                if (isCancelled()) {
                    return getStringSafe(android.R.string.cancel);
                }


                // Reopens the finished archive from disk. At this point out still holds the
                // download stream; it is closed when the first entry is reached.
                zipInput = new ZipInputStream(new BufferedInputStream(
                        new FileInputStream(zipFile)));

                ZipEntry ze;
                while ((ze = zipInput.getNextEntry()) != null) {
                    // Entry names are resolved against the target directory and made canonical. A
                    // name such as "../x" therefore resolves above path and fails the prefix test.
                    File candidate = new File(path, ze.getName());
                    String canonicalPath = candidate.getCanonicalPath();
                    if (!canonicalPath.startsWith(path)) {
                        // skip entries that would end up outside the target directory
                        continue;
                    }

                    // Closes the previous entry's stream before opening the next; on the first
                    // entry this is the download stream. The last entry's stream is closed in
                    // finally.
                    IOUtils.closeQuietly(out);

                    out = new FileOutputStream(candidate);
                    // read on a ZipInputStream returns -1 at the end of the current entry, so each
                    // pass of the outer loop copies exactly one entry.
                    while ((count =zipInput.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } catch(Exception ex){
                MainLogger.logException(ex);
                result = ex.toString();
            } finally {
                // Each close also runs for a stream that was never opened. conn is disconnected
                // only if the connection was created.
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(zipInput);
                if (null != conn) {
                    conn.disconnect();
                }
                try {
                    // The delete also runs after errors. A failed delete is only logged, while an
                    // exception here replaces the result with its own text.
                    if (null != zipFile && !zipFile.delete()) {
                        MainLogger.logError("failed to delete ZIP file");
                    }
                } catch (Exception ex) {
                    MainLogger.logException(ex);
                    result = ex.toString();
                }

            }

            return result;
        }

        /**
         * An empty result counts as success: the current time in milliseconds is stored under the
         * sync key. Any other result is shown as a long toast.
         */
        protected void showResult(String result) {
            final ActivityPreference activity = activityRef.get();
            if (null != activity) {
                try {
                    Context appContext = activity.getApplicationContext();
                    String lastSyncKey = activity.getString(R.string.pkey_sync_files);
                    if (result.isEmpty()) {
                        long now = System.currentTimeMillis();
                        PreferenceManager.getDefaultSharedPreferences(appContext)
                                .edit().putLong(lastSyncKey, now).apply();
                        // The time is stored in every case; only the immediate summary refresh
                        // depends on GeneralPref being the shown fragment.
                        if (activity.currentFragment instanceof GeneralPref) {
                            ((GeneralPref) activity.currentFragment).updateSyncTime(now);
                        }

                    } else {
                        Toast.makeText(appContext, result, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    MainLogger.logException(ex);
                }
            }
        }

        /**
         * Runs on the UI thread before the download starts and announces it with a toast.
         */
        @Override
        protected void onPreExecute() {
            final ActivityPreference activity = activityRef.get();
            if (null != activity) {
                String downloadTxt = activity.getString(R.string.pobj_sync_files);
                Toast.makeText(activity.getApplicationContext(), downloadTxt, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return downloadZip(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }


    }

    /**
     * Same permission pattern as syncFiles, with request code 2 for the retry. The export runs
     * only if the app data directory exists or can be created.
     */
    private void exportPrefs() {
        PermissionResult permRes = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, true, null);
        if (PermissionResult.Granted == permRes) {
            File tmpDir = MainApplication.getAppDataDir();
            if (tmpDir.exists() || tmpDir.mkdirs()) {
                shareExportedPrefs();
            }
        } else if (PermissionResult.NotGranted == permRes) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2, false, null);
        } else {
            MainLogger.logError("Permission WRITE_EXTERNAL [export] denied: " + permRes.toString());
        }
    }

    /**
     * Exports the settings through GpsState's settings object and offers the file in a share
     * chooser. A null file from exportToFile ends the export without a message.
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * provider's configured paths; that exception is logged and also ends the export silently.
     */
    private void shareExportedPrefs() {
        try {
            MainApplication appli = (MainApplication) getApplication();
            File exportedFile = appli.gpsState.getSettings().exportToFile(getApplicationContext());
            if (null != exportedFile) {
                Uri fileUri = FileProvider.getUriForFile(this,
                        "de.eltarix.gnsscommander.provider",
                        exportedFile);

                // Zum Abschluss ein Share-Intent fuer den Exportvorgang bereitstellen:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The wildcard type lets any app that accepts a stream offer itself in the
                // chooser.
                sendIntent.setType("*/*");
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " +
                        getString(R.string.pobj_export_prefs));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.pobj_export_prefs_sum)));
            }
        } catch (IllegalArgumentException e) {
            MainLogger.logException(e);
        }
    }

    /**
     * Same permission pattern with request code 3. Unlike export, no directory is created here.
     */
    private void importPrefs() {
        PermissionResult permRes = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, true, null);
        if (PermissionResult.Granted == permRes) {
            importPrefsFile();
        } else if (PermissionResult.NotGranted == permRes) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, false, null);
        } else {
            MainLogger.logError("Permission WRITE_EXTERNAL [import] denied: " + permRes.toString());
        }
    }

    /**
     * Reads the settings file from the download location that GpsState gives. A missing file
     * produces a toast naming gnss-prefs.json. A failed import keeps the file and shows the
     * invalid-settings toast. A successful import deletes the file, so a later import finds
     * nothing, and closes the activity.
     */
    private void importPrefsFile() {
        boolean success = false;
        File impFile = GpsState.getDownloadPrefsFile();
        if (!impFile.exists()) {
            Toast.makeText(this, getString(R.string.msg_prefs_not_exist, "gnss-prefs.json"), Toast.LENGTH_LONG).show();
        } else {
            MainApplication appli = (MainApplication) getApplication();
            success = appli.gpsState.getSettings().importJson(getApplicationContext(), impFile);
            if (success) {
                if (!impFile.delete()) {
                    MainLogger.logError("Can't remove " + impFile.getAbsolutePath());
                }
                finish();
            }
            else {
                Toast.makeText(this, R.string.msg_prefs_invalid, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void releaseConnection(ServiceConnection conn) {
        // Paired with bindService2, which passes straight through to bindService for the service
        // connection.
        unbindService(conn);
    }


    @Override
    public void dispatchMessage(Message msg, BaseService service) {

    }

    @Override
    public void attachService(BaseService service) {
        // Only logs the call; the service is fetched on demand through getNmeaService.
        MainLogger.logFuncEntry();
    }

    @Override
    public void detachService(BaseService service) {
        MainLogger.logFuncEntry();
    }

    @Override
    public boolean bindService2(Intent service, ServiceConnection conn, int flags) {
        return bindService(service, conn, flags);
    }

    /**
     * Casts the binder to NmeaServiceConnector, matching getConnection. The returned service can
     * be null, and signUp checks for that.
     */
    NMEABoundService getNmeaService() {
        return ((NmeaServiceConnector) getServiceBinder()).getBoundService();
    }


    /**
     * Settings from pref_config, plus a guarded switch: turning on the pkey_config_all switch
     * opens a password dialog, and the switch is turned back off unless the matching password was
     * confirmed.
     */
    public static class ConfigPref extends SettingsFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        // Stays true unless the correct password was entered; then the switch is reset on dismiss
        private boolean resetSwitch = false;

        /**
         * resetSwitch is set true before the dialog opens, so cancelling, pressing back or
         * confirming a wrong entry all leave it true. The OK handler runs before the dismiss
         * listener and clears the flag only for a matching entry. The dismiss listener then
         * unchecks the switch, which writes false and fires onSharedPreferenceChanged again; that
         * call sees false and opens no second dialog.
         */
        private void askPassword(String key) {
            Activity activity = getActivity();
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.config_all_pwd);
            final EditText pwdText = new EditText(activity);
            // The password variation masks the typed characters.
            pwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            dialogBuilder.setView(pwdText);
            final SwitchPreference switchPref = (SwitchPreference) findPreference(key);
            resetSwitch = true;
            dialogBuilder.setPositiveButton(getString(R.string.base_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetSwitch = !pwdText.getText().toString().equals("X10X-PPM");
                }
            });
            dialogBuilder.setNegativeButton(getString(R.string.base_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (resetSwitch) {
                        switchPref.setChecked(false);
                    }
                }
            });
            dialogBuilder.show();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ActivityPreference activity = (ActivityPreference) getActivity();
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                // The second setTitle replaces the first, so the bar ends with the preference
                // screen's title.
                actionBar.setTitle(R.string.pref_main_title);
                actionBar.setTitle(getPreferenceScreen().getTitle());
            }
            // Registered here and removed in onDestroy, so changes are only handled while the
            // fragment exists.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_config);
            registerPreference(findPreference(getString(R.string.pkey_config_startup)));
            registerPreference(findPreference(getString(R.string.pkey_warn_ringtone)));
            registerPreference(findPreference(getString(R.string.pkey_warn_boundary)));
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Reacts only to the switch being turned on; turning it off asks for nothing.
            if (key.equals(getString(R.string.pkey_config_all)) && prefs.getBoolean(key, false)) {
                askPassword(key);
            }
        }
    }

    /**
     * General settings. The sync, export and import entries forward their clicks to the activity,
     * and the sync entry's summary shows the last sync time.
     */
    public static class GeneralPref extends SettingsFragment implements Preference.OnPreferenceClickListener {

        /**
         * Reuses onPreferenceChange so the summary is formatted as for any stored value. Passing a
         * long makes it take the date branch.
         */
        public void updateSyncTime(long lastSync) {
            Preference syncPref = findPreference(getString(R.string.pkey_sync_files));
            if (null != syncPref) {
                onPreferenceChange(syncPref, lastSync);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ActivityPreference activity = (ActivityPreference) getActivity();
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setTitle(R.string.pref_main_title);
                actionBar.setTitle(getPreferenceScreen().getTitle());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            Preference syncPref = findPreference(getString(R.string.pkey_sync_files));
            syncPref.setOnPreferenceClickListener(this);
            registerPreference(syncPref);

            Preference exportPref = findPreference(getString(R.string.pkey_export_prefs));
            exportPref.setOnPreferenceClickListener(this);

            Preference importPref = findPreference(getString(R.string.pkey_import_prefs));
            importPref.setOnPreferenceClickListener(this);

            registerPreference(findPreference(getString(R.string.pkey_display_hideapp)));
        }

        @Override
        public void onDestroy() {
            findPreference(getString(R.string.pkey_sync_files)).setOnPreferenceClickListener(null);
            findPreference(getString(R.string.pkey_export_prefs)).setOnPreferenceClickListener(null);
            findPreference(getString(R.string.pkey_import_prefs)).setOnPreferenceClickListener(null);
            super.onDestroy();
        }

        /**
         * Returning true marks the click as handled. Unknown keys return false, so default
         * handling still applies.
         */
        @Override
        public boolean onPreferenceClick(Preference pref){
            String key = pref.getKey();
            if (key.equals(getString(R.string.pkey_sync_files))) {
                ((ActivityPreference) getActivity()).syncFiles();
                return true;
            } else if (key.equals(getString(R.string.pkey_export_prefs))) {
                ((ActivityPreference) getActivity()).exportPrefs();
                return true;
            } else if (key.equals(getString(R.string.pkey_import_prefs))) {
                ((ActivityPreference) getActivity()).importPrefs();
                return true;
            }
            return false;
        }

        /**
         * For the sync key the summary becomes the sync summary text, a space, and then either a
         * date or the dash text. Example: newValue 0L, or a value that is not a Long, gives the
         * summary followed by the dash text; a positive epoch in milliseconds gives Date.toString
         * of it. True accepts the change; every other key goes to SettingsFragment.
         */
        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {
            String key = pref.getKey();
            if (key.equals(getString(R.string.pkey_sync_files))) {
                String summary = getString(R.string.pobj_sync_files_sum) + " ";
                if (newValue instanceof Long) {
                    long epoch = (Long) newValue;
                    if (epoch > 0) {
                        summary += new Date(epoch);
                    } else {
                        summary += getString(R.string.info_dash);
                    }
                } else {
                    summary += getString(R.string.info_dash);
                }
                pref.setSummary(summary);
                return true;
            }

            return super.onPreferenceChange(pref, newValue);
        }
    }

    /**
     * License sign-up settings. Clicking the sign-up entry with name and e-mail filled shows an
     * info dialog. Its positive button (onPositive) opens a second confirmation, whose positive
     * button calls signUp. The stored license status decides whether sign-up is enabled and
     * whether the trial entry is kept.
     */
    public static class LicensePref extends SettingsFragment implements Preference.OnPreferenceClickListener, DialogBuilder.DialogListener {

        /**
         * Second stage of the two-step confirmation; the first dialog's positive button lands
         * here.
         */
        @Override
        public void onPositive(DialogBuilder builder) {
            final ActivityPreference activity = (ActivityPreference) getActivity();
            DialogBuilder b = new DialogBuilder(activity, R.string.lic_signup_title, -1);
            b.configureByResId(activity,
                    R.string.lic_signup_really,
                    R.drawable.ic_about_black_24dp,
                    R.color.colorPrimary,
                    R.string.lic_acquire,
                    R.string.base_cancel);

            b.setListener(new DialogBuilder.DialogListener() {
                @Override
                public void onPositive(DialogBuilder builder1) {
                    LicensePref.this.signUp();
                }

                @Override
                public void onNegative(DialogBuilder builder) {

                }
            });

            b.show();
        }

        @Override
        public void onNegative(DialogBuilder builder) {

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ActivityPreference activity = (ActivityPreference) getActivity();
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setTitle(R.string.pref_main_title);
                actionBar.setTitle(getPreferenceScreen().getTitle());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_license);

            Preference licSignupPref = findPreference(getString(R.string.pkey_lic_signup));
            licSignupPref.setOnPreferenceClickListener(this);

            registerPreference(findPreference(getString(R.string.pkey_lic_firstname)));
            registerPreference(findPreference(getString(R.string.pkey_lic_lastname)));
            registerPreference(findPreference(getString(R.string.pkey_lic_company)));
            registerPreference(findPreference(getString(R.string.pkey_lic_email)));
            registerPreference(findPreference(getString(R.string.pkey_lic_signedup_at)));
            registerPreference(findPreference(getString(R.string.pkey_lic_curr_status)));

            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // Status 0 or 3 enables sign-up; 1, 2 and any other value disable it. signUp writes 1
            // on success and 0 on failure, and the check runs again on the next creation.
            int status = prefs.getInt(getString(R.string.pkey_lic_status), 0);

            boolean canRegister = (0 == status) || (3 == status);
            licSignupPref.setEnabled(canRegister);

            // The trial entry stays only when status is 0 and the boolean under
            // pkey_lic_deny_trial is true. Otherwise it is removed from the license data group, so
            // later lookups of it can return null.
            boolean offerTrialLicense = prefs.getBoolean(getString(R.string.pkey_lic_deny_trial), false);
            String trialKey = getString(R.string.pkey_lic_trial_call);
            // The trial request flag is reset to false on every creation; askTrial sets it to
            // true.
            prefs.edit().putBoolean(trialKey, false).apply();
            Preference trialPref = findPreference(trialKey);
            if (null != trialPref) {
                if ((0 == status) && offerTrialLicense) {
                    trialPref.setOnPreferenceClickListener(this);
                } else {
                    PreferenceCategory grp = (PreferenceCategory) findPreference(getString(R.string.pgrp_licence_data));
                    if (null != grp) {
                        grp.removePreference(trialPref);
                    }
                }
            }
        }

        @Override
        public void onDestroy() {
            Preference licSignupPref = findPreference(getString(R.string.pkey_lic_signup));
            licSignupPref.setOnPreferenceClickListener(null);

            // The trial entry may have been removed in onCreate, hence its null check.
            Preference trialPref = findPreference(getString(R.string.pkey_lic_trial_call));
            if (null != trialPref) {
                trialPref.setOnPreferenceClickListener(null);
            }

            super.onDestroy();
        }

        @Override
        public boolean onPreferenceClick(Preference pref){
            String key = pref.getKey();
            final ActivityPreference activity = (ActivityPreference) getActivity();
            if (key.equals(getString(R.string.pkey_lic_signup))) {

                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                int status = prefs.getInt(getString(R.string.pkey_lic_status), 0);

                // No sign-up is offered while the status is 2
                if (2 == status) {
                    return true;
                }

                // First name, last name and e-mail must be non-empty; company is optional and is
                // sent as stored. The version text is written before the check, so it is stored
                // even when fields are missing.
                String firstName = prefs.getString(getString(R.string.pkey_lic_firstname), "");
                String lastName = prefs.getString(getString(R.string.pkey_lic_lastname), "");
                String eMail = prefs.getString(getString(R.string.pkey_lic_email), "");
                prefs.edit().putString(getString(R.string.pkey_lic_fullver), "2.8.2.3").apply();

                if (!firstName.isEmpty() && !lastName.isEmpty() && !eMail.isEmpty()) {
                    DialogBuilder b = new DialogBuilder(activity, R.string.lic_signup_title, -1);
                    b.configureByResId(activity,
                            R.string.lic_signup_info,
                            R.drawable.ic_money_black_24dp,
                            R.color.colorPrimary,
                            R.string.lic_signup_yes,
                            R.string.lic_signup_no)
                            .setHtmlMessage(activity, R.string.lic_signup_info)
                            .setListener(this)
                            .show();
                    // The dialog's views exist only after show, so the message TextView is looked
                    // up afterwards. LinkMovementMethod makes the links in the HTML message
                    // clickable.
                    TextView messageText = (TextView) b.getDialog().findViewById(android.R.id.message);
                    if (messageText != null) {
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    String msg = getString(R.string.pinf_lic_field_required);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (key.equals(getString(R.string.pkey_lic_trial_call))) {
                askTrial(pref);
                return true;
            }
            return false;
        }

        /**
         * Asks whether to request a trial license. Yes stores true under the trial key and
         * disables the entry; no just closes the dialog.
         */
        private void askTrial(final Preference pref) {
            final ActivityPreference activity = (ActivityPreference) getActivity();
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
            dialogBuilder.setTitle(getString(R.string.msg_trial_register));
            dialogBuilder.setMessage(getString(R.string.msg_trial_lic_info));
            dialogBuilder.setPositiveButton(R.string.cmn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String trialKey = getString(R.string.pkey_lic_trial_call);
                    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                    prefs.edit().putBoolean(trialKey, true).apply();
                    pref.setEnabled(false);
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(R.string.cmn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialogBuilder.show();
        }

        /**
         * Sends the stored name, company and e-mail through the bound service, together with the
         * fixed arguments 1, 200 and the version text. On success: status becomes 1, the status
         * text and sign-up time are stored and shown as summaries, the three key lines are emptied
         * and sign-up is disabled. On failure status returns to 0, so the next creation of the
         * fragment enables sign-up again. A toast reports either outcome. Without a bound service
         * only an error is logged.
         */
        private void signUp() {
            NMEABoundService service = ((ActivityPreference) getActivity()).getNmeaService();
            if (null == service) {
                MainLogger.logError("NMEA service is not bound!");
                return;
            }
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            boolean okay = service.sendSignUpRequest(1, 200, "2.8.2.3",
                    prefs.getString(getString(R.string.pkey_lic_firstname), ""),
                    prefs.getString(getString(R.string.pkey_lic_lastname), ""),
                    prefs.getString(getString(R.string.pkey_lic_company), ""),
                    prefs.getString(getString(R.string.pkey_lic_email), "")
                    );

            if (okay) {
                String pkey = getString(R.string.pkey_lic_status);
                prefs.edit().putInt(pkey, 1).apply();

                pkey = getString(R.string.pkey_lic_curr_status);
                prefs.edit().putString(pkey, getString(R.string.lic_status_signedup)).apply();
                findPreference(pkey).setSummary(getString(R.string.lic_status_signedup));

                String nowStr = Calendar.getInstance().getTime().toString();
                pkey = getString(R.string.pkey_lic_signedup_at);
                prefs.edit().putString(pkey, nowStr).apply();
                findPreference(pkey).setSummary(nowStr);

                // Reset the stored license key lines
                prefs.edit().putString(getString(R.string.pkey_lic_keyline1), "").apply();
                prefs.edit().putString(getString(R.string.pkey_lic_keyline2), "").apply();
                prefs.edit().putString(getString(R.string.pkey_lic_keyline3), "").apply();
                findPreference(getString(R.string.pkey_lic_signup)).setEnabled(false);
            } else {
                String pkey = getString(R.string.pkey_lic_status);
                prefs.edit().putInt(pkey, 0).apply();
            }

            int messageId = okay ? R.string.pinf_lic_signedup_success : R.string.pinf_lic_signedup_error;
            String msg = getString(messageId);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * GPS input and output settings. The input type stored under pkey_gpsin_read decides what the
     * "more" entry does: 3 opens USB settings, 4 Bluetooth, 5 serial, and any other type disables
     * it. The "more" entry's summary text is also stored as that entry's own preference value.
     */
    public static class GPSIoPref extends SettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Stays false while onActivityCreated replays the change handlers, so that replay does not
         * open a detail screen; later user changes do.
         */
        private boolean initialized = false;

        /**
         * The type is stored as a string, with "-1" as the default when nothing is stored.
         * Integer.valueOf throws NumberFormatException for a non-numeric value.
         */
        private int getInputType() {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            String type = prefs.getString(getString(R.string.pkey_gpsin_read), "-1");
            return Integer.valueOf(type);
        }

        private boolean isMockUsed() {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            return prefs.getBoolean(getString(R.string.pkey_gpsmock_use), false);
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            this.initialized = false;
            ActivityPreference activity = (ActivityPreference) getActivity();
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setTitle(R.string.pref_main_title);
                actionBar.setTitle(getPreferenceScreen().getTitle());
            }

            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Replays both handlers once, so enabled states and the summary match the stored
            // values before the user changes anything.
            onSharedPreferenceChanged(prefs, getString(R.string.pkey_gpsin_read));
            onSharedPreferenceChanged(prefs, getString(R.string.pkey_gpsmock_use));
            this.initialized = true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            MainLogger.logInfo("req=%d; res=%d", requestCode, resultCode);
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 1 comes from onPreferenceClick. RESULT_OK refreshes the summary so a
            // newly chosen device shows; other results change nothing.
            if (Activity.RESULT_OK == resultCode) {
                updateMoreSummary();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_gps_io);

            registerPreference(findPreference(getString(R.string.pkey_gpsin_read)));
            registerPreference(findPreference(getString(R.string.pkey_gpsin_more)));
            registerPreference(findPreference(getString(R.string.pkey_gpsrmc_velo_unit)));
            registerPreference(findPreference(getString(R.string.pkey_gpspos_wgs84_unit)));
            registerPreference(findPreference(getString(R.string.pkey_gpspos_local_unit)));
            registerPreference(findPreference(getString(R.string.pkey_gpsmock_height)));

            Preference morePref = findPreference(getString(R.string.pkey_gpsin_more));
            morePref.setOnPreferenceClickListener(this);

            Preference emailPref = findPreference(getString(R.string.pkey_gpsout_mail_log));
            emailPref.setOnPreferenceClickListener(this);
        }

        @Override
        public void onDestroy() {
            // The change listener registered in onActivityCreated is removed first, then the click
            // listeners set in onCreate.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            Preference morePref = findPreference(getString(R.string.pkey_gpsin_more));
            morePref.setOnPreferenceClickListener(null);

            Preference emailPref = findPreference(getString(R.string.pkey_gpsout_mail_log));
            emailPref.setOnPreferenceClickListener(null);

            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals(getString(R.string.pkey_gpsin_read))) {
                Preference morePref = findPreference(getString(R.string.pkey_gpsin_more));
                if (null != morePref) {
                    int type = getInputType();
                    // Example: choosing type 4 after setup enables the entry, refreshes its
                    // summary and, because initialized is true, opens the Bluetooth settings at
                    // once.
                    boolean enable = (3 == type) || (4 == type) || (5 == type);
                    morePref.setEnabled(enable);
                    updateMoreSummary();
                    if (enable && this.initialized) {
                        onPreferenceClick(morePref);
                    }
                }
            } else if (key.equals(getString(R.string.pkey_gpsmock_use))) {
                Preference pref = findPreference(getString(R.string.pkey_gpsmock_height));
                if (null != pref) {
                    boolean enable = isMockUsed();
                    pref.setEnabled(enable);
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference pref){
            String key = pref.getKey();
            Intent intent = null;
            // Each detail activity opens without headers, with its fragment named in
            // EXTRA_SHOW_FRAGMENT. Types other than 3, 4 and 5 return false and open nothing.
            if (key.equals(getString(R.string.pkey_gpsin_more))) {
                Class<?> targetFragment = null;
                int type = getInputType();

                if (4 == type) {
                    intent = new Intent(getActivity(), ActivityPrefBluetooth.class);
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    targetFragment = ActivityPrefBluetooth.BluetoothPrefFragment.class;
                } else if (3 == type) {
                    intent = new Intent(getActivity(), ActivityPrefUSB.class);
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    targetFragment = ActivityPrefUSB.UsbPrefFragment.class;
                } else if (5 == type) {
                    intent = new Intent(getActivity(), ActivityPrefSerial.class);
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    targetFragment = ActivityPrefSerial.SerialPrefFragment.class;
                } else {
                    return false;
                }
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, targetFragment.getName());
                startActivityForResult(intent, 1);
                return true;
            } else if (key.equals(getString(R.string.pkey_gpsout_mail_log))) {
                openMailLog();
                return true;
            }

            return false;
        }

        /**
         * Picks the summary by input type. Type 4 uses the stored Bluetooth name, falling back to
         * the paired name, which is then copied into the Bluetooth key. Type 3 uses the first USB
         * device label and type 5 the stored serial text. Any other type except -1 uses the
         * input-list label at that index when it is in range; type 1, for example, gives
         * labels[1]. If nothing is found, the default summary is used. The result is stored under
         * the entry's own key and shown through updateSummary.
         */
        private void updateMoreSummary() {
            SharedPreferences prefs= getPreferenceManager().getSharedPreferences();
            String moreSumKey = getString(R.string.pkey_gpsin_more);
            String moreSummary = null;
            int type = getInputType();
            if (4 == type) {
                moreSummary = prefs.getString(getString(R.string.pkey_gpsin_more_bt), null);
                if (null == moreSummary) {
                    moreSummary = prefs.getString(getString(R.string.pkey_gpsin_bt_paired), null);
                    if (null != moreSummary) {
                        prefs.edit().putString(getString(R.string.pkey_gpsin_more_bt),
                                moreSummary).apply();
                    }
                }
            } else if (3 == type) {
                moreSummary = getResources().getStringArray(R.array.ptit_gpsin_usb_dev)[0];
            }
            else if (5 == type) {
                moreSummary = prefs.getString(getString(R.string.pkey_gpsin_more_serial), null);
            }
            else if (-1 != type) {
                String[] labels = getResources().getStringArray(R.array.ptit_gpsin_read);
                if (labels.length > type) {
                    moreSummary = labels[type];
                }
            }
            if (null == moreSummary) {
                moreSummary = getString(R.string.pobj_gpsin_more_sum);
            }
            prefs.edit().putString(moreSumKey, moreSummary).apply();
            updateSummary(findPreference(moreSumKey));
        }

        private void openMailLog() {
            GpsState.shareLogFile(getActivity());
        }

    }

    /**
     * Coordinate transformation settings. Reference systems are loaded from RefSys.csl in the
     * app's files directory. A country filter lists every loaded country behind a leading "all"
     * entry and narrows the list of offered systems. The RTCM fix mode decides whether the
     * system-use checkbox can be set.
     */
    public static class TransformPref extends SettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Filled in onActivityCreated before the handlers are replayed at its end;
         * onSharedPreferenceChanged reads them.
         */
        private RefSystems refSystems = null;
        private List<String> systemNames = null;
        private String allCountriesLabel = null;
        private String[] countryEntries = null;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ActivityPreference activity = (ActivityPreference) getActivity();
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setTitle(R.string.pref_main_title);
                actionBar.setTitle(getPreferenceScreen().getTitle());
            }

            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            prefs.registerOnSharedPreferenceChangeListener(this);

            Context ctx = activity.getApplicationContext();
            String storagePath = ctx.getFilesDir().getAbsolutePath() +
                    File.separator + "RefSys.csl";
            this.refSystems = new RefSystems();
            this.refSystems.load(storagePath);
            this.systemNames = this.refSystems.getSystemNamesList();

            Resources resource = getResources();
            this.allCountriesLabel = resource.getString(R.string.pobj_trans_country_filter_all);
            // The "all" label is inserted at index 0 so it shows first. Entries and values are the
            // same strings, so the stored filter is either a country name or that label.
            ArrayList<String> countriesArray = new ArrayList(this.refSystems.getSystemCountryList());
            countriesArray.add(0, this.allCountriesLabel);
            this.countryEntries = countriesArray.toArray(new String[] {});

            ListPreference prefCountries = (ListPreference) findPreference(getString(R.string.pkey_trans_country_filter));
            if (null != prefCountries) {
                prefCountries.setEntries(this.countryEntries);
                prefCountries.setEntryValues(this.countryEntries);
            }

            // Replays both handlers so the system list and the checkbox match the stored values
            // when the screen opens.
            onSharedPreferenceChanged(prefs, getString(R.string.pkey_trans_country_filter));
            onSharedPreferenceChanged(prefs, getString(R.string.pkey_trans_rtcm_fixmode));

            // The launching intent can carry fragment arguments with the antenna flag set to true.
            // In that case the antenna-height entry is located in the root adapter and a click on
            // it is simulated, which opens that entry at once. ":android:show_fragment_args" is
            // the extras key that PreferenceActivity uses for fragment arguments.
            boolean openAntennaGroup = false;
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Bundle fragArgs = extras.getBundle(":android:show_fragment_args");
                    if (fragArgs != null) {
                        openAntennaGroup = fragArgs.getBoolean(getString(R.string.frag_gps_antenna), false);
                    }
                }
            }
            if (openAntennaGroup) {
                PreferenceScreen pref_screen = getPreferenceScreen();
                ListAdapter prefAdapter = pref_screen.getRootAdapter();
                Preference antPref = findPreference(getString(R.string.pkey_trans_ant_z));
                // The loop does not stop at a match; with one matching item, one click is made.
                for (int i = 0; i < prefAdapter.getCount(); i++) {
                    if (prefAdapter.getItem(i).equals(antPref)) {
                        getPreferenceScreen().onItemClick(null, null, i, 0);
                    }
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_transform);

            registerPreference(findPreference(getString(R.string.pkey_trans_rtcm_fixmode)));
            registerPreference(findPreference(getString(R.string.pkey_trans_sys)));
            registerPreference(findPreference(getString(R.string.pkey_trans_ant_z)));
            registerPreference(findPreference(getString(R.string.pkey_trans_loc_x)));
            registerPreference(findPreference(getString(R.string.pkey_trans_loc_y)));
            registerPreference(findPreference(getString(R.string.pkey_trans_loc_z)));
            registerPreference(findPreference(getString(R.string.pkey_trans_country_filter)));
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals(getString(R.string.pkey_trans_country_filter))) {
                // An empty or missing filter means all countries. Example: the "all" label selects
                // the full systemNames list; a country name selects getSystemNamesOfCountry for
                // that country. Entries and values are the same, so the stored system is its name.
                String selectedCountry = prefs.getString(key, allCountriesLabel);
                if (null == selectedCountry || selectedCountry.isEmpty()) {
                    selectedCountry = allCountriesLabel;
                }
                MainLogger.logInfo("onCountrySelected: " + selectedCountry);
                ListPreference prefSystems = (ListPreference) findPreference(getString(R.string.pkey_trans_sys));
                if (null != prefSystems) {
                    List<String> systemNames = 0 == selectedCountry.compareTo(this.allCountriesLabel) ?
                            this.systemNames :
                            this.refSystems.getSystemNamesOfCountry(selectedCountry);

                    String[] systemNamesArray = systemNames.toArray(new String[0]);
                    prefSystems.setEntries(systemNamesArray);
                    prefSystems.setEntryValues(systemNamesArray);
                }
            } else if (key.equals(getString(R.string.pkey_trans_rtcm_fixmode))) {
                String cbKey = getString(R.string.pkey_trans_sys_use);
                CheckBoxPreference preference = (CheckBoxPreference) findPreference(cbKey);
                // The fix mode is parsed from its stored string (default "0"), and a non-numeric
                // value throws. Modes 0 and 4 enable the checkbox. Any other mode stores false for
                // it, unchecks it and disables it.
                int fixMode = Integer.parseInt(prefs.getString(key, "0"));
                if ((0 == fixMode) || (4 == fixMode)) {
                    preference.setEnabled(true);
                } else {
                    prefs.edit().putBoolean(cbKey, false).apply();
                    preference.setChecked(false);
                    preference.setEnabled(false);
                }
            }
        }
    }

    /**
     * Debug settings with one entry that shares the log file.
     */
    public static class DebugPref extends SettingsFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ActivityPreference activity = (ActivityPreference) getActivity();
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setTitle(R.string.pref_main_title);
                actionBar.setTitle(getPreferenceScreen().getTitle());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_debug);

            Preference emailPref = findPreference(getString(R.string.pkey_debug_mail_log));
            emailPref.setOnPreferenceClickListener(this);
        }

        @Override
        public void onDestroy() {
            Preference emailPref = findPreference(getString(R.string.pkey_debug_mail_log));
            emailPref.setOnPreferenceClickListener(null);
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceClick(Preference pref){
            String key = pref.getKey();
            if (key.equals(getString(R.string.pkey_debug_mail_log))) {
                mailDebugLog();
                return true;
            }

            return false;
        }

        /**
         * The log file is exposed through the app's FileProvider authority. If getUriForFile
         * fails, the exception is logged and nothing is sent. The chooser lists apps that accept
         * the given e-mail MIME type.
         */
        private void mailDebugLog() {
            Uri uri = null;
            try {
                uri = FileProvider.getUriForFile(getActivity(),
                        "de.eltarix.gnsscommander.provider",
                        MainLogger.getLogFile());
            } catch (Exception ex) {
                MainLogger.logException(ex);
            }
            if (null != uri) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("vnd.android.cursor.dir/email");

                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " +
                        getString(R.string.pgrp_debug_log));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.pobj_debug_mail_log)));
            }
        }
    }

    /**
     * NTRIP caster settings. Named configurations live in a JSONArray inside ConfigStore, saved as
     * a string under pkey_gprs_cfg_user_data. The list preference pkey_gprs_cfg selects one, and
     * edits to host, port, mount, user and password are written back into the selected entry.
     * Long-pressing the list entry deletes the selected configuration after confirmation.
     */
    public static class NtripPref extends SettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemLongClickListener {

        /**
         * Each entry is a JSON object with "cfg" as its name and a "type": 1 for imported lines, 2
         * for entries added or converted here. It may also hold host, port, mount, user and pwd
         * strings. configs is null until loadConfigs runs from onActivityCreated, and the other
         * methods rely on it.
         */
        private class ConfigStore {
            private JSONArray configs = null;

            ConfigStore() {
            }

            /**
             * With no entries, the default list from ptit_gprs_cfg_list is offered instead. A
             * JSONException stops the loop and leaves the remaining names null.
             */
            private CharSequence[] getConfigNames() {
                int count = configs.length();
                if (0 == count) {
                    return getResources().getStringArray(R.array.ptit_gprs_cfg_list);
                }

                CharSequence[] cfgNames = new CharSequence[count];

                try {
                    for (int i = 0; i < count; i++)
                        cfgNames[i] = configs.getJSONObject(i).optString("cfg");
                } catch (JSONException ex) {
                    MainLogger.logException(ex);
                }
                return cfgNames;
            }

            /**
             * Entries and values are both the configuration names. With a selection and at least
             * one entry, that name becomes the value and the summary. Otherwise the default
             * summary text is written as the stored selection; this fires
             * onSharedPreferenceChanged, and showConfig then finds no entry and fills the fields
             * with their default summaries.
             */
            private void refreshConfigList(SharedPreferences prefs, String selectCfg) {
                String pkey = getString(R.string.pkey_gprs_cfg);
                ListPreference pref = (ListPreference) findPreference(pkey);
                CharSequence[] cfgNames = getConfigNames();
                pref.setEntries(cfgNames);
                pref.setEntryValues(cfgNames);

                if ((null != selectCfg) && (configs.length() > 0)) {
                    pref.setValue(selectCfg);
                    pref.setSummary(selectCfg);
                } else {
                    prefs.edit().putString(pkey, getString(R.string.pobj_gprs_cfg_sum)).apply();
                    updateSummary(pref);
                }
            }

            /**
             * Linear search on "cfg" that returns the first match. It returns null for an empty
             * name, when nothing matches, or on a JSON error.
             */
            JSONObject findConfig(String name) {
                JSONObject config = null;
                try {
                    if (!TextUtils.isEmpty(name)) {
                        int count = configs.length();
                        for (int i = 0; i < count; i++) {
                            config = configs.getJSONObject(i);
                            if (name.equals(config.optString("cfg"))) {
                                break;
                            }
                            config = null;
                        }
                    }
                } catch (JSONException ex) {
                    MainLogger.logException(ex);
                }
                return config;
            }

            /**
             * Parses the stored array and converts old entries that lack "type". An old entry with
             * both user and pwd becomes a type 2 entry; one lacking either is dropped. Converted
             * entries come first, followed by the typed ones in their old order; [B typed, A old],
             * for example, becomes [A, B]. The selection survives only if it names a typed or
             * converted entry. The converted array stays in memory until the next method that
             * stores configs writes it.
             */
            void loadConfigs(SharedPreferences prefs) {

                try {
                    String storageKey = getString(R.string.pkey_gprs_cfg_user_data);
                    String selectKey = getString(R.string.pkey_gprs_cfg);
                    String config = prefs.getString(storageKey, null);
                    String selected = prefs.getString(selectKey, null);
                    String selCfgName = null;
                    if (null == config) {
                        configs = new JSONArray();
                    } else {
                        configs = new JSONArray(config);
                        int count = configs.length();
                        boolean needConversion = false;
                        boolean selectionValid = false;
                        JSONArray converted = null;
                        for (int i = 0; i < count; i++) {
                            JSONObject cfg = configs.getJSONObject(i);
                            String cfgName = cfg.optString("cfg");
                            if (cfg.has("type")) {
                                if (cfgName.equals(selected)) {
                                    selectionValid = true;
                                }
                            } else {
                                // Old type of configs, that are just stored with user and pwd.
                                String cfgUser = cfg.optString("user");
                                String cfgPwd = cfg.optString("pwd");
                                if (!TextUtils.isEmpty(cfgUser) && !TextUtils.isEmpty(cfgPwd)) {
                                    if (cfgName.equals(selected)) {
                                        selectionValid = true;
                                    }

                                    if (null == converted) {
                                        converted = new JSONArray();
                                    }
                                    // Convert the old entry into a typed one.
                                    JSONObject newCfg = new JSONObject();
                                    newCfg.put("cfg", cfgName);
                                    newCfg.put("type", 2);
                                    newCfg.put("host", cfg.optString("host"));
                                    newCfg.put("port", cfg.optString("port"));
                                    newCfg.put("mount", cfg.optString("mount"));
                                    newCfg.put("user", cfgUser);
                                    newCfg.put("pwd", cfgPwd);
                                    converted.put(newCfg);
                                }
                                needConversion = true;
                            }
                        }

                        if (needConversion) {
                            if (null == converted) {
                                converted = new JSONArray();
                            }

                            // Take over all entries that already have a type.
                            count = configs.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject cfg = configs.getJSONObject(i);
                                // Does the entry have a JSON property "type"?
                                if (cfg.has("type")) {
                                    converted.put(cfg);
                                }
                            }
                            configs = converted;
                        }
                        selCfgName = selectionValid ? selected : null;
                    }
                    refreshConfigList(prefs, selCfgName);
                } catch (JSONException ex) {
                    MainLogger.logException(ex);
                }
            }


            /**
             * An empty name is rejected silently and a duplicate name with a toast. The new type 2
             * entry carries only its name; it goes in front, is stored and is selected.
             */
            void addConfig(SharedPreferences prefs, String name) {
                boolean emptyName = TextUtils.isEmpty(name);
                if (emptyName || (null != findConfig(name))) {
                    if (!emptyName) {
                        String msg = getString(R.string.msg_cfg_already_used) + name;
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                try {
                    JSONObject newCfg = new JSONObject();
                    newCfg.put("cfg", name);
                    newCfg.put("type", 2);
                    // put(0, ..) would replace the first configuration: the new one goes in front of the others
                    JSONArray added = new JSONArray().put(newCfg);
                    for (int i = 0; i < configs.length(); i++)
                        added.put(configs.get(i));
                    configs = added;

                    String storageKey = getString(R.string.pkey_gprs_cfg_user_data);
                    prefs.edit().putString(storageKey, configs.toString()).apply();
                    refreshConfigList(prefs, name);
                } catch (JSONException ex) {
                    MainLogger.logException(ex);
                }
            }

            /**
             * Copies one field of the named configuration from the preference with the same key.
             * Keys other than host, port, mount, user and pwd change nothing and store nothing.
             * findConfig returns the object held inside configs, so configs.toString() already
             * includes the change.
             */
            void updateConfigField(SharedPreferences prefs, String cfgName, String fieldName) {
                try {
                    JSONObject cfg = findConfig(cfgName);
                    if (null == cfg) {
                        return;
                    }

                    boolean update = true;
                    if (fieldName.equals(getString(R.string.pkey_gprs_svr_host))) {
                        cfg.put("host", prefs.getString(fieldName, ""));
                    } else if (fieldName.equals(getString(R.string.pkey_gprs_svr_port))) {
                        cfg.put("port", prefs.getString(fieldName, ""));
                    } else if (fieldName.equals(getString(R.string.pkey_gprs_svr_mount))) {
                        cfg.put("mount", prefs.getString(fieldName, ""));
                    } else if (fieldName.equals(getString(R.string.pkey_gprs_cfg_user))) {
                        cfg.put("user", prefs.getString(fieldName, ""));
                    } else if (fieldName.equals(getString(R.string.pkey_gprs_cfg_pwd))) {
                        cfg.put("pwd", prefs.getString(fieldName, ""));
                    } else {
                        update = false;
                    }

                    if (update) {
                        String storageKey = getString(R.string.pkey_gprs_cfg_user_data);
                        prefs.edit().putString(storageKey, configs.toString()).apply();
                    }

                } catch (JSONException ex) {
                    MainLogger.logException(ex);
                }
            }

            /**
             * Imports one caster from lines giving name, host and port. Example:
             * "Caster1\nhost\n2101" gives a type 1 entry named Caster1. Fewer than three lines
             * only logs the text, lines after the third are ignored, and an existing name just
             * shows that entry. New entries are appended at the end, unlike addConfig, then stored
             * and selected.
             */
            void importConfigLines(SharedPreferences prefs, String text) {
                if (!TextUtils.isEmpty(text)) {
                    try {
                        final String[] lines = text.split("\n");
                        // config name, host and port are expected in this order
                        if (lines.length < 3) {
                            MainLogger.logInfo(text);
                            return;
                        }
                        if (null != findConfig(lines[0])) {
                            // config already exists: just show it
                            showConfig(lines[0]);
                            return;
                        }

                        JSONObject newObj = new JSONObject();
                        newObj.put("type", 1);
                        newObj.put("cfg", lines[0]);
                        newObj.put("host", lines[1]);
                        newObj.put("port", lines[2]);
                        configs.put(newObj);

                        String storageKey = getString(R.string.pkey_gprs_cfg_user_data);
                        prefs.edit().putString(storageKey, configs.toString()).apply();

                        refreshConfigList(prefs, lines[0]);
                    } catch (JSONException ex) {
                        MainLogger.logException(ex);
                    }
                }
            }

            /**
             * Drops every entry with that name, stores the rest and selects the first remaining
             * entry, or none when the list is empty. An empty name changes nothing.
             */
            void removeConfig(SharedPreferences prefs, String name) {
                try {
                    if (!TextUtils.isEmpty(name)) {
                        JSONArray coll = new JSONArray();
                        int count = configs.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject config = configs.getJSONObject(i);
                            if (!name.equals(config.optString("cfg"))) {
                                coll.put(config);
                            }
                        }
                        configs = coll;
                        String key = getString(R.string.pkey_gprs_cfg_user_data);
                        prefs.edit().putString(key, configs.toString()).apply();
                        String selectCfg = configs.length() > 0 ? configs.getJSONObject(0).optString("cfg") : null;
                        refreshConfigList(prefs, selectCfg);
                    }

                } catch (JSONException ex) {
                    MainLogger.logException(ex);
                }
            }
        }

        private ConfigStore configStore = null;

        /**
         * One listener serves both buttons. Only the positive button removes the entry; the entry
         * removed is the list preference's current value.
         */
        private void confirmDeleteConfig(final ListPreference pref) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        configStore.removeConfig(pref.getSharedPreferences(), pref.getValue());
                    }
                    dialog.cancel();
                }
            };

            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(pref.getContext());
            dialogBuilder.setTitle(getString(R.string.pgrp_gprs_cfg));
            dialogBuilder.setMessage(getString(R.string.pobj_gprs_cfg_delete));
            dialogBuilder.setPositiveButton(R.string.cmn_yes, onClickListener);
            dialogBuilder.setNegativeButton(R.string.cmn_no, onClickListener);

            dialogBuilder.show();
        }

        /**
         * Fills the five edit fields from the named entry. Empty or missing values fall back to
         * each field's default summary text, except the password: it stays empty and always shows
         * a masked summary. An unknown name leaves every field at its default.
         */
        private void showConfig(String cfgName) {
            String host = getString(R.string.pobj_gprs_svr_host_sum);
            String port = getString(R.string.pobj_gprs_svr_port_sum);
            String mount = getString(R.string.pobj_gprs_svr_mount_sum);
            String user = getString(R.string.pobj_gprs_cfg_user_sum);
            String pwd = "";

            JSONObject cfg = configStore.findConfig(cfgName);
            if (null != cfg) {
                String defValue = host;
                host = cfg.optString("host");
                host = host.length() != 0 ? host : defValue;

                defValue = mount;
                mount = cfg.optString("mount");
                mount = mount.length() != 0 ? mount : defValue;

                defValue = port;
                port = cfg.optString("port");
                port = port.length() != 0 ? port : defValue;

                defValue = user;
                user = cfg.optString("user");
                user = user.length() != 0 ? user : defValue;

                pwd = cfg.optString("pwd");
            }

            EditTextPreference pref = (EditTextPreference) findPreference(getString(R.string.pkey_gprs_svr_host));
            if (null != pref) {
                pref.setText(host);
                pref.setSummary(host);
            }

            pref = (EditTextPreference) findPreference(getString(R.string.pkey_gprs_svr_port));
            if (null != pref) {
                pref.setText(port);
                pref.setSummary(port);
            }

            pref = (EditTextPreference) findPreference(getString(R.string.pkey_gprs_svr_mount));
            if (null != pref) {
                pref.setText(mount);
                pref.setSummary(mount);
            }

            pref = (EditTextPreference) findPreference(getString(R.string.pkey_gprs_cfg_user));
            if (null != pref) {
                pref.setText(user);
                pref.setSummary(user);
            }

            pref = (EditTextPreference) findPreference(getString(R.string.pkey_gprs_cfg_pwd));
            if (null != pref) {
                pref.setText(pwd);
                pref.setSummary("******");
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ActivityPreference activity = (ActivityPreference) getActivity();
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setTitle(R.string.pref_main_title);
                actionBar.setTitle(getPreferenceScreen().getTitle());
            }
            // The listener is registered before the store is created and loaded. Writes made
            // during loading, such as the default selection from refreshConfigList, therefore
            // already reach onSharedPreferenceChanged, and configStore is assigned before
            // loadConfigs so showConfig can use it.
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            prefs.registerOnSharedPreferenceChangeListener(this);

            this.configStore = new ConfigStore();
            this.configStore.loadConfigs(prefs);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_ntrip);

            registerPreference(findPreference(getString(R.string.pkey_gprs_cfg)));
            registerPreference(findPreference(getString(R.string.pkey_gprs_cfg_user)));
            registerPreference(findPreference(getString(R.string.pkey_gprs_cfg_pwd)));
            registerPreference(findPreference(getString(R.string.pkey_gprs_svr_host)));
            registerPreference(findPreference(getString(R.string.pkey_gprs_svr_port)));
            registerPreference(findPreference(getString(R.string.pkey_gprs_svr_mount)));
            registerPreference(findPreference(getString(R.string.pkey_gprs_con_time)));
            registerPreference(findPreference(getString(R.string.pkey_gprs_stop_fix)));
            registerPreference(findPreference(getString(R.string.pkey_gprs_con_dist)));
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                // The long-click listener goes on the fragment's list view, because a Preference
                // has no long-click callback of its own.
                ListView lv = (ListView) view.findViewById(android.R.id.list);
                lv.setLongClickable(true);
                lv.setOnItemLongClickListener(this);
            }
            return view;
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView) parent;
            ListAdapter adapter = listView.getAdapter();
            // The adapter's items are the Preference objects themselves, so the selection list is
            // recognised by its type and key.
            Object item = adapter.getItem(position);
            if (item instanceof ListPreference) {
                ListPreference pref = (ListPreference) item;
                if (pref.getKey().equals(getString(R.string.pkey_gprs_cfg))) {
                    confirmDeleteConfig(pref);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals(getString(R.string.pkey_gprs_cfg))) {
                String cfgName = prefs.getString(key, "");
                showConfig(cfgName);
            } else if (key.equals(getString(R.string.pkey_gprs_cfg_new))) {
                String name = prefs.getString(key, "");
                this.configStore.addConfig(prefs, name);
            } else if (key.equals(getString(R.string.pkey_gprs_cfg_casters))) {
                String castersText = prefs.getString(key, "");
                this.configStore.importConfigLines(prefs, castersText);
            } else {
                // Every other key, including ones the store ignores such as the connection time,
                // reaches updateConfigField with the currently selected name.
                String cfgName = prefs.getString(getString(R.string.pkey_gprs_cfg), "");
                this.configStore.updateConfigField(prefs, cfgName, key);
            }
        }
    }


}
