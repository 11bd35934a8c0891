// Stand-in for the maps-utils ClusterManager (android-maps-utils, which needs the Google Maps SDK
// and Google Play services on a device). It groups its items by distance at the map's current zoom
// and has the renderer put the groups on the map. Used as the map's camera listener it clusters
// again when the zoom changes; used as its marker-click listener it hands clicks on a cluster or an
// item to the cluster and item click listeners.
package unnamed;

import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements MapController.CameraChangeListener, MapController.OnMarkerClickListener {
    /** Items closer than this many pixels of a 256-pixel world tile at the current zoom form a cluster. */
    private static final int MAX_DISTANCE_AT_ZOOM = 100;

    private final MapController map;
    private final ArrayList<T> items = new ArrayList<T>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;
    private float previousZoom = -1;

    public ClusterManager(Context context, MapController map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.clearMarkers();
        this.renderer = renderer;
        cluster();
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    /** Groups the items at the current zoom and renders the groups. */
    public void cluster() {
        previousZoom = map.getCameraPosition().zoom;
        renderer.onClustersChanged(group((int) previousZoom));
    }

    /**
     * Takes the items in order; each item not yet in a group starts one, with every other free
     * item inside the square of the cluster distance around it.
     */
    private List<Cluster<T>> group(int zoom) {
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, zoom) / 256;
        int n = items.size();
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = CameraUpdate.lngToX(items.get(i).getPosition().longitude);
            y[i] = CameraUpdate.latToY(items.get(i).getPosition().latitude);
        }
        boolean[] taken = new boolean[n];
        ArrayList<Cluster<T>> clusters = new ArrayList<Cluster<T>>();
        for (int i = 0; i < n; i++) {
            if (taken[i]) continue;
            Cluster<T> cluster = new Cluster<T>(items.get(i).getPosition());
            for (int j = i; j < n; j++) {
                if (!taken[j] && Math.abs(x[j] - x[i]) <= span / 2 && Math.abs(y[j] - y[i]) <= span / 2) {
                    taken[j] = true;
                    cluster.add(items.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != previousZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        return false;
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
