/*
 * Pairs a map LatLng with an altitude and turns both into a Location through
 * AppUtils.createLocation; latLng must be set first.
 */
package unnamed;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoPosition {

    public LatLng latLng;
    public double altitude;

    public Location toLocation() {
        return AppUtils.createLocation(this.latLng.latitude,
                this.latLng.longitude, this.altitude);
    }
}
