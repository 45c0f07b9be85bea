/*
 * Fragment base whose view is a vertical RecyclerView inflated from base_recyler_view, with the
 * adapter, fixed-size flag and optional divider supplied by subclass hooks. RecyclerPagerAdapter
 * calls onActivated when the fragment becomes, or stops being, the current page.
 */
package de.eltarix.ui2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.eltarix.app.R;
import de.eltarix.log.Logger;

public abstract class RecyclerFragment extends Fragment
{
    protected abstract BaseRecyclerAdapter createAdapter(RecyclerView rv);
    protected abstract boolean isFixedSize();
    protected DividerDecoration createDecoration(Context context) { return null; }
    protected void onActivated(boolean active)
    {
        Logger.logDebug("this=%s: activated=%b", toString(), active);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.base_recyler_view, container, false);
        LinearLayoutManager lm = new LinearLayoutManager(rv.getContext());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        final BaseRecyclerAdapter adapter = createAdapter(rv);

        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);
        // When true, RecyclerView treats its own size as unaffected by adapter content changes.
        rv.setHasFixedSize(isFixedSize());

        Logger.logDebug("%s: adapter=%s; fixed=%b", toString(), adapter.toString(), isFixedSize());

        // The default returns null, in which case no decoration is added.
        DividerDecoration dec = createDecoration(container.getContext());
        if(dec != null)
            rv.addItemDecoration(dec);

        return rv;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
