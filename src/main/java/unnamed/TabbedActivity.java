/*
 * Holds the pager, its adapter and the tab strip, and keeps tab selection and page selection in
 * step in both directions. setupTabLayout registers on viewPager, so setupPager must run first;
 * refreshCurrentFragment and handleUp also need both set. Tabs can be locked by hiding the strip
 * and stopping swipes.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talritro.Diba.R;
import com.talritro.gtviewer.tabs.CustomViewPager;

/**
 * Base for activities with a swipeable pager and a tab strip; subclasses supply the pages in
 * setupTabs.
 */
public abstract class TabbedActivity extends BaseActivity {

    protected CustomViewPager viewPager;
    protected ElementPagerAdapter pagerAdapter;
    protected BroadcastReceiver receiver;
    protected TabLayout tabLayout;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void refreshCurrentFragment() {
        // If getFragment returns null or a fragment that is not a BaseFragment, nothing is
        // refreshed.
        Fragment current = pagerAdapter.getFragment(viewPager.getCurrentItem());

        if (current instanceof BaseFragment) {
            ((BaseFragment) current).refreshVisible();
        }
    }

    protected abstract void setupTabs();


    //Enable tabs
    public void enableTabs() {
        // Swiping and the strip are switched together, so the user can change page by neither
        // means while tabs are disabled.
        viewPager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.all);
        tabLayout.setVisibility(View.VISIBLE);
    }

    public void disableTabs() {
        viewPager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.none);
        tabLayout.setVisibility(View.GONE);
    }

    protected void handleTabReselected(TabLayout.Tab tab) {

    }

    protected void handleTabUnselected(TabLayout.Tab tab) {

    }

    protected void setupTabLayout(TabLayout tabs) {

        tabLayout = tabs;
        // This listener moves the tab indicator when the user swipes pages, and the tab listener
        // below moves the pager on a tab tap.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TabbedActivity.this.handleTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                TabbedActivity.this.handleTabReselected(tab);
            }
        });

    }

    protected void setupPager(ElementPagerAdapter elementPagerAdapter) {
        pagerAdapter = elementPagerAdapter;
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupActivity runs right after the base class's onCreate.
        setupActivity();
    }

    public void selectTab(int index) {


        // An index with no tab, or a call before setupTabLayout, does nothing.
        if (tabLayout != null && tabLayout.getTabAt(index) != null) {
            tabLayout.getTabAt(index).select();
        }
    }

    @Override
    public void handleBack() {
        // Back goes to the activity's normal back handling.
        onBackPressed();
    }

    @Override
    public void handleUp() {

        //Only act as 'home' while a map is displayed
        if (pagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof MapFragment) {
            super.handleUp();
        }
    }


}
