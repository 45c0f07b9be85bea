package de.eltarix.GNSSCommander.App;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.SerialDevice;
import de.eltarix.GNSSCommander.Main.MainApplication;
import de.eltarix.GNSSCommander.Pref.ActivityPreference;
import de.eltarix.coreapk.JniBase;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.gnsscommander.R;
import de.eltarix.stubs.NtripCaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferenceSystemTest {
    // Flinders Peak, GDA94 37°57'03.7203"S 144°25'29.5244"E: the worked example of the GDA Technical Manual (ICSM)
    // publishes MGA zone 55 E 273741.297, N 5796489.777. Ellipsoidal height 318.100 + 33.900 = 352.000 m.
    private static final String FLINDERS = "3757.062005,S,14425.49207333,E,%d,12,0.7,318.100,M,33.900,M,,";
    // Schwanstetten (Bavarian survey's reference point), ETRS89 49°17'46.3427"N 11°06'50.7703"E, h 386.04 m
    private static final String SCHWANSTETTEN = "4917.7723783,N,01106.8461717,E,4,12,0.7,339.500,M,46.540,M,,";

    private ActivityController<ActivityMainApp> main;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void publishedPointChosenInTransformSettingsShowsItsPublishedGrid() throws IOException {
        start(String.format(FLINDERS, 4));
        transformSettings(s -> choose(s, "Australia", "GDA94 / MGA zone 55"));
        waitForGrid("5796489.777 m", "273741.297 m", "352.000 m");
        assertEquals("GDA94 / MGA zone 55", text(R.id.info_gps_projection));
    }

    @Test
    public void antennaHeightAndLocalOffsetMoveTheResult() throws IOException {
        start(String.format(FLINDERS, 4));
        transformSettings(s -> {
            choose(s, "Australia", "GDA94 / MGA zone 55");
            ((EditTextPreference) pref(s, R.string.pkey_trans_ant_z)).setText("2.0");
            ((CheckBoxPreference) pref(s, R.string.pkey_trans_loc_use)).setChecked(true);
            ((EditTextPreference) pref(s, R.string.pkey_trans_loc_x)).setText("10");
            ((EditTextPreference) pref(s, R.string.pkey_trans_loc_y)).setText("-20");
            ((EditTextPreference) pref(s, R.string.pkey_trans_loc_z)).setText("0.5");
        });
        // north + 10, east - 20, height - 2.0 (antenna) + 0.5
        waitForGrid("5796499.777 m", "273721.297 m", "350.500 m");
    }

    @Test
    public void withoutFixTheTabShowsBadGpsQuality() throws IOException {
        start(String.format(FLINDERS, 0));
        transformSettings(s -> choose(s, "Australia", "GDA94 / MGA zone 55"));
        AppHost.waitFor("the projection error", 15000, () -> "BAD_GPS_QUALITY".equals(text(R.id.info_gps_easting)));
        assertEquals("", text(R.id.info_gps_northing));
    }

    @Test
    public void countryFilterListsThatCountrysSystems() throws IOException {
        start(String.format(FLINDERS, 4));
        transformSettings(s -> {
            ListPreference systems = (ListPreference) pref(s, R.string.pkey_trans_sys);
            ((ListPreference) pref(s, R.string.pkey_trans_country_filter)).setValue("Austria");
            assertArrayEquals(new String[]{"MGI / Austria GK M28", "MGI / Austria GK M31", "MGI / Austria GK M34"},
                    systems.getEntryValues());
            ((ListPreference) pref(s, R.string.pkey_trans_country_filter)).setValue("Germany");
            assertEquals(Arrays.asList("DHDN / Gauss-Krueger zone 3", "DHDN / Gauss-Krueger zone 4",
                    "DHDN / Gauss-Krueger zone 5", "ETRS89 / UTM zone 32N", "ETRS89 / UTM zone 33N"),
                    Arrays.asList(systems.getEntries()));
            ((ListPreference) pref(s, R.string.pkey_trans_country_filter)).setValue(s.getString(R.string.pobj_trans_country_filter_all));
            assertEquals(10, systems.getEntries().length);
        });
    }

    @Test
    public void rtcmTransformationMessagesSetTheSystemAndPtlFixMode() throws Exception {
        start(SCHWANSTETTEN);
        transformSettings(s -> ((ListPreference) pref(s, R.string.pkey_trans_rtcm_fixmode)).setValue("1"));   // SYS
        try (NtripCaster caster = new NtripCaster(0, "user", "pwd")) {
            caster.addStream("RTCM31", "RTCM31", "LOCAL", "DEU", 49.3, 11.1, "stand-in");
            NMEABoundService service = AppHost.service.get();
            // the licence gate refuses NTRIP through the public path
            assertFalse(service.loadNtripData("127.0.0.1", (short) caster.getPort(), "RTCM31", "user", "pwd", false));
            assertEquals(0, caster.clients("RTCM31"));
            AppHost.waitFor("the position", 10000, () -> "386.040 m".equals(text(R.id.info_gps_ellips_h)));
            assertEquals("no system yet", "", text(R.id.info_gps_northing));

            // behind the gate: the data server's own connect
            Field server = NMEABoundService.class.getDeclaredField("m_NMEAServer");
            server.setAccessible(true);
            Object dataServer = server.get(service);
            Field ptr = JniBase.class.getDeclaredField("m_PtrNative");
            ptr.setAccessible(true);
            Method connect = dataServer.getClass().getDeclaredMethod("jniLoadNtripData", long.class, String.class,
                    short.class, String.class, String.class, String.class, boolean.class);
            connect.setAccessible(true);
            assertTrue((Boolean) connect.invoke(dataServer, ptr.getLong(dataServer), "127.0.0.1",
                    (short) caster.getPort(), "RTCM31", "user", "pwd", false));
            AppHost.waitFor("the NTRIP client", 10000, () -> caster.clients("RTCM31") == 1);

            // 1021: ETRS89 -> DHDN with the shipped "DHDN / Gauss-Krueger zone 4" set; 1025: its Gauss-Krueger zone
            caster.feed("RTCM31", new Rtcm(1021).text("ETRS89").text("DHDN").put(1, 8).put(0, 10 + 5 + 4 + 2)
                    .put(0, 19 + 20 + 14 + 14).put(-598100, 23).put(-73700, 23).put(-418200, 23)
                    .put(-10100, 32).put(-2250, 32).put(122750, 32).put(-670000, 25)
                    .put(8137000, 24).put(6752314, 25).put(7397155, 24).put(6078963, 25).put(0, 6).frame());
            caster.feed("RTCM31", new Rtcm(1025).put(1, 8).put(1, 6).put(0, 34).put(1090909091L, 35)
                    .put(700000000, 30).put(4500000000L, 36).put(0, 35).frame());

            MainApplication app = (MainApplication) main.get().getApplication();
            AppHost.waitFor("messages 33 and 34", 10000, () -> "NTRIP/RTCM/DHDN".equals(app.gpsState.getRefSysInfo())
                    && "T: -598.100 -73.700 -418.200\nR: -0.20200 -0.04500 2.45500\nS: -6.70000".equals(app.gpsState.getRtcmParams()));
            // the same coordinates as the shipped "DHDN / Gauss-Krueger zone 4" gives for this position
            waitForGrid("5462504.822 m", "4435669.588 m", null);
            assertEquals("NTRIP/RTCM/DHDN", text(R.id.info_gps_projection));
            assertTrue(text(R.id.title_gps_projection), text(R.id.title_gps_projection).endsWith("OnlineTrans SYS"));
        }
    }

    /** The GGA given to the app as its demo file (the file reader replays it once a second), then the main screen. */
    private void start(String ggaFields) throws IOException {
        File home = MainApplication.getAppDataDir();
        assertTrue(home.isDirectory() || home.mkdirs());
        File demo = new File(home, "demo.nmea");
        try (FileOutputStream out = new FileOutputStream(demo)) {
            out.write(SerialDevice.nmea("GPGGA,120000.00," + ggaFields).getBytes(StandardCharsets.US_ASCII));
        }
        // newer than the copy from the assets, so the app takes it
        assertTrue(demo.setLastModified(System.currentTimeMillis() + 3600_000));
        main = AppHost.launch(ActivityMainApp.class);
    }

    /** Opens the Transform settings from the main screen, edits them and returns as the user does. */
    private void transformSettings(Consumer<PreferenceFragment> edit) {
        main.get().openTransformSettings(false);
        Intent started = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        main.pause().stop();
        ActivityController<ActivityPreference> screen = AppHost.launch(Robolectric.buildActivity(ActivityPreference.class, started));
        edit.accept((PreferenceFragment) screen.get().getFragmentManager().getFragments().get(0));
        screen.get().finish();
        screen.pause().stop().destroy();
        // delivered before the service connection of the restarted screen arrives
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, null);
        main.restart();
        AppHost.deliverStarts();
        main.resume();
        AppHost.idle();
    }

    private static void choose(PreferenceFragment s, String country, String system) {
        ((ListPreference) pref(s, R.string.pkey_trans_country_filter)).setValue(country);
        ((ListPreference) pref(s, R.string.pkey_trans_sys)).setValue(system);
        ((CheckBoxPreference) pref(s, R.string.pkey_trans_sys_use)).setChecked(true);
    }

    private static android.preference.Preference pref(PreferenceFragment s, int key) {
        return s.findPreference(s.getString(key));
    }

    private void waitForGrid(String northing, String easting, String height) {
        AppHost.waitFor("the projected position", 15000, () -> northing.equals(text(R.id.info_gps_northing))
                && easting.equals(text(R.id.info_gps_easting)) && (height == null || height.equals(text(R.id.info_gps_local_h))));
    }

    private String text(int id) {
        TextView view = main.get().findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
