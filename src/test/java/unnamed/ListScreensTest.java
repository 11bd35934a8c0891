/*
 * Robolectric tests that drive the start menu into the points list, the routes list, the combined
 * list and their detail screens, with the app talking to a stub server. Before each test,
 * `loadStartMenu` prepares the menu that the tests open entries from. `openFilter` chains `next`
 * and `start`: it catches the intent the menu fires and builds the activity that intent names.
 * `waitFor` runs the main looper between checks, so asynchronous loads and fragment changes can
 * finish. The viewed and favourite state is read back from the app's `TourDatabase` through `ids`.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.talritro.Diba.R;
import com.talritro.gtviewer.GCBanner;
import com.talritro.gtviewer.GCInitFilters;
import com.talritro.gtviewer.GCViews;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.filtre.FiltreRutes;
import com.talritro.gtviewer.list.GCListPolylinesPointsActivity;
import com.talritro.gtviewer.points.info.GCPointInfoActivity;
import com.talritro.gtviewer.points.list.GCListPointsActivity;
import com.talritro.gtviewer.polylines.info.GCPolylinesInfoActivity;
import com.talritro.gtviewer.polylines.list.GCListPolylinesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Points and routes lists, their search, filter panel and detail screens, opened from the start menu. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * The app object. It gives the tests the filters, the database and the shadowed system
     * services.
     */
    private InfoClient client;
    /**
     * The start menu instance that every test opens its entries from.
     */
    private GCInitFilters menu;

    @Before
    public void loadStartMenu() throws Exception {
        StubServer.ensureStarted();
        client = (InfoClient) RuntimeEnvironment.getApplication();
        // The first `GCInitFilters` built starts another `GCInitFilters`. `start` asserts that
        // class name, and that second instance becomes the menu.
        menu = start(GCInitFilters.class, next(Robolectric.buildActivity(GCInitFilters.class).setup().get()));
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, which is about ten seconds of sleeping. The main
     * looper is idled before each check so that posted UI work runs first. On timeout it returns
     * false rather than throwing, so callers wrap it in `assertTrue`.
     */
    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * A one-slot array holds the result because the lambda cannot assign a local.
     * `getNextStartedActivity` removes the intent it returns, so successive calls see successive
     * starts. The assertion fails if nothing is started within the wait.
     */
    private static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        return next[0];
    }

    /**
     * The class-name check fails the test at this point if the intent targets another screen,
     * instead of building the wrong activity. `setup` takes the activity through create, start and
     * resume.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Asks the menu to open the filter with this id, then builds the activity it starts, checked
     * to be of the given type.
     */
    private <T extends Activity> T openFilter(int filterId, Class<T> type) throws Exception {
        menu.openFilter(client.getFilterById(filterId));
        return start(type, next(menu));
    }

    /**
     * Returns the first attached fragment of the given type, or null if there is none. The
     * activity must be a `BaseActivity`.
     */
    private static <F> F page(Activity a, Class<F> type) {
        for (Fragment f : ((BaseActivity) a).getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * The database is opened on every call before it is read. For example, `ids(false, true)`
     * returns the favourite point ids and `ids(true, false)` returns the clicked route ids.
     */
    private List<Integer> ids(boolean routes, boolean favourites) {
        TourDatabase db = client.getDatabase();
        db.open();
        return routes ? (favourites ? db.getRouteFavoriteIds() : db.getRouteClickedIds())
                : (favourites ? db.getPointFavoriteIds() : db.getPointClickedIds());
    }

    /**
     * Copies the adapter's rows, in adapter order, into a new list. A snapshot taken earlier
     * therefore keeps its size after the list is filtered.
     */
    private static List<Element> rows(ElementListFragment list) {
        List<Element> rows = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) rows.add((Element) list.getListAdapter().getItem(i));
        return rows;
    }

    private static Intent click(ListView view, int position) throws Exception {
        // Builds the row view and performs the click with the row's position and adapter id, as a
        // real tap would. It then returns the intent started by the list's activity.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
        return next((Activity) view.getContext());
    }

    /** Opens the filter panel, unchecks the first row of the titled section and closes the panel. */
    private static Category uncheckFirst(SearchableListActivity a, int title) throws Exception {
        // The first selection of the filter action opens the panel, whose view appears
        // asynchronously.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        ListView[] section = new ListView[1];
        // The panel's container alternates a section title with that section's `ListView`.
        // Bounding the loop by `i + 1` keeps the following child in range. The wait ends once the
        // title text equals the requested string.
        assertTrue(waitFor(() -> {
            View v = a.filterFragment.getView();
            ViewGroup container = v == null ? null : v.findViewById(R.id.container);
            for (int i = 0; container != null && i + 1 < container.getChildCount(); i++) {
                TextView t = container.getChildAt(i).findViewById(R.id.title);
                if (t != null && a.getString(title).contentEquals(t.getText())) section[0] = (ListView) container.getChildAt(i + 1);
            }
            return section[0] != null;
        }));
        // The section's first category is taken, and its id is passed as the item id of the click
        // that unchecks it.
        Category type = (Category) section[0].getAdapter().getItem(0);
        section[0].performItemClick(section[0].getAdapter().getView(0, null, section[0]), 0, type.id);
        // Selecting the filter action again closes the panel. Idling lets the list re-filter
        // before the caller reads the rows.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        shadowOf(Looper.getMainLooper()).idle();
        return type;
    }

    private static void assertAlphabetical(List<Element> rows) {
        // Uses case-sensitive `String.compareTo`, so equal neighbours pass. Lists with zero or one
        // row pass trivially.
        for (int i = 1; i < rows.size(); i++) assertTrue(rows.get(i - 1).name.compareTo(rows.get(i).name) <= 0);
    }

    private static List<String> names(List<Element> rows) {
        List<String> names = new ArrayList<>();
        for (Element row : rows) names.add(row.name);
        return names;
    }

    @Test
    public void pointsListSearchesFiltersAndOpensADetailThatBecomesFavourite() throws Exception {
        // by Santa Fe: the list starts in distance order
        shadowOf(client).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(41.7732);
        here.setLongitude(2.4459);
        shadowOf((LocationManager) client.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);
        GCListPointsActivity a = openFilter(1, GCListPointsActivity.class);
        PointListFragment list = page(a, PointListFragment.class);
        List<Element> all = rows(list);
        assertTrue(all.size() > 2);
        // The expected nearest point heads the distance order.
        assertEquals("Santa Fe Hotel", all.get(0).name);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        EditText field = a.findViewById(R.id.search_field);
        // The search word is the second row's name in lower case. The wait succeeds only once the
        // list holds fewer rows, and every row left must contain the word regardless of case.
        String word = all.get(1).name.toLowerCase();
        field.setText(word);
        assertTrue(waitFor(() -> rows(list).size() < all.size()));
        for (Element p : rows(list)) assertTrue(p.name.toLowerCase().contains(word));
        // Clearing the field must bring back the full row count.
        field.setText("");
        assertTrue(waitFor(() -> rows(list).size() == all.size()));
        // The sort handler is given a view whose id is the alphabetical sort action. Afterwards
        // the rows must be in non-decreasing name order.
        View sort = new View(a);
        sort.setId(R.id.action_sort_alphabetically);
        a.onSortMethodSelected(sort);
        assertAlphabetical(rows(list));

        // Unchecks the first point type in the panel. The list must shrink, and no remaining point
        // may have that type's id as its `shop` id.
        Category hidden = uncheckFirst(a, R.string.punts_tipus);
        List<Element> shown = rows(list);
        assertTrue(shown.size() < all.size());
        for (Element p : shown) assertTrue(((Point) p).shop.id != hidden.id);

        Point first = (Point) shown.get(0);
        // Opening a detail must record the point as clicked in the database. The favourite button
        // appears only later, and clicking it must record the point as a favourite.
        GCPointInfoActivity info = start(GCPointInfoActivity.class, click(list.getListView(), 0));
        assertEquals(first.name, ((TextView) info.findViewById(R.id.header_name)).getText().toString());
        assertTrue(waitFor(() -> ids(false, false).contains(first.getId())));
        assertTrue(waitFor(() -> info.findViewById(R.id.add_favorite) != null));
        info.findViewById(R.id.add_favorite).performClick();
        assertTrue(waitFor(() -> ids(false, true).contains(first.getId())));

        // A freshly opened list must mark the same point's row as a favourite.
        PointListFragment again = page(openFilter(1, GCListPointsActivity.class), PointListFragment.class);
        View row = again.getListAdapter().getView(rows(again).indexOf(first), null, again.getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite_mark).getVisibility());
    }

    @Test
    public void routesListFiltersByDifficultyAndOpensTheDetail() throws Exception {
        // Filter 3 opens the routes list. Its first row's subtitle must be that route's formatted
        // info.
        GCListPolylinesActivity a = openFilter(3, GCListPolylinesActivity.class);
        PolylineListFragment list = page(a, PolylineListFragment.class);
        List<Element> all = rows(list);
        assertTrue(all.size() > 1);
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals(((Route) all.get(0)).getFormattedInfo(), ((TextView) row.findViewById(R.id.subtitle)).getText().toString());

        // Hides the first difficulty. Every remaining route must have a difficulty different from
        // that category's id.
        Category hidden = uncheckFirst(a, R.string.rutes_dificultats);
        List<Element> shown = rows(list);
        assertTrue(shown.size() < all.size());
        for (Element r : shown) assertTrue(((Route) r).getDifficulty() != hidden.id);

        Route route = (Route) shown.get(0);
        GCPolylinesInfoActivity info = start(GCPolylinesInfoActivity.class, click(list.getListView(), 0));
        assertEquals(route.name, ((TextView) info.findViewById(R.id.header_name)).getText().toString());
        assertEquals(route.getFormattedInfo(), ((TextView) info.findViewById(R.id.info_elem)).getText().toString());
        // The profile fragment is added asynchronously, and so is its chart.
        assertTrue(waitFor(() -> page(info, ProfileFragment.class) != null));
        // the profile chart spans the route's distance across and its altitudes up
        ProfileFragment profile = page(info, ProfileFragment.class);
        ViewGroup chart = profile.getView().findViewById(R.id.chart);
        assertTrue(waitFor(() -> chart.getChildCount() > 0));
        // The chart's first child is a `GraphView`. Exact equality, with a delta of 0, ties the
        // maximum of the X axis to the total distance and the minimum of the Y axis to the lowest
        // altitude.
        Viewport viewport = ((GraphView) chart.getChildAt(0)).getViewport();
        assertEquals(profile.totalDistance, viewport.getMaxX(false), 0);
        assertEquals(profile.minAltitude, viewport.getMinY(false), 0);
        // a detail intent without a route id closes the screen
        assertTrue(Robolectric.buildActivity(GCPolylinesInfoActivity.class, new Intent(menu, GCPolylinesInfoActivity.class)).create().get().isFinishing());
    }

    @Test
    public void combinedListShowsTheViewedPointsAndRoutes() throws Exception {
        // Opens the first point's detail, then the first route's detail. The wait lasts until both
        // are recorded as clicked.
        PointListFragment points = page(openFilter(1, GCListPointsActivity.class), PointListFragment.class);
        Element point = rows(points).get(0);
        start(GCPointInfoActivity.class, click(points.getListView(), 0));
        PolylineListFragment routes = page(openFilter(3, GCListPolylinesActivity.class), PolylineListFragment.class);
        Element route = rows(routes).get(0);
        start(GCPolylinesInfoActivity.class, click(routes.getListView(), 0));
        assertTrue(waitFor(() -> ids(true, false).contains(route.getId()) && ids(false, false).contains(point.getId())));

        // The `"viewed"` mode builds the combined list from the viewed items. The singleton lists
        // require exactly the one point and the one route opened above.
        GCListPolylinesPointsActivity a = start(GCListPolylinesPointsActivity.class,
                new Intent(menu, GCListPolylinesPointsActivity.class).putExtra("mode", "viewed"));
        assertEquals(Collections.singletonList(point), rows(page(a, PointListFragment.class)));
        assertEquals(Collections.singletonList(route), rows(page(a, PolylineListFragment.class)));
    }

    @Test
    public void whatsOnShowsItsPointsAndLeavesTheNextEntriesWhole() throws Exception {
        // Filter 6 first shows a banner. Its continue button starts `GCViews`, and that screen
        // holds the what's-on list.
        menu.openFilter(client.getFilterById(6));
        GCBanner banner = start(GCBanner.class, next(menu));
        banner.findViewById(R.id.btn_continue).performClick();
        GCViews views = start(GCViews.class, next(banner));
        assertEquals("What's on", ((TextView) views.findViewById(R.id.toolbar_title)).getText().toString());
        PointListFragment whatsOn = page(views, PointListFragment.class);
        // The adapter is set only after loading, so the rows are read after it appears. They must
        // be two points in a fixed order.
        assertTrue(waitFor(() -> whatsOn.getListAdapter() != null));
        assertEquals(Arrays.asList("Montesquiu Castle", "Ter Museum"), names(rows(whatsOn)));

        // After this entry, filters 1 and 2 must still list five points and one point.
        assertEquals(5, rows(page(openFilter(1, GCListPointsActivity.class), PointListFragment.class)).size());
        assertEquals(Arrays.asList("Santa Fe Hotel"), names(rows(page(openFilter(2, GCListPointsActivity.class), PointListFragment.class))));
    }

    @Test
    public void routePickerCountsTheRoutesOfTheTickedTypes() {
        FiltreRutes picker = Robolectric.buildActivity(FiltreRutes.class).setup().get();
        TextView total = picker.findViewById(R.id.txt_filter_subtitle);
        // The subtitle ends with the count of routes of the ticked types, which is 2 at first.
        assertTrue(total.getText().toString().endsWith(": 2"));
        ListView rows = picker.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Bicycle".equals(((Category) rows.getAdapter().getItem(i)).name)) {
                ((ViewGroup) rows.getAdapter().getView(i, null, rows)).getChildAt(0).performClick();
            }
        }
        assertTrue(total.getText().toString().endsWith(": 1"));
    }

    @Test
    public void aReusedRowShowsOnlyItsNewEntry() throws Exception {
        // start menu: a child row with a tab colour, reused for a child without one
        ExpandableListView menuList = menu.findViewById(R.id.expandable_list);
        FilterListAdapter menuAdapter = (FilterListAdapter) menuList.getExpandableListAdapter();
        int g = 0;
        while (menuAdapter.getChildrenCount(g) < 2) g++;
        ((FilterGroup) menuAdapter.getChild(g, 0)).tabColor = "2E7D32";
        // With a tab colour set, child 0 is drawn with a background.
        View child = menuAdapter.getChildView(g, 0, false, null, menuList);
        assertNotNull(child.getBackground());
        // Child 1 reuses child 0's view as its convert view. Its background must come back null,
        // so the adapter has to clear what the previous child set.
        assertNull(menuAdapter.getChildView(g, 1, true, child, menuList).getBackground());

        // points list: a row starts loading one point's image, then shows another point
        PointListFragment list = page(openFilter(1, GCListPointsActivity.class), PointListFragment.class);
        List<Element> all = rows(list);
        Point first = (Point) all.get(0), last = (Point) all.get(all.size() - 1);
        // The first row's large image loads on its own. The last point's image is still unloaded
        // at this point.
        assertTrue(waitFor(() -> first.media.largeDrawable != null));
        assertNull(last.media.largeDrawable);
        // One row view is built for the last point, which starts that point's image load. The same
        // view is then reused for the first point.
        View row = list.getListAdapter().getView(all.size() - 1, null, list.getListView());
        row = list.getListAdapter().getView(0, row, list.getListView());
        assertTrue(waitFor(() -> last.media.largeDrawable != null));
        // After the last point's image arrives, the sleep and idle let any late callback run. The
        // reused row must still show the first point's drawable.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first.media.largeDrawable, ((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }
}
