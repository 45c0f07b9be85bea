/*
 * Hosts the serial port preference screen. Its fragment loads the serial preferences from XML and
 * registers the baud rate preference. Each time the fragment pauses, it writes a summary under
 * another preference key that joins a fixed description and the chosen baud rate, so that summary
 * follows the user's latest choice.
 */
package de.eltarix.GNSSCommander.Pref;

import android.content.SharedPreferences;
import android.os.Bundle;

import de.eltarix.ui.BasePreferenceActivity;
import de.eltarix.ui.SettingsFragment;
import de.eltarix.gnsscommander.R;

/**
 * Activity used to edit serial port settings.
 */
public class ActivityPrefSerial extends BasePreferenceActivity {

  public static class SerialPrefFragment extends SettingsFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      ActivityPrefSerial activity = (ActivityPrefSerial) getActivity();
      android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(R.string.pref_main_title);
        actionBar.setTitle(getPreferenceScreen().getTitle());
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_gps_serial);
      registerPreference(findPreference(getString(R.string.pkey_gpsin_serial_baud)));
    }

    @Override
    public void onPause() {
      //Update a summary string in case the user changed the baudrate.
      SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
      // The summary is the fixed text, a newline and the baud rate. With no stored rate the second
      // line reads 9600; with 115200 stored it reads 115200.
      String sum = getString(R.string.pobj_gpsin_serial_dev_sum) + '\n' +
                   prefs.getString(getString(R.string.pkey_gpsin_serial_baud), "9600");
      // apply updates the in-memory preferences at once and writes to disk in the background, so
      // the new summary can be read before super.onPause runs.
      prefs.edit().putString(getString(R.string.pkey_gpsin_more_serial), sum).apply();

      super.onPause();
    }
  }  //end of class SerialPrefFragment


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
