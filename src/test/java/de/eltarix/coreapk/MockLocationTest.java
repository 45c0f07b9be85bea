package de.eltarix.coreapk;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import de.eltarix.GNSSCommander.App.ActivityMainApp;
import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MockLocationTest.ShadowTestProviders.class)
public class MockLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Plays the system location service's part for test providers (Robolectric's LocationManager has none): like
     * Android 12 and later it ignores callers without the mock-location app op and rejects incomplete locations.
     */
    @Implements(LocationManager.class)
    public static class ShadowTestProviders extends ShadowLocationManager {
        private final Set<String> testProviders = new HashSet<>();

        private static boolean mockAllowed() {
            Application app = RuntimeEnvironment.getApplication();
            return app.getSystemService(AppOpsManager.class).checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                    Process.myUid(), app.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }

        private boolean isTestProvider(String provider) {
            // With the op allowed, an unregistered provider is an error; without it the call is
            // ignored and false comes back.
            if (mockAllowed() && !testProviders.contains(provider))
                throw new IllegalArgumentException("provider " + provider + " is not a test provider");
            return mockAllowed();
        }

        @Implementation
        protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
                boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing, int power,
                int accuracy) {
            // Registered only with the op allowed, so later calls for this provider are ignored
            // otherwise.
            if (mockAllowed())
                testProviders.add(provider);
        }

        @Implementation
        protected void removeTestProvider(String provider) {
            // Clearing the last location makes getLastKnownLocation return null once the provider
            // is gone.
            if (mockAllowed() && testProviders.remove(provider))
                setLastKnownLocation(provider, null);
        }

        @Implementation
        protected void setTestProviderEnabled(String provider, boolean enabled) {
            if (isTestProvider(provider))
                setProviderEnabled(provider, enabled);
        }

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // Checked before the op, so an incomplete location throws even while mocking is
            // refused.
            if (!location.isComplete())
                throw new IllegalArgumentException("incomplete location object, missing timestamp or accuracy?");
            if (isTestProvider(provider))
                simulateLocation(provider, location);
        }
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Mocking on with height choice "0" (ellipsoidal: the GGA height above the geoid plus the geoid height). */
    private void setMocking(int appOpMode) {
        // commit() writes synchronously, so the app reads these settings at launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pkey_gpsmock_use), true)
                .putString(app.getString(R.string.pkey_gpsmock_height), "0").commit();
        // This mode decides what mockAllowed sees, and so whether the shadow takes the app's
        // test-provider calls.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                app.getPackageName(), appOpMode);
    }

    @Test
    public void gpsProviderReportsReceiverFixWithChosenHeight() {
        setMocking(AppOpsManager.MODE_ALLOWED);
        ActivityMainApp activity = AppHost.launch(ActivityMainApp.class).get();
        // the user allows the location permission the app asks for
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Granted before the result is delivered, so a permission check made from the callback
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The latest message per type, keyed by what: 1 holds GGA, 6 holds GST.
        Map<Integer, Object> latest = AppHost.latestMessages();
        // Compared exactly: the latitude and longitude are stored in radians and must be converted
        // with toDegrees; with height choice "0" the altitude is the GGA height plus the geoid
        // height; the horizontal and vertical accuracies come from GST.
        AppHost.waitFor("the GPS provider reporting the receiver's fix", 15000, () -> {
            Location loc = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            GGAString gga = (GGAString) latest.get(1);
            GSTString gst = (GSTString) latest.get(6);
            return loc != null && gga != null && gst != null
                    && loc.getLatitude() == Math.toDegrees(gga.getPosition().getLatitude())
                    && loc.getLongitude() == Math.toDegrees(gga.getPosition().getLongitude())
                    && loc.getAltitude() == gga.getPosition().getZ() + gga.getGeoidHeight()
                    && loc.getAccuracy() == gst.getDeviationPosition()
                    && loc.getVerticalAccuracyMeters() == gst.getDeviationAltitude();
        });
    }

    @Test
    public void mockingRefusedByAppOpShowsMessage() {
        setMocking(AppOpsManager.MODE_ERRORED);
        // Granted before launch, so this test skips the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.launch(ActivityMainApp.class);
        Map<Integer, Object> latest = AppHost.latestMessages();
        // GGA (key 1) arriving shows the receiver data is flowing, so the refusal message should
        // already be shown.
        AppHost.waitFor("receiver data", 15000, () -> latest.containsKey(1));
        assertEquals(app.getString(R.string.msg_mock_not_allowed), ShadowToast.getTextOfLatestToast());
        // ShadowTestProviders ignored the calls without the op, so no location reached the GPS
        // provider.
        assertNull(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
