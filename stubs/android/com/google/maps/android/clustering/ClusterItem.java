// Stand-in for com.google.maps.android.clustering.ClusterItem of android-maps-utils (which needs the
// Google Maps SDK and Google Play services on a device): something with a place on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
