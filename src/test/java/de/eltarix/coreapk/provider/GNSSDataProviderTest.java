package de.eltarix.coreapk.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import de.eltarix.GNSSCommander.App.ActivityMainApp;
import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.GSAString;
import de.eltarix.coreapk.GSTString;
import de.eltarix.coreapk.RMCString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GNSSDataProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private String mismatch;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** The provider as the manifest registers it; one row of the asked columns as text. */
    private String row(Uri uri, String... columns) {
        // With no columns the query passes a null projection, which returns every column. Only the
        // first row is read, joined with ';'.
        try (Cursor c = resolver.query(uri, columns.length == 0 ? null : columns, null, null, null)) {
            assertTrue(c.moveToFirst());
            String[] values = new String[c.getColumnCount()];
            for (int i = 0; i < values.length; i++)
                values[i] = c.getString(i);
            return String.join(";", values);
        }
    }

    /**
     * Records what differed in mismatch, since the waitFor condition can return only true or
     * false.
     */
    private boolean same(String what, Object expected, String actual) {
        if (String.valueOf(expected).equals(actual))
            return true;
        mismatch = what + ": expected " + expected + " but provider has " + actual;
        return false;
    }

    private static String join(Object... values) {
        // String.valueOf turns null into "null", the same text String.join writes for a null cell,
        // so join(1, null) gives "1;null" on both sides.
        return String.join(";", Arrays.stream(values).map(String::valueOf).toArray(String[]::new));
    }

    @Test
    public void otherAppsReadCurrentReceiverValues() {
        // Other apps can read the provider only if it is exported.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(GNSSDataContract.AUTHORITY, 0).exported);
        AppHost.launch(ActivityMainApp.class);
        Map<Integer, Object> latest = AppHost.latestMessages();
        try {
            AppHost.waitFor("provider rows matching the receiver", 15000, () -> {
                GGAString gga = (GGAString) latest.get(1);
                GSAString gsa = (GSAString) latest.get(5);
                GSTString gst = (GSTString) latest.get(6);
                RMCString rmc = (RMCString) latest.get(8);
                // Until all four sentences have arrived, no provider is queried and the wait goes
                // on.
                if (gga == null || gsa == null || gst == null || rmc == null) {
                    mismatch = "no receiver data";
                    return false;
                }
                // Values are compared as text, so the provider's strings must equal String.valueOf
                // of each getter. The && chain stops at the first table that differs, so mismatch
                // names that table.
                return same("gga", join(gga.getGPSQuality(), gga.getPosition().getLatitude(), gga.getPosition().getLongitude(),
                                gga.getPosition().getZ(), gga.getHDOP(), gga.getTime().getFmtTime()),
                        row(GNSSDataContract.DataGGA.CONTENT_URI, "GPS_QUALITY", "latitude", "longitude", "height", "hdop", "utc_time"))
                        && same("gsa", join(gsa.getPDOP(), gsa.getHDOP(), gsa.getVDOP()), row(GNSSDataContract.DataGSA.CONTENT_URI))
                        && same("gst", join(gst.getDeviationPosition(), gst.getDeviationAltitude()), row(GNSSDataContract.DataGST.CONTENT_URI))
                        && same("rmc", join(rmc.getTime().getFmtTime(), 1, rmc.getPosition().getLatitude(), rmc.getPosition().getLongitude(),
                                rmc.getSpeed(), rmc.getCourse(), rmc.getVariation()), row(GNSSDataContract.DataRMC.CONTENT_URI));
            });
        } catch (AssertionError e) {
            // Reports the last recorded difference in place of waitFor's own message.
            fail(mismatch);
        }
        assertEquals("GPS_SIMULATION;1;0;0", row(GNSSDataContract.DataStatus.CONTENT_URI));
    }
}
