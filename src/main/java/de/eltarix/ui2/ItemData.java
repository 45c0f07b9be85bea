/*
 * Empty base type for the data that BaseRecyclerAdapter subclasses build and pass to
 * ItemViewHolder.bindItem.
 */
package de.eltarix.ui2;

public class ItemData
{
}
