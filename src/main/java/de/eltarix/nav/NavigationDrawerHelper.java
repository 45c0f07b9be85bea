/*
 * Wires a drawer layout, its navigation view and a toolbar drawer toggle for a BaseActivity, and
 * fills in and hooks up the navigation header. setupDrawer has to run first: it looks up and
 * stores the views and creates the toggle, and before that the other methods find null fields and
 * do nothing, with closeStartDrawer returning false. Header clicks and menu item selections are
 * routed back to the activity.
 */
package de.eltarix.nav;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.eltarix.app.R;
import de.eltarix.app.activity.BaseActivity;

public class NavigationDrawerHelper {

    /**
     * Set by setupDrawer and null until then, which each other method checks.
     */
    private DrawerLayout drawerLayout = null;
    private NavigationView navigationView = null;
    private ActionBarDrawerToggle drawerToggle = null;


    public void syncState() {

        // Keeps the toggle icon in step with the drawer's open state; does nothing before
        // setupDrawer.
        if (this.drawerToggle != null) {
            this.drawerToggle.syncState();
        }
    }


    public void setupHeaderListeners(final BaseActivity activity) {

        // Only the first header view is used; with no navigation view there is no header and
        // nothing is hooked up.
        View navHead = this.navigationView == null
                ? null
                : this.navigationView.getHeaderView(0);

        if (navHead != null) {

            TextView textView;

            // Each of the three header views is optional: a missing one is skipped, and a click on
            // one that exists reports its own view id to the activity.
            textView = (TextView) navHead.findViewById(R.id.base_awt_nav_app_name);
            if (textView != null) {
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.onNavHeaderClick(R.id.base_awt_nav_app_name);
                    }
                });
            }

            textView = (TextView) navHead.findViewById(R.id.base_awt_nav_app_ver);
            if (textView != null) {
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.onNavHeaderClick(R.id.base_awt_nav_app_ver);
                    }
                });
            }

            ImageView imageView = (ImageView) navHead.findViewById(R.id.base_awt_nav_app_icon);
            if (imageView != null) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.onNavHeaderClick(R.id.base_awt_nav_app_icon);
                    }
                });
            }
        }
    }



    public void setupDrawer(BaseActivity activity, int drawerId, int navViewId) {

        this.drawerLayout = (DrawerLayout) activity.findViewById(drawerId);

        if (this.drawerLayout != null) {

            this.navigationView = (NavigationView) activity.findViewById(navViewId);

            if (this.navigationView != null) {

                // The toggle ties the drawer to the activity's toolbar and takes the open and
                // close description strings; it follows slide events only after being added as a
                // drawer listener below.
                this.drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, activity.getToolbar(),
                        R.string.base_drawer_open, R.string.base_drawer_close);
                this.drawerLayout.addDrawerListener(this.drawerToggle);

                // Menu item selections go straight to the activity, so BaseActivity has to
                // implement the item-selected listener.
                this.navigationView.setNavigationItemSelectedListener(activity);

            } else {
                // A missing view throws instead of returning quietly, so a wrong id shows up as
                // soon as the drawer is set up.
                throw new IllegalArgumentException("NavigationView not found.");
            }
        } else {
            throw new IllegalArgumentException("DrawerLayout not found.");
        }
    }


    public void setHeaderInfo(String name, String ver, int imgId) {

        View navHead = this.navigationView == null
                ? null
                : this.navigationView.getHeaderView(0);

        if (navHead != null) {

            TextView textView;

            if (name != null) {
                textView = (TextView) navHead.findViewById(R.id.base_awt_nav_app_name);
                if (textView != null) {
                    textView.setText(name);
                }
            }

            if (ver != null) {
                textView = (TextView) navHead.findViewById(R.id.base_awt_nav_app_ver);
                if (textView != null) {
                    textView.setText(ver);
                }
            }

            // A negative imgId keeps the current icon, as null does for name and ver; zero passes
            // this check.
            if (imgId >= 0) {
                ImageView imageView = (ImageView) navHead.findViewById(R.id.base_awt_nav_app_icon);
                if (imageView != null) {
                    imageView.setImageResource(imgId);
                }
            }
        }
    }

    public void closeDrawers() {

        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawers();
        }
    }

    public boolean closeStartDrawer() {

        boolean success = false;

        if (this.drawerLayout != null) {

            // Only the start-side drawer is closed, and true is returned only when it was open,
            // telling the caller a drawer was really closed.
            if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
                this.drawerLayout.closeDrawer(Gravity.START);
                success = true;
            }
        }

        return success;
    }
}
