/*
 * Tabbed list screen with a search bar in the action bar, a sliding filter panel and sort buttons
 * shared by all tabs. Typing stores the text in query and sends it live to each tab through
 * onQueryChanged, while the search key commits it through setQuery. The search bar and filter
 * panel exclude each other: opening one hides the other's menu item, and the back key closes the
 * filter first, then offers the press to the current tab. Sort buttons set the mode on each list
 * tab through the pager adapter. A location broadcast, registered only while the activity is
 * resumed, triggers onLocationUpdated.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talritro.Diba.R;

public abstract class SearchableListActivity extends TabbedActivity {
    /**
     * True while the search bar is shown. It decides whether the search menu item opens the bar or
     * closes it.
     */
    protected boolean searching;
    /**
     * Latest search text. It is kept when the bar is hidden and refilled when the bar reopens, and
     * it is reset to empty only when the user closes the search.
     */
    protected String query;
    protected EditText searchField;
    protected ElementFilterFragment filterFragment;
    protected AppUtils.SortMode sortMethod;

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            // Every edit replaces query and is forwarded live; committing happens separately,
            // through the search key.
            query = searchField.getText().toString();
            notifyQueryChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    //region Filter bar methods
    public void showSearchBar(String previousText) {
        // optionsMenu must already exist, because the filter item is looked up in it.
        hideFilterItem();
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutInflater inflater = getLayoutInflater();
        // The custom view takes the title's place, and the toolbar title is hidden so that only
        // the search field shows.
        ab.setCustomView(inflater.inflate(R.layout.search_bar, null),params);

        View toolbar = findViewById(R.id.toolbar);
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setVisibility(View.GONE);

        searchField = (EditText) ab.getCustomView().findViewById(R.id.search_field);
        // The watcher is attached before setText, so the restored text also reaches the tabs at
        // once.
        searchField.addTextChangedListener(new SearchTextWatcher());
        searchField.setText(previousText);
        searchField.setTextColor(ContextCompat.getColor(this, R.color.main_font_color));
        searchField.setHintTextColor(ContextCompat.getColor(this, R.color.gray));
        searchField.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.main_font_color), PorterDuff.Mode.SRC_ATOP);
        searchField.requestFocus();
        searchField.setHint(R.string.search_placeholder_name);

        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);

        ActionMenuItemView mSearchView = (ActionMenuItemView) findViewById(R.id.action_search);
        // The search item's icon becomes a close icon. While searching is true,
        // onOptionsItemSelected treats a tap on it as closing the search.
        if (mSearchView != null) mSearchView.setIcon(ContextCompat.getDrawable(context, R.mipmap.ic_close_inverse));

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action commits the query. Other actions return false,
                // so the system handles them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitQuery();
                    handled = true;
                }
                return handled;
            }
        });
        searching = true;
    }

    @Override
    public void resumeViews() {
        super.resumeViews();
        // Hiding the bar here keeps query, so the text comes back when the bar is reopened.
        if (searching) hideSearchBar();
    }

    @Override
    public void onBackPressed() {
        // An open filter panel closes first. Otherwise the current tab gets the press, and the
        // activity handles it only when the tab is not a BackPressHandler or declines it.
        if (filterFragment != null && filterFragment.isAdded()) {
            hideFilter();
        } else if (pagerAdapter != null && viewPager != null) {
            Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (!(fragment instanceof BackPressHandler && ((BackPressHandler) fragment).handleBackPressed())) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);

        int sortMethodIndex = getIntent().getIntExtra("EXTRA_SORT_METHOD", -1);
        if (sortMethodIndex > -1) {
            // The extra is a SortMode ordinal. A missing extra or -1 leaves sortMethod null.
            sortMethod = AppUtils.SortMode.values()[sortMethodIndex];
        }
        initToolbar();
        initTabs();
        // The receiver is only created here; onResume registers it.
        initReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored because the filter and search helpers look up items in optionsMenu, so they must
        // not run before this point.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_filter:
                hideSearchBar();
                toggleFilter();
                break;

            case R.id.action_search:
                hideFilter();
                // Closing the search clears the query and commits the empty text to every tab.
                if (searching) {
                    query = "";
                    applyQuery("");
                    hideSearchBar();
                } else {
                    showSearchBar(query);
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so broadcasts arrive only while the activity is
        // in the foreground.
        if (receiver != null) unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-applies the filter icon each time the menu is prepared, so the icon matches whether
        // the panel is shown.
        updateFilterIcon();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(LocationTracker.LOCATION_UPDATED_ACTION));
    }

    /**
     * Applies the sort method of the clicked sort button.
     */
    public void onSortMethodSelected(View v) {
        // Ids other than the two sort buttons do nothing.
        switch (v.getId()) {
            case R.id.action_sort_position:
                selectDistanceSort();
                return;
            case R.id.action_sort_alphabetically:
                selectAlphabeticalSort();
        }
    }

    protected void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("GCListActivity", "Location broadcast received");
                SearchableListActivity.this.onLocationUpdated();
            }
        };
    }

    public void hideSearchBar() {
        // Runs only when some view has focus. With no focus, the bar state, including searching,
        // stays unchanged.
        final View currentFocus = getWindow().getCurrentFocus();
        if (currentFocus != null) {
            showFilterItem();
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);

            View toolbar = findViewById(R.id.toolbar);
            View titleView = toolbar.findViewById(R.id.toolbar_title);
            titleView.setVisibility(View.VISIBLE);

            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            } catch (NullPointerException e) {

            }
            ActionMenuItemView mSearchView = (ActionMenuItemView) findViewById(R.id.action_search);
            if (mSearchView != null)
                mSearchView.setIcon(ContextCompat.getDrawable(this.context, R.mipmap.ic_search));

            // Cleared last, so the next tap on the search item opens the bar again.
            searching = false;
        }
    }
    //endregion

    //region Filter/Search methods
    protected void notifyQueryChanged() {
        // Each pager fragment is cast to SearchQueryListener, so every tab must implement it.
        int n = pagerAdapter.getCount();
        for (int i = 0; i < n; i++) {
            ((SearchQueryListener) pagerAdapter.getFragment(i)).onQueryChanged(query);
        }
    }

    protected void submitQuery() {
        // Sends the live query text to every tab as the committed query.
        applyQuery(query);
    }

    public void toggleFilter() {
        // The panel fragment is created on first use and then reused for every later add and
        // remove.
        if (filterFragment == null) filterFragment = new ElementFilterFragment();
        MenuItem filterItem = optionsMenu.findItem(R.id.action_filter);

        // isVisible is true only while the fragment is added and shown, so a second toggle removes
        // it.
        if (filterFragment.isVisible()) {
            hideFilter();
        } else {
            hideSearchItem();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom, R.anim.enter_from_bottom, R.anim.exit_to_bottom)
                    .add(R.id.layer_control_layout, filterFragment)
                    .commit();
            filterItem.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_close_inverse));
        }
    }

    public void hideFilter() {
        if (filterFragment != null) {
            // Without a filter item in the menu, nothing is removed and no icon changes.
            MenuItem filterItem = optionsMenu.findItem(R.id.action_filter);
            if (filterItem != null) {
                showSearchItem();
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom, R.anim.enter_from_bottom, R.anim.exit_to_bottom)
                        .remove(filterFragment)
                        .commit();
                filterItem.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_filter_inverse));
            }
        }
    }

    public void updateFilterIcon() {
        final MenuItem filterItem = optionsMenu.findItem(R.id.action_filter);
        // Nothing changes until the panel has been created, so the menu keeps its inflated icon
        // until then.
        if (filterFragment != null && filterItem != null) {
            if (filterFragment.isVisible()) {
                hideSearchItem();
                filterItem.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_close_inverse));
            } else {
                filterItem.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_filter_inverse));
            }
        }
    }

    /**
     * Sets the committed query on every tab, which must implement SearchQueryListener.
     */
    protected void applyQuery(String previousText) {
        int n = pagerAdapter.getCount();
        for (int i = 0; i < n; i++) {
            ((SearchQueryListener) pagerAdapter.getFragment(i)).setQuery(previousText);
        }
    }
    //endregion

    private void hideSearchItem() {
        final MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
        if (searchItem != null) searchItem.setVisible(false);
    }

    private void showSearchItem() {
        final MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
        if (searchItem != null) searchItem.setVisible(true);
    }

    private void hideFilterItem() {
        final MenuItem filterItem = optionsMenu.findItem(R.id.action_filter);
        if (filterItem != null) filterItem.setVisible(false);
    }

    private void showFilterItem() {
        final MenuItem filterItem = optionsMenu.findItem(R.id.action_filter);
        if (filterItem != null) filterItem.setVisible(true);
    }

    private void selectAlphabeticalSort() {
        Fragment fragment;
        // Only ElementListFragment tabs are re-sorted; tabs of other types are skipped.
        sortMethod = AppUtils.SortMode.alphabetical;
        for(int i=0; i<pagerAdapter.getCount(); i++) {
            fragment = pagerAdapter.getFragment(i);
            if (fragment instanceof ElementListFragment)
                pagerAdapter.applyAlphabeticalSort((ElementListFragment)fragment);
        }
        updateFilterIcon();
    }

    private void selectDistanceSort() {
        // Until a location is known, getComparator in each data source falls back to alphabetical
        // order.
        startLocationUpdates();

        Fragment fragment;
        sortMethod = AppUtils.SortMode.distance;
        for(int i=0; i<pagerAdapter.getCount(); i++) {
            fragment = pagerAdapter.getFragment(i);
            if (fragment instanceof ElementListFragment)
                pagerAdapter.applyDistanceSort((ElementListFragment)fragment);
        }
        updateFilterIcon();
    }

}
