/*
 * Shows one point, chosen by the "id" intent extra, as a header plus two tabs: a promo fragment
 * and a map fragment. onCreate sets up the statistics helper and the fragment cache, sets the
 * layout, then builds the tabs and fills the header. InfoPagerAdapter makes each tab's fragment
 * once and keeps it in the shared cache. Building the map tab records a statistics event, so
 * statistics and the cache must exist before the pager first asks for an item. The header shows
 * the distance from the current location, the point name, the shop name and a thumbnail that can
 * arrive later.
 */
package com.talritro.gtviewer.points.info;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talritro.Diba.R;

import java.util.HashMap;

import unnamed.Element;
import unnamed.ElementPagerAdapter;
import unnamed.GeoinstoreStatistics;
import unnamed.InfoBaseActivity;
import unnamed.MediaCollection;
import unnamed.NearbyPolylineMapFragment;
import unnamed.Point;
import unnamed.PointPromoFragment;
import unnamed.ProfileHistoryManager;
import unnamed.AppUtils;

public class GCPointInfoActivity extends InfoBaseActivity {

    ProfileHistoryManager dataStore;
    /**
     * Set in onCreate and used by the adapter only when the map tab's fragment is first built.
     */
    GeoinstoreStatistics statistics;
    /**
     * Tab fragments keyed by pager position, filled lazily by InfoPagerAdapter.getItem so each
     * position is built once.
     */
    private HashMap<Integer, Fragment> fragments;
    private InfoPagerAdapter pagerAdapter;

    @Override
    protected Element getElement() {
        Intent intent = getIntent();
        int id = intent.getIntExtra("id", -1);
        return appData.getPoints().get(id);
    }

    class InfoPagerAdapter extends ElementPagerAdapter {

        public InfoPagerAdapter(FragmentManager fm, Intent intent) {
            super(fm, intent);
        }

        /**
         * A second call for the same position returns the cached fragment instead of building a
         * new one.
         */
        @Override
        public Fragment getItem(int position) {
            // initialize the item if it doesn't exist yet
            if (!fragments.containsKey(position)) {
                switch (position) {
                    case 1:
                        // start map fragment
                        Bundle bArgs = createMapArgs();
                        // This sits inside the containsKey check, so the map view is tracked once
                        // per activity, not once per page visit.
                        statistics.trackShopMap(bArgs.getInt("id"));
                        fragments.put(position, Fragment.instantiate(getBaseContext(),
                                NearbyPolylineMapFragment.class.getName(), bArgs));
                        break;
                    // Position 0 and any unexpected position both get the promo fragment.
                    case 0:
                    default:
                        // start  fragment
                        fragments.put(position, Fragment.instantiate(getBaseContext(),
                                PointPromoFragment.class.getName(), createFragmentArgs()));
                        break;
                }
            }
            // return item
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Matches the two tabs added in setupTabs.
            return 2;
        }
    }

    @Override
    protected void setupTabs() {
        // Tabs are added in adapter position order: general info is position 0, map location is
        // position 1.
        pagerAdapter = new InfoPagerAdapter(getSupportFragmentManager(), getIntent());
        setupPager(pagerAdapter);
        // Give the TabLayout the ViewPager

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.general_info));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.map_location));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setupTabLayout(tabLayout);
    }

    private void updateDistance(Location location) {
        // With no known current location the distance text is cleared rather than left stale.
        Location myLocation = AppUtils.getLocation(appData);
        if (myLocation != null) {
            String distance = AppUtils.formatDistance(myLocation, location);
            // For example, if formatDistance returns "3.2" the text is the INIT_TO string, a
            // space, then "3.2 km".
            String txt = getString(R.string.INIT_TO)
                    + " " + distance + " km";
            ((TextView)findViewById(R.id.txt_distance)).setText(txt);
        } else{
            ((TextView)findViewById(R.id.txt_distance)).setText("");
        }
    }

    private void loadIcon(final MediaCollection media) {
        // The icon is removed from layout (GONE) when there is no thumbnail; otherwise the
        // drawable returned right away is shown, and the handler later swaps in
        // media.thumbnailDrawable.
        final ImageView iconView = (ImageView) findViewById(R.id.icon);
        if (!media.hasThumbnail()) {
            iconView.setVisibility(View.GONE);
            return;
        }

        iconView.setVisibility(View.VISIBLE);

        // Try to get the drawable, or a handler to retrieve it asynchronously
        Drawable drawable = media.loadThumbnail(this.appData, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Set the new drawable
                iconView.setImageDrawable(media.thumbnailDrawable);
                iconView.invalidate();
            }
        });
        // Use whatever we get immediately
        iconView.setImageDrawable(drawable);
    }

    private void setHeaderName(String value){
        // Null or whitespace-only names hide the view with INVISIBLE, which keeps its space in the
        // layout.
        if (value == null || value.trim().equals("")) {
            findViewById(R.id.header_name).setVisibility(View.INVISIBLE);
            return;
        }

        ((TextView)findViewById(R.id.header_name)).setText(value);
    }

    private void setInfoElement(String value){
        if (value == null || value.trim().equals("")) {
            findViewById(R.id.info_elem).setVisibility(View.INVISIBLE);
            return;
        }

        ((TextView)findViewById(R.id.info_elem)).setText(value);
    }

    /**
     * Arguments for the promo tab: "id" (-1 if absent) and "FROM_CAMPAIGN" (false if absent).
     */
    private Bundle createFragmentArgs() {
        Intent intent = getIntent();

        int id = intent.getIntExtra("id", -1);
        boolean FROM_CAMPAIGN = intent.getBooleanExtra("FROM_CAMPAIGN", false);

        // create the arguments
        Bundle bArgs = new Bundle();

        bArgs.putInt("id", id);
        bArgs.putBoolean("FROM_CAMPAIGN", FROM_CAMPAIGN);
        return bArgs;
    }

    /**
     * Same as createFragmentArgs plus "OPEN_IN_MAP_ENFOCAR" set to true.
     */
    private Bundle createMapArgs() {
        Intent intent = getIntent();

        int id = intent.getIntExtra("id", -1);
        boolean FROM_CAMPAIGN = intent.getBooleanExtra("FROM_CAMPAIGN", false);

        // create the arguments
        Bundle bArgs = new Bundle();

        bArgs.putInt("id", id);
        bArgs.putBoolean("OPEN_IN_MAP_ENFOCAR", true);
        bArgs.putBoolean("FROM_CAMPAIGN", FROM_CAMPAIGN);

        return bArgs;
    }

    private void loadPointData() {
        Intent intent = getIntent();

        int id = intent.getIntExtra("id", -1);
        Point punt = appData.getPoints().get(id);

        // Any id below 1, including the -1 default for a missing extra, logs an error and closes
        // the screen before any header view is touched.
        if (id < 1) {
            Log.e("GCTabsFragmentActivity", "Wrong, no valid Punt id found");
            finish();
            return;
        }
        // load distance
        updateDistance(punt.getLocation());
        setHeaderName(punt.name);
        setInfoElement(punt.shop.name);
        loadIcon(punt.media);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These three must be set before setupTabs, because the adapter reads fragments and
        // statistics when the pager requests items.
        dataStore = new ProfileHistoryManager(getApplicationContext());
        statistics = new GeoinstoreStatistics(getApplicationContext());
        fragments = new HashMap<Integer, Fragment>();

        // The layout must be set before initViews, setupTabs and loadPointData, since all of them
        // look up views in it.
        setContentView(R.layout.gc_info);
        initViews();

        // setup pager
        setupTabs();

        // load punt data
        loadPointData();
    }
}
