package de.eltarix.GNSSCommander.App;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private static String text(ActivityMainApp activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void demoSourceShowsFixOnStatusTab() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ActivityMainApp activity = AppHost.launch(ActivityMainApp.class).get();
        AppHost.runFor(4000);
        System.out.println("source=" + text(activity, R.id.info_gps_source) + " sats=" + text(activity, R.id.info_gps_sat_used)
                + " dgps=" + text(activity, R.id.info_gps_dgps) + " rmsH=" + text(activity, R.id.info_gps_rms_h));
    }
}
