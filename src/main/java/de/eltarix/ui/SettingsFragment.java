/*
 * Shows each registered preference's current value as its summary. registerPreference makes the
 * fragment the preference's change listener and fills the summary once from the default shared
 * preferences; later edits run the same onPreferenceChange, which turns a value into display text:
 * the entry label for lists, the ringtone title for ringtones, the raw text otherwise. Password
 * fields and empty values leave the summary as it is.
 */
package de.eltarix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.InputType;
import android.text.TextUtils;

import de.eltarix.app.R;

public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {


    protected void registerPreference(Preference preference) {

        if (preference != null) {
            preference.setOnPreferenceChangeListener(this);
            // Sets the first summary at once instead of waiting for the first change.
            updateSummary(preference);
        }
    }


    protected void updateSummary(Preference preference) {

        if (preference != null) {

            Context context = preference.getContext();

            if (context != null) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                Object object;

                try {
                    // A blank or single-space stored string falls back to the summary already
                    // shown, so the declared summary stays rather than being blanked.
                    object = sp.getString(preference.getKey(), "");
                    if (TextUtils.isEmpty((String) object) || object.equals(" ")) {
                        object = preference.getSummary();
                        object = TextUtils.isEmpty((CharSequence) object)
                                ? ""
                                : object.toString();
                    }
                }
                catch(ClassCastException e) {
                    // A value stored as another type, e.g. a boolean, makes getString throw; the
                    // raw value is taken from the map and shown through toString.
                    object = sp.getAll().get(preference.getKey());
                }

                // Reusing the change handler keeps the first and later summaries under the same
                // rules; its return value is ignored here.
                onPreferenceChange(preference, object);
            }
        }
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String stringVal = newValue == null
                ? ""
                : newValue.toString();

        CharSequence summary = stringVal;

        if (preference instanceof ListPreference) {

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Gives -1 when no entry value matches.
            int index = listPreference.findIndexOfValue(stringVal);

            // Set the summary to that label
            if (index >= 0) {
                summary = listPreference.getEntries()[index];
            } else if (stringVal.isEmpty()) {
                // An unmatched empty value keeps the old summary, while an unmatched non-empty
                // value is shown as it is.
                return true;
            }
        } else if (preference instanceof RingtonePreference) {

            // An empty ringtone value means silent.
            if (TextUtils.isEmpty(summary)) {
                summary = getString(R.string.base_pref_silent_ringtone);
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringVal));
                // A URI the ringtone manager cannot resolve yields a null summary.
                summary = ringtone == null
                        ? null
                        : ringtone.getTitle(preference.getContext());
            }
        } else if (preference instanceof EditTextPreference) {

            // Class and variation together, as a variation's bits mean other things in another
            // class or variation (a URI field is not a number password).
            int inputType = ((EditTextPreference) preference).getEditText().getInputType()
                    & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);

            // Password values never reach the summary; e.g. textPassword is class text plus
            // password variation and returns here.
            if (inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ||
                    stringVal.isEmpty()) {
                return true;
            }
        }

        // Set the summary (EditTextPreference, default)
        preference.setSummary(summary);

        // Returning true lets the new value be stored; false would reject it.
        return true;
    }

}
