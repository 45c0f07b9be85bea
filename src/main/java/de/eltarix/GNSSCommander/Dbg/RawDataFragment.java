/*
 * Shows a debug view with one row: the active input source's name, a scrolling list of raw
 * incoming text, and buttons that pause the list and toggle saving raw data to a file. The
 * fragment forwards its calls to a private adapter that owns a single RawDataItem. updateRawStatus
 * reloads settings and sets the offline flag, and appendRawData feeds bytes through a line buffer
 * into the list. Changes are drawn by rebinding the holder at position 0 directly, so nothing is
 * drawn while no holder is attached.
 */
package de.eltarix.GNSSCommander.Dbg;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.eltarix.ui2.BaseRecyclerAdapter;
import de.eltarix.ui2.ItemData;
import de.eltarix.ui2.ItemViewHolder;
import de.eltarix.ui2.SimpleRecyclerFragment;
import de.eltarix.ui2.SingleItemAdapter;
import de.eltarix.GNSSCommander.Main.SettingsStore;
import de.eltarix.gnsscommander.R;

public class RawDataFragment extends SimpleRecyclerFragment {

    /**
     * Created once with the fragment, and createAdapter hands out this same instance each time the
     * list is built, so the pause flag, save flag and line buffer are kept when the view is
     * rebuilt.
     */
    private RawDataAdapter adapter = new RawDataAdapter();

    @Override
    protected BaseRecyclerAdapter createAdapter(RecyclerView listView) {
        adapter.attachRecyclerView(listView);
        return adapter;
    }

    /**
     * A null activity keeps the previously loaded source name and only updates the offline flag.
     */
    void updateRawStatus(ActivityExtended activity, boolean offline) {
        adapter.applyRawStatus(activity, offline);
    }

    void appendRawData(byte[] data) {
        adapter.appendData(data);
    }

    private final class RawDataAdapter extends SingleItemAdapter {

        /**
         * The one item for the row; createItemData returns this instance, and the holder reads it
         * on every bind.
         */
        private RawDataItem state = new RawDataItem();
        /**
         * Collects incoming bytes; feed yields null when it has no text to show, and getLines
         * supplies the lines used to rebuild the list once it gets too long.
         */
        private RingLineBuffer frameBuffer = new RingLineBuffer(20);
        /**
         * Changed only by togglePause; while true, appendData skips feed entirely, so incoming
         * bytes are not buffered for later either.
         */
        private boolean paused = false;
        private boolean savingRawData = true;

        private void loadSettings(ActivityExtended activity) {
            Resources res = activity.getResources();
            SettingsStore settings = activity.getAppSettings();

            // A dataSource of -1 falls back to index 0, and bindItem never adds the offline suffix
            // for index 0.
            state.sourceIndex = settings.dataSource;
            if (-1 == settings.dataSource) state.sourceIndex = 0;
            String[] sourceNames = res.getStringArray(R.array.ptit_gpsin_read);
            state.sourceName = sourceNames[state.sourceIndex];

            // Index 3 appends the chosen USB device name, but only once a device type is set (not
            // -1); index 4 appends getMoreBtFirstLine, e.g. index 3 with usbDeviceType 1 gives
            // "<source 3> - <USB device 1>".
            if (3 == state.sourceIndex) {
                if (-1 != settings.usbDeviceType) {
                    String[] usbDevNames = res.getStringArray(R.array.ptit_gpsin_usb_dev);
                    state.sourceName = state.sourceName + " - " + usbDevNames[settings.usbDeviceType];
                }
            }
            else if (4 == state.sourceIndex) {
                state.sourceName = state.sourceName + " - " + settings.getMoreBtFirstLine();
            }

            // Re-reading settings overwrites any local toggle of savingRawData with the stored
            // value.
            savingRawData = settings.gpsoutFileSave;
        }

        private void applyRawStatus(ActivityExtended activity, boolean offline) {

            if (null != activity) {
                loadSettings(activity);
            }
            state.offline = offline;

            notifyRawHolder();
        }

        private void notifyRawHolder() {
            // Position 0 is the only row; when no holder is attached there, the new state is not
            // drawn by this call.
            RawDataHolder rawDataHolder = (RawDataHolder) findHolderByPosition(0);
            if (null != rawDataHolder) {
                rawDataHolder.bindItem(state, 0);
            }
        }

        @Override
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_debug_rawdata, parent, false);
            // The list adapter is made here rather than with the item, so state.rawAdapter stays
            // null until the first holder exists, and each new holder starts with an empty list.
            state.rawAdapter = new ArrayAdapter<>(parent.getContext(), R.layout.nmea_rawdata_item);
            return new RawDataHolder(container);
        }

        @Override
        protected ItemData createItemData(int viewType, int position) {
            return state;
        }

        void appendData(byte[] data) {

            // When text is ready, the list grows one entry at a time up to 201 entries; the next
            // ready text then rebuilds the whole list from getLines instead of adding a 202nd
            // entry.
            if (!paused) {
                String text = frameBuffer.feed(data);
                if (null != text) {
                    // once the list grows too long, rebuild it from the buffered lines
                    if (state.rawAdapter.getCount() > 200) {
                        state.rawAdapter.clear();
                        state.rawAdapter.addAll(frameBuffer.getLines());
                    }
                    else {
                        state.rawAdapter.add(text);
                    }
                }
            }
        }

        private final class RawDataHolder extends ItemViewHolder<RawDataItem> {

            private TextView sourceView;
            private ImageView pauseButton;
            private ImageView saveButton;
            private String offlineText;

            @SuppressLint("ClickableViewAccessibility")
            RawDataHolder(View container) {
                super(container, true);
                sourceView = (TextView) container.findViewById(R.id.info_gps_source);

                ListView rawView = (ListView) container.findViewById(R.id.lvwRawData);
                // Uses the list adapter that createItemViewHolder creates just before constructing
                // this holder.
                rawView.setAdapter(adapter.state.rawAdapter);
                rawView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Stops the enclosing RecyclerView from taking over the gesture so the
                        // nested ListView can scroll; returning false leaves the event to the
                        // ListView's normal handling.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });

                pauseButton = (ImageView) container.findViewById(R.id.imvPause);
                pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePause();
                    }
                });

                saveButton = (ImageView) container.findViewById(R.id.imvSave);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSave();
                    }
                });

                // getString here is the fragment's, giving the suffix appended to the source name
                // while offline.
                offlineText = getString(R.string.dev_offline);
            }

            private void togglePause() {
                // The icon follows the old value, before the flip: pausing shows the play icon,
                // resuming shows the pause icon.
                pauseButton.setImageResource(paused ? R.drawable.ic_raw_pause_white_36dp : R.drawable.ic_raw_play_white_36dp);
                paused = !paused;
            }

            private void toggleSave() {
                // The flag flips first, and the icon and activity call follow the new value: on
                // calls saveRawDataToFile, off calls stopSavingRawData. Without an attached
                // activity, only the flag and the icon change.
                savingRawData = !savingRawData;
                saveButton.setImageResource(savingRawData ? R.drawable.ic_raw_email_white_36dp : R.drawable.ic_raw_save_white_36dp);
                ActivityExtended activity = (ActivityExtended) getActivity();
                if (null != activity) {
                    if (savingRawData) {
                        activity.saveRawDataToFile();
                    }
                    else {
                        activity.stopSavingRawData();
                    }
                }
            }

            @Override
            public void bindItem(RawDataItem item, int position) {

                String sourceName = item.sourceName;
                // The offline suffix applies only to source indexes above 0, and the text is set
                // only when it differs from what is shown.
                if ((item.offline) && (0 < item.sourceIndex)) {
                    sourceName = sourceName + " " + offlineText;
                }
                if (!sourceName.equals(sourceView.getText().toString())) {
                    sourceView.setText(sourceName);
                }
                // Set on every bind so the icon follows savingRawData after loadSettings changes it.
                saveButton.setImageResource(savingRawData ? R.drawable.ic_raw_email_white_36dp : R.drawable.ic_raw_save_white_36dp);
            }
        }

        private final class RawDataItem extends ItemData {

            private ArrayAdapter<CharSequence> rawAdapter = null;
            private int sourceIndex = -1;
            private String sourceName = "";
            /**
             * Starts true, but with sourceIndex -1 and an empty name no suffix shows until
             * settings are loaded.
             */
            private boolean offline = true;
        }
    }
}
