package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * Told by PointClusterController when a point is selected or deselected and when the map is tapped.
 */
public interface MapInfoListener {
    void onItemSelected(int id);

    void onItemDeselected(int id);

    void onMapClick(LatLng latLng);
}
