// Stand-in for the maps-utils SphericalUtil (android-maps-utils, not served here): the
// great-circle distance between two positions.
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalMath {
    private static final double EARTH_RADIUS = 6371009;

    private SphericalMath() {
    }

    /** Distance in metres along the sphere (haversine). */
    public static double computeDistance(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
