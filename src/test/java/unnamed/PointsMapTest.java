/*
 * Robolectric tests of the map tabs in the points list, the routes list and the main views screen,
 * with the app loading its data from a stub server. Each test builds a start menu and waits until
 * points, routes and filter groups are loaded. It then opens the entry whose `filterBy` matches
 * and builds the started activity from that intent. `mapTab` waits for the map fragment and its
 * `MapController`. The tests then drive simulated marker, line and map clicks and camera moves on
 * that controller. They check the markers, polylines, tile overlays and info bar that result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.talritro.Diba.R;
import com.talritro.gtviewer.GCInitFilters;
import com.talritro.gtviewer.GCViews;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.points.list.GCListPointsActivity;
import com.talritro.gtviewer.polylines.list.GCListPolylinesActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PointsMapTest {

    @BeforeClass
    public static void startServer() {
        // Runs once for the class, before any test needs the stub server.
        StubServer.ensureStarted();
    }

    /**
     * Polls up to 1200 times with 50 ms sleeps, about a minute of sleeping, idling the main looper
     * before each check. Unlike a boolean poll, it throws `AssertionError` on timeout.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Opens the start menu entry of the given type and returns the intent it starts. */
    private static Intent openStartMenuEntry(String type) throws Exception {
        // A new start menu is built on each call, and the entry is looked up only after the data
        // has loaded.
        final GCInitFilters start = Robolectric.buildActivity(GCInitFilters.class).setup().get();
        final InfoClient client = (InfoClient) start.getApplication();
        waitFor(() -> !client.getPoints().isEmpty() && !client.getRoutes().isEmpty() && !client.getFilterGroups().isEmpty());
        start.openFilter(find(client.getFilterGroups(), type));
        // The opened entry is expected to start an activity at once. Its intent is returned for
        // the caller to build.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Searches depth first. A group is checked before its children, and each earlier sibling's
     * whole subtree before later siblings, so the first match in that order wins. Null `children`
     * lists are skipped, and null is returned when nothing matches.
     */
    private static FilterGroup find(java.util.List<FilterGroup> groups, String type) {
        for (FilterGroup group : groups) {
            if (type.equals(group.filterBy)) return group;
            FilterGroup child = group.children == null ? null : find(group.children, type);
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Keeps the last matching fragment found. The wait also lasts until that fragment's `getMap`
     * is non-null, because the controller arrives after the fragment is attached.
     */
    private static <F extends MapFragment> F mapTab(android.support.v4.app.FragmentActivity activity, Class<F> type) throws Exception {
        final Object[] map = new Object[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) map[0] = f;
            }
            return map[0] != null && type.cast(map[0]).getMap() != null;
        });
        return type.cast(map[0]);
    }

    @Test
    public void pointsMapShowsThePointsAndAMarkerClickSelectsOne() throws Exception {
        Intent intent = openStartMenuEntry("points");
        GCListPointsActivity activity = Robolectric.buildActivity(GCListPointsActivity.class, intent).setup().get();
        final PointPolylineMapFragment fragment = mapTab(activity, PointPolylineMapFragment.class);
        final MapController map = fragment.getMap();
        InfoClient client = (InfoClient) activity.getApplication();
        // The five stub points must all appear as markers before the marker is looked up.
        waitFor(() -> map.getMarkers().size() == 5);

        // The marker for point 103 is found by exact equality of its position with the point's
        // `LatLng`.
        Point point = client.getPoints().get(103);
        Marker marker = null;
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().equals(point.getLatLng())) marker = m;
        }
        assertNotNull(marker);
        // One tile overlay is expected for each tile layer of the app. With arguments 1, 2 and 3
        // the URL contains `"3/1/2"`, so the last argument leads the path, followed by the first
        // two.
        assertEquals(client.getTileLayers().size(), map.getTileOverlays().size());
        assertTrue(map.getTileOverlays().get(0).getTileProvider().getTileUrl(1, 2, 3).toString().startsWith("http://127.0.0.1:8765/"));
        assertTrue(map.getTileOverlays().get(0).getTileProvider().getTileUrl(1, 2, 3).toString().contains("3/1/2"));

        // A marker click selects the point's key, 103. It shows the info bar with the point's name
        // and the directions button.
        map.performMarkerClick(marker);
        View root = fragment.getView();
        assertEquals(103, fragment.getSelectedIndex());
        assertEquals(View.VISIBLE, root.findViewById(R.id.mapInfoBar).getVisibility());
        assertEquals(point.name, ((TextView) root.findViewById(R.id.header_name)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.directions).getVisibility());
        // no app here handles navigation: the tap leaves the screen as it is
        shadowOf(activity.getApplication()).checkActivities(true);
        root.findViewById(R.id.directions).performClick();
        shadowOf(activity.getApplication()).checkActivities(false);

        // A map click away from the markers hides the info bar and resets the selected index to 0.
        map.performClick(new LatLng(41.0, 2.0));
        assertEquals(View.GONE, root.findViewById(R.id.mapInfoBar).getVisibility());
        assertEquals(0, fragment.getSelectedIndex());

        // while tracking, a location fix moves the camera to it
        root.findViewById(R.id.my_location).performClick();
        Location fix = new Location("gps");
        fix.setLatitude(41.9);
        fix.setLongitude(2.3);
        new LocationTracker(activity).onLocationChanged(fix);
        waitFor(() -> map.getCameraPosition().target.equals(new LatLng(41.9, 2.3)));
        // tracking off: its message replaces the earlier one, which is not shown again
        Toast on = ShadowToast.getLatestToast();
        root.findViewById(R.id.my_location).performClick();
        int before = shadowOf(client).getShownToasts().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Toast> shown = shadowOf(client).getShownToasts();
        assertTrue(shown.size() > before);
        assertFalse(shown.subList(before, shown.size()).contains(on));
    }

    @Test
    public void pointsMapRedrawsItsClusterWhenZoomedOut() throws Exception {
        Intent intent = openStartMenuEntry("points");
        InfoClient client = (InfoClient) RuntimeEnvironment.getApplication();
        // a sixth point by Santa Fe, so that the points cluster once the map is zoomed out
        client.getPoints().put(106, new Point(new JSONObject("{\"id\": 106, \"lat\": 41.775, \"lng\": 2.44, \"name\": \"Font\"}"),
                client.getPointTypes().get(1), client));
        GCListPointsActivity activity = Robolectric.buildActivity(GCListPointsActivity.class, intent).setup().get();
        final MapController map = mapTab(activity, PointPolylineMapFragment.class).getMap();
        waitFor(() -> map.getMarkers().size() == 6);
        // At zoom 5 all six points must collapse into one marker. Zooming further out to 4 must
        // still leave exactly one.
        map.moveCamera(CameraUpdateFactory.zoomTo(5));
        assertEquals(1, map.getMarkers().size());
        map.moveCamera(CameraUpdateFactory.zoomTo(4));
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void routesMapDrawsTheRouteLinesAndALineClickSelectsTheRoute() throws Exception {
        Intent intent = openStartMenuEntry("routes");
        GCListPolylinesActivity activity = Robolectric.buildActivity(GCListPolylinesActivity.class, intent).setup().get();
        final PointPolylineMapFragment fragment = mapTab(activity, PointPolylineMapFragment.class);
        final MapController map = fragment.getMap();
        final InfoClient client = (InfoClient) activity.getApplication();
        // One polyline is expected for each route.
        waitFor(() -> map.getPolylines().size() == client.getRoutes().size());

        Route route = client.getRoutes().get(201);
        // `renderedPolylines` is keyed by route id. The line's first vertex must equal the first
        // point decoded from the route's encoded path.
        Polyline line = fragment.renderedPolylines.get(201);
        assertEquals(PolylineCodec.decode(route.getEncodedPath()).get(0), line.getPoints().get(0));
        int markers = map.getMarkers().size();

        // Clicking the line selects its route. The info bar shows the route's name, the line width
        // becomes 5, and two markers are added.
        map.performPolylineClick(line, line.getPoints().get(0));
        View root = fragment.getView();
        assertEquals(route.name, ((TextView) root.findViewById(R.id.header_name)).getText().toString());
        assertEquals(5f, line.getWidth(), 0f);
        assertEquals(markers + 2, map.getMarkers().size());

        // A map click elsewhere deselects the route. The info bar hides, the two added markers go,
        // and the line narrows below 5.
        map.performClick(new LatLng(41.0, 2.0));
        assertEquals(View.GONE, root.findViewById(R.id.mapInfoBar).getVisibility());
        assertEquals(markers, map.getMarkers().size());
        assertTrue(line.getWidth() < 5f);
    }

    /** Detaches and attaches the fragment, as the fragment manager does when its view is made again. */
    private static MapFragmentHolder recreateView(android.support.v4.app.FragmentActivity activity, Fragment fragment) throws Exception {
        // Each `commitNow` runs its transaction synchronously, so the view is torn down and
        // rebuilt before the looper is idled.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        MapFragmentHolder holder = null;
        // The assertion fails if more than one `MapFragmentHolder` is attached after the rebuild.
        // Null is returned if none is found.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapFragmentHolder) {
                assertEquals(null, holder);
                holder = (MapFragmentHolder) f;
            }
        }
        return holder;
    }

    @Test
    public void mapsKeepShowingTheirLinesAndMarkersWhenTheViewIsMadeAgain() throws Exception {
        Intent intent = openStartMenuEntry("routes");
        GCListPolylinesActivity routes = Robolectric.buildActivity(GCListPolylinesActivity.class, intent).setup().get();
        PointPolylineMapFragment routesMap = mapTab(routes, PointPolylineMapFragment.class);
        int lines = ((InfoClient) routes.getApplication()).getRoutes().size();
        waitFor(() -> routesMap.getMap().getPolylines().size() == lines);
        // The rebuilt holder must hand back the same `MapController`, with every route line still
        // drawn.
        assertEquals(routesMap.getMap(), recreateView(routes, routesMap).getMap());
        assertEquals(lines, routesMap.getMap().getPolylines().size());

        // The main views map must likewise keep its controller after its view is rebuilt.
        GCViews views = Robolectric.buildActivity(GCViews.class, openStartMenuEntry("map")).setup().get();
        PointListMapFragment pointsMap = mapTab(views, PointListMapFragment.class);
        waitFor(() -> pointsMap.getMap().getMarkers().size() == 5);
        assertEquals(pointsMap.getMap(), recreateView(views, pointsMap).getMap());
    }

    @Test
    public void mainViewsMapShowsThePointsAsMarkers() throws Exception {
        Intent intent = openStartMenuEntry("map");
        GCViews activity = Robolectric.buildActivity(GCViews.class, intent).setup().get();
        final PointListMapFragment fragment = mapTab(activity, PointListMapFragment.class);
        // The first of the five point markers is clicked, which must show the info bar.
        waitFor(() -> fragment.getMap().getMarkers().size() == 5);
        Marker marker = fragment.getMap().getMarkers().get(0);
        fragment.getMap().performMarkerClick(marker);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.mapInfoBar).getVisibility());
    }
}
