/*
 * Builds a pager of five GNSS status tabs and routes each parsed NMEA sentence type to the tabs
 * that display it. The constructor adds the tabs in a fixed order, and each private getter casts
 * getItem at the matching index, so reordering the addFragment calls means changing every getter
 * too. updateAll pushes a full refresh, or a clear, to all five tabs, while the on* methods
 * forward one sentence to only the tabs that use it. saveState and restoreState carry the selected
 * tab across activity recreation under a single bundle key.
 */
package de.eltarix.GNSSCommander.App;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import de.eltarix.ui2.RecyclerPagerAdapter;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.GSAString;
import de.eltarix.coreapk.GSTString;
import de.eltarix.coreapk.GSVString;
import de.eltarix.coreapk.HDTString;
import de.eltarix.coreapk.PTLString;
import de.eltarix.coreapk.RMCString;
import de.eltarix.gnsscommander.R;

/**
 * Provides access to all GNSS status tabs through a single pager facade.
 */
class GnssStatusPager extends RecyclerPagerAdapter {
	GnssStatusPager(ActivityMainApp app) {
		super(app.getSupportFragmentManager(), R.string.act_gnss_status);

		// The order of these calls fixes indices 0 to 4, which the getters below cast to; each tab
		// is added with a null title and an icon.
		addFragment(new GpsStatusFragment(), null, R.drawable.ic_tab_status_white_24dp);
		addFragment(new PositionTab(), null, R.drawable.ic_tab_location_white_24dp);
		addFragment(new SkyPlotFragment(), null, R.drawable.ic_tab_skyplot_white_24dp);
		addFragment(new SatelliteListFragment(), null, R.drawable.ic_tab_satlist_white_24dp);
		addFragment(new HeadingTab(), null, R.drawable.ic_tab_heading_white_24dp);
	}

	private GpsStatusFragment getStatusTab() {
		return (GpsStatusFragment) getItem(0);
	}

	private PositionTab getLocationTab() {
		return (PositionTab) getItem(1);
	}

	private SkyPlotFragment getSkyplotTab() {
		return (SkyPlotFragment) getItem(2);
	}

	private SatelliteListFragment getSatelliteTab() {
		return (SatelliteListFragment) getItem(3);
	}

	private HeadingTab getHeadingTab() {
		return (HeadingTab) getItem(4);
	}

	void saveState(Bundle outState) {
		outState.putInt("main.pager.tab", getCurrentPosition());
	}

	void restoreState(Bundle savedInstanceState, ViewPager viewPager) {
		if (savedInstanceState != null) {
			// Falls back to the first tab when the key is absent; a null bundle leaves the pager
			// where it is.
			viewPager.setCurrentItem(savedInstanceState.getInt("main.pager.tab", 0));
		}
	}
	void setMainApp(ActivityMainApp m) {
		// Only the position tab takes the activity, which it uses to reload its transform settings
		// and redraw the projection card.
		getLocationTab().setApp(m);
	}

	void updateAll(ActivityMainApp m, boolean bClear, boolean bNtripConnected) {
		getStatusTab().update(m, bClear, bNtripConnected);
		getLocationTab().updateAll(m, bClear, bNtripConnected);
		// The same clear flag reaches every tab, and each tab decides for itself what clearing
		// means.
		getSkyplotTab().resetData(bClear);
		getSatelliteTab().resetData(bClear);
		getHeadingTab().resetHeading(bClear);
	}

	void onGga(GGAString gga) {
		getStatusTab().updateGga(gga);
		getLocationTab().onGga(gga);
		getSkyplotTab().updateFix(gga);
	}

	void onGsa(GSAString gsa) {
		getStatusTab().updateGsa(gsa);
		getSkyplotTab().updateDop(gsa);
	}

	void onGst(GSTString gst) {
		getStatusTab().updateGst(gst);
	}

	void onGsv(GSVString gsv) {
		getSkyplotTab().updateSatellites(gsv);
		getSatelliteTab().setSatelliteData(gsv);
	}

	void onHdt(HDTString hdt) {
		getStatusTab().updateHdt(hdt);
		getHeadingTab().updateHeading(hdt);
	}

	void onPtl(PTLString ptl) {
		getLocationTab().onPtl(ptl);
	}

	void onRmc(RMCString rmc) {
		getStatusTab().updateRmc(rmc);
	}
}
