// Stand-in for the maps-utils Cluster (android-maps-utils, which needs the Google Maps SDK and
// Google Play services on a device): a group of items shown as one marker at the group's position.
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;

public class Cluster<T> {
    private final LatLng position;
    private final ArrayList<T> items = new ArrayList<T>();

    Cluster(LatLng position) {
        this.position = position;
    }

    void add(T item) {
        items.add(item);
    }

    public LatLng getPosition() {
        return position;
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
