/*
 * Lists points in two tabs, a list and a map, on top of a searchable list screen. The pager builds
 * both fragments with the same arguments: the "mode" extra and, if a sort method is set, its
 * ordinal. Point-set and filter changes from the base screen are passed on to the adapter's
 * fragments. A broadcast receiver reapplies distance sorting to a list fragment on the current
 * tab.
 */
package com.talritro.gtviewer.points.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talritro.Diba.R;

import java.util.ArrayList;

import unnamed.ElementListFragment;
import unnamed.ElementPagerAdapter;
import unnamed.FilterCallbacks;
import unnamed.MapFragmentListener;
import unnamed.PointListFragment;
import unnamed.PointPolylineMapFragment;
import unnamed.SearchableListActivity;

public class GCListPointsActivity extends SearchableListActivity
        implements FilterCallbacks, MapFragmentListener {

    /**
     * Null until setupTabs runs in onCreate; onPointsChanged and onFilterChanged dereference it,
     * so they rely on that order.
     */
    private ListPagerAdapter listPagerAdapter;

    class ListPagerAdapter extends ElementPagerAdapter {

        public ListPagerAdapter(FragmentManager fm, Intent intent) {
            super(fm, intent);
        }

        /**
         * Makes a new fragment on each call. Both tabs get the same arguments from
         * buildFragmentArguments.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    // start  fragment
                    return Fragment.instantiate(getBaseContext(),
                            PointPolylineMapFragment.class.getName(), buildFragmentArguments());
                case 0:
                default:
                    // start  fragment
                    return Fragment.instantiate(getBaseContext(),
                            PointListFragment.class.getName(), buildFragmentArguments());
            }
        }

        @Override
        public int getCount() {
            // Matches the two tabs added in setupTabs.
            return 2;
        }
    }

    private Bundle buildFragmentArguments() {

        Intent intent = getIntent();
        // Null if the intent has no "mode" extra.
        String mode = intent.getStringExtra("mode");

        // create the arguments
        Bundle bArgs = new Bundle();

        bArgs.putString("mode", mode);

        // EXTRA_SORT_METHOD is left out entirely when no sort method is chosen, and its value is
        // an enum ordinal, so it depends on the enum's declaration order.
        if (this.sortMethod != null) {
            bArgs.putInt("EXTRA_SORT_METHOD", this.sortMethod.ordinal());
        }

        return bArgs;
    }

    @Override
    public void showSearchBar(String previousText) {
        super.showSearchBar(previousText);
        // The filter icon is refreshed after the base call so it reflects the bar's new state;
        // hideSearchBar does the same.
        updateFilterIcon();
    }

    @Override
    public void hideSearchBar() {
        super.hideSearchBar();
        updateFilterIcon();
    }

    @Override
    protected void initReceiver() {
        // Only a list fragment on the current tab gets the distance sort reapplied. Before
        // setupFragments runs, listPagerAdapter is null and the broadcast is ignored.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listPagerAdapter != null) {
                    Fragment fragment = listPagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (fragment instanceof ElementListFragment) {
                        listPagerAdapter.applyDistanceSort((ElementListFragment)fragment);
                        refreshCurrentFragment();
                    }
                }
            }
        };
    }

    @Override
    public void onPointsChanged(ArrayList<Integer> ids) {
        // Visits every position: list fragments get the ids through showPointsForIds, map
        // fragments through onPointsChanged, and anything else, null included, is skipped.
        for (int i = 0; i< listPagerAdapter.getCount(); i++) {
            Fragment fragment = listPagerAdapter.getFragment(i);
            if (fragment instanceof PointListFragment) {
                ((PointListFragment)fragment).showPointsForIds(ids);
            } else if (fragment instanceof PointPolylineMapFragment) {
                ((PointPolylineMapFragment)fragment).onPointsChanged(ids);
            }
        }
    }

    @Override
    public void onFilterChanged(ArrayList<Integer> modalityIds, ArrayList<Integer> themeIds, ArrayList<Integer> difficultyIds) {
        // Only map fragments receive filter changes here; the list fragment is not updated by this
        // method.
        for (int i = 0; i< listPagerAdapter.getCount(); i++) {
            Fragment fragment = listPagerAdapter.getFragment(i);
            if (fragment instanceof PointPolylineMapFragment) {
                ((PointPolylineMapFragment)fragment).onFilterChanged(modalityIds, themeIds, difficultyIds);
            }
        }
    }

    @Override
    protected void setupTabs() {
        // Tab order matches getItem: list at position 0, map at position 1.
        listPagerAdapter = new ListPagerAdapter(getSupportFragmentManager(), getIntent());
        setupPager(listPagerAdapter);
        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.gestor_llista));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.gestor_mapa));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setupTabLayout(tabLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupTabs looks up tab_layout, so the view holding it must already be in place when the
        // base onCreate returns.
        setupTabs();
    }
}
