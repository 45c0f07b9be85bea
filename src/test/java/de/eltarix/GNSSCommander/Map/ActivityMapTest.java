package de.eltarix.GNSSCommander.Map;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import de.eltarix.GNSSCommander.App.ActivityMainApp;
import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Main.GpsState;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMapTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Degrees of an NMEA ddmm.mmmm field with its hemisphere. */
    private static double degrees(String value, String hemisphere, int degreeDigits) {
        double deg = Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -deg : deg;
    }

    /**
     * The map's only marker shows the last GGA of the service: the fix quality as title and the coordinates as
     * snippet, at the position of a GGA line of the replayed file.
     */
    private static boolean showsLastFix(GoogleMap map, GGAString lastGga, List<String> replayed) {
        if (lastGga == null || map.getMarkers().size() != 1)
            return false;
        Marker marker = map.getMarkers().get(0);
        boolean atGgaLine = false;
        for (String line : replayed) {
            String[] f = line.split(",");
            atGgaLine |= f[0].endsWith("GGA") && Math.abs(marker.getPosition().latitude - degrees(f[2], f[3], 2)) < 1e-7
                    && Math.abs(marker.getPosition().longitude - degrees(f[4], f[5], 3)) < 1e-7;
        }
        return atGgaLine && marker.getTitle().equals(GpsState.getQualityLabel(lastGga.getGPSQuality()))
                && marker.getSnippet().startsWith(lastGga.getPosition().toStringGMS())
                && marker.isInfoWindowShown();
    }

    @Test
    public void markerFollowsFixAndSpinnerSetsMapType() throws IOException {
        ActivityController<ActivityMainApp> main = AppHost.launch(ActivityMainApp.class);
        Map<Integer, Object> latest = AppHost.latestMessages();
        ((NavigationView) main.get().findViewById(R.id.main_nav_view)).getMenu().performIdentifierAction(R.id.mnu_nav_map, 0);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityMap screen = AppHost.launch(Robolectric.buildActivity(ActivityMap.class, started)).get();
        main.stop();

        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        List<String> replayed = Files.readAllLines(new File(screen.getFilesDir(), "demo.nmea").toPath(), StandardCharsets.ISO_8859_1);
        AppHost.waitFor("a marker at the last fix", 15000, () -> map[0] != null && showsLastFix(map[0], (GGAString) latest.get(NMEABoundService.MSG_NMEA_GGA_CHANGED), replayed));

        Spinner types = null;
        for (int i = 0; i < screen.getToolbar().getChildCount(); i++)
            if (screen.getToolbar().getChildAt(i) instanceof Spinner)
                types = (Spinner) screen.getToolbar().getChildAt(i);
        int[] names = {R.string.maptype_s, R.string.maptype_t, R.string.maptype_h, R.string.maptype_n};
        int[] expected = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL};
        for (int i = 0; i < names.length; i++) {
            for (int item = 0; item < types.getCount(); item++)
                if (types.getItemAtPosition(item).toString().equals(screen.getString(names[i])))
                    types.setSelection(item);
            AppHost.idle();
            assertEquals(screen.getString(names[i]), expected[i], map[0].getMapType());
        }
    }
}
