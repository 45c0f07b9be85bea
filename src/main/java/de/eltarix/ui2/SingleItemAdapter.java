/*
 * Adapter that always shows exactly one item of view type 1 with stable ids. The item id is 1 when
 * createItemData(1, 0) returns data and NO_ID when it returns null.
 */
package de.eltarix.ui2;

import android.support.v7.widget.RecyclerView;

public abstract class SingleItemAdapter extends BaseRecyclerAdapter
{
    public SingleItemAdapter()
    {
        super(true);
    }

    @Override
    public final int getItemCount()
    {
        return 1;
    }

    @Override
    public final long getItemId(int position)
    {
        // Builds the data on every call with the same type and position that binding uses, only to
        // test it for null.
        return createItemData(1, 0) == null ? RecyclerView.NO_ID : 1;
    }

    @Override
    public final int getItemViewType(int position)
    {
        return 1;
    }
}
