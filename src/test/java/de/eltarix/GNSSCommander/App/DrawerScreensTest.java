package de.eltarix.GNSSCommander.App;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.eltarix.GNSSCommander.AppHost;
import de.eltarix.GNSSCommander.Help.ActivityHelp;
import de.eltarix.gnsscommander.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    /**
     * Each test starts from a fresh host.
     */
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** The dialog opened last, with its expandable list of the given id: checks it is shown and has the groups. */
    private static void assertDialogList(Dialog before, int listId, int groups) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Proves a new dialog opened rather than the earlier one still being the latest.
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        ExpandableListView list = dialog.findViewById(listId);
        assertEquals(groups, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void mainScreenDrawerHelpAndDialogs() {
        ActivityMainApp main = AppHost.launch(ActivityMainApp.class).get();
        assertEquals(main.getString(R.string.app_name), main.getToolbar().getTitle().toString());
        TabLayout tabs = main.findViewById(R.id.base_awt_tabs);
        // The main screen has five tabs, each with an icon.
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++)
            assertNotNull("icon of tab " + i, tabs.getTabAt(i).getIcon());

        NavigationView drawer = main.findViewById(R.id.main_nav_view);
        Menu items = drawer.getMenu();
        // The drawer has eight entries, none with an empty title.
        assertEquals(8, items.size());
        for (int i = 0; i < items.size(); i++)
            assertTrue(items.getItem(i).getTitle().length() > 0);

        // Help: its topics, the first one open
        items.performIdentifierAction(R.id.mnu_nav_help, 0);
        // Robolectric only records the started intent, so the test launches the help screen itself
        // with it.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
        ActivityHelp helpScreen = AppHost.launch(org.robolectric.Robolectric.buildActivity(ActivityHelp.class, help)).get();
        ExpandableListView topics = helpScreen.findViewById(R.id.elvContent);
        assertEquals(main.getResources().getStringArray(R.array.help_text_titles).length, topics.getExpandableListAdapter().getGroupCount());
        assertTrue(topics.isGroupExpanded(0));

        // About, and privacy from its link; the change log from the drawer header
        items.performIdentifierAction(R.id.mnu_nav_about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.txv_privacy).performClick();
        // The privacy dialog opened from the about link shows six groups.
        assertDialogList(about, R.id.elvContent, 6);
        // Kept as the "before" dialog so the change-log check proves that a new dialog opened.
        Dialog privacy = ShadowDialog.getLatestDialog();
        drawer.getHeaderView(0).findViewById(R.id.base_awt_nav_app_name).performClick();
        // There is one group per entry of change_log_versions.
        assertDialogList(privacy, R.id.elvData, main.getResources().getStringArray(R.array.change_log_versions).length);
    }
}
