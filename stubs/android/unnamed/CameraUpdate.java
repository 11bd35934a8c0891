// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK (needs Google Play
// services on a device): a camera move, worked out against the map's current camera and size.
package unnamed;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        if (bounds != null) {
            double west = lngToX(bounds.southwest.longitude);
            double east = lngToX(bounds.northeast.longitude);
            if (east < west) east += 1.0;
            double north = latToY(bounds.northeast.latitude);
            double south = latToY(bounds.southwest.latitude);
            double worldPx = 256 * density;
            double availW = Math.max(1, widthPx - 2 * padding);
            double availH = Math.max(1, heightPx - 2 * padding);
            double zx = (east - west) > 0 ? log2(availW / ((east - west) * worldPx)) : MAX_ZOOM;
            double zy = (south - north) > 0 ? log2(availH / ((south - north) * worldPx)) : MAX_ZOOM;
            return new CameraPosition(bounds.getCenter(), clamp((float) Math.min(zx, zy)));
        }
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = zoom != null ? clamp(zoom) : current.zoom;
        return new CameraPosition(newTarget, newZoom);
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Web Mercator x of a longitude, 0..1 across the world. */
    static double lngToX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    /** Web Mercator y of a latitude, 0 at the north edge and 1 at the south edge. */
    static double latToY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
