/*
 * Shows routes as clickable polylines on a map and lets the user select one of them. In
 * startLoading, loadThen loads route nodes on a background task and loadIcons then loads one icon
 * per category. Once both finish, scheduleLoad posts onMapLoaded, which renders the visible routes
 * from a background task, and applyArguments may select and focus a route. Each route is decoded,
 * simplified and added to the map on the UI thread. polylineIds maps the map's polyline id to the
 * route id and renderedPolylines maps the route id to the drawn polyline, so clicks, selection and
 * re-rendering can find each other. A filter change cancels rendering, clears the drawn polylines
 * and renders the filtered list.
 */
package unnamed;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talritro.Diba.R;
import com.talritro.gtviewer.polylines.info.GCPolylinesInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BasePolylineMapFragment extends MapFragment implements
        MapController.OnMapClickListener,
        MapController.OnPolylineClickListener,
        MapFragmentListener {

    /**
     * Passed to PolylineCodec.simplify for every route. It is static, so a value set by one
     * instance, as SinglePolylineMapFragment.onCreate does, is seen by every instance created
     * afterwards.
     */
    protected static double tolerance = 100;

    /**
     * The current render task. onStop cancels it while it runs, and onStart renders again when it
     * finds it cancelled.
     */
    protected AsyncTask<Object, Integer, Integer> renderTask;

    protected AsyncTask<Object, Integer, Integer> filterTask;

    /**
     * Created in onCreate from the client, so the client must be available by then. It supplies
     * the per-mode route list, the text filter and the strict filter.
     */
    PolylineListLoader polylineFilter;

    /**
     * Null until getVisiblePolylines builds it; onFilterChanged replaces it with the filter
     * result.
     */
    ArrayList<Route> visiblePolylines;

    /**
     * Written only in renderPolyline and emptied only in clearRendered. It is read from background
     * tasks (the size check in doInBackground) and written on the UI thread, hence the concurrent
     * map.
     */
    protected ConcurrentHashMap<String, Integer> polylineIds = new ConcurrentHashMap<String, Integer>();

    /**
     * renderPolyline uses it to skip a route that is already drawn, and the highlight methods use
     * it to restyle the selected route.
     */
    protected ConcurrentHashMap<Integer, Polyline> renderedPolylines = new ConcurrentHashMap<Integer, Polyline>();

    /**
     * Set when a render task completes. While it is true, renderPolylines will not start its task;
     * onFilterChanged clears it before rendering the filtered list.
     */
    protected boolean loaded = false;

    /**
     * 0 means no route is selected; getSelectedItemId falls back to selectedIndex whenever this is
     * not positive.
     */
    protected int selectedId = 0;

    /**
     * Set by addEndpointMarkers. removeMarkers removes them from the map but keeps the references.
     */
    protected Marker startMarker;

    protected Marker endMarker;

    // Lazily collects the visible routes for the current mode
    private ArrayList<Route> getVisiblePolylines() {
        // The list reflects mode at the first call and is reused afterwards, until onFilterChanged
        // replaces it.
        if (visiblePolylines == null) {
            ArrayList<Route> routes = polylineFilter.filterByMode(mode);
            visiblePolylines = new ArrayList<Route>();
            for (Route route : routes) {
                if (route.isVisible()) {
                    visiblePolylines.add(route);
                }
            }
        }
        return visiblePolylines;
    }

    private void cancelRender() {
        // Only a task in the RUNNING state is cancelled; cancel(true) also allows the worker
        // thread to be interrupted.
        if (renderTask != null &&
                renderTask.getStatus() == AsyncTask.Status.RUNNING)
            renderTask.cancel(true);
    }

    private void clearRendered() {
        if (getActivity() == null) return;
        // The map may only be changed on the UI thread. When called from filterTask's
        // doInBackground, this returns before the clearing has happened. clearSelection runs first
        // so that unhighlightSelected can still find the selected polyline.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearSelection();
                for (Polyline p: renderedPolylines.values()) {
                    p.remove();
                }
                // Both maps are emptied together, so the size check in renderPolylines and the
                // already-rendered check in renderPolyline start from nothing.
                polylineIds.clear();
                renderedPolylines.clear();
            }
        });
    }

    private void renderPolylines(final ArrayList<Route> routes) {
        // The task is only built here. It starts through client.runWhenReady, and only if
        // rendering has not already finished.
        renderTask = new AsyncTask<Object, Integer, Integer>() {
            int lastProgress = 0;

            protected Integer doInBackground(Object... params) {
                int count = routes.size();
                // Only sizes are compared. For example, 12 routes and 12 recorded polyline ids
                // count as fully drawn, and the task returns 0 without rendering anything.
                if (count == polylineIds.size() || isCancelled()) {
                    // Already rendered all polylines, or cancelled
                    hideLoading();
                    return 0;
                }
                hideLoading();

                // renderItem hands the map work to the UI thread and returns, so the loop can end
                // before every polyline appears. The result is the number of routes handed over,
                // or the index reached when the task was cancelled.
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        return i;
                    Route route = routes.get(i);
                    renderItem(route, null);
                }

                return count;
            }

            @Override
            protected void onProgressUpdate(Integer[] progress) {
                int currentProgress = progress[0];
                if (currentProgress >= lastProgress) {
                    setLoadingProgress(progress[0]);
                }
            }

            protected void onRenderDone(Integer count) {
                // AsyncTask calls onPostExecute only when the task was not cancelled, so a
                // cancelled render leaves loaded false. That lets onStart and a later
                // renderPolylines call render again.
                loaded = true;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onRenderDone(integer);
            }

        };

        client.runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Checked when the client becomes ready rather than when the task is built, so a
                // completed or cancelled render in between keeps the task from running.
                if (!loaded && !renderTask.isCancelled())
                    client.executeTask(renderTask);
            }
        });
    }

    public int getSelectedItemId() {
        // Route selections set selectedId. A point selection in a subclass leaves selectedId at 0
        // and uses selectedIndex.
        return selectedId > 0 ? selectedId : selectedIndex;
    }


    protected void scheduleLoad() {
        // Posting to rootView runs onMapLoaded later on the UI thread, after the current load
        // callback has returned.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                onMapLoaded();
            }
        });
    }

    /**
     * Gestiona opcions d'inicialització:
     * <ul>
     *     <li><code>OPEN_IN_MAP_ENFOCAR</code> - focus punt en el mapa</li>
     *     <li><code>id</code> - id de l'itinerari a centrar</li>
     * </ul>
     */
    protected void applyArguments() {
        Bundle arguments = getArguments();
        // Bundle.getInt yields 0 when "id" is absent, so with no id nothing is selected; both the
        // id and the flag are required.
        int routeId = arguments.getInt("id");
        boolean handleSelection = arguments.getBoolean("OPEN_IN_MAP_ENFOCAR");
        if (routeId > 0 && handleSelection) {
            selectItem(routeId);
            focusPolyline(routeId);
        }
    }

    public void clearSelection() {
        // This must run before selectedId is reset, because unhighlightSelected looks up the route
        // through selectedId.
        unhighlightSelected();
        removeMarkers();
        selectedId = 0;
        rootView.findViewById(R.id.mapInfoBar).setVisibility(View.GONE);
        applyDefaultPadding();
    }

    protected void removeMarkers() {
        // Only startMarker is checked, because addEndpointMarkers sets both markers together.
        if (startMarker != null) {
            startMarker.remove();
            endMarker.remove();
        }
    }

    /**
     * Restores the look that addPolyline gives a route: width 2, with 0x77 taken from the alpha
     * byte. For example, 0xFF3366CC becomes 0x883366CC. This assumes the stroke alpha is at least
     * 0x77. A selected route that is not rendered yet is skipped.
     */
    protected void unhighlightSelected() {
        if (selectedId != 0 && renderedPolylines.get(selectedId) != null) {
            Polyline p = renderedPolylines.get(selectedId);
            Route rp = client.getRoutes().get(selectedId);
            p.setColor(rp.getStrokeColor() - 0x77000000);
            p.setWidth(2);
        }
    }

    /**
     * The full stroke colour and width 5 mark the selected route. A route that is not rendered yet
     * is highlighted when renderPolyline draws it.
     */
    protected void highlightSelected() {
        if (selectedId != 0 && renderedPolylines.get(selectedId) != null) {
            Polyline p = renderedPolylines.get(selectedId);
            Route rp = client.getRoutes().get(selectedId);
            p.setColor(rp.getStrokeColor());
            p.setWidth(5);
        }
    }

    /**
     * The width argument becomes the z-index, so a route with a larger scaled stroke width lies
     * above thinner ones. The drawn line itself always starts at width 2 with the lowered alpha
     * that unhighlightSelected also uses.
     */
    protected Polyline addPolyline(List<LatLng> points, float width, int color) {
        PolylineOptions options = new PolylineOptions()
                .points(points)
                .geodesic(true)
                .clickable(true)
                .width(2)
                .zIndex(width)
                .color(color - 0x77000000);
        Polyline polyline = map.addPolyline(options);
        // The hook runs for each newly added polyline; SinglePolylineMapFragment uses it to finish
        // its progress bar.
        onPolylineRendered(polyline);
        return polyline;
    }

    protected void renderPolyline(final int id, final List<LatLng> points, final float width, int color,
                               final Thread then) {
        // On this path the hook still runs, but the callback then is not run.
        if (renderedPolylines.get(id) != null) {
            // ja precarregat
            Log.d("GCmap", "Polyline already rendered. Ignoring.");
            onPolylineRendered(renderedPolylines.get(id));
            return;
        }

        if (getActivity() == null) {
            return;
        }
        // The polyline is added and both maps are updated together on the UI thread, so a click
        // can only ever see a polyline whose id is already recorded.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Polyline polyline = addPolyline(points, width, color);
                String polylineTag = polyline.getId();
                polylineIds.put(polylineTag, id);
                renderedPolylines.put(id, polyline);
                // A route selected before it was drawn, for example through applyArguments, gets
                // its highlight here.
                if (id == selectedId) {
                    highlightSelected();
                }
                if (then != null) {
                    // run() is called directly, so then executes on the UI thread and no new
                    // thread is started.
                    then.run();
                }
            }
        });
    }

    protected float scaleStrokeWidth(int strokeWidth) {
        // The result only reaches addPolyline, where it is used as the z-index.
        return dpToPx(strokeWidth);
    }

    protected void onPolylineRendered(Polyline polyline) {

    }

    /**
     * Called from the render tasks' background threads. If the fragment is detached or the route
     * has no encoded path, the spinner is hidden and then never runs.
     */
    protected void renderItem(Route p, final Thread then) {
        if (getActivity() == null) {
            Log.d("GCmap", "Map not attached to activity. Polyline render cancelled.");
            hideSpinner();
            return;
        }

        final int id = p.getId();
        final int color = p.getStrokeColor();
        final float width = scaleStrokeWidth(p.getStrokeWidth());

        String polylineEncoded = p.getEncodedPath();
        if (polylineEncoded == null) {
            Log.e("GCmap", "No nodes to show, load was incomplete.");
            hideSpinner();
            return;
        }

        // The encoded path is decoded into points, then reduced with the static tolerance before
        // drawing.
        List<LatLng> nodeList = PolylineCodec.decode(polylineEncoded);
        List<LatLng> points = PolylineCodec.simplify(nodeList, tolerance);

        renderPolyline(id, points, width, color, then);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on empty map only matters when a route is selected.
        if (selectedId > 0)
            clearSelection();
    }

    @Override
    public void setQuery(String text) {
        super.setQuery(text);
        // Filtre de text
        polylineFilter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
            }
        });
    }

    @Override
    public void onFilterChanged(final ArrayList<Integer> modalityIds,
                                final ArrayList<Integer> themeIds,
                                final ArrayList<Integer> difficultyIds) {
        // Cancelling first keeps an old render from adding polylines while they are being cleared.
        cancelRender();
        filterTask = new AsyncTask<Object, Integer, Integer>() {

            @Override
            protected void onProgressUpdate(Integer[] progress) {
                onFilterProgress(progress);
            }

            protected void onFilterProgress(Integer... progress) {

            }

            protected Integer doInBackground(Object... params) {
                // Esborra
                clearRendered();
                return 0;
            }

            @Override
            protected void onPostExecute(Integer count) {
                onFilterDone(count);
            }

            protected void onFilterDone(Integer count) {
                // The filter result becomes the cached list, so getVisiblePolylines returns it
                // later as well, for example when onStart renders again.
                visiblePolylines = polylineFilter.filterPolylinesStrict(modalityIds, themeIds, difficultyIds);

                // Without this reset, renderPolylines would skip its task after the first
                // completed render.
                loaded = false;
                renderPolylines(visiblePolylines);
            }

        };
        client.runWhenReady(new Runnable() {
            @Override
            public void run() {
                client.executeTask(filterTask);
            }
        });
    }

    @Override
    public void onQueryChanged(String text) {
    }

    /**
     * Nodes are loaded only when the client reports no pending tasks. Then runs on the UI thread
     * after the background step, and only if the fragment is still attached.
     */
    protected void loadThen(final Runnable then) {
        final AsyncTask loadTask = new AsyncTask<Object, Integer, Void>() {
            protected Void doInBackground(Object... params) {
                setLoadingProgress(15);
                if (client.getPendingTasks().size() == 0)
                    client.loadRoutesNodesIfNeeded();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setLoadingProgress(50);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(then);
                }
            }
        };
        client.executeTask(loadTask);
    }

    protected void loadIcons(final Runnable callback) {
        // Each category starts its own icon load. Each load reports through markerUpdateHandler,
        // which counts down until callback can run.
        final HashMap<Integer, Category> hashMap = client.getRouteModalityTypes();
        Iterator<Integer> keys = hashMap.keySet().iterator();

        // A one-element array, so the anonymous handler can change the count.
        final int[] remaining = {0};

        // Created without a looper argument, so the handler is bound to the looper of the calling
        // thread.
        final Handler markerUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each message counts one category as done. With 3 categories, for example, the
                // third message brings the count to 0 and runs callback.
                remaining[0]--;
                if(remaining[0] == 0) {
                    // only call when all category icons are loaded
                    if (callback != null && getActivity() != null) {
                        getActivity().runOnUiThread(callback);
                    }
                }
            }
        };

        // Set before the loop starts any load, so every message counts down from the full number.
        remaining[0] = hashMap.size();

        while (keys.hasNext()) {
            int catId = keys.next();
            Category category = hashMap.get(catId);
            category.loadIcon(client, markerUpdateHandler);
        }

        // check in case loading complete
        if (remaining[0] == 0 && getActivity() != null && callback != null) {
            getActivity().runOnUiThread(callback);
        }

    }

    @Override
    public boolean handleBackPressed() {
        // The back press is consumed only while a route is selected.
        if (selectedId > 0) {
            clearSelection();
            return true;
        }
        return false;
    }

    public void focusPolyline(int id) {
        // The route must exist in client.getRoutes(); the camera is fitted to its bounds.
        fitBounds(client.getRoutes().get(id).getBounds());
    }

    /**
     * The map is configured and the click listeners are bound before any data loads. The callbacks
     * then run in this order: nodes load, then category icons, then pendingInit is cleared,
     * onMapLoaded is posted and the arguments are applied. applyArguments therefore runs before
     * the post, and a route it selects is highlighted once renderPolyline draws it.
     */
    @Override
    protected void startLoading() {
        super.startLoading();

        configureMap();

        resetZoom();

        bindClickListeners();

        fitInitialBounds();

        requestLocationPermission();

        refreshLocation();

        loadThen(new Runnable() {
            @Override
            public void run() {
                loadIcons(new Runnable() {
                    @Override
                    public void run() {
                        pendingInit = false;
                        scheduleLoad();
                        applyArguments();
                    }
                });
            }
        });
    }

    /**
     * The previous highlight and markers are removed before selectedId changes. The route must
     * exist; it is highlighted once rendered.
     */
    public void selectItem(final int id) {
        clearSelection();
        selectedId = id;
        highlightSelected();

        final Route route = client.getRoutes().get(id);
        final MediaCollection media = route.media;
        TextView mapTitle = (TextView) rootView.findViewById(R.id.header_name);
        mapTitle.setText(route.name);
        TextView mapInfo = (TextView) rootView.findViewById(R.id.info_elem);
        mapInfo.setText(route.getFormattedInfo());
        // With no known location, the distance label is hidden.
        final Location location = AppUtils.getLocation(this.client);

        if (location != null) {
            String distanceFmt = AppUtils.formatDistance(location, route.getLocation());
            String label = this.client.getString(R.string.distance) + " " + distanceFmt
                    + " km" ;
            rootView.findViewById(R.id.txt_distance).setVisibility(View.VISIBLE);
            ((TextView)(rootView.findViewById(R.id.txt_distance))).setText(label);
        } else {
            rootView.findViewById(R.id.txt_distance).setVisibility(View.GONE);
        }

        final ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
        icon.setVisibility(View.VISIBLE);
        // A large image is preferred over a thumbnail, and a placeholder is shown through Glide
        // otherwise. The handler swaps in the loaded drawable when the load reports back.
        if (media.hasLargeImage()) {
            icon.setImageDrawable(media.loadLargeImage(client, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    icon.setImageDrawable(media.largeDrawable);
                    icon.invalidate();
                }
            }));
        } else if (media.hasThumbnail()) {
            icon.setImageDrawable(media.loadThumbnail(client, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    icon.setImageDrawable(media.thumbnailDrawable);
                    icon.invalidate();
                }
            }));
        } else {
            Glide.with(this).
                    load(R.drawable.error_image2).
                    centerCrop().
                    into(icon);
        }


        // The new markers go in after clearSelection has removed those of the previous route.
        addEndpointMarkers(id);
        rootView.findViewById(R.id.mapInfoBar).setVisibility(View.VISIBLE);
        applyInfoPadding();
    }

    /**
     * Renders the cached visible list; routes that are already drawn are skipped one by one in
     * renderPolyline.
     */
    @Override
    protected void onMapLoaded() {
        showSpinner();
        setLoadingProgress(10);
        renderPolylines(getVisiblePolylines());
    }

    protected void addEndpointMarkers(int id) {
        Route rp = client.getRoutes().get(id);
        LatLng startPoint = rp.getStartLatLng();
        LatLng endPoint = rp.getEndLatLng();
        // The start marker's z-index of 1.1 puts it above the end marker's 1.0 when the two
        // overlap, as on a route that returns to its start.
        startMarker = map.addMarker(new MarkerOptions()
                .position(startPoint)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.itinerari_inici))
                .zIndex(1.1f));
        endMarker = map.addMarker(new MarkerOptions()
                .position(endPoint)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.itinerari_final))
                .zIndex(1.0f));
    }

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();
        map.setOnMapClickListener(this);
        map.setOnPolylineClickListener(this);
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        String polylineTag = polyline.getId();
        // The map polyline's id is translated back to the route id recorded by renderPolyline.
        final int id = this.polylineIds.get(polylineTag);
        selectItem(id);
    }

    @Override
    public void onContentClick() {
        Intent intent = new Intent(getActivity(), GCPolylinesInfoActivity.class);
        // The id is the route id, or selectedIndex when no route is selected; the host activity's
        // filter title is forwarded when present.
        intent.putExtra("id", getSelectedItemId());
        String title = getActivity().getIntent().getStringExtra("EXTRA_INIT_FILTER_TITLE");
        if (title != null) {
            Log.d("GCmap", String.format("Filter title: %s", title));
            intent.putExtra("EXTRA_INIT_FILTER_TITLE", title);
        }
        startActivity(intent);
    }

    @Override
    public void onContentTouch() {
        clearSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true until the load chain started in startLoading finishes.
        pendingInit = true;
        setHasOptionsMenu(true);

        polylineFilter = new PolylineListLoader(client);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.gc_list_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view and the map fragment are both kept across view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.gc_map_with_legend, null,
                    false);
        }

        if (mapFragment == null) {
            FragmentManager fm;
            // The map fragment goes into mapContentLayout, and the listener registers this class
            // for its map callbacks.
            mapFragment = MapFragmentHolder.newInstance();

            fm = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.mapContentLayout, mapFragment);
            transaction.commit();

            mapFragment.setListener(this);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A render is resumed only when onStop cancelled it. scheduleLoad runs onMapLoaded again,
        // and routes that were already drawn are skipped in renderPolyline.
        if (renderTask != null && renderTask.isCancelled()) {
            scheduleLoad();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a running render so that it does not add polylines while the fragment is stopped.
        cancelRender();
    }


}
