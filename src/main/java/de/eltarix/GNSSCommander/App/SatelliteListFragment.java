/*
 * Shows one list row per satellite from the latest GSV data, with PRN, SNR, elevation, azimuth,
 * system and in-use state. setSatelliteData hands each GSV set to the adapter's update, which
 * keeps one model shared by every row; each row uses its position to pick a satellite from that
 * model. While the list is visible and steady, updates are throttled to one every five seconds. If
 * the satellite count is unchanged, only the existing holders are refilled; otherwise the whole
 * list is rebound. After onActivated(true) or resetData(true), the next update replaces the data
 * and rebinds every row.
 */
package de.eltarix.GNSSCommander.App;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.eltarix.ui2.BaseRecyclerAdapter;
import de.eltarix.ui2.DividerDecoration;
import de.eltarix.ui2.ItemData;
import de.eltarix.ui2.ItemViewHolder;
import de.eltarix.ui2.SimpleRecyclerFragment;
import de.eltarix.coreapk.GSVString;
import de.eltarix.coreapk.GSVString.SatData;
import de.eltarix.gnsscommander.R;

import java.util.ArrayList;
import java.util.Locale;

public class SatelliteListFragment extends SimpleRecyclerFragment
{
    /**
     * Created with the fragment, so the data calls below reach the same adapter that createAdapter
     * hands to the recycler.
     */
    private SatelliteAdapter adapter = new SatelliteAdapter();

    @Override
    protected BaseRecyclerAdapter createAdapter(RecyclerView recycler)
    {
        adapter.attachRecyclerView(recycler);
        return adapter;
    }

    /**
     * Update the displayed satellite data
     * @param gsvData current satellite data.
     */
    void setSatelliteData(GSVString gsvData)
    {
        // Each call may be dropped by the five second throttle in update.
        adapter.update(gsvData);
    }

    @Override
    public void onActivated(boolean activated)
    {
        if (activated)
        {
            // Clearing the flag routes the next update into its first-load branch, which replaces
            // the data and rebinds every row, even inside the five second window or while hidden.
            adapter.initialized = false; //Force reload all items
        }
    }

    /**
     * Clear the satellite data.
     * */
    void resetData(boolean userChangeMode)
    {
        // With userChangeMode false the rows keep their current contents.
        adapter.clear(userChangeMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        DividerDecoration decor = new DividerDecoration(container.getContext(), true);

        // The divider is added only when the base class returned a RecyclerView as the root; any
        // other root is returned undecorated.
        if (result instanceof RecyclerView)
        {
            RecyclerView recyclerView = (RecyclerView)result;
            recyclerView.addItemDecoration(decor);
        }
        return result;
    }



    private final class SatelliteAdapter extends BaseRecyclerAdapter
    {
        /**
         * One model instance is shared by every row; bindItem indexes into its gsvData with the
         * row position.
         */
        private SatelliteModel model = new SatelliteModel();
        /**
         * System.nanoTime of the last accepted refresh, used by update for the five second
         * throttle.
         */
        private long lastUpdateTime = 0;
        /**
         * False until the first update after creation or activation; while false, the next update
         * always does a full rebind.
         */
        private boolean initialized = false;

        SatelliteAdapter()
        {
            super(true);
        }

        @Override
        public int getItemCount()
        {
            // No data means an empty list; the satellite count is narrowed to int.
            return model.gsvData != null ? (int) model.gsvData.getSatInfoCount() : 0;
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the satellite's unique id, or -1 when there is no data or the position is
            // past the end, e.g. position 12 with 12 satellites.
            if ((model.gsvData != null) && (model.gsvData.getSatelliteInfos() != null))
            {
                ArrayList<SatData> satInfos = model.gsvData.getSatelliteInfos();
                if (satInfos.size() > position)
                {
                    return satInfos.get(position).getUniqueId();
                }
            }
            return -1;
        }


        @Override
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frag_sat_list, parent, false);

            return new SatelliteViewHolder(view);
        }

        @Override
        protected ItemData createItemData(int viewType, int position)
        {
            // Every position gets the same model; rows differ only by the position passed to
            // bindItem.
            return model;
        }

        @Override
        public int getItemViewType(int position)
        {
            // A single row type, so every row uses the frag_sat_list layout.
            return 1;
        }

        /**
         * Update the satellite data for the list.
         * @param gsvData current satellite data.
         * */
        private void update(GSVString gsvData)
        {
            long currentTime = System.nanoTime();
            boolean canUpdate = getUserVisibleHint();
            // Elapsed nanoseconds divided by 100000000 counts tenths of a second, so 50 means five
            // seconds: an elapsed 4.9e9 ns gives 49 and is skipped, while 5.0e9 ns gives 50 and
            // passes.
            boolean mustUpdate = (((currentTime - lastUpdateTime) / 100000000) >= 50); //Update values only every <50>00ms

            // The timestamp advances only when the list is visible and the interval has passed; in
            // every other case mustUpdate is forced to false.
            if (canUpdate && mustUpdate)
            {
                lastUpdateTime = currentTime;
            }
            else
            {
                mustUpdate = false;
            }

            //Store new satellite data
            if (initialized && (model.gsvData != null) && (gsvData != null))
            {
                // In the steady state a throttled call returns without storing gsvData, so the
                // model keeps the data of the last refresh and getItemCount stays in step with the
                // rows shown.
                if (!mustUpdate)
                {
                    return;
                }

                //Can we use partial view updates?
                if (model.gsvData.getSatInfoCount() == gsvData.getSatInfoCount())
                {
                    // This must run before model.gsvData is replaced. The refresh looks up the
                    // holders through the previous list's unique ids.
                    refreshVisibleItems(gsvData);
                    // Only now does the model switch to the new list, so later full binds and
                    // getItemId see it.
                    model.gsvData = gsvData;
                    return; //Done with partial update!
                }
            }
            else
            {
                // Reached on the first call after creation or activation, or when either the
                // stored or the new data is null; this path ignores the throttle and the
                // visibility check.
                initialized = true;
                // With zero, the next elapsed check is measured against zero rather than against
                // this call's time.
                lastUpdateTime = 0; //Force update
            }

            // Reached by the first-load branch and by a change in satellite count; a null gsvData
            // here empties the list because getItemCount then returns 0.
            model.gsvData = gsvData;

            //Otherwise do a complete view update
            notifyDataSetChanged();
        }

        /**
         * Clear the satellite data.
         * */
        private void clear(boolean userChangeMode)
        {
            //Reset all data but only if initialized by user action!
            if (userChangeMode)
            {
                // A null set takes the first-load branch of update, so the rows are removed at
                // once without waiting for the throttle.
                update(null);
            }
        }


        private void refreshVisibleItems(GSVString gsvData)
        {
            // bindItem reads only gsvData from the model it is given, so a throwaway model is
            // enough to feed it the new list.
            SatelliteModel tempModel = new SatelliteModel();
            tempModel.gsvData = gsvData;
            ArrayList<SatData> satInfos = model.gsvData.getSatelliteInfos();

            for (int idx = 0, size = satInfos.size(); idx < size; ++idx)
            {
                //Refresh based on satellite id instead of idx
                ItemViewHolder holder = findHolderById(satInfos.get(idx).getUniqueId());
                // Ids with no holder are skipped. The holder found through the old id at index idx
                // is refilled from the new list at that same index, e.g. the holder of the old
                // second satellite shows the new second entry.
                if (holder != null)
                {
                    //Update only the data displayed in views
                    //-> No need to clear here, as we only refill the data!
                    ((SatelliteViewHolder) holder).bindItem(tempModel, idx);
                }
            }
        }

        /**
         * Looks up its child views, short system names and in-use colors once, so bindItem only
         * formats, compares and sets values.
         */
        private final class SatelliteViewHolder extends ItemViewHolder<SatelliteModel>
        {
            private TextView prnView;
            private TextView elevationView;
            private TextView azimuthView;
            private TextView snrView;
            private TextView familyView;
            private TextView inUseView;
            private ImageView satIcon;
            private ImageView snrIcon;
            private String gpsShortName;
            private String glonassShortName;
            private String sbasShortName;
            private String galileoShortName;
            private String beidouShortName;
            private String qzssShortName;
            private int inUseColor;
            private int unusedColor;

            SatelliteViewHolder(View itemView)
            {
                super(itemView, true);
                this.prnView = (TextView)itemView.findViewById(R.id.sky_prn);
                this.elevationView = (TextView)itemView.findViewById(R.id.sky_elevation);
                this.azimuthView = (TextView)itemView.findViewById(R.id.sky_azimuth);
                this.snrView = (TextView)itemView.findViewById(R.id.sky_snr);
                this.familyView = (TextView)itemView.findViewById(R.id.sky_family);
                this.inUseView = (TextView)itemView.findViewById(R.id.sky_in_use);
                this.satIcon = (ImageView)itemView.findViewById(R.id.icon_sat);
                this.snrIcon = (ImageView)itemView.findViewById(R.id.icon_snr);

                // The short names are read once per holder and reused as the family label in
                // bindItem.
                this.gpsShortName = getString(R.string.sat_sys_gps_short);
                this.glonassShortName = getString(R.string.sat_sys_glonass_short);
                this.sbasShortName = getString(R.string.sat_sys_sbas_short);
                this.galileoShortName = getString(R.string.sat_sys_galileo_short);
                this.beidouShortName = getString(R.string.sat_sys_beidou_short);
                this.qzssShortName = getString(R.string.sat_sys_qzss_short);

                Context context = itemView.getContext();
                this.inUseColor = ContextCompat.getColor(context, R.color.colorSatInUse);
                this.unusedColor = ContextCompat.getColor(context, R.color.colorSatUnused);
            }

            @Override
            public void bindItem(SatelliteModel model, int position)
            {
                ArrayList<SatData> satInfos;

                if (model.gsvData == null)
                {
                    satInfos = null;
                }
                else
                {
                    satInfos = model.gsvData.getSatelliteInfos();
                }

                // When there is no data or the position is beyond the list, the views keep
                // whatever they showed before.
                if (satInfos != null && satInfos.size() > position)
                {
                    SatData satellite = satInfos.get(position);
                    String valueStr;
                    int satColor;

                    // Populate the textContainer views with data
                    // Only set texts if different from current value to improve performance!
                    valueStr = String.format(Locale.US, "%02d", satellite.m_SatPRN);
                    // The PRN is padded to two digits, e.g. 7 becomes 07; Locale.US keeps ASCII
                    // digits, and the comparison skips setText when the text is unchanged.
                    if (!valueStr.equals(this.prnView.getText().toString()))
                    {
                        this.prnView.setText(valueStr);
                    }
                    valueStr = String.format(Locale.US, "%d", satellite.m_Strength);
                    if (!valueStr.equals(this.snrView.getText().toString()))
                    {
                        this.snrView.setText(valueStr);
                    }
                    // Elevation and azimuth get a degree sign, e.g. 45 becomes 45°.
                    valueStr = String.format(Locale.US, "%d°", satellite.m_Elevation);
                    if (!valueStr.equals(this.elevationView.getText().toString()))
                    {
                        this.elevationView.setText(valueStr);
                    }
                    valueStr = String.format(Locale.US, "%d°", satellite.m_Azimuth);
                    if (!valueStr.equals(this.azimuthView.getText().toString()))
                    {
                        this.azimuthView.setText(valueStr);
                    }

                    //Determine the satellite family
                    switch (satellite.m_SatSystem)
                    {
                        // Each known system gets its short name and a fixed ARGB color; the 0xFF
                        // prefix makes the literal colors fully opaque.
                        case SYS_GPS:
                            valueStr = gpsShortName;
                            satColor = Color.BLUE;
                            break;
                        case SYS_GLONASS:
                            valueStr = glonassShortName;
                            satColor = Color.RED;
                            break;
                        case SYS_SBAS:
                            valueStr = sbasShortName;
                            satColor = 0xFFFFC107;
                            break;
                        case SYS_GALILEO:
                            valueStr = galileoShortName;
                            satColor = 0xFF009933;
                            break;
                        case SYS_BEIDOU:
                            valueStr = beidouShortName;
                            satColor = 0xFF795548;
                            break;
                        case SYS_QZSS:
                            valueStr = qzssShortName;
                            satColor = 0xFFFF00FF;
                            break;
                        // Unknown systems show an empty label and a gray icon.
                        default:
                            valueStr = "";
                            satColor = Color.GRAY;
                            break;
                    }
                    if (!valueStr.equals(this.familyView.getText().toString()))
                    {
                        this.familyView.setText(valueStr);
                    }

                    // Show the "used" marker only for used satellites and tint the SNR icon accordingly
                    if (satellite.m_InUse)
                    {
                        this.inUseView.setVisibility(View.VISIBLE);
                        this.snrIcon.setColorFilter(this.inUseColor);
                    }
                    else
                    {
                        // GONE rather than INVISIBLE, so the marker takes no space for unused
                        // satellites.
                        this.inUseView.setVisibility(View.GONE);
                        this.snrIcon.setColorFilter(this.unusedColor);
                    }

                    //The icon is colored based on the satellite family
                    this.familyView.setTextColor(satColor);
                    // LightingColorFilter multiplies each channel by satColor and then adds
                    // satColor, tinting the icon toward the system color.
                    this.satIcon.setColorFilter(new LightingColorFilter(satColor, satColor));
                }
            }
        }

        /**
         * Holds only the GSV data; null means there are no satellites to show.
         */
        private final class SatelliteModel extends ItemData
        {
            GSVString gsvData = null;
        }
    }
}
