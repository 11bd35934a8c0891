/*
 * Map element with a single coordinate that is visible only while both its start and end
 * categories are checked; both categories and both coordinates must be set before isVisible or
 * getLocation is called.
 */
package unnamed;

import android.location.Location;

import java.util.ArrayList;

public class LocationItem extends Element {

    public Double latitude;
    public Double longitude;
    public Category startItem = null;
    public Category endItem = null;
    public ArrayList<GeoPosition> path = null;
    public int pointIndex = 0;

    public LocationItem() {
        this.media = new MediaCollection();
    }

    @Override
    public boolean isVisible() {
        return this.startItem.checked && this.endItem.checked;
    }

    @Override
    public Location getLocation() {
        Location loc = new Location("");
        loc.setLatitude(this.latitude);
        loc.setLongitude(this.longitude);
        return loc;
    }
}
