/*
 * Draws a sky plot in a single recycler row, fed by three separate inputs: GSV satellite data, GSA
 * DOP data and the tracked-satellite count from GGA fixes. Each update call passes only its own
 * part to the adapter. The adapter merges every non-null part into one shared model and redraws
 * the plot at most once every five seconds while visible. resetData(true) empties the model and
 * redraws at once.
 */
package de.eltarix.GNSSCommander.App;

import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.eltarix.app.activity.BaseActivity;
import de.eltarix.ui2.BaseRecyclerAdapter;
import de.eltarix.ui2.ItemData;
import de.eltarix.ui2.ItemViewHolder;
import de.eltarix.ui2.SimpleRecyclerFragment;
import de.eltarix.ui2.SingleItemAdapter;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.GSAString;
import de.eltarix.coreapk.GSVString;
import de.eltarix.gnsscommander.R;

public class SkyPlotFragment extends SimpleRecyclerFragment
{
    private SkyPlotAdapter adapter = new SkyPlotAdapter();

    @Override
    protected BaseRecyclerAdapter createAdapter(RecyclerView recycler)
    {
        adapter.attachRecyclerView(recycler);
        return adapter;
    }


    void updateFix(GGAString ggaData)
    {
        adapter.update(null, null, ggaData);
    }

    void updateDop(GSAString gsaData)
    {
        adapter.update(null, gsaData, null);
    }

    void updateSatellites(GSVString gsvData)
    {
        adapter.update(gsvData, null, null);
    }


    /**
     * Clear the sky plot data.
     * */
    void resetData(boolean userChangeMode)
    {
        adapter.clear(userChangeMode);
    }

    private final class SkyPlotAdapter extends SingleItemAdapter
    {
        private SkyPlotModel model = new SkyPlotModel();
        private long lastUpdateTime = 0;

        /**
         * Data is stored on every call, even when the redraw is throttled, so the next redraw
         * shows the newest parts; a null argument leaves the stored value untouched.
         */
        private void update(GSVString gsvData, GSAString gsaData, GGAString ggaData)
        {
            if (gsvData != null)
            {
                model.gsvData = gsvData;
            }
            if (gsaData != null)
            {
                model.gsaData = gsaData;
            }
            if (ggaData != null)
            {
                model.trackedCount = ggaData.getTrackedSatellites();
            }

            long currentTime = System.nanoTime();
            boolean canUpdate = getUserVisibleHint();
            // Same five second throttle as the satellite list: elapsed nanoseconds over 100000000
            // must reach 50.
            boolean mustUpdate = (((currentTime - lastUpdateTime) / 100000000) >= 50); //Update values only every <50>00ms
            if (canUpdate && mustUpdate)
            {
                lastUpdateTime = currentTime;
                refreshSkyPlot();
            }
        }


        /**
         * Clear the sky plot data.
         * */
        private void clear(boolean userChangeMode)
        {
            //Reset all data but only if initialized by user action!
            if (userChangeMode)
            {
                // Clearing bypasses both the throttle and the visibility check.
                model.gsvData = null;
                model.gsaData = null;
                model.trackedCount = 0;
                refreshSkyPlot();
            }
        }

        private void refreshSkyPlot()
        {
            // Position 0 is the only row; if its holder does not exist yet, nothing is drawn now.
            SkyPlotViewHolder skyPlot = (SkyPlotViewHolder)findHolderByPosition(0);
            if (skyPlot != null)
            {
                //Update only the data displayed in the plot view
                //-> No need to clear here, as we only refill the data!
                skyPlot.bindItem(model, 0);
            }
        }


        @Override
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_sky_plot, parent, false);
            return new SkyPlotViewHolder(view);
        }

        @Override
        protected ItemData createItemData(int viewType, int position)
        {
            return model;
        }

        private final class SkyPlotViewHolder extends ItemViewHolder<SkyPlotModel>
        {
            SkyPlotView skyPlotView;

            SkyPlotViewHolder(View itemView)
            {
                super(itemView, true);

                this.skyPlotView = (SkyPlotView)itemView.findViewById(R.id.skyplotView);

                //Update the default screen size
                int[] screenSize = new int[2];
                // The display size is the screen size with the second entry reduced by the action
                // bar height, e.g. 1080 x 1920 with a 168 px bar gives 1080 x 1752.
                BaseActivity host = getHostActivity();
                host.getScreenSize(screenSize);

                // Retrieve the action bar height from the theme.
                TypedArray ta = host.getTheme().obtainStyledAttributes(new int[] {
                        de.eltarix.coreapk.R.attr.actionBarSize
                });

                // getDimension returns the default 0 when the attribute is missing, which leaves
                // the full height; recycle must follow so the TypedArray is released.
                int topBarSize = (int) ta.getDimension(0, 0);
                ta.recycle();

                this.skyPlotView.setDisplaySize(screenSize[0], screenSize[1] - topBarSize);
            }

            @Override
            public void bindItem(SkyPlotModel model, int position)
            {
                // Reads the adapter's model directly instead of the parameter; createItemData
                // hands out that same object, so both refer to one model.
                skyPlotView.setData(SkyPlotAdapter.this.model.gsvData,
                                    SkyPlotAdapter.this.model.gsaData,
                                    SkyPlotAdapter.this.model.trackedCount);
            }
        }

        private final class SkyPlotModel extends ItemData
        {
            GSVString gsvData = null;
            GSAString gsaData = null;
            /**
             * Satellites tracked as reported by the latest GGA fix; 0 until one arrives or after a
             * reset.
             */
            short trackedCount = 0;
        }
    }
}
