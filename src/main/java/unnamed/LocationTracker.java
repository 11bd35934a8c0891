/*
 * Follows the device location through a location updates subscription and reacts to each accepted
 * location. onLocationChanged drops locations that isBetterLocation rejects. It stores each
 * accepted one as lastLocation and as the fallback location, and records it in statistics. It
 * syncs statistics when InfoClient.isGeoinstore is true and broadcasts the location. When the
 * location lies inside the InfoClient bounds, it hands it to GeoinstoreFenceService.
 * startLocationUpdates must run before stopLocationUpdates, which cancels the stored subscription.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.talritro.gtviewer.InfoClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTracker
{

    /**
     * Action names are built from Class.toString, so they start with "class " followed by the full
     * class name; receivers must use these constants.
     */
    public static final String LOCATION_UPDATED_ACTION = LocationTracker.class.toString() + ".LOCATION_UPDATED";

    public static final String LOCATION_SERVICE_ACTIVATION_ACTION = LocationTracker.class.toString() + ".LOCATION_SERVICE_ACTIVATION_REQUEST";

    public Location lastLocation = null;

    private boolean isRunning = false;
    private boolean isPaused = false;

    GeoinstoreStatistics storage;
    private LocalBroadcastManager broadcastManager;

    UpdatesSubscription locationSubscription = null;

    private Context context;

    public LocationTracker(Context context)
    {
        this.context = context;
        storage = new GeoinstoreStatistics(this.context);
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
    }


    /**
     * Two nulls count as equal, so locations without a provider name compare as coming from the
     * same provider.
     */
    private boolean equalsNullSafe(String first, String second)
    {
        if (first == null)
            return second == null;

        return first.equals(second);
    }

    /**
     * Inclusive box test against the northeast and southwest corners of the InfoClient bounds. For
     * example, with corners (41.5, 2.3) and (41.3, 2.0), a location at (41.4, 2.1) is inside and
     * one at (41.6, 2.1) is not. Missing corner keys throw JSONException.
     */
    private boolean isInsideGeofence(Location location) throws JSONException
    {
        InfoClient ic = (InfoClient)context.getApplicationContext();
        JSONObject bounds = ic.getBounds();

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        double nePointLat = bounds.getJSONObject("northeast").getDouble("lat");
        double nePointLng = bounds.getJSONObject("northeast").getDouble("lng");

        double swPointLat = bounds.getJSONObject("southwest").getDouble("lat");
        double swPointLng = bounds.getJSONObject("southwest").getDouble("lng");

        return lat <=  nePointLat && lng <= nePointLng && lat >= swPointLat && lng >= swPointLng;
    }

    /**
     * Skips the request when statistics hold nothing new. After a reply without an error key the
     * statistics are marked synced, while a failure or an error reply leaves them pending for the
     * next accepted location.
     */
    private void sendSyncRequest()
    {
        GeoinstoreRestClient geoinstoreClient = GeoinstoreRestClient.getInstance(context);
        Log.d("LocationService", "Sending sync loation data request.");
        if (!storage.hasNewData())
        {
            Log.d("LocationService", "Data is already synced. Cancelling service.");
            return;
        }

        JSONObject payload = storage.buildPayload();

        geoinstoreClient.sendSyncStats(payload, new GeoinstoreCallback()
        {

            @Override
            public void onFailure(Throwable error, String responseText) {
                Log.d("LocationService", "onFailure!");
            }

            @Override
            public void onSuccess(JSONObject data, String responseText) throws JSONException {
                Log.d("LocationService", "Success. Location sync: " + data.toString());

                if (data.has("error"))
                {
                    return;
                }
                storage.markSynced();
            }
        });

    }

    /**
     * Acts only when notifications are both enabled in the app and allowed in preferences. It
     * passes lastLocation, which onLocationChanged has just set, to a new GeoinstoreFenceService.
     */
    private void onInsideGeofence()
    {
        InfoClient ic = (InfoClient) context.getApplicationContext();
        if (ic.areNotificationsOn() && ic.isNotificationsPreferenceOn())
            new GeoinstoreFenceService(ic).onLocation(lastLocation);
    }

    public void startLocationUpdates()
    {
        // Priority 100 is the high-accuracy priority. Updates come no more often than every 10
        // seconds and only after the device moves at least 3 metres.
        LocationRequest request = LocationRequest.create()
                .setPriority(100)
                .setInterval(10000L)
                .setFastestInterval(10000L)
                .setSmallestDisplacement(3.f);

        ValueListener<Location> location = new ValueListener<Location>()
        {

            @Override
            public void onValue(Location location)
            {
                onLocationChanged(location);
            }
        };

        // The subscription is kept so stopLocationUpdates can cancel it, and errors from the
        // location provider are only logged.
        locationSubscription = new LocationUpdatesProvider(context)
                                    .requestLocationUpdates(request)
                                    .subscribe(location, new ValueListener<Throwable>()
                                    {
                                        @Override
                                        public void onValue(Throwable throwable)
                                        {
                                            Log.d("LocationService", "ERROR: LOCATION API NOT FOUND.");
                                        }
                                    });
    }

    public void onLocationChanged(Location location)
    {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        Log.i("LocationService", "Location changed: "+latitude+", "+longitude);


        if (lastLocation != null && !isBetterLocation(location, lastLocation))
        {
            Log.d("LocationService", "Location is not better");
            return;
        }

        Log.d("LocationService", "Location is better");
        lastLocation = location;

        AppUtils.setFallbackLocation(location);

        storage.trackPosition(latitude, longitude);

        InfoClient ic = (InfoClient) context.getApplicationContext();
        if (ic.isGeoinstore())
        {
            sendSyncRequest();
        }


        // The location goes out through Context.sendBroadcast, under the extra "location", which
        // is a Bundle that in turn holds the Location under "location".
        Intent intent = new Intent(LOCATION_UPDATED_ACTION);
        Bundle extras = new Bundle();
        extras.putParcelable("location", location);
        intent.putExtra("location", extras);
        context.sendBroadcast(intent);
        Log.d("LocationService","Location broadcast sent");

        // Bounds that cannot be read are logged, and handling of this location ends without the
        // geofence step.
        try
        {
            if (isInsideGeofence(location))
            {
                Log.d("LocationService", "User is inside geofence");
                onInsideGeofence();
            }
            else
            {
                Log.d("LocationService", "User is not in geofence");
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares by age first and then by accuracy radius, where a smaller getAccuracy value is
     * better. A location newer by more than 120000 ms wins, and one older by more than that loses.
     * Otherwise, with an old accuracy of 20 m, a new location at 10 m wins and a newer one at 20 m
     * wins. A newer one at 150 m wins only from the same provider, since 130 is within 200, and at
     * 250 m it loses. The difference is truncated to int, so 20.6 against 20 counts as equal.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null)
        {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 1000 * 120;
        boolean isSignificantlyOlder = timeDelta < -1000 * 120;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer)
        {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder)
        {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalsNullSafe(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate)
        {
            return true;
        } else if (isNewer && !isLessAccurate)
        {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
            return true;
        }
        return false;
    }

    /**
     * Precondition: startLocationUpdates has run, since locationSubscription is null before that.
     */
    public void stopLocationUpdates()
    {
        locationSubscription.cancel();
    }

}
