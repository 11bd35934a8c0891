/*
 * Tab adapter for element lists that switches the sort mode of a list fragment. Each apply method
 * sets the mode on the fragment's data source, which also saves it, and then calls refreshAdapter
 * to re-sort and redraw the list. Fragments that have no data source yet are left alone.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.util.Log;

public abstract class ElementPagerAdapter extends FragmentTabAdapter {
    public ElementPagerAdapter(FragmentManager fm, Intent dataIntent) {
        super(fm, dataIntent);
    }

    public void applyAlphabeticalSort(ElementListFragment elementListFragment) {
        ElementDataSource dataSource = elementListFragment.getDataSource();
        if (dataSource != null) {
            dataSource.setSortMethod(AppUtils.SortMode.alphabetical);
            Log.d("ElementDataSource", "Calling sort alphabetical");
            elementListFragment.refreshAdapter();
        }
    }

    public void applyDistanceSort(ElementListFragment elementListFragment) {
        ElementDataSource dataSource = elementListFragment.getDataSource();
        if (dataSource != null) {
            // getComparator reads this mode and falls back to alphabetical order while no location
            // is known.
            dataSource.setSortMethod(AppUtils.SortMode.distance);
            Log.e("ElementDataSource", "Calling sort alphabetical");
            elementListFragment.refreshAdapter();
        }
    }
}
