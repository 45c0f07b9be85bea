/*
 * Shows a two-row debug status list. Row 0 holds the input source and the latest GGA, RMC and HDT
 * values; row 1 holds NTRIP connection details, transformation info, RTCM residuals and a message
 * summary. Each fragment method forwards to a private adapter that holds one StatusItem shared by
 * both rows. loadStatus copies settings into that item, while the sentence and RTCM setters change
 * only their own fields. After each change the adapter rebinds the affected row directly through
 * findHolderByPosition, and sentence updates are dropped while the stale flag, which starts true,
 * is set.
 */
package de.eltarix.GNSSCommander.Dbg;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.eltarix.ui2.BaseRecyclerAdapter;
import de.eltarix.ui2.ItemData;
import de.eltarix.ui2.ItemViewHolder;
import de.eltarix.ui2.SimpleRecyclerFragment;
import de.eltarix.GNSSCommander.Main.GpsState;
import de.eltarix.GNSSCommander.Main.SettingsStore;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.HDTString;
import de.eltarix.coreapk.NMEADataServer;
import de.eltarix.coreapk.RMCString;
import de.eltarix.gnsscommander.R;

import java.util.Locale;

public class StatusFragment extends SimpleRecyclerFragment {

    /**
     * Kept as long as the fragment, so the StatusItem and its cached sentences outlast rebuilds of
     * the list view.
     */
    private StatusAdapter adapter = new StatusAdapter();

    @Override
    protected BaseRecyclerAdapter createAdapter(RecyclerView listView) {
        adapter.attachRecyclerView(listView);
        return adapter;
    }
    void updateStatus(ActivityExtended activity) {
        adapter.refreshResiduals(activity);
    }

    /**
     * Sentence setters have no effect until this is called with sentencesStale false, because the
     * item starts stale and applySentences drops data while stale.
     */
    void updateStatusFlags(ActivityExtended activity, boolean sentencesStale, boolean ntripIsConnected) {
        adapter.loadWithFlags(activity, sentencesStale, ntripIsConnected);
    }

    /**
     * Each setter passes only its own sentence; the null arguments leave the other cached
     * sentences as they are.
     */
    void setGga(GGAString gga) { adapter.applySentences(gga, null, null); }

    void setHdt(HDTString hdt) { adapter.applySentences(null, hdt, null); }

    void setRmc(RMCString rmc) { adapter.applySentences(null, null, rmc); }

    void setRtcmInfo(String rtcmMessages) { adapter.applyRtcm(rtcmMessages); }

    void refreshStatus(ActivityExtended activity) {
        adapter.refreshStatus(activity);
    }

    void refreshAll(ActivityExtended activity) { adapter.refreshAll(activity); }

    private final class StatusAdapter extends BaseRecyclerAdapter {

        /**
         * A single item bound into both rows; createItemData returns it for every position.
         */
        private StatusItem state = new StatusItem();

        StatusAdapter() {
            super(true);
        }

        private void loadStatus(ActivityExtended activity) {
            GpsState gpsState = activity.getGpsState();
            Resources res = activity.getResources();
            SettingsStore settings = gpsState.getSettings();

            // RTCM reference info is used only when RTCM is on and no user transformation is
            // selected. Otherwise the selected transformation name is shown, or the no-transform
            // label when none is selected or the name is empty.
            if (NMEADataServer.RTCM_MODE.RTCM_OFF != settings.getRtcmMode() && !settings.transSysUse) {
                if (!TextUtils.isEmpty(gpsState.getRefSysInfo())) {
                    state.gpsInfo = gpsState.getRefSysInfo();
                    state.gpsParameters = gpsState.getRtcmParams();
                }
                else {
                    // No reference info yet, so the automatic-RTCM label is shown with a dash for
                    // the parameters.
                    state.gpsInfo = res.getString(R.string.gps_trans_rtcm_auto);
                    state.gpsParameters = "—";
                }
            }
            else {
                state.gpsInfo = settings.transSysUse ? settings.transSys : "";
                if (TextUtils.isEmpty(state.gpsInfo)) {
                    state.gpsInfo = res.getString(R.string.gps_no_transform);
                }
                state.gpsParameters = "—";
            }
            // Runs after either branch, so a leading NTRIP/RTCM/ is stripped whichever source
            // filled gpsInfo.
            stripNtripPrefix();

            state.usbDeviceIndex = settings.usbDeviceType;
            state.sourceIndex = settings.dataSource;
            state.sourceName = "—";
            // -1 maps to index 0, and StatusHolder never adds the offline suffix for index 0.
            if (-1 == settings.dataSource) state.sourceIndex = 0;
            String[] sourceNames = res.getStringArray(R.array.ptit_gpsin_read);
            state.sourceName = sourceNames[state.sourceIndex];

            // Sources 3 and 4 get a suffix naming the concrete device; source 3 only when a device
            // has been selected (usbDeviceType not -1).
            if (3 == state.sourceIndex) {
                if (-1 != settings.usbDeviceType) {
                    String[] usbDevNames = res.getStringArray(R.array.ptit_gpsin_usb_dev);
                    state.sourceName = state.sourceName + " - " + usbDevNames[settings.usbDeviceType];
                }
            }
            else if (4 == state.sourceIndex) {
                state.sourceName = state.sourceName + " - " + settings.getMoreBtFirstLine();
            }

            // The mount label gets ": " and the mount name only when a mount is set; the server
            // reads host:port, e.g. host h with port 2101 gives h:2101, or a dash when no host is
            // set.
            state.ntripMount = res.getString(R.string.frag_ntrip_mount);
            if (!TextUtils.isEmpty(settings.gprsSvrMount)) {
                state.ntripMount = state.ntripMount + ": " + settings.gprsSvrMount;
            }
            state.ntripServer = TextUtils.isEmpty(settings.gprsSvrHost) ? "—" : settings.gprsSvrHost + ":" + String.valueOf(settings.gprsSvrPort);
            // Taken from the RTCM mode alone; NtripHolder uses it to pick the text shown while
            // connected.
            state.ntripProcessing = (NMEADataServer.RTCM_MODE.RTCM_OFF != settings.getRtcmMode());
            state.speedUnit = settings.veloUnit;
        }

        /**
         * A null activity skips reloading settings but still applies both flags and rebinds both
         * rows. Marking the data stale clears the cached GGA, HDT and RMC, so the status row falls
         * back to dashes.
         */
        private void loadWithFlags(ActivityExtended activity, boolean sentencesStale, boolean ntripIsConnected) {
            if (null != activity) {
                loadStatus(activity);
            }
            state.sentencesStale = sentencesStale;
            clearSentencesIfNeeded();
            state.ntripConnected = ntripIsConnected;
            notifyStatusHolder();
            notifyNtripHolder();
        }

        private void applySentences(GGAString gga, HDTString hdt, RMCString rmc) {

            // When stale, the cache is cleared again and the incoming sentence is dropped, but the
            // status row is still rebound so it shows dashes.
            boolean discarded = clearSentencesIfNeeded();

            if (!discarded) {
                if (null != gga) {
                    state.gga = gga;
                }
                if (null != hdt) {
                    state.hdt = hdt;
                }
                if (null != rmc) {
                    state.rmc = rmc;
                }
            }
            notifyStatusHolder();
        }

        private void applyRtcm(String rtcmMessages) {
            // Null or empty input becomes an empty string, not a dash, so the row goes blank
            // rather than showing the placeholder.
            state.rtcmMessages = TextUtils.isEmpty(rtcmMessages) ? "" : rtcmMessages;
            notifyNtripHolder();
        }

        private void notifyStatusHolder() {
            StatusHolder statusHolder = (StatusHolder) findHolderByPosition(0);
            if (null != statusHolder) {
                statusHolder.bindItem(state, 0);
            }
        }

        /**
         * Reloads settings but rebinds only the NTRIP row, so source name changes reach the status
         * row only on its next bind.
         */
        private void refreshStatus(ActivityExtended activity) {
            loadStatus(activity);
            notifyNtripHolder();
        }

        private void notifyNtripHolder() {
            NtripHolder ntripHolder = (NtripHolder) findHolderByPosition(1);
            if (null != ntripHolder) {
                ntripHolder.bindItem(state, 0);
            }
        }

        private void refreshAll(ActivityExtended activity) {
            loadStatus(activity);
            notifyStatusHolder();
            notifyNtripHolder();
        }

        /**
         * Does not reload settings; only the residual text is replaced and the NTRIP row rebound.
         */
        private void refreshResiduals(ActivityExtended activity) {
            GpsState gpsState = activity.getGpsState();
            state.rtcmResiduals = gpsState.getPositionInfo();
            notifyNtripHolder();
        }

        /**
         * Returns the stale flag so callers know the cache was just cleared; when not stale, the
         * sentences are left untouched.
         */
        private boolean clearSentencesIfNeeded() {
            if (state.sentencesStale) {
                state.gga = null;
                state.hdt = null;
                state.rmc = null;
            }
            return state.sentencesStale;
        }

        private void stripNtripPrefix() {
            // Strips the prefix only when it starts the string; 11 is its length, e.g.
            // "NTRIP/RTCM/XYZ" becomes "XYZ".
            if (0 == state.gpsInfo.indexOf("NTRIP/RTCM/")) {
                state.gpsInfo = state.gpsInfo.substring(11);
            }
        }

        @Override
        public int getItemCount() {
            // Always exactly two rows: status at 0, NTRIP at 1.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Each row gets a fixed id equal to its position; any other position gets -1.
            if (0 == position) {
                return 0;
            }
            if (1 == position) {
                return 1;
            }
            return -1;
        }

        @Override
        protected ItemData createItemData(int viewType, int position) {
            return state;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 gets type 0 and every other position type 1, which createItemViewHolder
            // maps to the status and NTRIP layouts.
            return (0 == position) ? 0 : 1;
        }

        @Override
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            if (0 == viewType) {
                View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_debug_ext_status, parent, false);
                return new StatusHolder(container);
            }
            else {
                View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_debug_ext_ntrip, parent, false);
                return new NtripHolder(container);
            }
        }

        private final class StatusHolder extends ItemViewHolder<StatusItem> {

            private TextView sourceView;
            private TextView qualityView;
            private TextView satUsedView;
            private TextView utcTimeView;
            private TextView velocityView;
            private TextView headingView;
            private String offlineText;

            StatusHolder(View container) {
                super(container, true);
                sourceView = (TextView) container.findViewById(R.id.info_gps_source);
                qualityView = (TextView) container.findViewById(R.id.info_gps_quality);
                satUsedView = (TextView) container.findViewById(R.id.info_gps_sat_used);
                utcTimeView = (TextView) container.findViewById(R.id.info_utc_time);
                velocityView = (TextView) container.findViewById(R.id.info_rmc_velocity);
                headingView = (TextView) container.findViewById(R.id.info_hdt_heading);
                // Appended to the source name while sentences are stale.
                offlineText = container.getContext().getString(R.string.dev_offline);
            }

            @Override
            public void bindItem(StatusItem item, int position) {

                String sourceName = item.sourceName;
                // The offline suffix follows the stale flag rather than any connection state, and
                // is skipped for source index 0.
                if ((item.sentencesStale) && (0 < item.sourceIndex)) {
                    sourceName = sourceName + " " + offlineText;
                }
                if (!sourceName.equals(sourceView.getText().toString())) {
                    sourceView.setText(sourceName);
                }
                if (null != item.gga) {
                    // The colour is changed only together with a changed label, so a repeated
                    // quality keeps the colour it already has.
                    GGAString.GPSQUALITY quality = item.gga.getGPSQuality();
                    String qualityString = GpsState.getQualityLabel(quality);
                    if (!qualityString.equals(qualityView.getText().toString())) {
                        qualityView.setText(qualityString);
                        qualityView.setTextColor(GpsState.getQualityColor(quality));
                    }
                    // Locale.US keeps the satellite count in ASCII digits whatever the device
                    // locale.
                    qualityString = String.format(Locale.US, "%d", item.gga.getTrackedSatellites());
                    if (!qualityString.equals(satUsedView.getText().toString())) {
                        satUsedView.setText(qualityString);
                    }
                    String utcTimeString = item.gga.getTime().getFmtTime();
                    if (!utcTimeString.equals(utcTimeView.getText().toString())) {
                        utcTimeView.setText(utcTimeString);
                    }
                }
                else {
                    // With no GGA sentence, each of the three fields falls back to a dash, written
                    // only if it is not already shown.
                    if (!"—".equals(qualityView.getText().toString())) {
                        qualityView.setText("—");
                    }
                    if (!"—".equals(satUsedView.getText().toString())) {
                        satUsedView.setText("—");
                    }
                    if (!"—".equals(utcTimeView.getText().toString())) {
                        utcTimeView.setText("—");
                    }
                }

                if (null != item.rmc) {
                    // Formatted in the speed unit that loadStatus copied from settings.
                    String velocityString = GpsState.formatSpeed(item.rmc.getSpeed(), item.speedUnit);
                    if (!velocityString.equals(velocityView.getText().toString())) {
                        velocityView.setText(velocityString);
                    }
                }
                else if (!"—".equals(velocityView.getText().toString())) {
                    velocityView.setText("—");
                }

                if (null != item.hdt) {
                    // One decimal with a US-locale dot and a degree sign, e.g. 123.46 becomes
                    // "123.5°".
                    String heading = String.format(Locale.US, "%.1f°", item.hdt.getHeading());
                    if (!heading.equals(headingView.getText().toString())) {
                        headingView.setText(heading);
                    }
                }
                else if (!"—".equals(headingView.getText().toString())) {
                    headingView.setText("—");
                }
            }
        }

        private final class NtripHolder extends ItemViewHolder<StatusItem> {

            private TextView mountView;
            private TextView serverView;
            private TextView connectedView;
            private TextView projectionView;
            private TextView parametersView;
            private TextView residualsView;
            private TextView rtcmMsgsView;
            private String processingText;
            private String connectedYesText;
            private String connectedNoText;

            NtripHolder(View container) {
                super(container, true);
                mountView = (TextView) container.findViewById(R.id.info_ntrip_mount);
                serverView = (TextView) container.findViewById(R.id.info_ntrip_server);
                connectedView = (TextView) container.findViewById(R.id.info_ntrip_connected);
                projectionView = (TextView) container.findViewById(R.id.info_gps_projection);
                parametersView = (TextView) container.findViewById(R.id.info_gps_parameters);
                residualsView = (TextView) container.findViewById(R.id.info_rtcm_residuals);
                rtcmMsgsView = (TextView) container.findViewById(R.id.info_ntrip_rtcm_msgs);

                Context context = container.getContext();
                processingText = context.getString(R.string.ntrip_conn_process_rtcm);
                connectedYesText = context.getString(R.string.ntrip_connected_yes);
                connectedNoText = context.getString(R.string.ntrip_connected_no);
            }

            @Override
            public void bindItem(StatusItem item, int position) {

                // Every field is compared before setText, so rebinding with unchanged values
                // leaves the views alone.
                if (!item.ntripMount.equals(mountView.getText().toString())) {
                    mountView.setText(item.ntripMount);
                }
                if (!item.ntripServer.equals(serverView.getText().toString())) {
                    serverView.setText(item.ntripServer);
                }
                // Connected with RTCM processing shows the processing text, connected without it
                // the yes text; disconnected shows the no text whatever the processing flag.
                String connText;
                if (item.ntripConnected) {
                    connText = item.ntripProcessing ? processingText : connectedYesText;
                }
                else {
                    connText = connectedNoText;
                }
                if (!connText.equals(connectedView.getText().toString())) {
                    connectedView.setText(connText);
                }
                if (!item.gpsInfo.equals(projectionView.getText().toString())) {
                    projectionView.setText(item.gpsInfo);
                }
                if (!item.gpsParameters.equals(parametersView.getText().toString())) {
                    parametersView.setText(item.gpsParameters);
                }
                if (!item.rtcmResiduals.equals(residualsView.getText().toString())) {
                    residualsView.setText(item.rtcmResiduals);
                }
                if (!item.rtcmMessages.equals(rtcmMsgsView.getText().toString())) {
                    rtcmMsgsView.setText(item.rtcmMessages);
                }
            }
        }

        private final class StatusItem extends ItemData {

            /**
             * -1 means no settings loaded yet; loadStatus replaces it with 0 or above.
             */
            int sourceIndex = -1;
            int usbDeviceIndex = -1;
            String sourceName = "—";
            /**
             * Starts true, so sentences that arrive before the first flag update are dropped.
             */
            boolean sentencesStale = true;
            GGAString gga = null;
            RMCString rmc = null;
            HDTString hdt = null;
            /**
             * Text fields default to a dash, the same placeholder the holders use, so binding
             * before settings are loaded shows dashes.
             */
            String gpsInfo = "—";
            String ntripMount = "—";
            String ntripServer = "—";
            boolean ntripConnected = false;
            boolean ntripProcessing = false;
            String rtcmMessages = "—";
            String gpsParameters = "—";
            String rtcmResiduals = "—";
            /**
             * Unit code passed to GpsState.formatSpeed, copied from settings.veloUnit.
             */
            int speedUnit = 0;
        }
    }
}
