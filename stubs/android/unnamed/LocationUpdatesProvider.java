// Stand-in for the fused-location updates library (Play services can't be had here): hands the
// request on to the platform LocationManager (GPS for high accuracy, else the network provider), so
// every fix of that provider reaches the subscriber.
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

public class LocationUpdatesProvider {
    private final LocationManager locationManager;
    private LocationRequest request;

    public LocationUpdatesProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public LocationUpdatesProvider requestLocationUpdates(LocationRequest request) {
        this.request = request;
        return this;
    }

    public UpdatesSubscription subscribe(final ValueListener<Location> onFix, final ValueListener<Throwable> onError) {
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onFix.onValue(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Only the priority, interval and smallest displacement are read; the fused provider also
        // honours the request's fastest interval, update count and expiry, and merges sources
        // rather than picking one.
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), listener, Looper.getMainLooper());
        } catch (RuntimeException e) {
            onError.onValue(e);
        }
        return new UpdatesSubscription() {
            @Override
            public void cancel() {
                locationManager.removeUpdates(listener);
            }
        };
    }
}
