/*
 * Pager adapter over three parallel lists of fragments, titles and ids, filled together by
 * addFragment and indexed by page position. Out-of-range lookups return null or -1 instead of
 * throwing. setPrimaryItem records the current position and moves activation between
 * RecyclerFragments, calling onActivated(false) on the previous page and onActivated(true) on the
 * new one.
 */
package de.eltarix.ui2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import de.eltarix.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class RecyclerPagerAdapter extends FragmentStatePagerAdapter
{
    final protected List<Fragment> fragments = new ArrayList<>();
    final protected List<String> titles = new ArrayList<>();
    /**
     * Kept the same length as fragments and titles because addFragment appends to all three.
     */
    final protected List<Integer> ids = new ArrayList<>();
    protected int key = -1;
    protected RecyclerFragment currentFragment = null;
    protected int currentPosition = -1;

    public RecyclerPagerAdapter(FragmentManager fm, int key)
    {
        super(fm);
        this.key = key;
        Logger.logDebug("this=%s; key=%d", toString(), key);
    }

    @Override
    public Fragment getItem(int position)
    {
        return ((position < fragments.size()) && position >= 0) ? fragments.get(position) : null;
    }

    public void addFragment(Fragment fragment, String title, int id)
    {
        fragments.add(fragment);
        titles.add(title);
        ids.add(id);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return ((position < titles.size()) && position >= 0) ? titles.get(position) : null;
    }

    /**
     * Called repeatedly for the same page, so activation changes only when a different
     * RecyclerFragment arrives and it is attached to a host. For example, with pages A and B, the
     * first call with A activates A, repeated calls with A do nothing, and a call with B
     * deactivates A and activates B. A non-RecyclerFragment object is logged and leaves the
     * current fragment unchanged, though the position is still updated.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        RecyclerFragment fragment = (object instanceof RecyclerFragment) ? (RecyclerFragment)object : null;
        currentPosition = position;

        if(fragment == null)
            Logger.logError("invalid recycler-fragment");
        else if(currentFragment != null)
        {
            if((currentFragment != fragment) && (fragment.getHost() != null))
            {
                currentFragment.onActivated(false);
                currentFragment = fragment;
                fragment.onActivated(true);
            }
        }
        else // activate first valid item
        {
            currentFragment = fragment;
            fragment.onActivated(true);
        }
        // Still passed to the base class so it can update its own primary fragment.
        super.setPrimaryItem(container, position, object);
    }

    public int getCurrentPosition()
    {
        return currentPosition;
    }

    public int getFragmentId(int position)
    {
        return ((position < ids.size()) && position >= 0) ? ids.get(position) : -1;
    }
}
