package de.eltarix.GNSSCommander.App;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.gnsscommander.R;
import de.eltarix.ui2.RecyclerPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen started with its default source, the demo file: the five tabs, play/pause, notification, Exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainScreenTest {
    /** One epoch of demo.nmea: its GGA fields, the satellites of its GSV cycle, its HDT heading. */
    private static final class Epoch {
        String[] gga;
        final List<String[]> sats = new ArrayList<>();
        float heading;
    }

    private final List<Epoch> demo = new ArrayList<>();
    private ActivityController<ActivityMainApp> controller;
    private ActivityMainApp activity;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("demo.nmea")))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\*")[0].split(",");
                if (f[0].endsWith("GGA")) {
                    demo.add(new Epoch());
                    demo.get(demo.size() - 1).gga = f;
                } else if (f[0].endsWith("GSV"))
                    for (int i = 4; i + 3 < f.length; i += 4)
                        demo.get(demo.size() - 1).sats.add(Arrays.copyOfRange(f, i, i + 4));
                else if (f[0].endsWith("HDT"))
                    demo.get(demo.size() - 1).heading = Float.parseFloat(f[1]);
            }
        }
        // latitude and longitude in decimal degrees
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pkey_gpspos_wgs84_unit), "0").commit();
        controller = AppHost.launch(ActivityMainApp.class);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void statusAndPositionTabsShowTheDemoFix() {
        Epoch e = waitForEpoch();
        assertEquals("Demo file", text(R.id.info_gps_source));
        assertEquals(qualityLabel(e), text(R.id.info_gps_dgps));
        assertEquals(String.valueOf(Integer.parseInt(e.gga[7])), text(R.id.info_gps_sat_used));
        assertEquals(degrees(e.gga[2], e.gga[3]), text(R.id.info_gps_lat));
        assertEquals(degrees(e.gga[4], e.gga[5]), text(R.id.info_gps_long));
    }

    @Test
    public void skyPlotSatelliteListAndHeadingShowTheLastCycle() {
        ViewPager pager = activity.findViewById(R.id.base_awt_pager);
        pager.setCurrentItem(3);
        AppHost.idle();
        RecyclerView list = (RecyclerView) tab(pager, 3);
        Epoch[] shown = new Epoch[1];
        AppHost.waitFor("satellite list and heading of one epoch", 15000, () -> {
            List<String> headingTexts = drawnTexts(tab(pager, 4).findViewById(R.id.headingView));
            for (Epoch e : demo)
                if (headingTexts.contains(String.format(Locale.US, "%.1f\u00B0", e.heading)) && listShows(list, e.sats))
                    shown[0] = e;
            return shown[0] != null;
        });
        // the satellite numbers are the sky plot's last texts
        List<String> prns = new ArrayList<>();
        for (String[] sat : shown[0].sats)
            prns.add(String.valueOf(Integer.parseInt(sat[0])));
        List<String> texts = drawnTexts(tab(pager, 2).findViewById(R.id.skyplotView));
        List<String> drawn = new ArrayList<>(texts.subList(Math.max(0, texts.size() - prns.size()), texts.size()));
        Collections.sort(prns);
        Collections.sort(drawn);
        assertEquals(prns, drawn);
    }

    @Test
    public void pauseStopsTheReaderAndShowsTheDeviceOffline() {
        waitForEpoch();
        View playPause = ((RecyclerView) tab(activity.findViewById(R.id.base_awt_pager), 0)).getChildAt(0).findViewById(R.id.imvConnect);
        playPause.performClick();
        AppHost.waitFor("reader stopped", 5000, () -> AppHost.service.get().isDeviceOffline());
        AppHost.idle();
        assertEquals("Demo file " + activity.getString(R.string.dev_offline), text(R.id.info_gps_source));
        assertEquals("\u2014", text(R.id.info_gps_dgps));
        playPause.performClick();
        waitForEpoch();
        assertEquals("Demo file", text(R.id.info_gps_source));
    }

    @Test
    public void notificationShowsTheFixQuality() {
        Epoch e = waitForEpoch();
        NMEABoundService service = AppHost.service.get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String expected = activity.getString(R.string.gps_qual_notify_content) + " " + qualityLabel(e);
        AppHost.waitFor("notification text " + expected, 5000, () -> {
            Notification shown = shadowOf(manager).getNotification(shadowOf(service).getLastForegroundNotificationId());
            return shown != null && expected.equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        });
    }

    @Test
    public void exitFromTheDrawerStopsTheService() {
        NavigationView drawer = activity.findViewById(R.id.main_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.mnu_nav_exit, 0);
        AppHost.idle();
        assertEquals(NMEABoundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppHost.service.get().hasMsgClients());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /** Waits until the status tab's heading and the position tab's height are those of one demo epoch. */
    private Epoch waitForEpoch() {
        Epoch[] shown = new Epoch[1];
        AppHost.waitFor("status and position tabs showing one demo epoch", 10000, () -> {
            for (Epoch e : demo)
                if (String.format(Locale.US, "%.1f\u00B0", e.heading).equals(text(R.id.info_gps_heading))
                        && String.format(Locale.US, "%.3f m", Double.parseDouble(e.gga[9])).equals(text(R.id.info_gps_ortho_h)))
                    shown[0] = e;
            return shown[0] != null;
        });
        return shown[0];
    }

    private String qualityLabel(Epoch e) {
        int[] labels = {R.string.gps_qual_no_fix, R.string.gps_qual_gps_fix, R.string.gps_qual_dgps_fix,
                R.string.gps_qual_pps_fix, R.string.gps_qual_rtk_fix, R.string.gps_qual_rtk_float};
        return activity.getString(labels[Integer.parseInt(e.gga[6])]);
    }

    /** ddmm.mmmm and hemisphere as decimal degrees with 8 places. */
    private static String degrees(String ddmm, String hemisphere) {
        double value = Double.parseDouble(ddmm);
        int deg = (int) (value / 100);
        return String.format(Locale.US, "%.8f\u00B0%s", deg + (value - deg * 100) / 60, hemisphere);
    }

    /** True when the list has a row per satellite of the cycle and each row on screen shows one: number, elevation, azimuth, signal. */
    private static boolean listShows(RecyclerView list, List<String[]> sats) {
        List<String> expected = new ArrayList<>();
        for (String[] sat : sats)
            expected.add(String.format(Locale.US, "%s %d\u00B0 %d\u00B0 %d", sat[0], Integer.parseInt(sat[1]), Integer.parseInt(sat[2]), Integer.parseInt(sat[3])));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!expected.contains(text(row, R.id.sky_prn) + " " + text(row, R.id.sky_elevation) + " " + text(row, R.id.sky_azimuth) + " " + text(row, R.id.sky_snr)))
                return false;
        }
        return list.getChildCount() > 0 && list.getAdapter().getItemCount() == sats.size();
    }

    private static View tab(ViewPager pager, int index) {
        return ((RecyclerPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** The texts a view draws. */
    private static List<String> drawnTexts(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
