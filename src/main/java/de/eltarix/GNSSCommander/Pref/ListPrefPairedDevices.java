/*
 * Lists the bonded Bluetooth devices for selection, each shown as its name and address on two
 * lines, with the same text used as label and value. If the device has no Bluetooth adapter, the
 * click only logs an error. If Bluetooth is off, the click asks the system to enable it and opens
 * no list. A confirmed choice is also stored in the default shared preferences under a second key.
 */
package de.eltarix.GNSSCommander.Pref;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.gnsscommander.R;

import java.util.ArrayList;
import java.util.Set;

public class ListPrefPairedDevices extends ListPreference {

  private ArrayList<String> deviceNames = new ArrayList<>();

  /**
   * Read once when the preference is built. It is null on devices without Bluetooth.
   */
  private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


  public ListPrefPairedDevices(Context context) {
    super(context);
  }

  public ListPrefPairedDevices(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onClick() {
    if (bluetoothAdapter == null) {
      MainLogger.logError("Device does not support bluetooth");
    } else if (!bluetoothAdapter.isEnabled()) {
      // When Bluetooth is off, the user is asked to turn it on and no list opens; a later click
      // builds the list.
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      getContext().startActivity(enableBtIntent);
    } else {
      // Cleared on each click so repeated clicks do not pile up entries.
      deviceNames.clear();
      final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
      int listSize = pairedDevices.size();

      if (listSize > 0) {
        // There are paired devices. Get the name and address of each paired device.
        for (BluetoothDevice device : pairedDevices) {
          final String dname = device.getName();
          final String daddr = device.getAddress();
          // Each entry, used both as label and as stored value, is the name and address on two
          // lines.
          deviceNames.add(dname + '\n' + daddr);
        }
      } else {
        // With no paired devices, the first string of the resource array becomes the single entry.
        // If that array is empty, the list stays empty.
        String[] ptitError = getContext().getResources().getStringArray(R.array.ptit_gpsin_bt_paired);
        if (ptitError.length > 0) {
          deviceNames.add(ptitError[0]);
          listSize = 1;
        }
      }
      // listSize equals the number of collected entries in every branch, so the array is filled
      // exactly.
      CharSequence[] charSeq = deviceNames.toArray(new CharSequence[listSize]);
      setEntries(charSeq);
      setEntryValues(charSeq);

      super.onClick();
    }

  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      final Context context = getContext();
      final SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (sprefs != null) {
        // The chosen entry, name and address included, is also written under the
        // pkey_gpsin_more_bt key.
        String btdev = getValue();
        sprefs.edit().putString(context.getString(R.string.pkey_gpsin_more_bt), btdev).apply();
      }
    }
  }
}
