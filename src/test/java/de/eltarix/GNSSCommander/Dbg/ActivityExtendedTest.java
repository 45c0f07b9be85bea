package de.eltarix.GNSSCommander.Dbg;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import de.eltarix.GNSSCommander.App.ActivityMainApp;
import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Main.GpsState;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityExtendedTest {
    private GGAString lastGga;
    private int ggaCount;
    private final StringBuilder stream = new StringBuilder();

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private static String text(ActivityExtended screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The status tab shows the last GGA of the service. */
    private boolean showsLastFix(ActivityExtended screen) {
        return lastGga != null && text(screen, R.id.info_gps_quality).equals(GpsState.getQualityLabel(lastGga.getGPSQuality()))
                && text(screen, R.id.info_gps_sat_used).equals(String.valueOf(lastGga.getTrackedSatellites()))
                && text(screen, R.id.info_utc_time).equals(lastGga.getTime().getFmtTime());
    }

    /** The raw list ends with the last three complete lines the service read. */
    private boolean showsLatestLines(ListAdapter list) {
        String[] lines = stream.substring(0, stream.lastIndexOf("\n") + 1).split("\r?\n");
        if (list.getCount() < 3 || lines.length < 3)
            return false;
        for (int i = 1; i <= 3; i++)
            if (!list.getItem(list.getCount() - i).toString().equals(lines[lines.length - i]))
                return false;
        return true;
    }

    @Test
    public void rawAndStatusTabsFollowTheDemoSourceAndPauseStopsTheList() {
        ActivityController<ActivityMainApp> main = AppHost.launch(ActivityMainApp.class);
        AppHost.service.get().addNewMsgClient(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == NMEABoundService.MSG_NMEA_GGA_CHANGED) {
                    lastGga = (GGAString) msg.obj;
                    ggaCount++;
                } else if (msg.what == NMEABoundService.MSG_RAW_DATA_READ)
                    stream.append(new String((byte[]) msg.obj, StandardCharsets.ISO_8859_1));
            }
        }));
        ((NavigationView) main.get().findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(R.id.mnu_nav_debug, 0);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityExtended screen = AppHost.launch(Robolectric.buildActivity(ActivityExtended.class, started)).get();
        main.stop();

        ListAdapter raw = ((ListView) screen.findViewById(R.id.lvwRawData)).getAdapter();
        AppHost.waitFor("the latest lines and fix", 15000, () -> showsLatestLines(raw) && showsLastFix(screen));

        screen.findViewById(R.id.imvPause).performClick();
        int shown = raw.getCount();
        int until = ggaCount + 3;
        AppHost.waitFor("three more fixes", 15000, () -> ggaCount >= until);
        assertEquals(shown, raw.getCount());

        screen.findViewById(R.id.imvPause).performClick();
        AppHost.waitFor("the list to go on", 15000, () -> ggaCount > until && showsLatestLines(raw));
    }
}
