package de.eltarix.GNSSCommander.App;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Pref.ActivityPreference;
import de.eltarix.coreapk.JniBase;
import de.eltarix.coreapk.Licence;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence jobs run to the refusal of the stand-in licence server; the app never becomes licensed. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private ActivityController<ActivityMainApp> main;
    private Intent settingsIntent;
    private ActivityController<ActivityPreference> screen;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Lets the work posted by the click run before the next check.
        AppHost.idle();
    }

    /** The main screen opens the settings from its menu and stops; the license screen opens. */
    private PreferenceFragment openLicenseScreen() {
        main.get().onMenuItemSelected(R.id.mnu_nav_settings);
        settingsIntent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped as if the settings covered it; backToMain brings
        // it back.
        main.pause().stop();
        // A copy is passed so the added extra stays off settingsIntent, which later goes into
        // receiveResult.
        return openLicenseScreen(new Intent(settingsIntent));
    }

    private PreferenceFragment openLicenseScreen(Intent intent) {
        // Opens the license fragment directly instead of the settings headers.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ActivityPreference.LicensePref.class.getName());
        screen = AppHost.launch(Robolectric.buildActivity(ActivityPreference.class, intent));
        return (PreferenceFragment) screen.get().getFragmentManager().getFragments().get(0);
    }

    /** The settings screen finishes with OK and the main screen comes back to the front. */
    private void backToMain() {
        screen.get().finish();
        screen.pause().stop().destroy();
        // Delivers RESULT_OK to the main screen as if the settings screen had returned.
        shadowOf(main.get()).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        main.restart();
        AppHost.deliverStarts();
        main.resume();
    }

    private static void clickItem(PreferenceFragment screen, int keyId) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        Preference item = screen.findPreference(screen.getString(keyId));
        // The item is matched by identity in the list adapter; if it isn't listed, nothing is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == item)
                shadowOf(list).performItemClick(i);
        AppHost.idle();
    }

    private static void enter(PreferenceFragment screen, int keyId, String text) {
        ((EditTextPreference) screen.findPreference(screen.getString(keyId))).setText(text);
    }

    private static String summary(PreferenceFragment screen, int keyId) {
        return String.valueOf(screen.findPreference(screen.getString(keyId)).getSummary());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String key(int keyId) {
        return RuntimeEnvironment.getApplication().getString(keyId);
    }

    private String subtitle() {
        return String.valueOf(main.get().getSupportActionBar().getSubtitle());
    }

    @Test
    public void freeTrialEndsWithNoDaysAndTrialDeclined() {
        main = AppHost.launch(ActivityMainApp.class);
        // Taken right after launch; the licence calls below read their status from this service.
        NMEABoundService service = AppHost.service.get();
        press(DialogInterface.BUTTON_POSITIVE); // the first start's free-trial dialog: Yes
        // Polls for up to 15 s until the free-trial reply sets the declined mark.
        AppHost.waitFor("free-trial reply", 15000, () -> main.get().getSettings().licDenyTrial);
        assertEquals(NMEABoundService.MSG_LICENCE_TRIAL, service.getLicenceStatus());
        assertEquals(0, service.getFreeTrialDaysLeft());
        assertEquals(0, main.get().getSettings().licStatus);
        assertEquals("Demo", subtitle());

        // NTRIP stays refused for the unlicensed user
        main.get().toggleNtrip();
        assertEquals(main.get().getString(R.string.msg_demo_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(Licence.isUnlicenced());

        // The declined trial is offered again on the license screen; asking for it sends a new request
        PreferenceFragment license = openLicenseScreen();
        assertEquals("Demo", summary(license, R.string.pkey_lic_curr_status));
        clickItem(license, R.string.pkey_lic_trial_call);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean(key(R.string.pkey_lic_trial_call), false));
        backToMain();
        // the main screen takes the call (clearing it and the declined mark) and the reply declines it again
        AppHost.waitFor("second free-trial reply", 15000,
                () -> !prefs().getBoolean(key(R.string.pkey_lic_trial_call), true)
                        && prefs().getBoolean(key(R.string.pkey_lic_deny_trial), false));
        // Default -1 tells a missing key apart from the stored 0 days.
        assertEquals(0, prefs().getInt(key(R.string.pkey_lic_trial_left), -1));
        assertEquals(0, main.get().getSettings().licStatus);
        assertEquals("Demo", subtitle());
        assertTrue(Licence.isUnlicenced());
    }

    @Test
    public void signUpIsDeniedAndStatusStaysDemo() {
        main = AppHost.launch(ActivityMainApp.class);
        press(DialogInterface.BUTTON_NEGATIVE); // no trial
        PreferenceFragment license = openLicenseScreen();
        enter(license, R.string.pkey_lic_firstname, "Ada");
        enter(license, R.string.pkey_lic_lastname, "Lovelace");
        enter(license, R.string.pkey_lic_email, "ada@example.org");
        clickItem(license, R.string.pkey_lic_signup);
        press(DialogInterface.BUTTON_POSITIVE); // the sign-up information
        press(DialogInterface.BUTTON_POSITIVE); // send it now
        assertEquals(license.getString(R.string.pinf_lic_signedup_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Signed up", summary(license, R.string.pkey_lic_curr_status));

        // Back on the main screen the pending sign-up is checked: registration denied
        backToMain();
        // A stored status of 0 marks the sign-up reply as processed; default -1 keeps the wait
        // going until it is written.
        AppHost.waitFor("sign-up reply", 15000, () -> prefs().getInt(key(R.string.pkey_lic_status), -1) == 0);
        assertEquals(NMEABoundService.MSG_LICENCE_INVALID, AppHost.service.get().getLicenceStatus());
        assertEquals(0, main.get().getSettings().licStatus);
        assertEquals("ada@example.org", main.get().getSettings().licEmail);
        assertEquals("Demo", subtitle());
        assertTrue(Licence.isUnlicenced());

        PreferenceFragment again = openLicenseScreen();
        assertEquals("Demo", summary(again, R.string.pkey_lic_curr_status));
        assertTrue(again.findPreference(again.getString(R.string.pkey_lic_signup)).isEnabled());
    }

    @Test
    public void signUpWithEmptyEmailIsRefusedBeforeAnyRequest() throws Exception {
        // A bare intent opens the license screen without a main screen or a licence request behind
        // it.
        PreferenceFragment license = openLicenseScreen(new Intent());
        enter(license, R.string.pkey_lic_firstname, "Ada");
        enter(license, R.string.pkey_lic_lastname, "Lovelace");
        clickItem(license, R.string.pkey_lic_signup);
        // The empty e-mail stops the sign-up before any dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(license.getString(R.string.pinf_lic_field_required), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt(key(R.string.pkey_lic_status), 0));
        assertEquals("Demo", summary(license, R.string.pkey_lic_curr_status));
        // the service's licence client never made a request (its native side was never created)
        Field mgr = NMEABoundService.class.getDeclaredField("m_LicenceMgr");
        Field ptr = JniBase.class.getDeclaredField("m_PtrNative");
        mgr.setAccessible(true);
        ptr.setAccessible(true);
        // A native pointer of 0 shows that the licence client's native side was never created.
        assertEquals(0L, ptr.getLong(mgr.get(AppHost.service.get())));
    }
}
