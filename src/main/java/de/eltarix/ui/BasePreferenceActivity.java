/*
 * Base for preference screens that adds a toolbar, limits which fragments may be loaded and routes
 * runtime permission requests. In onCreate, after the superclass has run, the first child of the
 * content root is moved into a layout inflated from getLayoutId, whose toolbar becomes the
 * AppCompat action bar with an up arrow that acts as back. Permission requests go through one
 * PermissionHelper; results it recognises reach onPermissionResult with the stored payload, and
 * the rest go to the platform.
 */
package de.eltarix.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import de.eltarix.app.activity.PermissionResult;
import de.eltarix.nav.PermissionHelper;
import de.eltarix.log.Logger;

public abstract class BasePreferenceActivity extends DelegatingPreferenceActivity {

    protected Toolbar toolbar = null;
    protected Fragment currentFragment = null;

    private PermissionHelper permissionHelper = new PermissionHelper();


    private void wrapContentWithToolbar() {

        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        if (viewGroup == null) {
            throw new IllegalArgumentException("ViewGroup android.R.id.content not found.");
        }
        // The existing content view is detached by removeAllViews and appended as the last child
        // of the inflated layout.
        View activityView = viewGroup.getChildAt(0);

        // The layout's root has to be a LinearLayout, or the cast throws.
        LinearLayout linearLayout = (LinearLayout) View.inflate(this, getLayoutId(), null);
        if (linearLayout == null) {
            throw new ActivityNotFoundException(String.format(Locale.US, "ActivityLayoutId=%d", getLayoutId()));
        }

        viewGroup.removeAllViews();

        linearLayout.addView(activityView);
        viewGroup.addView(linearLayout);

        this.toolbar = (Toolbar) linearLayout.findViewById(getToolbarId());

        if (toolbar != null) {

            this.toolbar.setTitle(getTitle());
            this.setToolbar(this.toolbar);

            ActionBar supportAppBar = getSupportActionBar();
            if (supportAppBar != null) {

                // Up clicks arrive as android.R.id.home in onOptionsItemSelected, which treats
                // them as back.
                supportAppBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }


    protected abstract int getHeadersResId();

    protected PermissionResult requestPermission(String permission, int requestCode, boolean silent, Object payload) {
        return this.permissionHelper.requestPermission(this, permission, requestCode, silent, payload);
    }

    /**
     * Default only logs; subclasses override it to act on results. The payload is whatever was
     * given to requestPermission.
     */
    protected void onPermissionResult(int requestCode, PermissionResult result, Object payload) {
        Logger.logDebug("override: %d:%s [p=%b]", requestCode, result.toString(), payload != null);
    }

    protected abstract int getLayoutId();
    protected abstract int getToolbarId();


    @Override
    public void finish() {

        Logger.logFuncEntryVerbose();
        // RESULT_OK is set on every finish, whatever led to it.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    /**
     * Accepts only fragment class names that appear in the activity's own headers or are nested in
     * the activity itself, so an intent cannot open any other fragment.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {

        if (fragmentName == null) {
            return false;
        }
        // Nested classes of the concrete subclass match by the "$" prefix; e.g. for class
        // a.b.Prefs, "a.b.Prefs$General" is accepted.
        if (fragmentName.startsWith(getClass().getName() + "$")) {
            return true;
        }

        List<Header> headers = new ArrayList<Header>();
        // Headers are rebuilt from the same resource as the screen, so any fragment they name is
        // accepted.
        onBuildHeaders(headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        currentFragment = fragment;
    }

    @Override
    public void onBuildHeaders(List<Header> target) {

        int headersResId = getHeadersResId();
        // An id of zero or less means the subclass has no headers, and the list stays empty.
        if (headersResId > 0) {
            loadHeadersFromResource(headersResId, target);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.logFuncEntryVerbose();
        super.onCreate(savedInstanceState);
        wrapContentWithToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        PermissionResult result = this.permissionHelper.handleRequestResult(requestCode, permissions, grantResults);
        // Invalid means the result was not for the request pending here, so it goes to the
        // platform; every other outcome goes to onPermissionResult with the stored payload.
        if (PermissionResult.Invalid == result) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            onPermissionResult(requestCode, result, this.permissionHelper.pendingPayload);
        }
    }
}
