/*
 * Robolectric tests of the launcher and its start menu, plus helpers that the other gtviewer tests
 * import. startMenu builds the launcher and polls until it has started an intent carrying the
 * LOADED extra and is finishing. It then waits for the application's ready callback and builds the
 * menu from that intent. waitFor is the polling loop behind every wait: it idles the main looper
 * and sleeps between checks, and fails with an assertion if the condition is still false after its
 * retries. app() casts the Robolectric application to InfoClient, so all helpers share one
 * application state within a test.
 */
package com.talritro.gtviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.talritro.Diba.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.FilterGroup;
import unnamed.FilterListAdapter;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 400 rounds of idling and 50 ms sleeps, about twenty seconds; the sleep lets
        // background threads, such as requests to the stub server, make progress while queued
        // main-looper work runs on each idle.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One final check, so a condition that became true on the last round passes and one still
        // false fails the test.
        assertTrue(done.call());
    }

    static InfoClient app() {
        return (InfoClient) RuntimeEnvironment.getApplication();
    }

    /** The launcher as the user starts it: progress while loading, then the start menu. */
    static GCInitFilters startMenu() throws Exception {
        // The first launch is the loading screen, which starts the real menu itself.
        GCInitFilters loader = Robolectric.buildActivity(GCInitFilters.class).setup().get();
        // One-element arrays let the lambdas store results, since captured locals must be
        // effectively final.
        Intent[] menu = {null};
        waitFor(() -> {
            // Drains all started intents on each round, keeping the latest one that has the LOADED
            // extra and ignoring the rest.
            for (Intent i; (i = shadowOf(loader).getNextStartedActivity()) != null; ) {
                if (i.hasExtra("LOADED")) menu[0] = i;
            }
            // Both the menu intent and the loader finishing are required before moving on.
            return menu[0] != null && loader.isFinishing();
        });
        boolean[] ready = {false};
        // The callback flips ready[0] once the application reports ready, and the next wait polls
        // that flag.
        app().runWhenReady(() -> ready[0] = true);
        waitFor(() -> ready[0]);
        // The menu is built from the intent the loader started, so it gets the same extras the app
        // passes.
        return Robolectric.buildActivity(GCInitFilters.class, menu[0]).setup().get();
    }

    /**
     * Returns the adapter of the expandable list, from which tests count groups and children.
     */
    static ExpandableListAdapter menuOf(Activity a) {
        return ((ExpandableListView) a.findViewById(R.id.expandable_list)).getExpandableListAdapter();
    }

    @Test
    public void launcherShowsTheFilterGroupsOnlineThenFromTheDatabase() throws Exception {
        StubServer.ensureStarted();
        assertEquals(7, menuOf(startMenu()).getGroupCount());
        assertFalse(app().getPoints().isEmpty());
        StubServer.stop();
        try {
            // Clearing the session and the in-memory maps forces the next startMenu to rebuild its
            // content without the server.
            app().resetSession();
            app().clearMaps();
            assertEquals(7, menuOf(startMenu()).getGroupCount());
            assertFalse(app().getPoints().isEmpty());
        } finally {
            // Restarts the server even when an assertion fails, so later tests find it running.
            StubServer.ensureStarted();
        }
    }

    @Test
    public void eachStartMenuEntryOpensItsScreen() throws Exception {
        StubServer.ensureStarted();
        GCInitFilters menu = startMenu();
        // The two never-again flags are stored before any entry is opened, as each entry below is
        // expected to start its screen at once.
        menu.getSharedPreferences("VIEW_PREFERENCES", 0).edit().putBoolean("SHOW_NEVER_AGAIN_QR", true)
                .putBoolean("SHOW_NEVER_AGAIN_MAPS", true).commit();
        Map<String, String> screens = new HashMap<>();
        // Flat pairs of filterBy key and class name relative to com.talritro.gtviewer; the loop
        // below puts them into the map, so points maps to
        // com.talritro.gtviewer.points.list.GCListPointsActivity.
        String[] pairs = {"points", "points.list.GCListPointsActivity", "routes", "polylines.list.GCListPolylinesActivity",
                "calendar", "GCBanner", "link", "WebViewer", "twitter_account", "WebViewer", "twitter_hashtag", "WebViewer",
                "campaigns", "campaings.list.GCCampaignListActivity", "config", "preferences.GCPreferencesActivity",
                "my_profile", "preferences.GCPreferencesActivity", "map", "GCViews", "discounts", "GCViews",
                "subscription_maps", "GCViews", "layer_control", "GCViews"};
        for (int i = 0; i < pairs.length; i += 2) screens.put(pairs[i], "com.talritro.gtviewer." + pairs[i + 1]);
        ExpandableListAdapter adapter = menuOf(menu);
        while (shadowOf(menu).getNextStartedActivity() != null) ; // the location permission request
        Intent banner = null;
        int opened = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            FilterGroup group = (FilterGroup) adapter.getGroup(g);
            // A group with children contributes each child; a group without children is opened as
            // an entry itself.
            for (FilterGroup entry : group.children != null ? group.children : Collections.singletonList(group)) {
                menu.openFilter(entry);
                Intent next = shadowOf(menu).getNextStartedActivity();
                // Explicit intents are matched by class name, implicit ones by their action.
                String target = next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
                if (entry.filterBy.equals("qr") || entry.filterBy.equals("help")) {
                    // no scanner here: its store page; the help file is viewed outside
                    assertEquals(Intent.ACTION_VIEW, target);
                    if (entry.filterBy.equals("help")) assertEquals("http", next.getData().getScheme());
                } else {
                    // The filterBy key is the assertion message, so a failure names the entry.
                    assertEquals(entry.filterBy, screens.get(entry.filterBy), target);
                }
                // The calendar entry's intent is kept to launch the banner below.
                if (entry.filterBy.equals("calendar")) banner = next;
                opened++;
            }
        }
        // Seventeen entries are opened across all groups and children.
        assertEquals(17, opened);

        GCBanner bannerScreen = Robolectric.buildActivity(GCBanner.class, banner).setup().get();
        bannerScreen.findViewById(R.id.btn_continue).performClick();
        Intent views = shadowOf(bannerScreen).getNextStartedActivity();
        assertEquals(GCViews.class.getName(), views.getComponent().getClassName());
        // A default of -1 makes a missing view-mode extra fail the comparison with list mode.
        assertEquals(GCViews.ViewMode.list.ordinal(), views.getIntExtra(GCViews.FIRST_VIEW_EXTRA, -1));

        ((FilterListAdapter) adapter).onGroupExpanded(0);
        Intent nested = shadowOf(menu).getNextStartedActivity();
        ExpandableListAdapter group = menuOf(Robolectric.buildActivity(GCInitFilters.class, nested).setup().get());
        assertEquals(1, group.getGroupCount());
        assertEquals(6, group.getChildrenCount(0));

        // A result for request code 20 carrying ZOOM_TO_PREMIUM_MAP must start GCViews.
        menu.onActivityResult(20, Activity.RESULT_OK, new Intent().putExtra("ZOOM_TO_PREMIUM_MAP", "editorial-muntanya"));
        assertEquals(GCViews.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedCodesWithMoreParametersOpenTheCard() throws Exception {
        StubServer.ensureStarted();
        GCInitFilters menu = startMenu();
        while (shadowOf(menu).getNextStartedActivity() != null) ; // the location permission request
        // an id with a parameter after it is no passport code, but a link
        assertFalse(menu.validatePassportCode("http://app-host.example/app?type_ref=punts&id=101&lang=en"));
        // the section as the last parameter
        menu.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://app-host.example/app?id=101&type_ref=punts"));
        // The scan result, handed over with request code 13, must open GCViewInfo with the id 101
        // taken from the scanned link.
        Intent card = shadowOf(menu).getNextStartedActivity();
        assertEquals(GCViewInfo.class.getName(), card.getComponent().getClassName());
        assertEquals(101, card.getIntExtra("id", -1));
    }
}
