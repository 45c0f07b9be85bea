package de.eltarix.GNSSCommander.Pref;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.OpenableColumns;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import de.eltarix.GNSSCommander.App.ActivityMainApp;
import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Main.MainApplication;
import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.GNSSCommander.SerialDevice;
import de.eltarix.gnsscommander.R;
import de.eltarix.stubs.ConfigServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityPreferenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<ActivityMainApp> main;
    private Intent settingsIntent;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a process has one storage root, each test here its own: the provider's cached roots are dropped
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
        MainLogger.closeLog();
    }

    /** Opens the settings from the main screen's drawer and the given header, as the user does. */
    private ActivityPreference openSettings(int header) {
        ActivityMainApp activity = main.get();
        NavigationView nav = activity.findViewById(R.id.main_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.mnu_nav_settings));
        settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        main.pause().stop();
        ActivityPreference settings = AppHost.launch(Robolectric.buildActivity(ActivityPreference.class, settingsIntent)).get();
        settings.getListView().performItemClick(null, header, 0);
        AppHost.idle();
        return settings;
    }

    /** Back from the settings: the main screen gets their result and applies them. */
    private void backToMain() {
        main.restart();
        shadowOf(main.get()).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        AppHost.deliverStarts();
        main.resume();
        AppHost.idle();
    }

    private static PreferenceFragment fragment(Activity activity) {
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment)
                return (PreferenceFragment) f;
        throw new AssertionError("no preference fragment");
    }

    /** Clicks the preference in the screen's list, as a tap does. */
    private static void click(Activity activity, String key) {
        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        Preference pref = screen.findPreference(key);
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == pref) {
                screen.onItemClick(null, null, i, 0);
                AppHost.idle();
                return;
            }
        throw new AssertionError("no preference " + key);
    }

    /** Types the text into the preference's dialog and confirms it. */
    private static void enter(Activity activity, String key, String text) {
        click(activity, key);
        ((EditTextPreference) fragment(activity).findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Picks the value in the list preference's dialog. */
    private static void choose(Activity activity, String key, String value) {
        click(activity, key);
        ListPreference list = (ListPreference) fragment(activity).findPreference(key);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(list.findIndexOfValue(value));
        AppHost.idle();
    }

    private static String summary(Activity activity, String key) {
        return String.valueOf(fragment(activity).findPreference(key).getSummary());
    }

    /** The device screen that the GPS input screen opened, and its result back to it when closed. */
    private static <T extends Activity> ActivityController<T> moreScreen(Activity gpsIo, Class<T> screen) {
        Intent started = shadowOf(gpsIo).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    private static void close(Activity gpsIo, ActivityController<?> screen) {
        screen.get().finish();
        screen.pause().stop().destroy();
        shadowOf(gpsIo).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        AppHost.idle();
    }

    /** The stream of the ACTION_SEND that the chooser started by the activity offers. */
    private static Uri sharedStream(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.eltarix.gnsscommander.provider", uri.getAuthority());
        return uri;
    }

    /** The shared file as the provider names it (OpenableColumns), read from the app data directory. */
    private File sharedFile(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            File file = new File(MainApplication.getAppDataDir(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            return file;
        }
    }

    private String read(Uri uri) throws IOException {
        return new String(Files.readAllBytes(sharedFile(uri).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportThenImportRestoresEverySettingAndInvalidFileIsRefused() throws Exception {
        SharedPreferences.Editor edit = prefs.edit();
        String[][] strings = {{"pkey_gpsin_read", "4"}, {"pkey_gpsin_usb_baud", "9600"},
                {"pkey_gpsin_serial_baud", "38400"}, {"pkey_gpsin_more_bt", "GNSS\n00:11:22:33:44:55"},
                {"pkey_gpsmock_height", "2"}, {"pkey_trans_sys", "ETRS89 UTM32"}, {"pkey_trans_loc_x", "1.5"},
                {"pkey_trans_loc_y", "-2.25"}, {"pkey_trans_loc_z", "3.125"}, {"pkey_trans_ant_z", "1.8"},
                {"pkey_gprs_svr_host", "caster.local"}, {"pkey_gprs_svr_port", "2101"},
                {"pkey_gprs_svr_mount", "MOUNT1"}, {"pkey_gprs_cfg_user", "user"}, {"pkey_gprs_cfg_pwd", "päss"},
                {"pkey_gprs_con_time", "30"}, {"pkey_gprs_stop_fix", "10"}, {"pkey_gprs_con_dist", "500"},
                {"pkey_trans_rtcm_fixmode", "2"}, {"pkey_gpsrmc_velo_unit", "1"}, {"pkey_gpspos_wgs84_unit", "0"},
                {"pkey_gpspos_local_unit", "1"}, {"pkey_config_startup", "$PSTART,1"},
                {"pkey_warn_ringtone", "content://media/ring/1"}, {"pkey_warn_boundary", "50"},
                {"pkey_trans_country_filter", "Germany"}, {"pkey_gprs_cfg", "Base"},
                {"pkey_gprs_cfg_user_data", "[{\"cfg\":\"Base\",\"type\":2}]"}, {"pkey_gprs_cfg_casters", "a\nb\nc"}};
        for (String[] s : strings)
            edit.putString(s[0], s[1]);
        String[] flipped = {"pkey_gpsin_usb_fwd_rtcm", "pkey_gpsin_bt_fwd_rtcm", "pkey_gpsin_serial_fwd_rtcm",
                "pkey_gpsmock_use", "pkey_debug_log", "pkey_gpsout_file_save", "pkey_trans_sys_use",
                "pkey_trans_loc_use", "pkey_gprs_con_time_use", "pkey_gprs_stop_fix_use", "pkey_gprs_con_dist_use",
                "pkey_gprs_con_auto_use", "pkey_config_all", "pkey_display_stayawake", "pkey_warn_status",
                "pkey_warn_accuracy"};
        for (String key : flipped)
            edit.putBoolean(key, true);
        edit.putBoolean("pkey_gpsout_add_ts", false).commit();
        main = AppHost.launch(ActivityMainApp.class);

        ActivityPreference general = openSettings(0);
        click(general, "pkey_export_prefs");
        String exported = read(sharedStream(general));
        JSONObject json = new JSONObject(exported);
        for (String[] s : strings)
            assertTrue(s[0], json.has(s[0]));

        // other settings, then the saved file from Downloads brings the exported ones back
        general.finish();
        prefs.edit().clear().commit();
        backToMain();
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "gnss-prefs.json");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), exported.getBytes(StandardCharsets.UTF_8));
        general = openSettings(0);
        click(general, "pkey_import_prefs");
        assertTrue(general.isFinishing());
        assertFalse(download.exists());
        backToMain();
        general = openSettings(0);
        click(general, "pkey_export_prefs");
        assertEquals(json.toString(2), new JSONObject(read(sharedStream(general))).toString(2));

        Files.write(download.toPath(), "gnss settings".getBytes(StandardCharsets.UTF_8));
        click(general, "pkey_import_prefs");
        assertEquals(app.getString(R.string.msg_prefs_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(general.isFinishing());
        assertTrue(download.exists());
    }

    /** Over HTTPS with the JVM's own TLS: Robolectric's Conscrypt provider breaks the JVM's TLS classes. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void syncReplacesRefSysWithTheServedNewerCopy() throws Exception {
        main = AppHost.launch(ActivityMainApp.class);
        File refSys = new File(app.getFilesDir(), "RefSys.csl");
        File served = new File(Files.createTempDirectory("config").toFile(), "RefSys.csl");
        String newer = new String(Files.readAllBytes(refSys.toPath()), StandardCharsets.UTF_8)
                + "ETRS89 / UTM zone 31N;Germany;6378137;298.257222101;0;0;0;0;0;0;0;3;0;0.9996;500000;0\n";
        Files.write(served.toPath(), newer.getBytes(StandardCharsets.UTF_8));
        String host = System.getProperty("https.proxyHost"), port = System.getProperty("https.proxyPort");
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (ConfigServer server = new ConfigServer("https://gnss-config.example/gnss_2501.zip", served)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
            HttpsURLConnection.setDefaultSSLSocketFactory(server.getClientSocketFactory());
            ActivityPreference general = openSettings(0);
            click(general, "pkey_sync_files");
            AppHost.waitFor("sync", 10000, () -> prefs.getLong("pkey_sync_files", 0) > 0);
            general.finish();
        } finally {
            restore("https.proxyHost", host);
            restore("https.proxyPort", port);
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        }
        backToMain();
        assertEquals(newer, new String(Files.readAllBytes(refSys.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(MainApplication.getAppDataDir(), "RefSys.csl").exists());
    }

    private static void restore(String property, String value) {
        if (value == null)
            System.clearProperty(property);
        else
            System.setProperty(property, value);
    }

    @Test
    public void sharingStartsAChooserWithTheNewestRawLogAndTheDebugLog() throws Exception {
        File dir = MainApplication.getAppDataDir();
        dir.mkdirs();
        File old = new File(dir, "gnss-rawdata.nmea");
        Files.write(old.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        old.setLastModified(System.currentTimeMillis() - 3600_000);
        prefs.edit().putBoolean("pkey_gpsout_file_save", true).putBoolean("pkey_debug_log", true).commit();
        main = AppHost.launch(ActivityMainApp.class);
        AppHost.waitFor("raw log", 10000, () -> {
            File[] logs = dir.listFiles((d, name) -> name.startsWith("gnss-rawdata-"));
            return logs.length == 1 && logs[0].length() > 0;
        });

        ActivityPreference gpsIo = openSettings(1);
        click(gpsIo, "pkey_gpsout_mail_log");
        Uri raw = sharedStream(gpsIo);
        assertTrue(raw.toString(), raw.getLastPathSegment().startsWith("gnss-rawdata-"));
        assertTrue(read(raw).contains("GGA,"));
        gpsIo.finish();

        ActivityPreference debug = openSettings(6);
        click(debug, "pkey_debug_mail_log");
        File log = sharedFile(sharedStream(debug));
        assertEquals(MainLogger.getLogFile(), log);
        assertTrue(log.length() > 0);
    }

    @Test
    public void ntripConfigurationsAreAddedSelectedAndDeletedByLongPress() {
        main = AppHost.launch(ActivityMainApp.class);
        ActivityPreference ntrip = openSettings(2);
        enter(ntrip, "pkey_gprs_cfg_new", "Office");
        enter(ntrip, "pkey_gprs_svr_host", "office.example");
        enter(ntrip, "pkey_gprs_cfg_new", "Field");
        enter(ntrip, "pkey_gprs_svr_host", "field.example");
        ListPreference cfg = (ListPreference) fragment(ntrip).findPreference("pkey_gprs_cfg");
        assertEquals("Field", cfg.getValue());
        assertEquals(2, cfg.getEntries().length);
        enter(ntrip, "pkey_gprs_cfg_new", "Office");
        assertEquals("This name is already in use: Office", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cfg.getEntries().length);

        choose(ntrip, "pkey_gprs_cfg", "Office");
        assertEquals("Office", cfg.getValue());
        assertEquals("office.example", prefs.getString("pkey_gprs_svr_host", null));

        ListView list = fragment(ntrip).getView().findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == cfg)
                assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertArrayEquals(new CharSequence[]{"Field"}, cfg.getEntries());
        assertEquals("Field", cfg.getValue());
        assertEquals("field.example", prefs.getString("pkey_gprs_svr_host", null));
    }

    /** Needs flock /tmp/serial.lock: the serial source reads the stand-in device at /dev/ttyHSL3. */
    @Test
    public void inputSourceDeviceSettingsAndUnitsReachTheReaderAndTheStatusTab() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice mouse = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(mouse).setName("GNSS Mouse");
        shadowOf(adapter).setBondedDevices(Collections.singleton(mouse));
        main = AppHost.launch(ActivityMainApp.class);
        try (SerialDevice device = new SerialDevice()) {
            ActivityPreference gpsIo = openSettings(1);
            choose(gpsIo, "pkey_gpsin_read", "4");
            ActivityController<ActivityPrefBluetooth> bt = moreScreen(gpsIo, ActivityPrefBluetooth.class);
            choose(bt.get(), "pkey_gpsin_bt_paired", "GNSS Mouse\n00:11:22:33:44:55");
            close(gpsIo, bt);
            assertEquals("GNSS Mouse\n00:11:22:33:44:55", summary(gpsIo, "pkey_gpsin_more"));

            choose(gpsIo, "pkey_gpsrmc_velo_unit", "1");
            choose(gpsIo, "pkey_gpsin_read", "5");
            close(gpsIo, moreScreen(gpsIo, ActivityPrefSerial.class));
            gpsIo.finish();
            backToMain();
            // 10 knots
            String rmc = SerialDevice.nmea("GPRMC,120000.00,A,4807.038,N,01131.000,E,10.0,84.4,230394,,,A");
            TextView speed = main.get().findViewById(R.id.info_gps_velocity);
            AppHost.waitFor("speed in mph", 8000, () -> {
                try {
                    device.write(rmc);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return "11.5 mph".equals(speed.getText().toString());
            });
            assertTrue(portSettings().contains("speed 115200 baud"));
            assertEquals("Serial port - /dev/ttyHSL3",
                    ((TextView) main.get().findViewById(R.id.info_gps_source)).getText().toString());

            // only the baud rate changes: the reader opens the port again with it
            gpsIo = openSettings(1);
            click(gpsIo, "pkey_gpsin_more");
            ActivityController<ActivityPrefSerial> serial = moreScreen(gpsIo, ActivityPrefSerial.class);
            choose(serial.get(), "pkey_gpsin_serial_baud", "9600");
            close(gpsIo, serial);
            assertEquals("/dev/ttyHSL3\n9600", summary(gpsIo, "pkey_gpsin_more"));
            gpsIo.finish();
            backToMain();
            AppHost.waitFor("9600 baud", 5000, () -> portSettings().contains("speed 9600 baud"));
        }
    }

    /** The port's settings as stty shows them: those the reader set. */
    private static String portSettings() {
        try {
            Process stty = new ProcessBuilder("stty", "-F", SerialDevice.PORT).redirectErrorStream(true).start();
            return new String(stty.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void displayOptionsKeepTheScreenOnAndCloseAUsbAttachLaunch() {
        main = AppHost.launch(ActivityMainApp.class);
        assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(launchedByUsbAttach().isFinishing());
        ActivityPreference general = openSettings(0);
        click(general, "pkey_display_stayawake");
        click(general, "pkey_display_autousb");
        general.finish();
        backToMain();
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(launchedByUsbAttach().isFinishing());
    }

    private static Activity launchedByUsbAttach() {
        return Robolectric.buildActivity(ActivityMainApp.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).create().get();
    }
}
