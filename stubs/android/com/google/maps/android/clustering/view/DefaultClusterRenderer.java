// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer of android-maps-utils
// (which needs the Google Maps SDK and Google Play services on a device). It puts each group on the
// map as one cluster marker, or its items as one marker each, and remembers which marker stands for
// which cluster or item. Subclasses decorate the markers through the onBefore... hooks.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

import java.util.HashMap;
import java.util.List;

import unnamed.Cluster;
import unnamed.ClusterManager;
import unnamed.MapController;
import unnamed.Marker;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final MapController map;
    private final HashMap<T, Marker> itemMarkers = new HashMap<T, Marker>();
    private final HashMap<Marker, T> markerItems = new HashMap<Marker, T>();
    private final HashMap<Marker, Cluster<T>> markerClusters = new HashMap<Marker, Cluster<T>>();

    public DefaultClusterRenderer(Context context, MapController map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** Replaces the markers on the map with the given groups. */
    public void onClustersChanged(List<Cluster<T>> clusters) {
        clearMarkers();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markerClusters.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    itemMarkers.put(item, marker);
                    markerItems.put(marker, item);
                }
            }
        }
    }

    public void clearMarkers() {
        for (Marker marker : markerItems.keySet()) {
            marker.remove();
        }
        for (Marker marker : markerClusters.keySet()) {
            marker.remove();
        }
        itemMarkers.clear();
        markerItems.clear();
        markerClusters.clear();
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** The item's own marker, or null while the item is inside a cluster or not rendered. */
    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return markerClusters.get(marker);
    }
}
