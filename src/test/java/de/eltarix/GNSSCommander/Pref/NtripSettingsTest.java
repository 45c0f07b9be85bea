package de.eltarix.GNSSCommander.Pref;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import de.eltarix.GNSSCommander.App.ActivityMainApp;
import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.stubs.NtripCaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The NTRIP settings screen's caster list (casters.xml) and mount point list (the caster's source table). */
@RunWith(RobolectricTestRunner.class)
public class NtripSettingsTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Stops what AppHost launched, so no activity or service carries over into the next test.
        AppHost.shutdown();
    }

    /** The NTRIP settings, opened from the main screen as its NTRIP row does, once the demo source gives a position. */
    private static PreferenceFragment openNtripSettings() {
        ActivityMainApp main = AppHost.launch(ActivityMainApp.class).get();
        // The mount point list is ordered by distance from the current position, so the settings
        // open only once the service has one; the wait fails after 10 s.
        AppHost.waitFor("a position", 10000, () -> AppHost.service.get().getCurrentLocation() != null);
        main.openNtripSettings();
        // Robolectric only records the intent the NTRIP row started, so the settings activity is
        // built from that intent here.
        ActivityPreference settings = AppHost.launch(Robolectric.buildActivity(ActivityPreference.class,
                shadowOf(main).getNextStartedActivity())).get();
        // The settings activity holds one fragment, the screen the intent asked for.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference and waits for the list dialog it opens after loading. */
    private static AlertDialog tap(PreferenceFragment screen, String key) {
        // Kept so that a dialog shown by an earlier tap is not taken for the one this tap opens.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PreferenceScreen root = screen.getPreferenceScreen();
        Preference pref = root.findPreference(key);
        // The click goes through the root adapter at the preference's position, as a tap on its
        // row does; items are matched by identity.
        ListAdapter items = root.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == pref)
                root.onItemClick(null, null, i, 0);
        return shownAfter(before);
    }

    private static AlertDialog shownAfter(AlertDialog before) {
        // These lists open only after loading the casters or the source table, so this waits up to
        // 15 s for a new dialog that is showing.
        AppHost.waitFor("a list dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String items(AlertDialog dialog) {
        return Arrays.toString(shadowOf(dialog).getItems());
    }

    @Test
    public void casterListComesFromCastersXmlByCountryAndFillsHostAndPort() {
        PreferenceFragment screen = openNtripSettings();
        AlertDialog countries = tap(screen, "pkey_gprs_cfg_casters");
        assertEquals("[DEU, FRA, AUS, USA]", items(countries));
        // Item 0 is DEU; choosing a country opens a second dialog with its casters.
        shadowOf(countries).clickOnItem(0);
        AlertDialog casters = shownAfter(countries);
        assertEquals("[EUREF-IP, IGS-IP, IGS-IP Products]", items(casters));
        // Item 1 is IGS-IP, whose host and port are written to the preferences.
        shadowOf(casters).clickOnItem(1);
        // Lets the click's work finish before the preferences are read.
        AppHost.idle();
        assertEquals("igs-ip.net", prefs.getString("pkey_gprs_svr_host", ""));
        assertEquals("2101", prefs.getString("pkey_gprs_svr_port", ""));
    }

    @Test
    public void mountPointListComesFromTheCasterNearestFirst() throws Exception {
        // the screen takes ports up to 32767 only (it narrows them to short): the usual NTRIP port
        try (NtripCaster caster = new NtripCaster(2101, null, null)) {
            caster.addStream("FAR", "Berlin", "NET", "DEU", 52.52, 13.40, "gen");
            caster.addStream("NOPOS", "Somewhere", "NET", "DEU", 0, 0, "gen");
            caster.addStream("NEAR", "Garching", "NET", "DEU", 48.25, 11.65, "gen");
            caster.addStream("MID", "Freising", "NET", "DEU", 48.40, 11.58, "gen");
            // a stored NTRIP configuration "Local" for the stand-in, selected
            String port = "" + caster.getPort();
            prefs.edit().putString("pkey_gprs_cfg_user_data", "[{\"cfg\":\"Local\",\"type\":2,\"host\":\"127.0.0.1\",\"port\":\""
                    + port + "\"}]").putString("pkey_gprs_cfg", "Local").putString("pkey_gprs_svr_host", "127.0.0.1")
                    .putString("pkey_gprs_svr_port", port).commit();
            PreferenceFragment screen = openNtripSettings();
            // the demo source's position is in Munich
            AlertDialog mounts = tap(screen, "pkey_gprs_svr_mount_list");
            // Distances are from the demo position; NOPOS, at 0,0, gets no distance and goes last.
            assertEquals("[NEAR (14km) Garching, MID (29km) Freising, FAR (504km) Berlin, NOPOS Somewhere]", items(mounts));
            shadowOf(mounts).clickOnItem(1);
            AppHost.idle();
            assertEquals("MID", prefs.getString("pkey_gprs_svr_mount", ""));
        }
    }
}
