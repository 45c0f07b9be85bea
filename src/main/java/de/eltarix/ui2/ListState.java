/*
 * Holds the flags an ItemViewHolder sets around binding: setLocked stores the inverse of its
 * argument as enabled, and setSelectable stores its argument unchanged.
 */
package de.eltarix.ui2;

import android.util.SparseArray;

public class ListState
{
    private boolean enabled = true;
    private boolean selectable = false;

    private SparseArray<Object> items = null;
    private ListState.Callback header = null;
    private ListState.Token footer = null;


    public class Token
    {

    }

    public interface Callback
    {
    }

    public void setLocked(boolean locked)
    {
        enabled = !locked;
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }
}
