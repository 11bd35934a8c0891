/*
 * Hosts a two-tab pager of polylines, a list at position 0 and a map at position 1, and passes
 * filter and point-type changes on to whichever of those fragments match. The inner adapter
 * creates both fragments lazily and keeps them in the activity's fields, so later lookups return
 * the same instances. A broadcast receiver re-sorts and refreshes the visible list page when it is
 * sorted by distance. onCreate runs setupTabs after the superclass setup, creating the adapter
 * that the receiver and the filter callbacks read.
 */
package com.talritro.gtviewer.polylines.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talritro.Diba.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ElementListFragment;
import unnamed.ElementPagerAdapter;
import unnamed.FilterCallbacks;
import unnamed.MapFragmentListener;
import unnamed.PointPolylineMapFragment;
import unnamed.PolylineListFragment;
import unnamed.SearchableListActivity;
import unnamed.BasePolylineMapFragment;

public class GCListPolylinesActivity  extends SearchableListActivity implements FilterCallbacks, MapFragmentListener {
    private PolylinesPagerAdapter polylinesPagerAdapter;


    /**
     * Copies the intent's mode into a new Bundle. A filter id above -1 is copied too and replaces
     * mode with "filter": an EXTRA_INIT_FILTER_ID of 0 yields mode "filter" and id 0, while a
     * missing id (default -1) leaves mode as given. The sort method travels as its enum ordinal,
     * so a reader must map it back through the same enum order.
     */
    private Bundle buildFragmentArguments() {
        Intent intent = getIntent();
        String mode = intent.getStringExtra("mode");

        Bundle arguments = new Bundle();
        arguments.putString("mode", mode);

        int filterId = intent.getIntExtra("EXTRA_INIT_FILTER_ID", -1);
        if (filterId > -1) {
            arguments.putInt("EXTRA_INIT_FILTER_ID", filterId);
            arguments.putString("mode", "filter");
        }
        if (sortMethod != null) {
            arguments.putInt("EXTRA_SORT_METHOD", sortMethod.ordinal());
        }
        return arguments;
    }

    @Override
    public void showSearchBar(String filterText) {
        super.showSearchBar(filterText);
        updateFilterIcon();
    }

    // lazily created tab fragments
    Fragment listFragment;
    Fragment mapFragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupTabs();
    }

    @Override
    protected void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored until setupTabs has created the adapter. After that, only
                // a visible list page whose sort mode is distance is re-sorted and refreshed; map
                // pages and other sort modes are left untouched.
                if (polylinesPagerAdapter != null) {
                    Fragment currentFragment = polylinesPagerAdapter.getFragment(viewPager
                            .getCurrentItem());
                    if (currentFragment instanceof ElementListFragment) {
                        ElementListFragment listFragment = (ElementListFragment) currentFragment;
                        if (listFragment.getSortMethod() == AppUtils.SortMode.distance) {
                            polylinesPagerAdapter.applyDistanceSort(listFragment);
                            refreshCurrentFragment();
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void setupTabs() {
        // The adapter must exist before setupPager and before any callback, because
        // onPointsChanged and onFilterChanged use it without a null check.
        polylinesPagerAdapter = new PolylinesPagerAdapter(getSupportFragmentManager(), getIntent());

        setupPager(polylinesPagerAdapter);

        // The two tabs match the adapter's getCount of 2: list first, map second.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.gestor_llista));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.gestor_mapa));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        setupTabLayout(tabLayout);
    }

    @Override
    public void hideSearchBar() {
        super.hideSearchBar();
        updateFilterIcon();
    }

    @Override
    public void onPointsChanged(ArrayList<Integer> typeIds) {
        Fragment fragment;
        // Only point-type map fragments receive point changes; the list page is skipped.
        for (int i = 0; i < polylinesPagerAdapter.getCount(); i++) {
            fragment = polylinesPagerAdapter.getFragment(i);
            if (fragment instanceof PointPolylineMapFragment) {
                ((PointPolylineMapFragment) fragment).onPointsChanged(typeIds);
            }
        }
    }

    @Override
    public void onFilterChanged(ArrayList<Integer> modalityIds, ArrayList<Integer> themeIds, ArrayList<Integer> difficultyIds) {
        Fragment fragment;
        for (int i = 0; i < polylinesPagerAdapter.getCount(); i++) {
            fragment = polylinesPagerAdapter.getFragment(i);

            // The list re-filters its own rows, and map fragments receive the same three id lists.
            if (fragment instanceof PolylineListFragment) {
                ((PolylineListFragment) fragment).filterAndShow(modalityIds, themeIds, difficultyIds);
            } else if (fragment instanceof BasePolylineMapFragment) {
                ((BasePolylineMapFragment) fragment).onFilterChanged(modalityIds, themeIds, difficultyIds);
            }
        }
    }

    // inner classes
    class PolylinesPagerAdapter extends ElementPagerAdapter {
        public PolylinesPagerAdapter(FragmentManager fm, Intent intent) {
            super(fm, intent);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment currentFragment;
            // Position 1 is the map, and every other position, including 0, takes the list branch.
            // The created fragment is kept in the outer field, so a repeat call returns that
            // instance instead of instantiating again.
            switch (pos) {
                case 1:
                {
                    if (mapFragment == null) {
                        mapFragment = Fragment.instantiate(getBaseContext(), PointPolylineMapFragment.class.getName(), buildFragmentArguments());
                    }
                    currentFragment = mapFragment;
                }
                break;
                default: {
                    if (listFragment == null) {
                        listFragment = Fragment.instantiate(getBaseContext(), PolylineListFragment.class.getName(), buildFragmentArguments());
                    }
                    currentFragment = listFragment;
                }
                break;
            }

            return currentFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
