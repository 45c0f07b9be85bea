/*
 * RecyclerFragment variant with fixed settings, no divider and a fixed-size RecyclerView; both
 * hooks are final, so subclasses supply only the adapter.
 */
package de.eltarix.ui2;

import android.content.Context;

public abstract class SimpleRecyclerFragment extends RecyclerFragment
{
    @Override
    protected final DividerDecoration createDecoration(Context context)
    {
        return null;
    }

    @Override
    protected final boolean isFixedSize()
    {
        return true;
    }
}
