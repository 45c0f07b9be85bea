/*
 * Hosts the Bluetooth input preference screen. Its fragment loads the Bluetooth preferences from
 * XML, passes the paired-device preference to registerPreference, and makes the system-settings
 * entry open Android's Bluetooth settings. The click listener is attached in onCreate and detached
 * in onDestroy.
 */
package de.eltarix.GNSSCommander.Pref;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.Settings;

import de.eltarix.ui.BasePreferenceActivity;
import de.eltarix.ui.SettingsFragment;
import de.eltarix.gnsscommander.R;

/**
 * Activity used to edit Bluetooth settings.
 */
public class ActivityPrefBluetooth extends BasePreferenceActivity {

  public static class BluetoothPrefFragment extends SettingsFragment implements Preference.OnPreferenceClickListener {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The fragment must be hosted in ActivityPrefBluetooth, or this cast throws. The action bar
      // ends up showing the preference screen's own title, since the second setTitle replaces the
      // first.
      ActivityPrefBluetooth activity = (ActivityPrefBluetooth) getActivity();
      android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(R.string.pref_main_title);
        actionBar.setTitle(getPreferenceScreen().getTitle());
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_gps_bt);
      registerPreference(findPreference(getString(R.string.pkey_gpsin_bt_paired)));

      Preference pfr;
      pfr = findPreference(getString(R.string.pkey_gpsin_bt_system));
      // The XML must contain the system-settings key. If it does not, findPreference returns null
      // and this call throws.
      pfr.setOnPreferenceClickListener(this);
    }

    @Override
    public void onDestroy() {
      findPreference(getString(R.string.pkey_gpsin_bt_system)).setOnPreferenceClickListener(null);
      super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Only the system-settings entry is handled. Returning true marks the click as consumed;
      // false leaves other preferences to behave as usual.
      if (preference.getKey().equals(getString(R.string.pkey_gpsin_bt_system))) {
        Intent btIntent = new Intent();
        btIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(btIntent);
        return true;
      }
      return false;
    }

  }  //end of class BluetoothPrefFragment


  @Override
  protected int getLayoutId() {
    return R.layout.base_layout_preference;
  }

  @Override
  protected int getToolbarId() {
    return R.id.base_awt_pref_toolbar;
  }

  @Override
  protected int getHeadersResId() {
    return 0;
  }
}
