package de.eltarix.app.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import de.eltarix.app.R;
import de.eltarix.log.Logger;
import de.eltarix.nav.NavigationDrawerHelper;
import de.eltarix.nav.PermissionHelper;
import de.eltarix.ui2.RecyclerPagerAdapter;

/**
 * Base class for all activities:
 * - Create ToolBar
 * - Create TabLayout
 * - Create NavigationDrawer
 * - Setup RecyclerPagerAdapter
 */
public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Defines the action executed when the back button is pressed.
     */
    public enum BackAction {
        /**
         * Finishes the activity through the default back handling.
         */
        CloseActivity,
        /**
         * Sends the whole task to the background instead of finishing, so the activity instance
         * stays alive.
         */
        HideActivity;
    };

    private BackAction backAction;
    private NavigationDrawerHelper navController;
    private PermissionHelper permissionManager;

    //region Fields

    protected Toolbar toolbar;
    protected TabLayout tabLayout;
    protected ViewPager viewPager;

    //endregion

    //region Constructor

    public BaseActivity(BackAction backAction){
        // Views stay null until onCreate finds them; every accessor below checks for null, so
        // activities without a toolbar or tabs work.
        this.toolbar = null;
        this.tabLayout = null;
        this.viewPager = null;

        this.backAction = backAction;
        this.navController = null;
        // Created per activity, so a pending permission request and its payload belong to this
        // activity only.
        this.permissionManager = new PermissionHelper();

        Logger.logInfo(backAction.toString());
    }

    //endregion

    //region Overridables

    //- Menu -----------------------------------------------------------------------------------------------------------

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The toolbar title follows the selected item only when the subclass returns true.
        if (onMenuItemSelected(item.getItemId())) {
            if (toolbar != null) {
                toolbar.setTitle(item.getTitle());
            }
        }

        // The drawer is closed even when the subclass did not handle the item.
        if(navController != null){
            navController.closeDrawers();
        }
        // Always reports the selection as consumed.
        return true;
    }

    /**
     * Process Menu-Selection in derived Activities.
     * @param menuId
     * @return true if the toolbar-title is to be set to the title of the selected item.
     */
    protected boolean onMenuItemSelected(int menuId) {

        Logger.logInfo("menuId=%d", menuId);

        return false;
    }

    /**
     * Left empty so the framework does not restore view state; together with passing null to
     * super.onCreate, every start builds its views fresh.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // do nothing.
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // do nothing.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Invalid means the result does not belong to a request made through this helper, so the
        // framework gets it instead.
        PermissionResult result = permissionManager.handleRequestResult(requestCode, permissions, grantResults);
        if(PermissionResult.Invalid == result){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }else{
            // The payload handed to requestPermission is passed back here with the result.
            onPermissionResult(requestCode, result, permissionManager.pendingPayload);
        }
    }

    /**
     * Returns the helper's immediate outcome; a Requested result means the answer arrives later in
     * onPermissionResult.
     */
    protected PermissionResult requestPermission(String permission, int requestCode, boolean silent, Object payload){
        return permissionManager.requestPermission(this, permission, requestCode, silent, payload);
    }

    protected void onPermissionResult(int requestCode, PermissionResult result, Object payload){
        Logger.logDebug("override: %d:%s [p=%b]", requestCode, result.toString(), (payload!=null));
    }

    protected int getToolbarId() {
        return R.id.base_awt_toolbar;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logFuncEntryVerbose();

        // Null is passed on purpose so no saved fragment or view state is restored; the real
        // bundle still goes to initTabs for logging.
        super.onCreate(null);

        setContentView(getLayoutId());

        // The toolbar comes first because setTitleResource and setupTabs only act on an existing
        // toolbar.
        initToolbar();
        initTabs(savedInstanceState);

        // Only set when a subclass called initNavController before this point, and then it must
        // also override both drawer id methods.
        if(navController != null){
            navController.setupDrawer(this, getNavDrawerLayoutId(), getNavDrawerMenuId());
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logFuncEntryVerbose();

        super.onDestroy();

        // Release all references.
        tabLayout = null;
        viewPager = null;
        toolbar = null;
    }

    protected void setInitialTabPages(Bundle savedInstanceState){
        Logger.logDebug("saved-state: %s", (savedInstanceState==null)?"null":savedInstanceState.toString());
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        Logger.logFuncEntryVerbose();
        super.onResume();

        // Zero restores the default title each time the activity comes back to the foreground.
        setTitleResource(0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The drawer toggle is synced only after the views are set up in onCreate.
        if(navController != null){
            navController.syncState();
        }

        super.onPostCreate(savedInstanceState);
    }

    /**
     * Override this method to provide the id of the TabLayout.
     */
    protected int getTabLayoutId(){
        // Zero or a negative id makes initTabs skip tab setup.
        return 0; // RscId-0 is no layout, so no TabLayout.
    }

    protected int getTabPagerId(){
        return 0;
    }

    protected int getNavDrawerLayoutId(){
        // Throws when a drawer is in use, which forces subclasses that call initNavController to
        // override this.
        if(navController != null) throw new UnsupportedOperationException("NavDrawer Layout");
        return 0;
    }

    protected int getNavDrawerMenuId(){
        if(navController != null) throw new UnsupportedOperationException("NavDrawer Menu");
        return 0;
    }

    //endregion

    //region Toolbar

    protected abstract int getDefaultTitle();

    protected Context getThemedContext(){
        Context context;

        // Prefers the support action bar and falls back to the platform bar; returns null when
        // neither exists.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            context = actionBar.getThemedContext();
        } else {
            ActionBar nativeBar = this.getActionBar();
            context = nativeBar != null ? nativeBar.getThemedContext() : null;
        }

        return context;
    }

    /**
     * @return Returns the toolbar (NULL if not available).
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Allows to modify the title from outside.
     *
     * @param iResourceId Set the title from the specified resource (0 selects the default title).
     */
    public void setTitleResource(int iResourceId) {
        if (toolbar != null) {

            // Zero cannot be a valid resource id, so it selects the subclass default title.
            if (iResourceId == 0) {
                iResourceId = getDefaultTitle();
            }

            toolbar.setTitle(iResourceId);
        }
    }

    /**
     * Allows to modify the sub-title from outside.
     *
     * @param iResourceId Set the sub-title from the specified resource (0 clears the sub-title).
     */
    public void setSubtitleResource(int iResourceId) {
        if (toolbar != null) {
            if (iResourceId != 0) {
                toolbar.setSubtitle(iResourceId);

            } else {
                // An empty string is used because setSubtitle takes a resource id here, and zero
                // is not a valid one.
                toolbar.setSubtitle("");
            }
        }
    }

    public void setSubtitleText(String text) {
        if (toolbar != null) {
            toolbar.setSubtitle(text);
        }
    }

    /**
     * Returns screen size in pixel.
     * @param info receives width and height.
     * @return true if it is a portrait screen.
     */
    public boolean getScreenSize(int[] info) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Pixel size of the default display in its current rotation, so width and height swap when
        // the device turns.
        info[0] = dm.widthPixels;
        info[1] = dm.heightPixels;
        // A square screen counts as landscape.
        return (info[1] > info[0]);
    }

    public void onNavHeaderClick(int iResourceId) {
        Logger.logInfo("RscId: %d", iResourceId);
    }

    //endregion

    /**
     * Attaches the adapter to the view pager and the tab layout.
     * @param adapter
     * @return false if there is no tab layout.
     */
    protected boolean setupTabs(RecyclerPagerAdapter adapter, int iResourceId, int iSubTitle){
        boolean result = false;

        // Does nothing and returns false unless initTabs found both views.
        if ((viewPager != null) && (tabLayout != null)) {

            Logger.logDebug("m_ViewPager.setAdapter: %s", adapter.toString());

            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);

            // The tab count comes from the layout after binding, so it matches the adapter's page
            // count.
            int iTabCount = tabLayout.getTabCount();
            for (int i = 0; i < iTabCount; i++) {
                int iFragmentResId = adapter.getFragmentId(i);
                // Zero or a negative id means the page has no icon.
                if (iFragmentResId > 0) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    tab.setIcon(iFragmentResId);
                }
            }

            if(toolbar != null){
                setTitleResource(iResourceId);
                setSubtitleResource(iSubTitle);
            }
            result = true;
        }

        return result;
    }

    protected abstract int getLayoutId();

    //region TabLayout

    /**
     * Called by all activities to initialize tab layouts.
     */
    private void initTabs(Bundle savedInstanceState) {

        int iLayoutId = getTabLayoutId();

        // The toolbar is found before this, so a missing tab view throws only after the toolbar is
        // already attached.
        if (iLayoutId > 0) {

            tabLayout = (TabLayout) findViewById(iLayoutId);
            if (tabLayout != null) {

                viewPager = (ViewPager) findViewById(getTabPagerId());
                if (viewPager != null) {
                    Logger.logDebug("call setInitialTabPages");

                    setInitialTabPages(savedInstanceState);
                }
                else {
                    // A tab layout without a pager is a configuration error, so it fails at once
                    // rather than leaving half the tab setup in place.
                    throw new IllegalArgumentException("TabPager not found.");
                }
            }
            else {
                throw new IllegalArgumentException("TabLayout not found.");
            }
        }
        else {
            Logger.logDebug("Activity without TabLayout");

            tabLayout = null;
            viewPager = null;
        }
    }

    //endregion

    //region Drawer Layout

    /**
     * Called by all activities to attach a toolbar.
     */
    private void initToolbar() {
        int iLayoutId = getToolbarId();
        // A subclass can return zero to opt out, and then the toolbar stays null.
        if (iLayoutId > 0) {

            toolbar = (Toolbar) findViewById(iLayoutId);
            if (toolbar != null) {

                setSupportActionBar(toolbar);
                android.support.v7.app.ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
            }
        }
    }

    protected void initNavController(){
        navController = new NavigationDrawerHelper();
    }

    protected void attachController(){
        if(navController !=null) {navController.setupHeaderListeners(this);}
    }

    protected void setNavHeaderInfo(String title, String subTitle, int iconId){
        if(navController != null){
            navController.setHeaderInfo(title, subTitle, iconId);
        }
    }

    @Override
    public void onBackPressed() {
        boolean isHandled = false;
        if(navController != null) {
            // An open start drawer takes the first back press; the next one applies backAction.
            if(navController.closeStartDrawer()){
                isHandled = true;
            }
        }

        if(!isHandled){
            if(backAction == BackAction.CloseActivity){
                super.onBackPressed();
            }else if(backAction == BackAction.HideActivity){
                // False means this only works when the activity is the root of its task.
                moveTaskToBack(false);
            }
        }
    }
    //endregion

}//class
