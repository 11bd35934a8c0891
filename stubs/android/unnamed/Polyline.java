// Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps SDK (needs Google Play
// services on a device): a line put on the map, kept by the map until removed.
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapController map;
    private final String id;
    private final List<LatLng> points;
    private int color;
    private float width;
    private final float zIndex;
    private final boolean clickable;

    Polyline(MapController map, String id, PolylineOptions options) {
        this.map = map;
        this.id = id;
        this.points = new ArrayList<LatLng>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.zIndex = options.zIndex;
        this.clickable = options.clickable;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void remove() {
        map.removePolyline(this);
    }
}
