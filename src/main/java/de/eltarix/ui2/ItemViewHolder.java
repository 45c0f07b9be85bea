/*
 * RecyclerView holder base that binds a typed ItemData and may own a ListState recording locked
 * and selectable flags. When built with noListState true, both flag setters do nothing. Click
 * handling is an empty default, and onLongClick returns true, which consumes long clicks.
 */
package de.eltarix.ui2;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.eltarix.app.activity.BaseActivity;

public abstract class ItemViewHolder<DT extends ItemData> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
{
    protected ListState itemState = null;

    public ItemViewHolder(View v, boolean noListState)
    {
        super(v);
        if(!noListState)
            itemState = new ListState();
    }

    public abstract void bindItem(DT item, int position);
    protected BaseActivity getHostActivity()
    {
        if(itemView != null)
        {
            Context context = itemView.getContext();
            // A view's context may be wrapped, for example by a theme, so the chain of base
            // contexts is walked until a BaseActivity is found; otherwise the result is null.
            while (context instanceof ContextWrapper)
            {
                if (context instanceof BaseActivity)
                    return (BaseActivity)context;
                context = ((ContextWrapper)context).getBaseContext();
            }
        }
        return null;
    }

    public void setSelectable(boolean selectable)
    {
        if(itemState != null)
            itemState.setSelectable(selectable);
    }

    public void setLocked(boolean locked)
    {
        if(itemState != null)
            itemState.setLocked(locked);
    }

    @Override
    public void onClick(View view){}

    @Override
    public boolean onLongClick(View view){ return true; }
}
