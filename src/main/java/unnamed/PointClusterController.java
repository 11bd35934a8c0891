/*
 * Connects a cluster manager to the host fragment's map and turns map, cluster and item clicks
 * into selection events for a MapInfoListener. The constructor builds the manager and renderer
 * first, then registers this object and the manager as the map's listeners. A cluster click zooms
 * the map to fit the cluster's members. An item click selects that item, and a map click clears
 * the selection. The selected id and marker are kept here so the renderer can un-highlight the old
 * marker before a new one is highlighted. setListener must be called before any click arrives,
 * because clearSelection and selectById call the listener without a null check.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collection;

public class PointClusterController implements
        MapController.OnMapClickListener,
        ClusterManager.OnClusterClickListener<Point.PointMarker>,
        ClusterManager.OnClusterItemClickListener<Point.PointMarker> {

    MapInfoListener listener;
    MapFragment host;
    protected ClusterManager<Point.PointMarker> clusterManager;
    protected PointClusterRenderer renderer;

    /**
     * 0 means nothing is selected, so ids are expected to be positive.
     */
    private int selectedId = 0;
    private Point.PointMarker selectedItem;

    public PointClusterController(MapFragment host) {
        this.host = host;
        createClusterManager();
        registerListeners();
    }

    private void zoomTo(LatLngBounds bounds) {
        host.fitBounds(bounds);
    }

    private Context getHostContext() {
        return host.getContext();
    }

    private MapController getHostMap() {
        return host.getMap();
    }

    /**
     * The null guard makes repeat calls keep the existing manager and renderer.
     */
    private void createClusterManager() {
        if (clusterManager == null) {
            clusterManager = new ClusterManager<>(getHostContext(), getHostMap());
            renderer = new PointClusterRenderer(host, clusterManager);
            clusterManager.setRenderer(renderer);
        }
    }

    /**
     * The cluster manager is the map's camera and marker listener.
     */
    private void registerListeners() {
        host.getMap().setOnMapClickListener(this);
        getHostMap().setOnCameraChangeListener(clusterManager);
        getHostMap().setOnMarkerClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
    }

    /**
     * Does nothing when nothing is selected, so repeated map clicks do not notify again.
     * The listener receives the id of the item being deselected.
     */
    public void clearSelection() {
        if (selectedId > 0) {
            listener.onItemDeselected(selectedId);
            selectedId = 0;
            renderer.deselectMarker(selectedItem);
            selectedItem = null;
        }
    }

    /**
     * clearSelection runs first, so the previous item's deselect callback fires before the new
     * item's select callback. selectedItem is not set here; onClusterItemClick sets it afterwards.
     */
    public void selectById(int id) {
        clearSelection();
        selectedId = id;
        listener.onItemSelected(id);
    }

    public void setListener(MapInfoListener callback) {
        listener = callback;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        listener.onMapClick(latLng);
        clearSelection();
    }

    /**
     * Replaces every item and then re-clusters. Does nothing if the manager was never created.
     */
    public void setItems(ArrayList<Point> points) {
        if (clusterManager != null) {
            clusterManager.clearItems();
            for (Point point : points) {
                clusterManager.addItem(point.getMarker());
            }
            clusterManager.cluster();
        }
    }

    @Override
    public boolean onClusterClick(Cluster<Point.PointMarker> cluster) {
        Collection<Point.PointMarker> markers = cluster.getItems();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Point.PointMarker marker : markers)
            builder.include(marker.getPosition());

        zoomTo(builder.build());
        return true;
    }

    @Override
    public boolean onClusterItemClick(Point.PointMarker item) {
        // selectById un-highlights the previous marker through the old selectedItem, so the field
        // is only overwritten after that call.
        selectById(item.getId());
        selectedItem = item;
        renderer.selectMarker(item);
        // Returning false leaves the click unconsumed.
        return false;
    }

}
