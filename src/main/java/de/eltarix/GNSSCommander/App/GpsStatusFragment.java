package de.eltarix.GNSSCommander.App;

import android.content.Context;
import android.content.res.Resources;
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
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.GSAString;
import de.eltarix.coreapk.GSTString;
import de.eltarix.coreapk.HDTString;
import de.eltarix.coreapk.NMEADataServer;
import de.eltarix.coreapk.RMCString;
import de.eltarix.gnsscommander.R;
import de.eltarix.ui2.BaseRecyclerAdapter;
import de.eltarix.ui2.ItemData;
import de.eltarix.ui2.ItemViewHolder;
import de.eltarix.ui2.SimpleRecyclerFragment;

import java.util.Locale;

/**
 * GPS status fragment showing position/fix info and GPS+NTRIP service controls.
 *
 * <p>The fragment body is a two-row {@link RecyclerView}:
 * <ul>
 *   <li>Row 0 &ndash; GPS status block
 *       (layout {@code frag_gps_status_status.xml})</li>
 *   <li>Row 1 &ndash; NTRIP function block: mount point, server, connect/settings
 *       buttons (layout {@code frag_gps_status_ntrip.xml})</li>
 * </ul>
 *
 * <p>Every {@code update*()} entry point delegates into
 * {@link StatusAdapter}, which caches the current {@link StatusAdapter.GpsStatusState} and
 * rebinds the affected row holder directly.
 */
public class GpsStatusFragment extends SimpleRecyclerFragment
{
    /**
     * One adapter for the fragment's lifetime, so the cached state survives recreations of the
     * RecyclerView.
     */
    private StatusAdapter adapter = new StatusAdapter();

    /**
     * Attaches the adapter to the given view and returns it.
     *
     * @param rv the {@link RecyclerView} of this Fragment
     *
     * @return the single {@link StatusAdapter} instance (always non-null)
     */
    @Override
    protected BaseRecyclerAdapter createAdapter(RecyclerView rv)
    {
        // The adapter needs the RecyclerView attached to look holders up by id when rebinding
        // outside normal binding.
        adapter.attachRecyclerView(rv);
        return adapter;
    }


    /**
     * Update GPS and NTRIP status
     *
     * @param activityMainApp This activity (may be null: settings are not re-read)
     * @param isPlayMode      Play mode ?
     * @param gprsConnected   NTRIP connection is active
     */
    void update(ActivityMainApp activityMainApp, boolean isPlayMode, boolean gprsConnected)
    {
        adapter.update(activityMainApp, isPlayMode, gprsConnected);
    }


    /**
     * Feeds a fresh {@link GGAString} into the GPS block.
     *
     * @param gga a new GGA sentence
     */
    void updateGga(GGAString gga)
    {
        adapter.updateData(gga, null, null, null, null);
    }


    /**
     * Feeds a fresh {@link GSAString} into the GPS block.
     *
     * @param gsa a new GSA sentence
     */
    void updateGsa(GSAString gsa)
    {
        adapter.updateData(null, gsa, null, null, null);
    }


    /**
     * Feeds a fresh {@link GSTString} into the GPS block.
     *
     * @param gst a new GST sentence
     */
    void updateGst(GSTString gst)
    {
        adapter.updateData(null, null, gst, null, null);
    }


    /**
     * Feeds a fresh {@link HDTString} into the GPS block.
     *
     * @param hdt a new HDT sentence
     */
    void updateHdt(HDTString hdt)
    {
        adapter.updateData(null, null, null, hdt, null);
    }


    /**
     * Feeds a fresh {@link RMCString} into the GPS block.
     *
     * @param rmc a new RMC sentence
     */
    void updateRmc(RMCString rmc)
    {
        adapter.updateData(null, null, null, null, rmc);
    }


    /**
     * Adapter for the two-row status fragment layout.
     *
     * <p>Row ids are 0 (GPS status block) and 1 (NTRIP controls block).
     * State holder is the snapshot object {@link GpsStatusState} cached in
     * {@link #state} and mutated by {@link #readSettings}, {@link #update}
     * and {@link #updateData}.</p>
     */
    private final class StatusAdapter extends BaseRecyclerAdapter
    {
        /**
         * Single mutable snapshot shared by both rows; replacing this object would disconnect data
         * already handed out by createItemData.
         */
        private GpsStatusState state = new GpsStatusState();


        /**
         * Snapshot holder for the fragment's mutable status fields, consumed by
         * the two {@link ItemViewHolder}s below.
         */
        private final class GpsStatusState extends ItemData
        {
            /** GPS data source index into the {@code ptit_gpsin_read} array */
            int sourceIndex;
            /** USB device index selected in the GPS input settings */
            int usbIndex = -1;
            /** Source descriptor (source name and device/serial detail) */
            String sourceLabel;
            GGAString gga;
            long ggaNanos;
            GSAString gsa;
            long gsaNanos;
            GSTString gst;
            long gstNanos;
            HDTString hdt;
            long hdtNanos;
            RMCString rmc;
            long rmcNanos;
            /** NTRIP mount point line shown in the function block */
            String mountLabel;
            /** NTRIP server line shown in the function block */
            String serverLabel;
            /** NTRIP online/offline state */
            boolean connected;
            /** True if the RTCM mode is not switched off (shows the RTCM symbol). */
            boolean rtcm;
            /** Play mode flag; while set, received sentence data is cleared */
            boolean playing;
            /** Speed unit passed to the speed formatter */
            int speedUnit;


            GpsStatusState()
            {
                // -1 marks that settings were not read yet; bindItem treats it like source 0 for
                // the offline marker because it is not above 0.
                sourceIndex = -1;
                sourceLabel = "";
                gga = null;
                ggaNanos = 0;
                gsa = null;
                gsaNanos = 0;
                gst = null;
                gstNanos = 0;
                hdt = null;
                hdtNanos = 0;
                rmc = null;
                rmcNanos = 0;
                mountLabel = "";
                serverLabel = "";
                connected = false;
                rtcm = false;
                // The adapter starts in play mode, so sentence data is discarded until update is
                // called with play mode off.
                playing = true;
                speedUnit = 0;
            }
        }


        StatusAdapter()
        {
            // The flag is passed unchanged to BaseRecyclerAdapter.
            super(true);
        }


        /**
         * Two fix rows: status block + NTRIP block (Row-0 / Row-1).
         *
         * @return always {@code 2}
         */
        @Override
        public int getItemCount()
        {
                return 2;
        }


        /**
         * Fixed ids for the 2 rows.
         */
        @Override
        public long getItemId(int position)
        {
            // Ids equal the positions, so findHolderById(0) and (1) locate the status and NTRIP
            // rows.
            if (position == 0) return 0L;
            if (1 == position) return 1L;
            // Positions other than 0 and 1 do not occur with a row count of 2.
            return -1L;
        }


        /**
         * View types: status block (row 0) vs. NTRIP block (row 1).
         */
        @Override
        public int getItemViewType(int position)
        {
            // Every position other than 0 gets view type 1, the NTRIP block.
            if (position == 0)
                return 0;
            else
                return 1;
        }


        /**
         * Inflates the status block (type 0) or the NTRIP controls block (other types).
         */
        @Override
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == 0)
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_gps_status_status, parent, false);
                return new GpsViewHolder(v);
            }
            else
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_gps_status_ntrip, parent, false);
                return new NtripViewHolder(v);
            }
        }


        /**
         * Returns the cached {@link #state} snapshot for every row.
         */
        @Override
        protected ItemData createItemData(int viewType, int position)
        {
            // Both rows share the one state object, so a change written by update or updateData is
            // visible to whichever holder binds next.
            return state;
        }


        /**
         * Initializes the adapter with GPS-Input settings and NTRIP parameter data from the activity.
         *
         * @param act       This activity
         */
        private void readSettings(ActivityMainApp act)
        {
            Resources res = act.getResources();
            SettingsStore sk = act.getSettings();

            // Both the USB index and the source index are read from the settings store here; the
            // source index falls back to 0 when the stored value is -1, so the array lookup below
            // never uses -1.
            state.usbIndex = sk.usbDeviceType;
            state.sourceIndex = sk.dataSource;
            if (-1 == sk.dataSource)
                state.sourceIndex = 0;

            String[] gpsinRead = res.getStringArray(R.array.ptit_gpsin_read);
            // The source index must stay within the ptit_gpsin_read array, otherwise this lookup
            // throws.
            state.sourceLabel = gpsinRead[state.sourceIndex];
            // Source 3 appends the USB device category only when a device index is known; -1 means
            // none, and the label stays the bare source name.
            if (3 == state.sourceIndex)
            {   // Specify the USB device category (for a known index)
                if (-1 != sk.usbDeviceType)
                {
                    String[] gpsinUsbDev = res.getStringArray(R.array.ptit_gpsin_usb_dev);
                    state.sourceLabel += " - " + gpsinUsbDev[sk.usbDeviceType];
                }
            }
            else if (4 == state.sourceIndex)
            {   // Append the device detail line
                // Source 4 appends the first line of extra details kept in the settings store.
                state.sourceLabel += " - " + sk.getMoreBtFirstLine();
            }
            else if (5 == state.sourceIndex)
            {   // Append the serial device summary
                // Source 5 appends the fixed serial device summary string.
                state.sourceLabel += " - " + res.getString(R.string.pobj_gpsin_serial_dev_sum);
            }

            // NTRIP server
            state.mountLabel = res.getString(R.string.frag_ntrip_mount);
            // Without a mount name the label is just the bare "mount" caption.
            if (!TextUtils.isEmpty(sk.gprsSvrMount))
                state.mountLabel += ": " + sk.gprsSvrMount;

            // The server line is only rebuilt when a host is set; host and port are joined as
            // "host:port", e.g. "example:2101".
            if (!TextUtils.isEmpty(sk.gprsSvrHost))
                state.serverLabel = sk.gprsSvrHost + ":" + String.valueOf(sk.gprsSvrPort);

            // Any RTCM mode other than off counts as active and selects the RTCM symbol when
            // connected.
            state.rtcm = sk.getRtcmMode() != NMEADataServer.RTCM_MODE.RTCM_OFF;

            state.speedUnit = sk.veloUnit;
        }


        /**
         * Update status info data and rebind both rows
         *
         * @param act           This activity (may be null)
         * @param isPlayMode    GPS data playing ?
         * @param gprsConnected NTRIP connected ?
         */
        private void update(ActivityMainApp act, boolean isPlayMode, boolean gprsConnected)
        {
            // A null activity skips re-reading settings, so labels and units keep their previous
            // values.
            if (null != act)
                readSettings(act);
            // The play flag has to be stored before clearDataIfPlaying runs, because that call
            // reads it; switching into play mode therefore wipes the cached sentences immediately.
            state.playing = isPlayMode;
            clearDataIfPlaying();
            // The connection flag is written after the clear and only changes what the NTRIP row
            // shows.
            state.connected = gprsConnected;

            // Both rows are rebound here because settings and mode affect the source label in row
            // 0 and the mount, server and connect icon in row 1.
            bindStatusRow();
            bindNtripRow();
        }


        /**
         * Feeds fresh NMEA sentence objects into the status block and rebinds row 0.
         *
         * <p>All arguments are optional (null = "keep existing value"); non-null
         * arguments store the sentence and record the current
         * {@link System#nanoTime()} as the reception timestamp.</p>
         *
         * <p>If {@link #state}{@code .playing} is {@code true}, all sentence data
         * is cleared via {@link #clearDataIfPlaying} and the new values are
         * not stored.</p>
         */
        private void updateData(GGAString gga, GSAString gsa, GSTString gst,
                                HDTString hdt, RMCString rmc)
        {
            // Each non-null sentence replaces the cached one and gets its own reception time; null
            // arguments leave the earlier value and timestamp untouched.
            if (!clearDataIfPlaying())
            {
                if (null != gga)
                {
                    state.gga = gga;
                    state.ggaNanos = System.nanoTime();
                }
                if (null != gst)
                {
                    state.gst = gst;
                    state.gstNanos = System.nanoTime();
                }
                if (null != gsa)
                {
                    state.gsa = gsa;
                    state.gsaNanos = System.nanoTime();
                }
                if (null != hdt)
                {
                    state.hdt = hdt;
                    state.hdtNanos = System.nanoTime();
                }
                if (null != rmc)
                {
                    state.rmc = rmc;
                    state.rmcNanos = System.nanoTime();
                }
            }

            bindStatusRow();
        }


        /**
         * Rebinds the GPS status row (row 0), if its holder exists.
         */
        private void bindStatusRow()
        {
            // The holder may not exist yet or may be recycled; without it nothing is drawn, and
            // the next bind by the RecyclerView picks up the cached state.
            GpsViewHolder vh = (GpsViewHolder) findHolderById(0);
            if (null != vh)
                vh.bindItem(state, 0);
        }


        /**
         * Rebinds the NTRIP controls row (row 1), if its holder exists.
         */
        private void bindNtripRow()
        {
            // Same lookup for row 1; rebinding is skipped while the row is not attached.
            NtripViewHolder vh = (NtripViewHolder) findHolderById(1);
            if (null != vh)
                vh.bindItem(state, 0);
        }


        /**
         * If play mode is set ({@link #state}{@code .playing} == {@code true}) every
         * received sentence object and its reception-nano timestamp is reset to null / 0.
         *
         * @return true = data was cleared (play mode active), false = nothing cleared
         */
        private boolean clearDataIfPlaying()
        {
            // Sentences and their nanoTime stamps are always cleared together, so bindItem never
            // sees a sentence paired with a zero timestamp, which would make it look decades
            // stale.
            if (state.playing)
            {
                state.gga = null;
                state.gsa = null;
                state.gst = null;
                state.hdt = null;
                state.rmc = null;
                state.ggaNanos = 0;
                state.gsaNanos = 0;
                state.gstNanos = 0;
                state.hdtNanos = 0;
                state.rmcNanos = 0;
            }
            // The return value tells updateData whether to skip storing the new sentences, so it
            // must reflect the flag even when nothing was set before.
            return state.playing;
        }


        /**
         * ViewHolder for the GPS status block of row 0.
         *
         * <p>All view lookups and click-binding happen once in the constructor;
         * {@link #bindItem(GpsStatusState, int)} only writes text/color state.</p>
         */
        private final class GpsViewHolder extends ItemViewHolder<GpsStatusState>
        {
            /** Sentence age threshold beyond which the data is considered outdated (3 seconds). */
            private final long staleThresholdNanos = 3_000_000_000l;

            private TextView sourceText;
            private TextView satsText;
            private TextView rmsHText;
            private TextView rmsVText;
            private TextView dgpsText;
            private TextView ageText;
            private TextView pdopText;
            private TextView headingText;
            private TextView velocityText;
            private ImageView dgpsIcon;
            private ImageView connectButton;
            private ImageView settingsButton;

            private int connectIconRes;
            private int colorConnectOn;
            private int colorConnectOff;
            private int colorCurrent;
            private int colorStale;
            private String offlineText;


            GpsViewHolder(View itemView)
            {
                super(itemView, true);

                sourceText = itemView.findViewById(R.id.info_gps_source);
                satsText = itemView.findViewById(R.id.info_gps_sat_used);
                rmsHText = itemView.findViewById(R.id.info_gps_rms_h);
                rmsVText = itemView.findViewById(R.id.info_gps_rms_v);
                dgpsText = itemView.findViewById(R.id.info_gps_dgps);
                ageText = itemView.findViewById(R.id.info_gps_age);
                pdopText = itemView.findViewById(R.id.info_gps_pdop);
                headingText = itemView.findViewById(R.id.info_gps_heading);
                velocityText = itemView.findViewById(R.id.info_gps_velocity);
                dgpsIcon = itemView.findViewById(R.id.icon_gps_dgps);
                connectButton = itemView.findViewById(R.id.imvConnect);
                settingsButton = itemView.findViewById(R.id.imvSettings);

                // -1 matches no drawable id, forcing the first bindItem to set the connect icon.
                connectIconRes = -1;

                connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConnectClick();
                    }
                });
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        onSettingsClick();
                    }
                });

                Context ctx = itemView.getContext();
                colorConnectOn = ContextCompat.getColor(ctx, R.color.colorConnectOn);
                colorConnectOff = ContextCompat.getColor(ctx, R.color.colorConnectOff);
                colorCurrent = ContextCompat.getColor(ctx, R.color.colorContent2);
                colorStale = ContextCompat.getColor(ctx, R.color.colorContent3);
                offlineText = getString(R.string.dev_offline);

                // The settings icon tint is fixed once here; bindItem never changes it.
                settingsButton.setColorFilter(ContextCompat.getColor(ctx, R.color.colorPrefIcon));
            }


            /**
             * User clicked on the GPS connect/disconnect button
             */
            private void onConnectClick()
            {
                // The fragment may be detached when the click arrives; a null activity makes the
                // click a no-op.
                ActivityMainApp act = (ActivityMainApp) getActivity();
                if (null != act)
                    act.updateReaderState();
            }


            /**
             * User clicked on the data source setting button
             */
            private void onSettingsClick()
            {
                ActivityMainApp act = (ActivityMainApp) getActivity();
                if (null != act)
                    act.openGpsIoSettings();
            }


            /**
             * Push the state snapshot into the GPS status block.
             *
             * <p>Every {@code TextView.setText()} call is preceded by an
             * inequality check against the previous content.</p>
             *
             * <p>Freshness rules: each sentence has a 3-seconds stale threshold
             * ({@link #staleThresholdNanos}). Outdated labels are painted with
             * {@link #colorStale} instead of {@link #colorCurrent}; PDOP and RMS
             * show {@code \u2014} when no fix exists.</p>
             */
            @Override
            public void bindItem(GpsStatusState data, int position) {
                GGAString.GPSQUALITY fix;
                int quality;
                boolean stale;

                // One timestamp is taken per bind so all fields are judged against the same
                // instant.
                long nanos = System.nanoTime();

                String source = data.sourceLabel;
                // Play mode with a source index above 0 adds the offline marker; source 0 keeps
                // its plain label.
                if (data.playing && data.sourceIndex > 0)
                    source += " " + offlineText;
                if (!source.equals(sourceText.getText().toString()))
                    sourceText.setText(source);

                if (data.playing)
                {
                    // connectIconRes caches the drawable last set, so the image and tint are only
                    // reapplied when the mode flips; it starts at -1 so the first bind always sets
                    // one.
                    if (connectIconRes != R.drawable.ic_dev_play_white_36dp)
                    {
                        connectIconRes = R.drawable.ic_dev_play_white_36dp;
                        connectButton.setImageResource(connectIconRes);
                        connectButton.setColorFilter(colorConnectOn);
                    }
                }
                else if (connectIconRes != R.drawable.ic_dev_pause_white_36dp) {
                    connectIconRes = R.drawable.ic_dev_pause_white_36dp;
                    connectButton.setImageResource(connectIconRes);
                    connectButton.setColorFilter(colorConnectOff);
                }

                // Defaults for the no-GGA case: NO_FIX also suppresses PDOP and RMS below, since
                // those blocks require a fix from the GGA sentence.
                quality = GpsState.defaultColor;
                fix = GGAString.GPSQUALITY.NO_FIX;
                if (null != data.gga)
                {
                    // Freshness uses the difference of two System.nanoTime values, which is valid
                    // for elapsed time within one process; for example, a reception at
                    // 10_000_000_000 and a bind at 13_500_000_000 gives 3.5 s, above the 3 s
                    // threshold, so the text is painted stale.
                    stale = nanos - data.ggaNanos > staleThresholdNanos;
                    fix = data.gga.getGPSQuality();
                    String qualText = GpsState.getQualityLabel(fix);
                    quality = GpsState.getQualityColor(fix);
                    // The icon tint follows the quality text, so it is refreshed only when the
                    // label changes; the text color is set on every bind because staleness changes
                    // with time even when the text does not.
                    if (!qualText.equals(dgpsText.getText().toString())) // Update only if changed
                    {
                        dgpsText.setText(qualText);
                        dgpsIcon.setColorFilter(quality);
                    }
                    dgpsText.setTextColor(stale ? colorStale : colorCurrent);
                    // Locale.US keeps digit formatting independent of the device locale, so the
                    // equality check against the previous text stays stable.
                    String strVal = String.format(Locale.US, "%d", data.gga.getTrackedSatellites());
                    if (!strVal.equals(satsText.getText().toString())) // Update only if changed
                        satsText.setText(strVal);
                    satsText.setTextColor(stale ? colorStale : colorCurrent);
                    String ageStr;
                    // Differential age is only meaningful for the correction-based fix types
                    // listed; all others show a dash. "%.0f" rounds, so an age of 2.6 gives "3 s".
                    switch (fix)
                    {
                        case DGPS_FIX:
                        case PPS_FIX:
                        case RTK_FIXED:
                        case RTK_FLOAT:
                            ageStr = String.format(Locale.US, "%.0f s", data.gga.getDGPSAge());
                            break;
                        default:
                            ageStr = "\u2014";
                            break;
                    }
                    if (!ageStr.equals(ageText.getText().toString())) // Update only if changed
                        ageText.setText(ageStr);
                    ageText.setTextColor(stale ? colorStale : colorCurrent);
                }
                else
                {   // Reset values only if not already reset
                    if (!"\u2014".equals(dgpsText.getText().toString()))
                    {
                        dgpsText.setText("\u2014");
                        dgpsText.setTextColor(colorCurrent);
                        // quality still holds GpsState.defaultColor here because no GGA sentence
                        // was read.
                        dgpsIcon.setColorFilter(quality);
                    }
                    if (!"\u2014".equals(ageText.getText().toString()))
                    {
                        ageText.setText("\u2014");
                        ageText.setTextColor(colorCurrent);
                    }
                    if (!"\u2014".equals(satsText.getText().toString()))
                    {
                        satsText.setText("\u2014");
                        satsText.setTextColor(colorCurrent);
                    }
                }

                // PDOP is shown only with a known fix; without GGA the fix stays NO_FIX, so a
                // cached GSA alone yields a dash.
                if (null != data.gsa && fix != GGAString.GPSQUALITY.NO_FIX)
                {
                    stale = nanos - data.gsaNanos > staleThresholdNanos;
                    String pdopStr = String.format(Locale.US, "%.1f", data.gsa.getPDOP());
                    if (!pdopStr.equals(pdopText.getText().toString())) // Update only if changed
                        pdopText.setText(pdopStr);
                    pdopText.setTextColor(stale ? colorStale : colorCurrent);
                }
                else if (!"\u2014".equals(pdopText.getText().toString())) // Reset values only if not already reset
                {
                    pdopText.setText("\u2014");
                    pdopText.setTextColor(colorCurrent);
                }

                // RMS values likewise require both a GST sentence and a fix from GGA.
                if (null != data.gst && fix != GGAString.GPSQUALITY.NO_FIX)
                {
                    stale = nanos - data.gstNanos > staleThresholdNanos;
                    float rmsLatMeter = data.gst.getDeviationPosition();
                    String rmsHStr = String.format(Locale.US, "%.2f m", rmsLatMeter);
                    // Values from source index 2 get a leading "~", e.g. 0.0234 m becomes "~0.02
                    // m".
                    if (2 == data.sourceIndex)  // Values of source 2 are marked as approximate
                        rmsHStr = "~" + rmsHStr;
                    if (!rmsHStr.equals(rmsHText.getText().toString()))
                        rmsHText.setText(rmsHStr);
                    rmsHText.setTextColor(stale ? colorStale : colorCurrent);
                    float rmsVertMeter = data.gst.getDeviationAltitude();
                    String rmsVStr = String.format(Locale.US, "%.2f m", rmsVertMeter);
                    if (2 == data.sourceIndex)  // Values of source 2 are marked as approximate
                        rmsVStr = "~" + rmsVStr;
                    if (!rmsVStr.equals(rmsVText.getText().toString()))
                        rmsVText.setText(rmsVStr);
                    rmsVText.setTextColor(stale ? colorStale : colorCurrent);
                }
                else
                {
                    if (!"\u2014".equals(rmsHText.getText().toString()))
                    {
                        rmsHText.setText("\u2014");
                        rmsHText.setTextColor(colorCurrent);
                    }
                    if (!"\u2014".equals(rmsVText.getText().toString()))
                    {
                        rmsVText.setText("\u2014");
                        rmsVText.setTextColor(colorCurrent);
                    }
                }

                if (null != data.hdt)
                {
                    stale = nanos - data.hdtNanos > staleThresholdNanos;
                    float heading = data.hdt.getHeading();
                    // One decimal plus a degree sign, e.g. 123.45 becomes "123.5°" under
                    // Locale.US.
                    String strHeading = String.format(Locale.US, "%.1f\u00B0", heading);
                    if (!strHeading.equals(headingText.getText().toString()))
                        headingText.setText(strHeading);
                    headingText.setTextColor(stale ? colorStale : colorCurrent);
                }
                else if (!"\u2014".equals(headingText.getText().toString()))
                {
                    headingText.setText("\u2014");
                    headingText.setTextColor(colorCurrent);
                }

                if (null != data.rmc)
                {
                    stale = nanos - data.rmcNanos > staleThresholdNanos;
                    // The unit read from the settings decides how formatSpeed renders the RMC
                    // speed.
                    String strVelo = GpsState.formatSpeed(data.rmc.getSpeed(), data.speedUnit);
                    if (!strVelo.equals(velocityText.getText().toString()))
                        velocityText.setText(strVelo);
                    velocityText.setTextColor(stale ? colorStale : colorCurrent);
                }
                else if (!"\u2014".equals(velocityText.getText().toString()))
                {
                    velocityText.setText("\u2014");
                    velocityText.setTextColor(colorCurrent);
                }
            }
        }


        /**
         * ViewHolder for the NTRIP controls block of row 1.
         *
         * <p>All view lookups and click-binding happen once in the constructor;
         * {@link #bindItem(GpsStatusState, int)} only writes text/color state.</p>
         */
        private final class NtripViewHolder extends ItemViewHolder<GpsStatusState>
        {
            /** Server mount point */
            private TextView mountText;
            /** Server name with port */
            private TextView serverText;
            private ImageView statusIcon;
            private ImageView connectButton;
            private ImageView settingsButton;

            private int colorConnectOn;
            private int colorConnectOff;
            private int colorQualStd;
            private int colorQualFloat;
            private int colorQualFixed;


            NtripViewHolder(View itemView)
            {
                super(itemView, true);

                mountText = itemView.findViewById(R.id.info_ntrip_mount);
                serverText = itemView.findViewById(R.id.info_ntrip_server);
                statusIcon = itemView.findViewById(R.id.icon_ntrip_status);
                connectButton = itemView.findViewById(R.id.imvConnect);
                settingsButton = itemView.findViewById(R.id.imvSettings);

                connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        onConnectClick();
                    }
                });

                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        onSettingsClick();
                    }
                });

                Context ctx = itemView.getContext();
                colorConnectOn = ContextCompat.getColor(ctx, R.color.colorConnectOn);
                colorConnectOff = ContextCompat.getColor(ctx, R.color.colorConnectOff);
                colorQualStd = ContextCompat.getColor(ctx, R.color.colorQualStd);
                colorQualFloat = ContextCompat.getColor(ctx, R.color.colorQualFloat);
                colorQualFixed = ContextCompat.getColor(ctx, R.color.colorQualFixed);

                // Fixed tint for the settings icon; only the connect button tint varies with
                // state.
                settingsButton.setColorFilter(ContextCompat.getColor(ctx, R.color.colorPrefIcon));
            }


            /**
             * User clicked on the NTRIP connect/disconnect button
             */
            private void onConnectClick()
            {
                // Same guard for a detached fragment before toggling NTRIP.
                ActivityMainApp act = (ActivityMainApp) getActivity();
                if (null != act)
                    act.toggleNtrip();
            }


            /**
             * User clicked on the NTRIP setting button
             */
            private void onSettingsClick()
            {
                ActivityMainApp act = (ActivityMainApp) getActivity();
                if (null != act)
                    act.openNtripSettings();
            }


            /**
             * Push the state snapshot into this row.
             *
             * Every {@link TextView#setText(CharSequence)} call is
             * preceded by an inequality check against the current text.
             */
            @Override
            public void bindItem(GpsStatusState data, int position)
            {
                // Labels are compared first to avoid redundant text layout on every rebind.
                if (!data.mountLabel.equals(mountText.getText().toString()))
                    mountText.setText(data.mountLabel);
                if (!data.serverLabel.equals(serverText.getText().toString()))
                    serverText.setText(data.serverLabel);

                // When connected, the button offers disconnect and the status icon shows RTCM or
                // plain online; when offline, both revert to connect and the standard color.
                // Images are set on every bind, unlike the cached icon in row 0.
                if (data.connected)
                {
                    connectButton.setImageResource(R.drawable.ic_ntrip_disconnect_white_36dp);
                    connectButton.setColorFilter(colorConnectOff);
                    if (data.rtcm)
                    {
                        statusIcon.setImageResource(R.drawable.ic_ntrip_info_rtcm_black_24dp);
                        statusIcon.setColorFilter(colorQualFixed);
                    }
                    else
                    {
                        statusIcon.setImageResource(R.drawable.ic_ntrip_info_online_black_24dp);
                        statusIcon.setColorFilter(colorQualFloat);
                    }
                }
                else
                {
                    connectButton.setImageResource(R.drawable.ic_ntrip_connect_white_36dp);
                    connectButton.setColorFilter(colorConnectOn);
                    statusIcon.setImageResource(R.drawable.ic_ntrip_info_offline_black_24dp);
                    statusIcon.setColorFilter(colorQualStd);
                }
            }
        }
    }
}
