/*
 * Shows points and routes as two pages of a tabbed pager: page 0 is a PointListFragment and page 1
 * a PolylineListFragment. Each fragment is created on first request and then kept in a field. Both
 * pages get the same arguments, built from the intent and the current sort method. Filter
 * callbacks are forwarded through the adapter to whichever page fragment has the matching class.
 */
package com.talritro.gtviewer.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talritro.Diba.R;

import java.util.ArrayList;

import unnamed.ElementPagerAdapter;
import unnamed.FilterCallbacks;
import unnamed.MapFragmentListener;
import unnamed.PointListFragment;
import unnamed.PolylineListFragment;
import unnamed.SearchableListActivity;

public class GCListPolylinesPointsActivity extends SearchableListActivity implements FilterCallbacks, MapFragmentListener {
	
	Fragment pointsFragment;
	Fragment routesFragment;

	/**
	 * Builds the fragment arguments from the intent extras, adding the filter id
	 * and the sort method when present.
	 */
	private Bundle buildFragmentArguments() {
		// Check extras
		Intent i = getIntent();
		String pageMode = i.getStringExtra("mode");
		Bundle args = new Bundle();
		args.putString("mode", pageMode);

		int filterId = i.getIntExtra("EXTRA_INIT_FILTER_ID", -1);
		// A filter id of 0 or more also replaces whatever mode the intent gave with "filter"; for
		// example, filter id 5 yields mode "filter" and id 5.
		if (filterId > -1) {
			args.putInt("EXTRA_INIT_FILTER_ID", filterId);
			args.putString("mode","filter");
		}

		// The sort method travels as its ordinal, so the fragment has to map it back using the
		// same enum order.
		if (sortMethod != null)
			args.putInt("EXTRA_SORT_METHOD", sortMethod.ordinal());

		return args;
	}

	/**
	 * Pager adapter with the points page and the routes page.
	 */
	class PolylinesPagerAdapter extends ElementPagerAdapter {

		public PolylinesPagerAdapter(FragmentManager fm, Intent i) {
			super(fm,i);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Any position other than 1 falls to the points page.
			switch (position) {
				case 1:
					// Creating the fragment once and reusing it keeps the same fragment, and any
					// state it holds, across getItem calls.
					if (routesFragment == null) {
						routesFragment = Fragment.instantiate(getBaseContext(), PolylineListFragment.class.getName(),
								buildFragmentArguments());
					}
					fragment = routesFragment;
					break;
				default: // 0
					if (pointsFragment == null) {
						pointsFragment = Fragment.instantiate(getBaseContext(), PointListFragment.class.getName(),
								buildFragmentArguments());
					}
					fragment = pointsFragment;
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Setup the pages and the sliding tab strip.
		setupTabs();
	}

	@Override
	protected void setupTabs() {
		// The adapter is built before the tabs are added. Tab order follows page order: points,
		// then routes.
		polylinesPagerAdapter = new PolylinesPagerAdapter(getSupportFragmentManager(), getIntent());

		setupPager(polylinesPagerAdapter);

		TabLayout tabLayout = findViewById(R.id.tab_layout);

		// Add tabs
		tabLayout.addTab(tabLayout.newTab().setText(R.string.pestanya_punts));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.pestanya_rutes));

		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		// Add the sliding tab strip
		setupTabLayout(tabLayout);
	}
	
	private PolylinesPagerAdapter polylinesPagerAdapter;

	@Override
	public void onPointsChanged(ArrayList<Integer> typeIds) {
		// instanceof is false for null, so a missing fragment is skipped.
		for (int i = 0 ; i  < polylinesPagerAdapter.getCount() ; i++) {
			Fragment f = polylinesPagerAdapter.getFragment(i);
			if (f instanceof PointListFragment) {
				((PointListFragment) f).showPointsForIds(typeIds);
			}
		}
	}

	@Override
	public void onFilterChanged(ArrayList<Integer> modalityIds,
	                          ArrayList<Integer> themeIds, ArrayList<Integer> difficultyIds) {
		// Only the routes page gets the filter.
		for (int i = 0 ; i  < polylinesPagerAdapter.getCount() ; i++) {
			Fragment f = polylinesPagerAdapter.getFragment(i);
			if (f instanceof PolylineListFragment) {
				((PolylineListFragment) f).filterAndShow(modalityIds, themeIds, difficultyIds);
			}
		}
	}

}
