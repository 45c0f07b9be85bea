/*
 * Creates the ItemViewHolder for a view type; BaseRecyclerAdapter routes onCreateViewHolder here.
 */
package de.eltarix.ui2;

import android.view.ViewGroup;

public interface ViewHolderFactory
{
    ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType);
}
