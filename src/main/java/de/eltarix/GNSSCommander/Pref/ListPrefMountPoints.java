/*
 * Lets the user pick an NTRIP mount point from the server's stream table. A click reads host and
 * port from the default shared preferences, and the position from the hosting activity's NMEA
 * service when it is bound, then starts a background task. While loading, the summary shows a
 * loading message. The task builds matching lists of mount point values and display labels,
 * restores the summary, and opens the list dialog when streams were found. A confirmed choice is
 * copied into the mount point text preference.
 */
package de.eltarix.GNSSCommander.Pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.coreapk.Coord3D;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.coreapk.NtripClient;
import de.eltarix.coreapk.NtripSource;
import de.eltarix.gnsscommander.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListPrefMountPoints extends ListPreference {

  private static class MountPointsTask
    extends AsyncTask
    implements DialogInterface.OnCancelListener {

    /**
     * Weak reference, so the task does not keep the preference alive. If it is gone, loading
     * returns false and nothing is shown.
     */
    private WeakReference<ListPrefMountPoints> pointsRef;

    MountPointsTask(ListPrefMountPoints points) {
      super();
      pointsRef = new WeakReference<>(points);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // cancel(false) lets a running load finish but makes isCancelled true, so the result is
      // false.
      this.cancel(false);
    }

    @Override
    protected void onPreExecute() {
      // Runs on the UI thread before loading. onMountPointsLoaded later restores the normal
      // summary.
      final ListPrefMountPoints points = pointsRef.get();
      if (points != null)
        points.setSummary(points.getContext().getString(R.string.load_ntrip_table_msg));
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return loadMountPoints(params);
    }

    @Override
    protected void onPostExecute(Object result) {
      onMountPointsLoaded((Boolean) result);
    }

    /**
     * params must be host (String), port (Short) and position (Coord3D, may be null), in the order
     * onClick passes them.
     */
    protected Boolean loadMountPoints(Object[] params) {
      //Build the received Caster Table into a table and return all accessible stream-entries:
      String host = (String) params[0];
      short port = (Short) params[1];
      Coord3D req_pos = (Coord3D) params[2];
      MainLogger.logDebug(host);

      final ListPrefMountPoints points = pointsRef.get();
      if (points != null) {
        // Both lists are cleared and then filled together, so index i in mountPoints and in
        // displayNames describes the same stream.
        points.mountPoints.clear();
        points.displayNames.clear();

        NtripClient tmpClient = new NtripClient();
        List<NtripSource> sources = tmpClient.loadStreamTable(host, port, req_pos);

        if (isCancelled()) {
          return false;
        } else {
          if (sources != null && !sources.isEmpty()) {
            int ii;
            int listSize = sources.size();

            ii = 0;
            while (ii < listSize) {
              final NtripSource src = sources.get(ii++);

              // The label is the mount point, then the distance rounded to whole km when it is
              // positive, then the identifier when it is non-empty and differs from the mount
              // point. Mount ABC, distance 12.6 and identifier City give "ABC (13km) City".
              String label = src.m_MountPoint;

              if (src.m_Distance > 0)
                label += String.format(Locale.US, " (%.0fkm)", src.m_Distance);

              if (!TextUtils.isEmpty(src.m_Identifier) && !src.m_Identifier.equals(src.m_MountPoint)) {
                label += " " + src.m_Identifier;
              }
              // The bare mount point is the stored value; only the label carries distance and
              // identifier.
              points.mountPoints.add(src.m_MountPoint);
              points.displayNames.add(label);
            }
            return true;
          } else {
            MainLogger.logDebug("empty!");
          }
        }
      }
      // An empty or missing stream table, or a cancelled load, returns false. The summary is then
      // reset but no dialog opens.
      return false;
    }

    protected void onMountPointsLoaded(Boolean mountsLoaded) {
      final ListPrefMountPoints points = pointsRef.get();
      if (points != null) {
        // The summary returns to its normal text whether or not the load succeeded.
        points.setSummary(points.getContext().getString(R.string.pobj_gprs_svr_mount_list_sum));
        if (mountsLoaded) {
          points.showMountPoints();
        }
      }
    }

  }  //end of class MountPointsTask
  //
  //////////////////////////////////////////////////////////////

  private ArrayList<String> mountPoints = new ArrayList<>();

  private ArrayList<String> displayNames = new ArrayList<>();


  public ListPrefMountPoints(Context context) {
    super(context);
  }

  public ListPrefMountPoints(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void showMountPoints() {
    // Values are the mount points and entries are the labels built by the task. super.onClick then
    // opens the list dialog.
    setEntryValues(mountPoints.isEmpty() ? new CharSequence[0] : mountPoints.toArray(new CharSequence[0]));
    setEntries(displayNames.isEmpty() ? new CharSequence[0] : displayNames.toArray(new CharSequence[0]));

    super.onClick();
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    // When the user confirms a choice, the mount point becomes the text and summary of the mount
    // point text preference. Nothing changes if that preference cannot be found.
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      PreferenceManager pmgr;
      pmgr = getPreferenceManager();
      if (pmgr != null) {
        EditTextPreference etpref = (EditTextPreference) pmgr.findPreference(getContext().getString(R.string.pkey_gprs_svr_mount));
        if (etpref != null) {
          String selMount = getValue();
          etpref.setText(selMount);
          etpref.setSummary(selMount);
        }
      }
    }
  }

  @Override
  protected void onClick() {
    // Without a preference manager the preference is not attached, and nothing is loaded.
    if (getPreferenceManager() == null)
      return;

    final Context context = getContext();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing host reads as empty and a missing port as "0"; either way no load starts.
    final String host = prefs.getString(context.getString(R.string.pkey_gprs_svr_host), "");
    String portText = prefs.getString(context.getString(R.string.pkey_gprs_svr_port), "0");
    short port;
    try {
      // The port travels as short: 32768..65535 turn negative and the native side reads them back
      // unsigned; anything outside 1..65535 becomes 0 and is rejected below.
      int value = Integer.parseInt(portText);
      // For example, 2101 stays 2101, while 70000 or -1 become 0.
      port = (value > 0 && value <= 65535) ? (short) value : 0;
    } catch (NumberFormatException ex) {
      MainLogger.logException(ex);
      port = 0;
    }

    Coord3D location = null;
    //Get the current location so we can list distinct caster distances:
    ActivityPreference activityPreference = (ActivityPreference) context;
    NMEABoundService service = activityPreference.getNmeaService();
    if (service != null) {
      location = service.getCurrentLocation();
    }

    // Nothing is loaded and no dialog opens unless a host and a valid port are set.
    if (!host.isEmpty() && port != 0) {
      (new MountPointsTask(this)).execute(host, port, location);
    }
  }
}
