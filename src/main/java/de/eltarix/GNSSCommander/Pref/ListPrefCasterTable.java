/*
 * Picking a caster takes two steps. A click starts a background task that reads the caster table
 * from casters.xml and collects its countries, and a country dialog then opens. Choosing a country
 * fills this list with that country's casters and opens the standard list dialog. The fields
 * casters, countries and identifiers are written on the background thread and then read on the UI
 * thread after the task finishes.
 */
package de.eltarix.GNSSCommander.Pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.coreapk.NtripClient;
import de.eltarix.coreapk.NtripSource;
import de.eltarix.gnsscommander.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** In-memory cache of Caster details such as e.g. Country and Caster Name. */
public class ListPrefCasterTable extends ListPreference {
  
    /**
     * Background loader that holds the preference only through a weak reference. If the preference
     * is gone, the load returns false and nothing is shown.
     */
    private static class CasterTableTask
      extends AsyncTask
      implements DialogInterface.OnCancelListener {

      private WeakReference<ListPrefCasterTable> tableRef;

      CasterTableTask(ListPrefCasterTable table) {
        super();
        tableRef = new WeakReference<>(table);
      }

      @Override
      protected Boolean doInBackground(Object... params) {
        return loadCasters(params);
      }

      @Override
      public void onCancel(DialogInterface dialog) {
        // cancel(false) lets a running load finish but makes isCancelled true, so loadCasters
        // returns false and no dialog appears.
        this.cancel(false);
      }

      @Override
      protected void onPostExecute(Object result) {
        showCountryDialog((Boolean) result);
      }

      protected Boolean loadCasters(Object... params) {
        MainLogger.logFuncEntry();
        final ListPrefCasterTable table = tableRef.get();
        if (table != null) {
          // The table is read from casters.xml in the app's private files directory.
          final File castersXmlFile = new File(table.getContext().getFilesDir(), "casters.xml");
          final String castersXmlPath = castersXmlFile.getAbsolutePath();

          NtripClient tmpClient = new NtripClient();
          table.casters = tmpClient.loadCasterTable(castersXmlPath);

          //In onPostExecute you can use the 'casters' and 'countries'.
          table.countries = new LinkedHashSet<>();
          // Clears the identifiers left by an earlier country filter.
          table.identifiers = null;

          // Cancellation is checked only after loading, so a cancelled task has already replaced
          // casters but still returns false.
          if (isCancelled()) {
            return false;
          } else {
            // The LinkedHashSet keeps each country once, in first-seen order: casters from DEU,
            // AUT, DEU give DEU, AUT. A null or empty table still returns true, which opens an
            // empty country dialog.
            if (table.casters != null && !table.casters.isEmpty()) {
              int ii = 0, listSize = table.casters.size();

              while (ii < listSize) {
                final NtripSource src = table.casters.get(ii++);
                table.countries.add(src.m_Country);
              }
            } else {
              MainLogger.logDebug("empty!");
            }
            return true;
          }
        }
        return false;
      }  //end of loadCasters

      protected void showCountryDialog(Boolean caster_list_loading_succeeded) {
        if (caster_list_loading_succeeded) {
          final ListPrefCasterTable table = tableRef.get();
          if (table != null) {
            final Context context = table.getContext();
            final AlertDialog.Builder casterCountryBldr = new AlertDialog.Builder(context);
            final DialogInterface.OnClickListener casterCountryItemListener = new AlertDialog.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The item is read back from the dialog's list view, which holds the countries
                // array in order.
                final AlertDialog adialog = (AlertDialog) dialog;
                final ListView lview = adialog.getListView();
                //Show all casters from the user-selected country:
                final String selCountry = (String) lview.getItemAtPosition(which);
                table.filterByCountry(selCountry);
              }

            };
            final String caster_countries_dialog_title = context.getString(R.string.pobj_gprs_cfg_casters_filter);
            // The countries come only from loaded casters, so any pick gives filterByCountry at
            // least one match.
            final CharSequence[] casterCountryArr = table.countries.toArray(new CharSequence[0]);

            casterCountryBldr.setTitle(caster_countries_dialog_title)
              .setItems(casterCountryArr, casterCountryItemListener).create().show();
          }
        }
      }

    }  //end of class CasterTableTask
  //
  //////////////////////////////////////////////////////////////

  private List<NtripSource> casters = null;

  private ArrayList<String> identifiers = null;

  private LinkedHashSet<String> countries = null;


  public ListPrefCasterTable(Context context) {
    super(context);
    MainLogger.logFuncEntry();
  }

  public ListPrefCasterTable(Context context, AttributeSet attrs) {
    super(context, attrs);
    MainLogger.logFuncEntry();
  }

  /**
   * Keeps only the casters of the selected country. Each entry shows an identifier, and each entry
   * value holds identifier, network and port on three lines; identifier X, network Y and port 2101
   * give the value X\nY\n2101.
   */
  private void filterByCountry(String selCountry) {
    int listSize, ii;
    ii = 0;
    listSize = casters.size();
    final ArrayList<String> entryValues = new ArrayList<>();
    identifiers = new ArrayList<>();

    while (ii < listSize) {
      final NtripSource src = casters.get(ii++);
      if (src.m_Country.equals(selCountry)) {
        identifiers.add(src.m_Identifier);
        final String srcId = src.m_Identifier + '\n' + src.m_Network + '\n' + src.m_PortNr;
        entryValues.add(srcId);
      }
    }
    setEntries(identifiers.toArray(new CharSequence[0]));
    setEntryValues(entryValues.toArray(new CharSequence[0]));

    // Clears the current value so no entry is preselected. super.onClick then opens the standard
    // list dialog with the filtered entries.
    setValue(null);
    super.onClick();
  }

  /**
   * A click does not open the list directly. It starts the load; the country dialog follows, and
   * only a country pick opens the list.
   */
  @Override
  protected void onClick() {
    //Load a caster table into memory:
    (new CasterTableTask(this)).execute();
  }
}
