/*
 * Hosts the USB input preference screen. Its fragment loads the USB preferences from XML,
 * registers the device and baud rate preferences, and sets the action bar to the preference
 * screen's title. The activity supplies the shared preference layout and toolbar id and returns 0
 * as its headers resource id.
 */
package de.eltarix.GNSSCommander.Pref;

import android.os.Bundle;

import de.eltarix.ui.BasePreferenceActivity;
import de.eltarix.ui.SettingsFragment;
import de.eltarix.gnsscommander.R;

/**
 * Activity used to edit USB settings.
 */
public class ActivityPrefUSB extends BasePreferenceActivity {

  public static class UsbPrefFragment extends SettingsFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The fragment must be hosted in ActivityPrefUSB, or this cast throws.
      ActivityPrefUSB activity = (ActivityPrefUSB) getActivity();
      android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(R.string.pref_main_title);
        actionBar.setTitle(getPreferenceScreen().getTitle());
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_gps_usb);

      registerPreference(findPreference(getString(R.string.pkey_gpsin_usb_dev)));
      registerPreference(findPreference(getString(R.string.pkey_gpsin_usb_baud)));
    }
  }  //end of class UsbPrefFragment

  //-----------------------------------------------------------------------------------------------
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
