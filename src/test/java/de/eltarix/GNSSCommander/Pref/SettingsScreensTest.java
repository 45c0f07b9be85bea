package de.eltarix.GNSSCommander.Pref;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Checks that the activity shows the given fragment with its preferences. */
    private static PreferenceFragment shown(Activity screen, String fragment) {
        AppHost.idle();
        // The activity holds one fragment, the screen just opened.
        PreferenceFragment shown = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        assertEquals(fragment, shown.getClass().getName());
        // An empty screen of the right class fails here too.
        assertTrue(fragment, shown.getPreferenceScreen().getPreferenceCount() > 0);
        return shown;
    }

    @Test
    public void headersOpenTheirScreensAndGpsInputOpensDeviceScreens() {
        ActivityPreference settings = AppHost.launch(ActivityPreference.class).get();
        String[] fragments = {"GeneralPref", "GPSIoPref", "NtripPref", "TransformPref", "ConfigPref", "LicensePref", "DebugPref"};
        // The headers must match the list one for one, so an added or removed header fails the
        // test.
        assertEquals(fragments.length, settings.getListAdapter().getCount());
        for (int i = 0; i < fragments.length; i++) {
            shadowOf(settings.getListView()).performItemClick(i);
            PreferenceFragment shown = shown(settings, ActivityPreference.class.getName() + "$" + fragments[i]);
            // Index 1 is GPSIoPref, where the input type is chosen.
            if (i == 1)
                openDeviceScreens(settings, shown);
            // Back returns to the header list for the next click.
            settings.onBackPressed();
        }
    }

    /** Choosing USB (3), Bluetooth (4) or serial (5) as GPS input opens that device's screen. */
    private static void openDeviceScreens(ActivityPreference settings, PreferenceFragment gpsIo) {
        ListPreference input = (ListPreference) gpsIo.findPreference(gpsIo.getString(R.string.pkey_gpsin_read));
        Object[][] devices = {{"3", ActivityPrefUSB.class, ActivityPrefUSB.UsbPrefFragment.class},
                {"4", ActivityPrefBluetooth.class, ActivityPrefBluetooth.BluetoothPrefFragment.class},
                {"5", ActivityPrefSerial.class, ActivityPrefSerial.SerialPrefFragment.class}};
        for (Object[] device : devices) {
            // Setting the value must start the device activity; Robolectric only records its
            // intent.
            input.setValue((String) device[0]);
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(((Class<?>) device[1]).getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) device[1], started).setup().get();
            shown(screen, ((Class<?>) device[2]).getName());
        }
    }
}
