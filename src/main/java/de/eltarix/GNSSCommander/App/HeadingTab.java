/*
 * Shows the latest HDT heading in a one-item list whose single view is sized to the screen height
 * minus the action bar. The pager calls updateHeading for each new sentence and resetHeading with
 * a clear flag. Both write into the adapter's one shared HeadingData and rebind the visible holder
 * directly, with no adapter notify.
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
import de.eltarix.coreapk.HDTString;
import de.eltarix.gnsscommander.R;

/**
 * Heading compass
 */
public class HeadingTab extends SimpleRecyclerFragment {

	/**
	 * Created together with the fragment, so headings that arrive before createAdapter are still
	 * stored in the item and appear at the first bind.
	 */
	private HeadingAdapter adapter = new HeadingAdapter();

	@Override
	protected BaseRecyclerAdapter createAdapter(RecyclerView recyclerView) {
		adapter.attachRecyclerView(recyclerView);
		return adapter;
	}

	void updateHeading(HDTString hdt) {
		adapter.setHeading(hdt);
	}

	void resetHeading(boolean bClear) {
		adapter.clearHeading(bClear);
	}

	private final class HeadingAdapter extends SingleItemAdapter {

		private HeadingData item = new HeadingData();

		HeadingAdapter() {
		}

		private void setHeading(HDTString hdt) {
			item.heading = hdt;
			refresh();
		}

		private void clearHeading(boolean bClear) {
			// A false flag keeps the last heading on screen; true stores null, which is handed to
			// the view unchanged.
			if (bClear)
				setHeading(null);
		}

		private void refresh() {
			// A null holder means the row is not bound yet; the heading stays in item and is drawn
			// when the row is next bound.
			HeadingHolder holder = (HeadingHolder) findHolderByPosition(0);
			if (holder != null) {
				holder.bindItem(item, 0);
			}
		}


		@Override
		public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.frag_gps_status_heading, parent,false);
			return new HeadingHolder(v);
		}

		@Override
		protected ItemData createItemData(int viewType, int position) {
			return item;
		}

		private final class HeadingData extends ItemData {
			HDTString heading;

			HeadingData() {
				super();
				heading = null;
			}
		}

		private final class HeadingHolder extends ItemViewHolder<HeadingData> {
			HeadingView headingView;

			HeadingHolder(View v) {
				super(v, true);
				headingView = (HeadingView) v.findViewById(R.id.headingView);

				// get screen size to fill display size for the heading view
				int[] screenSize = new int[2];
				BaseActivity activity = getHostActivity();
				activity.getScreenSize(screenSize);

				// get size of the action bar
				TypedArray styled = activity.getTheme()
						.obtainStyledAttributes(new int[]{de.eltarix.coreapk.R.attr.actionBarSize});
				// Action bar height in pixels, or 0 when the theme lacks the attribute; recycle
				// must follow so the TypedArray is released.
				int actionBarHeight = (int) styled.getDimension(0, 0.0F);
				styled.recycle();

				// set screen size to heading view (without action bar)
				headingView.setDisplaySize(screenSize[0], (screenSize[1]-actionBarHeight));
			}

			@Override
			public void bindItem(HeadingData item, int position) {
				// Reads the adapter's own item rather than the parameter; they are the same
				// object, because createItemData always returns it.
				headingView.setHeading(HeadingAdapter.this.item.heading);
			}
		}
	}
}
