/*
 * Shows a single route, given by the "id" argument, with its endpoint markers. startLoading skips
 * loadThen and goes straight to loadIcons, whose callback posts onMapLoaded and applies the
 * arguments. onMapLoaded renders the route from a background task and selects it once it is drawn.
 * A tolerance of 1.0 keeps more of the line's detail, and the filter menu is left empty.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

public class SinglePolylineMapFragment extends BasePolylineMapFragment {

    @Override
    protected void applyArguments() {
        Bundle arguments = getArguments();
        int routeId = arguments.getInt("id");
        boolean handleSelection = arguments.getBoolean("OPEN_IN_MAP_ENFOCAR");
        if (routeId > 0 && handleSelection) {
            // Only the camera is moved here; the route is selected after it is drawn, through the
            // callback in onMapLoaded.
            focusPolyline(routeId);
        }
    }

    @Override
    protected void onPolylineRendered(Polyline p) {
        // Every polyline rendered, or found already rendered, completes the progress bar, so the
        // bar finishes as soon as the one route appears.
        setLoadingProgress(100);
        hideLoading();
    }

    @Override
    protected void startLoading() {
        // loadThen is not called here, so the route's nodes are not loaded through this class's
        // load chain.
        loadTiles();

        configureMap();

        resetZoom();

        bindClickListeners();

        fitInitialBounds();

        requestLocationPermission();

        refreshLocation();

        showSpinner();
        setLoadingProgress(10);
        loadIcons(new Runnable() {
            @Override
            public void run() {
                pendingInit = false;
                scheduleLoad();
                applyArguments();
            }
        });
    }

    @Override
    public void selectItem(final int id) {
        // Unlike the base class, this does not clear a previous selection or fill the info bar; it
        // only adds markers and highlights the route.
        this.selectedId = id;
        addEndpointMarkers(id);
        highlightSelected();
    }

    @Override
    protected void onMapLoaded() {
        setLoadingProgress(30);
        final int id = getArguments().getInt("id");
        renderTask = new AsyncTask<Object, Integer, Integer>() {

            @Override
            protected void onPreExecute() {
                setLoadingProgress(40);
                Log.d("GCmap", "Async load polylines");
            }

            protected Integer doInBackground(Object... params) {
                // The progress values 70 and 80 are delivered through onProgressUpdate on the UI
                // thread.
                publishProgress(70);
                Route route = client.getRoutes().get(id);
                publishProgress(80);
                // renderPolyline calls this Thread's run on the UI thread without starting it. If
                // the route was already drawn, the callback is not run and selectItem is not
                // called.
                renderItem(route, new Thread() {
                    @Override
                    public void run() {
                        selectItem(id);
                    }
                });

                return 1;
            }

            @Override
            protected void onProgressUpdate(Integer[] progress) {
                onRenderProgress(progress);
            }

            protected void onRenderProgress(Integer... progress) {
                setLoadingProgress(progress[0]);
            }


        };
        client.runWhenReady(new Runnable() {
            @Override
            public void run() {
                client.executeTask(renderTask);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This sets the static tolerance before the base onCreate runs, which also changes it for
        // the other map fragments that render later.
        tolerance = 1.0;
        // The base onCreate sets this back to true, so the empty onCreateOptionsMenu below is what
        // keeps the filter menu out.
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Avoid inflating filter menu
    }

}
