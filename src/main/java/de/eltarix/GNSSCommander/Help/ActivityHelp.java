package de.eltarix.GNSSCommander.Help;

import android.os.Bundle;
import android.widget.ExpandableListView;

import de.eltarix.app.activity.BaseActivity;
import de.eltarix.ui2.ExpandableAdapter;
import de.eltarix.gnsscommander.R;

/**
 * Shows the help screen with short instructions.<br>
 * Texts are loaded from the resources.
 */
public class ActivityHelp extends BaseActivity {
    /**
     * Constructor that only sets up the action of the back button.
     */
    public ActivityHelp() {
        super(BackAction.CloseActivity);
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.base_mnu_help;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Groups come from two parallel string arrays, matched by index, so titles and contents
        // must stay in the same order.
        final ExpandableAdapter helpAdapter = new ExpandableAdapter(this);
        final String[] helpTitleArray = getResources().getStringArray(R.array.help_text_titles);
        final String[] helpTextArray = getResources().getStringArray(R.array.help_text_contents);
        int titleCount = helpTitleArray.length;
        int textCount = helpTextArray.length;
        // Add one group per title and text
        for (int i = 0; i < titleCount && i < textCount; i++) {
            helpAdapter.addOrUpdateGroup(helpTitleArray[i], helpTextArray[i]);
        }
        final ExpandableListView expandableListView = findViewById(R.id.elvContent);
        expandableListView.setAdapter(helpAdapter);
        // Opens the first group on start; this needs at least one title/text pair, otherwise group
        // 0 does not exist.
        expandableListView.expandGroup(0);
    }
}
