/*
 * Shows routes together with a clustered layer of points, where the selection can be either a
 * route or a point. The loadIcons override starts the base category-icon load, with a callback
 * that only logs, and in parallel loads markers. The marker load creates the layer controller,
 * sets up directions, fills the point layer and then runs the caller's callback. selectedKind
 * decides what resetSelection undoes and which info screen onContentClick opens. selectPoint fills
 * the shared info bar from a point and leaves selectedId at 0, so getSelectedItemId returns the
 * point index.
 */
package unnamed;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.talritro.Diba.R;
import com.talritro.gtviewer.points.info.GCPointInfoActivity;
import com.talritro.gtviewer.polylines.info.GCPolylinesInfoActivity;

import java.util.ArrayList;

/**
 * Shows routes together with points. selectedKind is "polyline" for a route, "point" for a point
 * and null when nothing is selected.
 */
public class PointPolylineMapFragment extends BasePolylineMapFragment implements FilterCallbacks {

    /**
     * Null until the marker load in loadIcons finishes. selectItem, refreshPoints and
     * onPointsChanged dereference it, so they must not run before then.
     */
    protected PointClusterController layerManager;

    private String selectedKind;

    /**
     * Created in onCreate from the client.
     */
    private PointListProvider pointLoader;

    /**
     * The arguments bundle is empty, so applyArguments reads an id of 0 and selects nothing.
     */
    public static PointPolylineMapFragment newInstance() {
        PointPolylineMapFragment fragment = new PointPolylineMapFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }


    // Clears the selected point or polyline and hides the info bar
    private void resetSelection() {
        // Nothing is reset when nothing is selected. Route highlight and markers are undone only
        // for a route selection, while the directions, padding and info bar are reset for either
        // kind.
        if (selectedKind != null) {
            if (selectedKind.equals("polyline")) {
                unhighlightSelected();
                removeMarkers();
            }
            hideDirections();
            applyDefaultPadding();
            rootView.findViewById(R.id.mapInfoBar).setVisibility(View.GONE);
            selectedIndex = 0;
            selectedId = 0;
            selectedKind = null;
        }
    }

    /**
     * Created in loadIcons after the markers have loaded. Selecting an item opens the point view,
     * and a map tap clears any selection.
     */
    private void createLayerManager() {
        layerManager = new PointClusterController(this);
        layerManager.setListener(new MapInfoListener() {
            @Override
            public void onItemDeselected(int index) {

            }

            @Override
            public void onItemSelected(int index) {
                selectPoint(index);
            }

            @Override
            public void onMapClick(LatLng position) {
                resetSelection();
            }
        });
    }

    protected void refreshPoints() {
        // Until client.isSectionEnabled(1) holds, the point layer is left as it is.
        if (client.isSectionEnabled(1)) {
            // The points are filtered by the current mode and replace the layer's items.
            ArrayList<Point> visiblePoints = pointLoader.getPointsByFilter(mode);
            layerManager.setItems(visiblePoints);
        }
    }

    @Override
    public void onPointsChanged(ArrayList<Integer> ids) {
        // The points given by the filter ids replace the layer's items, regardless of mode.
        ArrayList<Point> filteredPoints = pointLoader.getPointsByIds(ids);
        layerManager.setItems(filteredPoints);
    }

    @Override
    public void refreshVisible() {
        refreshPoints();
    }

    @Override
    protected void loadIcons(final Runnable callback) {
        // The category icons load independently, so the caller's callback can run before they
        // finish.
        super.loadIcons(new Runnable() {
            @Override
            public void run() {
                Log.d("GCmap", "Loaded polyline layer icons");
            }
        });
        loadMarkers(new Runnable() {
            @Override
            public void run() {
                // The controller is created first, because refreshPoints calls setItems on it.
                createLayerManager();
                setupDirectionsButton();
                refreshPoints();
                callback.run();
            }
        });

    }

    @Override
    public void selectItem(int index) {
        // resetSelection reads selectedKind, so it must run before the kind is set. layerManager
        // must exist, which happens only after loadIcons's marker callback.
        resetSelection();
        // Clears any point selection in the layer, so that a point and a route are never shown as
        // selected together.
        layerManager.clearSelection();
        this.selectedKind = "polyline";
        super.selectItem(index);
    }

    public void selectPoint(int index) {
        // This also sets selectedId to 0, so getSelectedItemId returns the point index.
        resetSelection();
        this.selectedIndex = index;
        this.selectedKind = "point";
        // The index must exist in client.getPoints(); the point's name, shop name and distance
        // fill the info bar.
        final Point point = client.getPoints().get(index);
        final MediaCollection media = point.media;
        TextView mapTitle = (TextView) rootView.findViewById(R.id.header_name);
        mapTitle.setText(point.name);
        TextView mapInfo = (TextView) rootView.findViewById(R.id.info_elem);
        mapInfo.setText(point.shop.name);
        Location location = AppUtils.getLocation(this.client);
        if (location != null) {
            String distanceFmt = AppUtils.formatDistance(location, point.getLocation());
            String label = this.client.getString(R.string.distance) + " " + distanceFmt
                    + " km" ;
            rootView.findViewById(R.id.txt_distance).setVisibility(View.VISIBLE);
            ((TextView)(rootView.findViewById(R.id.txt_distance))).setText(label);
        } else {
            rootView.findViewById(R.id.txt_distance).setVisibility(View.GONE);
        }
        final ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
        icon.setVisibility(View.VISIBLE);
        // Image choice follows the same order as selectItem: large image, then thumbnail, then a
        // placeholder through Glide.
        if (point.media.hasLargeImage()) {
            icon.setImageDrawable(media.loadLargeImage(client, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    icon.setImageDrawable(media.largeDrawable);
                    icon.invalidate();
                }
            }));
        } else if (point.media.hasThumbnail()) {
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
        rootView.findViewById(R.id.mapInfoBar).setVisibility(View.VISIBLE);

        // Directions are shown only for a point; resetSelection hides them again.
        showDirections();
        applyInfoPadding();
    }

    @Override
    public void onContentClick() {
        Intent myIntent = new Intent();
        // Any kind other than "polyline" opens the point screen, and the id is the route id or the
        // point index to match.
        if (selectedKind.equals("polyline")) {
            myIntent.setClass(getActivity(), GCPolylinesInfoActivity.class);
        } else {
            myIntent.setClass(getActivity(), GCPointInfoActivity.class);
        }
        myIntent.putExtra("id", getSelectedItemId());
        String title = getActivity().getIntent().getStringExtra("EXTRA_INIT_FILTER_TITLE");
        if (title != null) {
            Log.d("GCmap", String.format("Filter title: %s", title));
            myIntent.putExtra("EXTRA_INIT_FILTER_TITLE", title);
        }
        startActivity(myIntent);
    }

    @Override
    public void onContentTouch() {
        // Touching the content undoes either kind of selection.
        resetSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate, which builds the route filter; refreshPoints and
        // onPointsChanged depend on it.
        pointLoader = new PointListProvider(client);
    }
}
