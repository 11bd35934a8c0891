/*
 * Pager adapter that keeps a map from position to each page fragment currently instantiated, so
 * callers can reach a live page with getFragment. Subclasses supply the page count and can read
 * the intent passed in.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public abstract class FragmentTabAdapter extends FragmentStatePagerAdapter
{
    @Override
    public abstract int getCount();


    protected Intent intent;


    private Map<Integer, Fragment> fragments;

    public FragmentTabAdapter(FragmentManager fm, Intent intent)
    {
        super(fm);
        this.intent = intent;
        fragments = new HashMap<Integer, Fragment>();
    }

    /**
     * POSITION_NONE makes every notifyDataSetChanged rebuild all pages.
     */
    @Override
    public int getItemPosition(Object object)
    {
        // Always report the item as changed so the pager recreates it
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof Fragment) {
            // record the fragment by its position
            Fragment f = (Fragment) obj;
            // Storing the fragment when the pager creates or restores it, and removing it in
            // destroyItem, keeps the map limited to pages that exist.
            fragments.put(position, f);
        }
        return obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    public Fragment getFragment(int position) {
        // Returns null for a position the pager has not created or has already destroyed.
        return fragments.get(position);
    }
}
