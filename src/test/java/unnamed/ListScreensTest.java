package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.GCInitFilters;
import com.talritro.gtviewer.InfoClient;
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
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The list, search, filter and detail screens of points and routes, opened from the start menu. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private InfoClient client;
    private GCInitFilters menu;

    @Before
    public void loadStartMenu() throws Exception {
        StubServer.ensureStarted();
        client = (InfoClient) RuntimeEnvironment.getApplication();
        GCInitFilters first = Robolectric.buildActivity(GCInitFilters.class).setup().get();
        menu = Robolectric.buildActivity(GCInitFilters.class, next(first)).setup().get();
    }

    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    private static Intent next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        return next[0];
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private <T extends Activity> T openFilter(int filterId, Class<T> type) throws Exception {
        menu.openFilter(client.getFilterById(filterId));
        return start(type, next(menu));
    }

    private static <F> F find(Activity a, Class<F> type) {
        for (Fragment f : ((BaseActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static <F> F page(Activity a, Class<F> type) {
        F f = find(a, type);
        assertNotNull(f);
        return f;
    }

    private List<Integer> ids(boolean routes, boolean favourites) {
        TourDatabase db = client.getDatabase();
        db.open();
        return routes ? (favourites ? db.getRouteFavoriteIds() : db.getRouteClickedIds())
                : (favourites ? db.getPointFavoriteIds() : db.getPointClickedIds());
    }

    private static ArrayList<CampaignItem> rows(ElementListFragment list) {
        ArrayList<CampaignItem> rows = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((CampaignItem) adapter.getItem(i));
        return rows;
    }

    private static Intent click(ElementListFragment list, int position) throws Exception {
        ListView view = list.getListView();
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        return next(list.getActivity());
    }

    /** Unchecks the first row of the filter panel section with the given title and closes it. */
    private static Category uncheckFirst(SearchableListActivity a, int sectionTitle) throws Exception {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        final ViewGroup container = a.findViewById(R.id.container);
        String title = a.getString(sectionTitle);
        assertTrue(waitFor(() -> container != null && sectionAfter(container, title) != null));
        ListView section = sectionAfter(container, title);
        Category type = (Category) section.getAdapter().getItem(0);
        section.performItemClick(section.getAdapter().getView(0, null, section), 0, type.id);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        shadowOf(Looper.getMainLooper()).idle();
        return type;
    }

    private static ListView sectionAfter(ViewGroup container, String title) {
        for (int i = 0; i + 1 < container.getChildCount(); i++) {
            TextView t = container.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.contentEquals(t.getText())) return (ListView) container.getChildAt(i + 1);
        }
        return null;
    }

    @Test
    public void pointsListSearchesFiltersAndOpensAFavouriteDetail() throws Exception {
        GCListPointsActivity a = openFilter(1, GCListPointsActivity.class);
        final PointListFragment list = page(a, PointListFragment.class);
        ArrayList<CampaignItem> all = rows(list);
        assertTrue(all.size() > 2);
        for (int i = 1; i < all.size(); i++) assertTrue(all.get(i - 1).name.compareTo(all.get(i).name) <= 0);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        final EditText field = a.findViewById(R.id.search_field);
        final String word = all.get(1).name.toLowerCase();
        field.setText(word);
        assertTrue(waitFor(() -> rows(list).size() < all.size()));
        for (CampaignItem p : rows(list)) assertTrue(p.name.toLowerCase().contains(word));
        field.setText("");
        assertTrue(waitFor(() -> rows(list).size() == all.size()));

        Category hidden = uncheckFirst(a, R.string.punts_tipus);
        ArrayList<CampaignItem> shown = rows(list);
        assertTrue(shown.size() < all.size());
        for (CampaignItem p : shown) assertTrue(((Point) p).shop.id != hidden.id);

        Point first = (Point) shown.get(0);
        GCPointInfoActivity info = start(GCPointInfoActivity.class, click(list, 0));
        assertEquals(first.name, ((TextView) info.findViewById(R.id.header_name)).getText().toString());
        assertTrue(waitFor(() -> ids(false, false).contains(first.getId())));
        assertTrue(waitFor(() -> info.findViewById(R.id.add_favorite) != null));
        info.findViewById(R.id.add_favorite).performClick();
        assertTrue(waitFor(() -> ids(false, true).contains(first.getId())));

        PointListFragment again = page(openFilter(1, GCListPointsActivity.class), PointListFragment.class);
        int row = rows(again).indexOf(first);
        View rowView = again.getListAdapter().getView(row, null, again.getListView());
        assertEquals(View.VISIBLE, rowView.findViewById(R.id.favorite_mark).getVisibility());
    }

    @Test
    public void routesListFiltersByDifficultyAndOpensTheDetail() throws Exception {
        GCListPolylinesActivity a = openFilter(3, GCListPolylinesActivity.class);
        PolylineListFragment list = page(a, PolylineListFragment.class);
        ArrayList<CampaignItem> all = rows(list);
        assertTrue(all.size() > 1);
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals(((RoutePoint) all.get(0)).getFormattedInfo(), ((TextView) row.findViewById(R.id.subtitle)).getText().toString());

        Category hidden = uncheckFirst(a, R.string.rutes_dificultats);
        ArrayList<CampaignItem> shown = rows(list);
        assertTrue(shown.size() < all.size());
        for (CampaignItem r : shown) assertTrue(((RoutePoint) r).getDifficulty() != hidden.id);

        RoutePoint route = (RoutePoint) shown.get(0);
        GCPolylinesInfoActivity info = start(GCPolylinesInfoActivity.class, click(list, 0));
        assertEquals(route.name, ((TextView) info.findViewById(R.id.header_name)).getText().toString());
        assertEquals(route.getFormattedInfo(), ((TextView) info.findViewById(R.id.info_elem)).getText().toString());
        assertTrue(waitFor(() -> find(info, ProfileFragment.class) != null));
    }

    @Test
    public void combinedListShowsTheViewedPointsAndRoutes() throws Exception {
        PointListFragment points = page(openFilter(1, GCListPointsActivity.class), PointListFragment.class);
        final List<Integer> viewed = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            viewed.add(rows(points).get(i).getId());
            start(GCPointInfoActivity.class, click(points, i));
        }
        PolylineListFragment routes = page(openFilter(3, GCListPolylinesActivity.class), PolylineListFragment.class);
        final RoutePoint route = (RoutePoint) rows(routes).get(0);
        start(GCPolylinesInfoActivity.class, click(routes, 0));
        assertTrue(waitFor(() -> ids(true, false).contains(route.getId())
                && ids(false, false).containsAll(viewed)));

        Intent viewed = new Intent(RuntimeEnvironment.getApplication(), GCListPolylinesPointsActivity.class)
                .putExtra("EXTRA_INIT_FILTER_TITLE", "viewed").putExtra("mode", "viewed");
        GCListPolylinesPointsActivity a = start(GCListPolylinesPointsActivity.class, viewed);
        ArrayList<Integer> shown = new ArrayList<>();
        for (CampaignItem p : rows(page(a, PointListFragment.class))) shown.add(p.getId());
        assertEquals(viewed.size(), shown.size());
        assertTrue(shown.containsAll(viewed));
        assertEquals(route, rows(page(a, PolylineListFragment.class)).get(0));
        assertEquals(1, rows(page(a, PolylineListFragment.class)).size());
    }
}
