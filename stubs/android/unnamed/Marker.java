// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK (needs Google Play
// services on a device): a marker put on the map, kept by the map until removed.
package unnamed;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class Marker {
    private final MapController map;
    private final String id;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float zIndex;

    Marker(MapController map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.zIndex = options.getZIndex();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        map.removeMarker(this);
    }
}
