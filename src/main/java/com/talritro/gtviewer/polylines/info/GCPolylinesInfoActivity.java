/*
 * Shows one route, chosen by the "id" intent extra, as a header plus two tabs: route info and a
 * map of its points. onCreate sets the layout, initialises the views and builds the tabs, then
 * loads the route into the header. Unlike the point info screen, the pager builds a new fragment
 * on every getItem call and keeps no cache. The header shows the distance from the current
 * location, the route name, the route's formatted info and a thumbnail that can be filled in
 * later.
 */
package com.talritro.gtviewer.polylines.info;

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

import unnamed.Element;
import unnamed.ElementPagerAdapter;
import unnamed.InfoBaseActivity;
import unnamed.MapPointsFragment;
import unnamed.MediaCollection;
import unnamed.PolylineInfoFragment;
import unnamed.Route;
import unnamed.AppUtils;

public class GCPolylinesInfoActivity extends InfoBaseActivity {

    class PolylineInfoPagerAdapter extends ElementPagerAdapter {

        public PolylineInfoPagerAdapter(FragmentManager fm, Intent intent) {
            super(fm, intent);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    // start  fragment
                    return Fragment.instantiate(getBaseContext(),
                            MapPointsFragment.class.getName(), createMapArgs());
                case 0:
                default:
                    // start  fragment
                    return Fragment.instantiate(getBaseContext(),
                            PolylineInfoFragment.class.getName(), createFragmentArgs());
            }
        }

        @Override
        public int getCount() {
            // Matches the two tabs added in setupTabs.
            return 2;
        }
    }

    /**
     * Set in setupTabs during onCreate.
     */
    private PolylineInfoPagerAdapter pagerAdapter;

    @Override
    protected Element getElement() {
        Intent intent = getIntent();
        int id = intent.getIntExtra("id", -1);
        return appData.getRoutes().get(id);
    }

    @Override
    protected void setupTabs() {
        pagerAdapter = new PolylineInfoPagerAdapter(getSupportFragmentManager(), getIntent());
        setupPager(pagerAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tabs are added in adapter position order: general info at position 0, map at position 1.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.general_info));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.map));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setupTabLayout(tabLayout);
    }

    private void updateDistance(Location location) {
        // With no known current location the distance text is cleared.
        Location myLocation = AppUtils.getLocation(appData);
        if (myLocation != null) {
            String distance = AppUtils.formatDistance(myLocation, location);
            // For example, if formatDistance returns "3.2" the text is the inici_a string, a
            // space, then "3.2 km".
            String txt = getString(R.string.inici_a)
                    + " " + distance + " km";
            ((TextView)findViewById(R.id.txt_distance)).setText(txt);
        } else{
            ((TextView)findViewById(R.id.txt_distance)).setText("");
        }
    }

    private void loadIcon(final MediaCollection media) {
        // With no thumbnail the icon is GONE; otherwise the drawable returned right away is shown,
        // and the handler replaces it with media.thumbnailDrawable when its message arrives.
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first because initViews, setupTabs and loadPolylineData all look
        // up views in it.
        setContentView(R.layout.gc_info);
        initViews();

        // setup pager
        setupTabs();

        // load polyline data
        loadPolylineData();
    }

    private void setHeaderName(String value){
        // Null or whitespace-only values hide the view with INVISIBLE, keeping its space in the
        // layout.
        if (value == null || value.trim().equals("")) {
            findViewById(R.id.header_name).setVisibility(View.INVISIBLE);
            return;
        }

        ((TextView)findViewById(R.id.header_name)).setText(value);
    }

    private void setInfoElement(String value){
        // Gets the route's formatted info; blank info hides the line the same way as a blank name.
        if (value == null || value.trim().equals("")) {
            findViewById(R.id.info_elem).setVisibility(View.INVISIBLE);
            return;
        }

        ((TextView)findViewById(R.id.info_elem)).setText(value);
    }

    /**
     * Fills the header from the polyline stored under the "id" extra. An id below 1, or one with
     * no polyline, is logged and the activity finishes without filling the header views.
     */
    private void loadPolylineData() {
        Intent intent = getIntent();

        int id = intent.getIntExtra("id", -1);
        Route route_point = appData.getRoutes().get(id);

        if (id < 1 || route_point == null) {
            Log.e("GCTabsFragmentActivity", "Wrong, no valid Polyline id found");
            finish();
            return;
        }
        // load distance
        updateDistance(route_point.getLocation());
        setHeaderName(route_point.name);
        setInfoElement(route_point.getFormattedInfo());
        loadIcon(route_point.media);
    }

    /**
     * Arguments for the info tab: "id" (-1 if absent) and "FROM_CAMPAIGN" (false if absent).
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
}
