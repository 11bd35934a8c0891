/*
 * Shows campaigns in a tabbed pager. The tab types come from the "type" condition of the filter
 * named in the intent or, failing that, from the campaign types that have at least one campaign.
 * setupTabs turns only the first chosen type into a tab and stores it under key 0 of tabTypes,
 * whose size is the adapter's page count, so at most one page exists. Each page is a
 * CampaignGridFragment given both types plus the mode, filter id and shop id extras. A receiver
 * registered in onResume and unregistered in onPause refreshes the adapter on location updates.
 */
package com.talritro.gtviewer.campaings.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.talritro.Diba.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.Campaign;
import unnamed.CampaignGridFragment;
import unnamed.ElementPagerAdapter;
import unnamed.FilterGroup;
import unnamed.LocationTracker;
import unnamed.SearchableListActivity;

public class GCCampaignListActivity extends SearchableListActivity {

	/**
	 * Maps tab position to campaign type; only key 0 is ever written, so its size is 0 or 1 and it
	 * gives getCount.
	 */
	private HashMap<Integer, String> tabTypes = new HashMap<Integer, String>();
	private BroadcastReceiver refreshReceiver;

	/**
	 * A matching filter condition wins outright, even when its allowed values are empty. With no
	 * filter id the condition list is empty, and with an unknown id it is null; both fall through
	 * to counting. Counting puts information before promotion, so 3 information and 0 promotion
	 * campaigns give ["information"].
	 */
	private ArrayList<String> selectTabTypes() {
		ArrayList<FilterGroup.FilterCondition> conditions = getInitFilterConditions();
		if (conditions != null) {
			for (int i = 0 ; i < conditions.size() ; i++) {
				FilterGroup.FilterCondition cond = conditions.get(i);
				if (cond.filterValue.equals("type"))
					return  (ArrayList<String>)cond.allowedValues;
			}
		}

		ArrayList<String> orderedTypes = new ArrayList<String>();
		if (countCampaignsOfType("information") > 0 )
			orderedTypes.add("information");

		if (countCampaignsOfType("promotion") > 0 )
			orderedTypes.add("promotion");


		if (orderedTypes.size() == 0) {

		}
		return orderedTypes;
	}

	private ArrayList<FilterGroup.FilterCondition> getInitFilterConditions() {
		// Comprovar si hi ha un filtre davant
		Intent i = getIntent();
		// Only positive ids trigger a lookup; 0 or a missing extra returns an empty list rather
		// than null.
		int filterId = i.getIntExtra("EXTRA_INIT_FILTER_ID", 0);
		ArrayList<FilterGroup.FilterCondition> conditions = new ArrayList<FilterGroup.FilterCondition>();
		if (filterId > 0) {
			FilterGroup filter = infoClient.getFilterById(filterId);
			if (filter != null)
				conditions = (ArrayList<FilterGroup.FilterCondition>) filter.getConditions();
			else
				conditions = null;
		}
		return conditions;
	}

	/**
	 * Scans every campaign from infoClient and counts those whose type string equals the given one
	 * exactly.
	 */
	private int countCampaignsOfType(String typeCondition) {
		Map<Integer, Campaign> elementsMap;
		int subtotal = 0;
		elementsMap = infoClient.getCampaigns();
		Campaign element;
		for (Map.Entry<Integer, Campaign> entry : elementsMap.entrySet()) {
			element = entry.getValue();
			if (element.getType().equals(typeCondition)) {
				subtotal++;
			}
		}
		return subtotal;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Setup the viewPager and the tabs
		setupTabs();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the activity is in the foreground. refreshReceiver has to exist
		// before this runs, since onPause unregisters the same object.
		registerReceiver(refreshReceiver, new IntentFilter(LocationTracker.LOCATION_UPDATED_ACTION));
	}

	@Override
	protected void initReceiver() {
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("GCCampaignList", "Activity received a broadcast");
				// notifyDataSetChanged makes the pager ask getCount and its pages again.
				if (pagerAdapter != null)
					pagerAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	protected void setupTabs() {
		// The adapter is created before the early return below, so it exists even when no tab is
		// added.
		pagerAdapter = new CampaignTabAdapter(getSupportFragmentManager(), getIntent());

		TabLayout tabLayout = findViewById(R.id.tab_layout);

		ArrayList<String> orderedTypes = selectTabTypes();

		// With no types the method stops before setupPager and setupTabLayout, so neither the
		// pager nor the tab layout is set up.
		if (orderedTypes.isEmpty())
			return;
		// Only the first type gets a tab
		for (String tabType : orderedTypes) {
			switch (tabType) {
			case "information":
				tabLayout.addTab(tabLayout.newTab().setText(R.string.campaign_list_tab_information));
				break;
			case "promotion":
				tabLayout.addTab(tabLayout.newTab().setText(R.string.campaign_list_tab_promotion));
				break;
			}

			// The break right after keeps tabTypes to one entry. A type string other than the two
			// cases still gets an entry but no tab.
			tabTypes.put(0, tabType);
			break;
		}

		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		// Establim el pager amb les tabs al viewPager
		setupPager(pagerAdapter);

		setupTabLayout(tabLayout);

		// Only one entry can be in tabTypes here, so the tab strip is hidden whenever setupTabs
		// gets this far.
		if (tabTypes.size() == 1)
			tabLayout.setVisibility(View.GONE);
	}

	public class CampaignTabAdapter extends ElementPagerAdapter {

		protected CampaignGridFragment currentFragment = null;

		public CampaignTabAdapter(FragmentManager fm, Intent i) {
			super(fm, i);
		}

		/**
		 * Copies "mode" from the activity intent. The filter id is added only when it is 0 or
		 * more, and the shop id only when it is above 0. The filter id defaults to -1 here but to
		 * 0 in getInitFilterConditions, so an id of 0 reaches the fragment but is not used for the
		 * type lookup.
		 */
		private Bundle buildArguments(ArrayList<String> pageType) {

			// Check extras
			Intent i = getIntent();
			String pageMode = i.getStringExtra("mode");
			int idParam = i.getIntExtra("id_shop", 0);

			Bundle args = new Bundle();
			args.putString("mode", pageMode);
			args.putStringArrayList("filter", pageType);

			int filterId = i.getIntExtra("EXTRA_INIT_FILTER_ID", -1);
			if (filterId > -1)
				args.putInt("EXTRA_INIT_FILTER_ID", filterId);

			if (idParam > 0)
				args.putInt("id_shop", idParam);

			return args;
		}

		@Override
		public Fragment getItem(int position) {
			// The position is not used: every page filters on both types regardless of tabTypes,
			// and currentFragment points at the last fragment created.
			ArrayList<String> pageType = new ArrayList();
			CampaignGridFragment fragment = new CampaignGridFragment();

			pageType.add("information");
			pageType.add("promotion");
			fragment.setArguments(buildArguments(pageType));
			currentFragment = fragment;

			return currentFragment;
		}

		@Override
		public int getCount() {
			return tabTypes.size();
		}
	}
}
