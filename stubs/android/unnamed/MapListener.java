// Stand-in for the Google Maps SDK's LocationSource (needs Google Play services on a device): a
// source of location fixes that the map's my-location layer listens to.
package unnamed;

import android.location.Location;

public interface MapListener {

    /** The map hands its listener over when it starts using the source. */
    void setListener(LocationListener listener);

    /** The map stops using the source. */
    void clearListener();

    interface LocationListener {
        void onLocationChanged(Location location);
    }
}
