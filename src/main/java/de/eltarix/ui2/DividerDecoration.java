/*
 * Item decoration that draws the theme's listDivider drawable after every visible child of a
 * RecyclerView. For a vertical list it reserves the divider's height below each item and draws a
 * strip across the padded width just under the child's bottom margin. For a horizontal list it
 * reserves the divider's width to the right and draws a strip over the padded height.
 */
package de.eltarix.ui2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration
{
    private Drawable divider;
    private boolean vertical;

    public DividerDecoration(Context context, boolean vertical)
    {
        // Reads the drawable from the context theme; the TypedArray is recycled once the drawable
        // is taken.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        this.vertical = vertical;
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // For example, a divider 2 pixels high gives each item a 2-pixel bottom offset and no
        // other offsets.
        if(vertical)
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        else
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int dLeft = 0;
        int dTop = 0;
        int dRight = 0;
        int dBottom = 0;

        // The cross-axis extent is the same for every child, so it is computed once; the main-axis
        // extent is computed per child below.
        if(vertical)
        {
            dLeft = parent.getPaddingLeft();
            dRight = parent.getWidth() - parent.getPaddingRight();
        }
        else
        {
            dTop = parent.getPaddingTop();
            dBottom = parent.getHeight() - parent.getPaddingBottom();
        }

        int childCount = parent.getChildCount();
        for (int i=0; i<childCount; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if(vertical)
            {
                // For example, a child bottom of 100 with a 4-pixel bottom margin and a 2-pixel
                // divider draws the divider from 104 to 106.
                dTop = child.getBottom() + params.bottomMargin;
                dBottom = dTop + divider.getIntrinsicHeight();
            }
            else
            {
                dLeft = child.getRight() + params.rightMargin;
                dRight = dLeft + divider.getIntrinsicWidth();
            }

            divider.setBounds(dLeft, dTop, dRight, dBottom);
            divider.draw(c);
        }
    }
}
