/*
 * RecyclerView adapter base that sends holder creation to ViewHolderFactory and binding to
 * ItemData that subclasses build. Each bind locks the holder's list state, builds the data for the
 * holder's view type and position, binds it, clears selectability and unlocks. The find methods
 * return null until attachRecyclerView has supplied the view.
 */
package de.eltarix.ui2;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import de.eltarix.log.Logger;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ViewHolderFactory
{
    protected RecyclerView recyclerView = null;

    public BaseRecyclerAdapter(boolean hasStableIds)
    {
        // Stable ids can only be changed before an observer is registered, that is before
        // setAdapter, so it is set in the constructor.
        setHasStableIds(hasStableIds);
        Logger.logDebug("%s: hasStableIds=%b", toString(), hasStableIds);
    }

    /**
     * viewType is the holder's view type; subclasses build the data bound at position.
     */
    protected abstract ItemData createItemData(int viewType, int position);

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        super.onViewRecycled(holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Assumes every holder came from createItemViewHolder and is an ItemViewHolder.
        ItemViewHolder ivh = (ItemViewHolder) holder;
        ivh.setLocked(true);

        ItemData data = createItemData(ivh.getItemViewType(), position);
        ivh.bindItem(data, position);

        ivh.setSelectable(false);

        ivh.setLocked(false);
    }

    public ItemViewHolder findHolderById(int id)
    {
        // The int id is widened to the long item id; the lookup depends on stable ids being
        // enabled.
        return (recyclerView != null) ? (ItemViewHolder) recyclerView.findViewHolderForItemId(id) : null;
    }

    public ItemViewHolder findHolderByPosition(int position)
    {
        return (recyclerView != null) ? (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position) : null;
    }

    public void attachRecyclerView(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
    }
}
