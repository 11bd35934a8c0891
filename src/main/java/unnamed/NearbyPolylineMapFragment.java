/*
 * Shows one point from client.getPoints(), chosen by the "id" argument, as a clustered marker, and
 * draws each route whose bounds contain that point. startLoading loads tiles and markers instead
 * of category icons, then clears pendingInit, posts onMapLoaded and applies the arguments.
 * onMapLoaded builds the cluster manager, adds the point's marker and runs its own render task in
 * place of the base class's visible list. The arguments zoom the map to the point rather than
 * select a route, and the filter menu is left empty.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;

public class NearbyPolylineMapFragment extends BasePolylineMapFragment {

    protected ClusterManager<Point.PointMarker> clusterManager;

    protected PointClusterRenderer renderer;

    private void setupClusterManager() {
        clusterManager = new ClusterManager(getContext(), getMap());
        renderer = new PointClusterRenderer(this, clusterManager);
        clusterManager.setRenderer(renderer);
        // Camera changes go to the cluster manager, so the clusters are recomputed as the map
        // moves.
        getMap().setOnCameraChangeListener(clusterManager);

    }

    /**
     * The test uses each route's bounding box, so a route is included when the point lies inside
     * its box, even if the line itself passes far from the point.
     */
    private ArrayList<Route> findPolylinesNear(int pointIndex) {
        Point point = client.getPoints().get(pointIndex);
        LatLng loc = point.getLatLng();

        HashMap<Integer, Route> routes = client.getRoutes();
        ArrayList<Route> passing = new ArrayList<Route>();

        for (Route r : routes.values()) {
            if (r.getBounds().contains(loc)) {
                passing.add(r);
            }
        }

        return passing;
    }

    @Override
    protected void applyArguments() {
        Bundle arguments = getArguments();
        int index = arguments.getInt("id");
        boolean handleSelection = arguments.getBoolean("OPEN_IN_MAP_ENFOCAR");
        // An index of 0 or a missing flag leaves the camera unchanged.
        if (index > 0 && handleSelection) {
            zoomToPoint(index);
        }
    }

    /**
     * Does not call super.startLoading or loadIcons. Markers are loaded instead of category icons.
     */
    @Override
    protected void startLoading() {
        loadTiles();

        configureMap();

        resetZoom();

        bindClickListeners();

        fitInitialBounds();

        requestLocationPermission();

        refreshLocation();

        loadThen(new Runnable() {
            @Override
            public void run() {
                loadMarkers(new Runnable() {
                    @Override
                    public void run() {
                        // The steps match the base class's callback, plus setting up the
                        // directions button once the markers exist.
                        pendingInit = false;
                        scheduleLoad();
                        applyArguments();
                        setupDirectionsButton();
                    }
                });
            }
        });
    }

    @Override
    protected void onMapLoaded() {
        // Read again here because doInBackground passes selectedIndex to findPolylinesNear.
        this.selectedIndex = getArguments().getInt("id");
        setupClusterManager();

        // Afegeix punt itinerari
        Point p = client.getPoints().get(selectedIndex);
        clusterManager.addItem(p.getMarker());
        clusterManager.cluster();

        showSpinner();

        renderTask = new AsyncTask<Object, Integer, Integer>() {


            protected Integer doInBackground(Object... params) {
                ArrayList<Route> visiblePolylines = findPolylinesNear(selectedIndex);
                int routeCount = visiblePolylines.size();
                // Only counts are compared, as in the base class: if 3 routes are found and 3
                // polyline ids are recorded, nothing is rendered.
                if (routeCount == polylineIds.size()) {
                    // already loaded
                    hideLoading();
                    return 0;
                }

                hideLoading();
                for (int i = 0; i < routeCount; i++) {
                    if (isCancelled())
                        return i;
                    final Route route = visiblePolylines.get(i);
                    // Each route is handed to renderItem, which draws it later on the UI thread.
                    renderItem(route, null);
                }
                return routeCount;
            }

            protected void onRenderDone(Integer routeCount) {
                loaded = true;
            }

            @Override
            protected void onProgressUpdate(Integer[] progress) {
                onRenderProgress(progress);
            }

            protected void onRenderProgress(Integer... progress) {
                setLoadingProgress(progress[0]);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onRenderDone(integer);
            }

        };
        // Unlike the base class, this does not check loaded, so the task runs each time
        // onMapLoaded does.
        client.runWhenReady(new Runnable() {
            @Override
            public void run() {
                client.executeTask(renderTask);
            }
        });

    }

    public void zoomToPoint(int index) {
        // The bounds are built from a single position, so they cover just the point itself.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(client.getPoints().get(index).getMarker().getPosition());
        fitBounds(builder.build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, and the base onCreate then calls
        // setHasOptionsMenu(true); the empty onCreateOptionsMenu below is what leaves the menu
        // without filter items.
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Avoid inflating filter menu
    }

}
