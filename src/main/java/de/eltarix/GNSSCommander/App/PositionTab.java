/*
 * Shows three cards on one shared PositionData: the geographic position from GGA, the local
 * projected coordinates from PTL, and the antenna height. loadTransform copies settings from the
 * activity's GpsState into that data, onGga and onPtl store fixes, and updateAll either keeps the
 * fixes or drops them. Each change rebinds only the cards it affects, which are found by the
 * stable ids 0 to 2. Each holder calls setText only when the new text differs from what is shown.
 */
package de.eltarix.GNSSCommander.App;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.eltarix.GNSSCommander.Main.GpsState;
import de.eltarix.GNSSCommander.Main.SettingsStore;
import de.eltarix.ui2.BaseRecyclerAdapter;
import de.eltarix.ui2.ItemData;
import de.eltarix.ui2.ItemViewHolder;
import de.eltarix.ui2.SimpleRecyclerFragment;
import de.eltarix.coreapk.Coord3D;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.NMEADataServer;
import de.eltarix.coreapk.PTLString;
import de.eltarix.gnsscommander.R;

import java.util.Locale;

/**
 * Used by ActivityMainApp as a tab to show position and projection information
 */
public class PositionTab extends SimpleRecyclerFragment {

	private PositionAdapter     adapter = new PositionAdapter();

	@Override
	protected BaseRecyclerAdapter createAdapter(RecyclerView recyclerView) {
		adapter.attachRecyclerView(recyclerView);
		return adapter;
	}

	void setApp(ActivityMainApp app) {
		adapter.reloadApp(app);
	}

	void updateAll(ActivityMainApp app, boolean bReset, boolean bNtripConnected) {
		adapter.update(app, bReset, bNtripConnected);
	}

	void onGga(GGAString gga) {
		adapter.setFixes(gga, null);
	}

	void onPtl(PTLString rtcm) {
		adapter.setFixes(null, rtcm);
	}

	private final class PositionAdapter extends BaseRecyclerAdapter {

		private PositionData data = new PositionData();

		PositionAdapter() {
			super(true);
		}

		/**
		 * Picks the projection caption. When the user transform is off and RTCM is active, it
		 * shows the reference system reported by GpsState, or an auto label when that is empty,
		 * and showError is cleared. Otherwise it shows the user's transform name; if that is off
		 * or empty, it shows a no-transform message and sets showError.
		 */
		private void loadTransform(ActivityMainApp app) {
			GpsState gpsInfo = app.getGpsState();
			SettingsStore set = gpsInfo.getSettings();

			// values depending on user and auto settings
			if (!set.transSysUse && set.getRtcmMode() != NMEADataServer.RTCM_MODE.RTCM_OFF) {
				// set auto RTCM information
				if (TextUtils.isEmpty(gpsInfo.getRefSysInfo()))
					data.text = app.getString(R.string.gps_trans_rtcm_auto);
				else
					data.text = gpsInfo.getRefSysInfo();
				data.showError = false;
			} else {
				// set user trans settings
				data.text = (set.transSysUse ? set.transSys : "");
				data.showError = TextUtils.isEmpty(data.text);
				if (data.showError)
					data.text = app.getString(R.string.gps_no_transform);
			}
			// set antenna
			data.antennaHeight = set.transAntZ;

			// set formats
			data.coordFormat = set.wgs84Unit;
			data.unitMode = set.localUnit;
		}

		/**
		 * A null app keeps the settings from the last load. reset is stored before clearStaleFixes
		 * so that a reset drops both fixes at once. The flag also stays set, so setFixes throws
		 * away incoming fixes until an update arrives with bReset false.
		 */
		private void update(ActivityMainApp app, boolean bReset, boolean bNtripConnected) {
			if (app != null) {
				loadTransform(app);
			}
			data.reset = bReset;
			clearStaleFixes();
			data.ntripConnected = bNtripConnected;
			refreshPosition();
			refreshProjection();
			refreshAntenna();
		}

		/**
		 * onGga and onPtl each pass one non-null argument, and null leaves that source's stored
		 * fix as it is. The antenna card is not refreshed because fixes do not change it.
		 */
		private void setFixes(GGAString gga, PTLString ptl) {
			if (!clearStaleFixes()) {
				// store new fix data
				if (gga != null)
					data.gga = gga;
				if (ptl != null)
					data.rtcm = ptl;
			}
			// Start GPS Status View to display new input
			refreshPosition();
			refreshProjection();
		}

		private void refreshPosition() {
			// Holders are looked up by item id, so null only means the card is not bound yet; data
			// keeps the values for its later bind.
			PositionHolder ph = (PositionHolder) findHolderById(0);
			if (ph != null) {
				ph.bindItem(data, 0);
			}
		}

		private void reloadApp(ActivityMainApp app) {
			loadTransform(app);
			refreshProjection();
		}

		private void refreshProjection() {
			ProjectionHolder ph = (ProjectionHolder) findHolderById(1);
			if (ph != null) {
				ph.bindItem(data, 0);
			}
		}

		private void refreshAntenna() {
			AntennaHolder ph = (AntennaHolder) findHolderById(2);
			if (ph != null) {
				ph.bindItem(data, 0);
			}
		}

		/**
		 * Returns the reset flag, so setFixes knows the fixes were just cleared and must not store
		 * new ones.
		 */
		private boolean clearStaleFixes() {
			if (data.reset) {
				// clear old fix values
				data.gga = null;
				data.rtcm = null;
			}
			return data.reset;
		}

		@Override
		public int getItemCount() {
			// Three fixed cards; getItemId and getItemViewType map position n to id n and type n
			// for n from 0 to 2.
			return 3;
		}

		@Override
		public long getItemId(int position) {
			if (position == 0)
				return 0;
			else if (1 == position)
				return 1;
			else if (2 == position)
				return 2;
			else return -1;
		}

		@Override
		public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 0) {
				View v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.frag_gps_status_position, parent,false);
				return new PositionHolder(v);
			} else if (1 == viewType) {
				View v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.frag_gps_status_projection, parent,false);
				return new ProjectionHolder(v);
			} else {
				View v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.frag_gps_status_antenna, parent,false);
				return new AntennaHolder(v);
			}
		}

		@Override
		protected ItemData createItemData(int viewType, int position) {
			// Every card binds the same data object and reads only the fields it needs.
			return data;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0)
				return 0;
			else if (1 == position)
				return 1;
			else
				return 2;
		}

		private final class PositionData extends ItemData {
			String              text;
			boolean             showError;
			GGAString           gga;
			PTLString rtcm;
			boolean             ntripConnected;
			int                 coordFormat;
			int                 unitMode;
			boolean             reset;
			float				antennaHeight;

			PositionData() {
				super();
				text = "";
				showError = true;

				gga = null;
				rtcm = null;
				ntripConnected = false;
				coordFormat = 2; 		// default: degree-minute-second
				unitMode = 0;
				antennaHeight = 0f;
				// Starting in reset means any fix that arrives before the first update with bReset
				// false is discarded.
				reset = true;
			}
		}

		private final class AntennaHolder extends ItemViewHolder<PositionData> {
			private TextView altitudeText;
			private ImageView	settings;

			AntennaHolder(View v) {
				super(v, true);
				this.altitudeText = (TextView) v.findViewById(R.id.info_antenna_z);
				this.settings = (ImageView) v.findViewById(R.id.imvSettings);
				this.settings.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) { openSettings(); }
				});
				this.settings.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.colorPrefIcon));
			}

			private void openSettings() {
				// getActivity is null once the fragment is detached, so a click at that moment
				// does nothing.
				ActivityMainApp mainApp = (ActivityMainApp) getActivity();
				if (mainApp != null)
					mainApp.openTransformSettings(true);
			}

			@Override
			public void bindItem(PositionData item, int position) {
				// Locale.US keeps a decimal point whatever the device locale; for example, 1.5
				// becomes "1.500 m".
				final String height = String.format(Locale.US, "%.3f m", item.antennaHeight);
				if (!height.equals(altitudeText.getText().toString()))
					altitudeText.setText(height);
			}

		}

		private final class ProjectionHolder extends ItemViewHolder<PositionData> {
			private TextView projectionInfo;
			private TextView title, northing, easting, localHeight;
			private ImageView settings;
			private String proj;

			ProjectionHolder(View v) {
				super(v, true);
				this.projectionInfo = (TextView) v.findViewById(R.id.info_gps_projection);
				this.title = (TextView) v.findViewById(R.id.title_gps_projection);
				this.northing = (TextView) v.findViewById(R.id.info_gps_northing);
				this.easting = (TextView) v.findViewById(R.id.info_gps_easting);
				this.localHeight = (TextView) v.findViewById(R.id.info_gps_local_h);
				this.settings = (ImageView) v.findViewById(R.id.imvSettings);
				this.proj = getString(R.string.frag_gps_projection);
				Context context = v.getContext();

				settings.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) { openSettings(); }
				});
				settings.setColorFilter(ContextCompat.getColor(context, R.color.colorPrefIcon));
			}

			private void openSettings() {
				ActivityMainApp mainApp = (ActivityMainApp) getActivity();
				if (mainApp != null)
					mainApp.openTransformSettings(false);
			}

			@Override
			public void bindItem(PositionData item, int position) {
				if (!item.text.equals(projectionInfo.getText().toString()))
					projectionInfo.setText(item.text);

				boolean isShowProjectionError = true;
				String err = null, title = proj;
				// Coordinates appear only when a PTL is stored, the GGA has a fix, and the local
				// coordinate is not all zero. In every other case the three fields are cleared,
				// and easting may carry the PTL error text instead.
				boolean gpsFix = (item.gga != null &&
						item.gga.getGPSQuality() != GGAString.GPSQUALITY.NO_FIX);

				if ((item.rtcm != null)) {
					Coord3D cs = item.rtcm.getLocalCoord();
					if (gpsFix && ! cs.equals(0.0, 0.0, 0.0)) {
						isShowProjectionError = false;

						// Show projection
						String sxc, syc, shc;
						// unitMode 1 and 2 choose the two foot variants, and any other value
						// chooses metres, all with 3 decimals.
						if (1 == item.unitMode) {
							sxc = cs.getNorthingFootUS(3);
							syc = cs.getEastingFootUS(3);
							shc = cs.getHeightFootUS(3);
						} else if (2 == item.unitMode) {
							sxc = cs.getNorthingFoot(3);
							syc = cs.getEastingFoot(3);
							shc = cs.getHeightFoot(3);
						} else {
							sxc = cs.getNorthingMeter(3);
							syc = cs.getEastingMeter(3);
							shc = cs.getHeightMeter(3);
						}

						if (!sxc.equals(northing.getText().toString()))
							northing.setText(sxc);
						if (!syc.equals(easting.getText().toString()))
							easting.setText(syc);
						if (!shc.equals(localHeight.getText().toString()))
							localHeight.setText(shc);

						// The title becomes the projection label followed by " - OnlineTrans " and
						// a fix label, for example ending in SYS when that is the PTL fix.
						title += " - OnlineTrans ";
						PTLString.RTCM_FIX posID = item.rtcm.getRTCMPosFix();
						// Unless ntripConnected is set, any RTCM fix other than SYS is shown with
						// the OFF label.
						if (!item.ntripConnected && (PTLString.RTCM_FIX.SYS != posID))
							title += PTLString.RTCM_FIX.OFF.toString();
						else
							title += posID.toString();
					} else {
						if (!item.showError) {
							// Error text is shown only when the RTCM auto branch cleared showError
							// and the code is neither -1 nor 0; those two codes show no text.
							final int err_code = item.rtcm.getErrorCode();
							if ((-1 != err_code) && (0 != err_code))
								err = item.rtcm.getErrorText();
						}
					}
				}

				if (isShowProjectionError) {
					// no projection available
					String ts = "";
					if (null != err) ts = err;

					// Easting doubles as the error line, so it gets the error or an empty string
					// while northing and height are blanked.
					if (!ts.equals(easting.getText().toString())) {
						easting.setText(ts);
					}
					if (!TextUtils.isEmpty(northing.getText()))
						northing.setText("");
					if (!TextUtils.isEmpty(localHeight.getText()))
						localHeight.setText("");
				}

				if (!title.equals(this.title.getText().toString()))
					this.title.setText(title);
			}
		}

		private final class PositionHolder extends ItemViewHolder<PositionData> {
			private TextView title, lat, lon, ellipsH, orthoH;
			private ImageView settings;
			private String position;

			PositionHolder(View v) {
				super(v, true);
				this.title = (TextView) v.findViewById(R.id.title_gps_pos);
				this.lat = (TextView) v.findViewById(R.id.info_gps_lat);
				this.lon = (TextView) v.findViewById(R.id.info_gps_long);
				this.ellipsH = (TextView) v.findViewById(R.id.info_gps_ellips_h);
				this.orthoH = (TextView) v.findViewById(R.id.info_gps_ortho_h);
				this.settings = (ImageView) v.findViewById(R.id.imvSettings);

				Context context = v.getContext();
				this.position = context.getString(R.string.frag_gps_position);
				settings.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) { openSettings(); }
				});
				settings.setColorFilter(ContextCompat.getColor(context, R.color.colorPrefIcon));
			}

			private void openSettings() {
				ActivityMainApp mainApp = (ActivityMainApp) getActivity();
				if (mainApp != null)
					mainApp.openGpsIoSettings();
			}

			@Override
			public void bindItem(PositionData item, int position) {
				String title = this.position;
				String strLon = null, strLat = null, strHor = null, strEllip = null;

				// A missing GGA and a NO_FIX quality are handled alike: the fields are blanked and
				// the title stays the plain position label.
				if (item.gga == null || (item.gga.getGPSQuality() == GGAString.GPSQUALITY.NO_FIX)) {
					// no GPS - remove possible highlighted quality
					if (!TextUtils.isEmpty(lat.getText())) lat.setText("");
					if (!TextUtils.isEmpty(lon.getText())) lon.setText("");
					if (!TextUtils.isEmpty(ellipsH.getText())) ellipsH.setText("");
					if (!TextUtils.isEmpty(orthoH.getText())) orthoH.setText("");
				} else {
					Coord3D cs = item.gga.getPosition();

					// coordFormat 0 gives decimal degrees with 8 places, 1 gives degrees and
					// minutes with 6, and any other value gives degrees, minutes and seconds with
					// 4.
					if (item.coordFormat == 0) {
						strLon = cs.getLongitudeDeg(8);
						strLat = cs.getLatitudeDeg(8);
					} else if (item.coordFormat == 1) {
						strLon = cs.getLongitudeDegMin(6);
						strLat = cs.getLatitudeDegMin(6);
					} else {
						strLon = cs.getLongitudeDegMinSec(4);
						strLat = cs.getLatitudeDegMinSec(4);
					}

					if (!strLon.equals(lon.getText().toString()))
						lon.setText(strLon);
					if (!strLat.equals(lat.getText().toString()))
						lat.setText(strLat);

					strHor = String.format(Locale.US, "%.3f m", cs.getZ());
					if (!strHor.equals(orthoH.getText().toString()))
						orthoH.setText(strHor);

					// getZ is shown as the orthometric height, and the ellipsoidal height adds the
					// GGA geoid height; for example, Z 100.0 with geoid 47.5 gives "147.500 m".
					strEllip = String.format(Locale.US, "%.3f m", (cs.getZ() + item.gga.getGeoidHeight()));
					if (!strEllip.equals(ellipsH.getText().toString()))
						ellipsH.setText(strEllip);

					// The title gains the GPS quality label only while a fix is present.
					title += " - " + GpsState.getQualityLabel(item.gga.getGPSQuality());
				}

				if (!title.equals(this.title.getText().toString()))
					this.title.setText(title);
			}
		}
	}
}
