/*
 * Connects beacon scanning and location updates to a REST backend and acts on the backend's
 * replies. Once the beacon service connects, it monitors one region with a fixed UUID and ranges
 * beacons while inside it. Each beacon is throttled to one query per 5100 ms, and the query sends
 * the beacon ids with the shared request parameters. Config requests and location reports use the
 * same responseHandler. Its onSuccess passes the reply through push messages, areas, campaign
 * settings and the shop trigger, in that order. The Context passed in must be an InfoClient, which
 * also serves as the context for every helper created here.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class GeoinstoreFenceService implements BeaconConsumer {
    // Set by bindService and cleared by the first unbindService, so a repeated unbind neither
    // unbinds again nor stops beacons again.
    private boolean serviceBound = false;
    // Keyed by the beacon's identifier list as text. Holds the wall-clock time of the last query
    // sent for that beacon, not of its last sighting.
    private HashMap<String, Long> lastSeenTimes = new HashMap<>();
    // Uses the same key as lastSeenTimes; each query stores 1, overwriting any earlier entry.
    private HashMap<String, Integer> foundBeacons = new HashMap<>();
    InfoClient client;
    private BeaconManager beaconManager;
    private BackgroundPowerSaver powerSaver;
    private LocalBroadcastManager broadcaster;
    public GeoinstoreCallback responseHandler = new GeoinstoreCallback() {
        @Override
        public void onFailure(Throwable error, String content) {
            Log.d("GeoinstoreFenceService", "onFailure!");
        }

        @Override
        public void onSuccess(JSONObject result, String method) {
            Log.d("GeoinstoreFenceService", "Success. Result: " + result.toString());
            // The reply wraps its payload under a key equal to the method name; a reply without
            // that key is only logged.
            JSONObject payload = result.optJSONObject(method);
            if (payload != null) {
                try {
                    // A JSONException from any step skips the steps after it, so a malformed areas
                    // list also skips campaign settings and the shop trigger.
                    handlePushMessages(payload);
                    handleAreas(payload);
                    applySettings(payload);
                    handleShop(payload);

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Leaves beaconManager, powerSaver and broadcaster null, so beacon scanning and the found
    // broadcast need the two-argument constructor.
    public GeoinstoreFenceService(Context context) {
        client = (InfoClient) context;
    }

    public GeoinstoreFenceService(Context context, BeaconManager beacons) {
        client = (InfoClient) context;
        beaconManager = beacons;
        powerSaver = new BackgroundPowerSaver(context);
        broadcaster = LocalBroadcastManager.getInstance(client);
    }

    // Goes through LocalBroadcastManager, so only receivers registered inside this app get
    // BEACON_FOUND, with the shop id in the "id" extra.
    private void sendBeaconFoundBroadcast(int shopId) {
        Intent intent = new Intent("BEACON_FOUND");
        intent.putExtra("id", shopId);
        broadcaster.sendBroadcast(intent);
        Log.d("GeoinstoreFenceService", "Sent beacon found broadcast");
    }

    private void savePushMessage(PushMessage message) throws JSONException {
        CampaignNotifier pushNotifier = new CampaignNotifier(getApplicationContext());
        pushNotifier.sendPushMessageNotification(message);
    }

    private void queryBeacon(String uuid, int major, int minor) {
        // This local GeoinstoreRestClient shadows the InfoClient field of the same name for the
        // rest of the method.
        GeoinstoreRestClient client = GeoinstoreRestClient.getInstance(getApplicationContext());
        JSONObject params;
        try {
            // Starts from the shared parameters and adds the three beacon identifiers; if building
            // them throws, no request is sent.
            params = buildRequestParams();
            params.put("uuid", uuid);
            params.put("major", major);
            params.put("minor", minor);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.d("GeoinstoreFenceService", "Beacon query data: " + params.toString());
        try {
            client.sendBeaconRequest(params, responseHandler);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onBeaconFound(Beacon beacon) {
        rememberBeacon(beacon, 1);
        queryBeacon(beacon.getId1().toString(), beacon.getId2().toInt(), beacon.getId3().toInt());
    }

    private void rememberBeacon(Beacon beacon, int count) {
        String id = beacon.getIdentifiers().toString();
        foundBeacons.put(id, count);
    }

    // Expects push_messages to map each key to an array of message objects, each with all six
    // fields. A notification goes out for each message as soon as it is read.
    private void handlePushMessages(JSONObject payload) throws JSONException {
        if (payload.has("push_messages")) {
            JSONObject pushMessages = payload.getJSONObject("push_messages");
            for (Iterator<String> it = pushMessages.keys(); it.hasNext(); ) {
                String field = it.next();
                try {
                    JSONObject object;
                    JSONArray array = pushMessages.getJSONArray(field);
                    // A failing message ends its whole list, but the messages before it have
                    // already been notified.
                    for (int i = 0; i < array.length(); i++) {
                        object = (JSONObject)array.get(i);
                        PushMessage message = new PushMessage();
                        message.id = object.getInt("id");
                        message.title = object.getString("title");
                        message.text = object.getString("text");
                        message.function = object.getString("function");
                        message.functionParams = object.getString("function_params");
                        message.imageUrl = object.getString("image_url");
                        savePushMessage(message);
                    }
                }
                catch (JSONException ex) {
                    // Skip malformed message lists and go on with the next key.
                }
            }
        }
    }

    private String getLanguageCode() {
        return client.getLanguage();
    }

    private void handleBeaconSighting(Beacon beacon) {
        String id = beacon.getIdentifiers().toString();
        // diff stays 0 for a beacon never queried, which forces a query. Example: a beacon queried
        // at t=0 and seen again at 1100 ms gives diff 1100 and is ignored. Seen at 6300 ms, diff
        // is 6300 > 5100, so it is queried and its time resets.
        long diff = 0;
        if (lastSeenTimes.containsKey(id)) {
            diff = System.currentTimeMillis() - lastSeenTimes.get(id);
        }
        // Query a beacon at most once per foreground scan cycle.
        if (diff == 0 || diff > 5100) {
            lastSeenTimes.put(id, System.currentTimeMillis());
            onBeaconFound(beacon);
        }
    }

    private void handleAreas(JSONObject payload) throws JSONException {
        if (payload.has("areas")) {
            // Replaces the tracker's areas with the ids in the list; an entry without a numeric id
            // throws before anything is set.
            JSONArray list = payload.getJSONArray("areas");
            ArrayList<Long> areas = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                areas.add(list.getJSONObject(i).getLong("id"));
            }
            client.areaStayTracker.setAreas(areas);
        }
    }

    // Shared by beacon, config and location requests: minutes per area from the tracker, the
    // client's language and the device id.
    private JSONObject buildRequestParams() throws JSONException {
        JSONObject result = new JSONObject();
        String languageCode = getLanguageCode();

        result.put("areas_minutes", client.areaStayTracker.getAreasMinutes());
        result.put("language_code", languageCode);
        result.put("device", JsonHistoryManager.buildDeviceId(client));

        return result;
    }

    private void applySettings(JSONObject payload) {
        try {
            Campaign.sendCampaignIfNeeded(client, payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleShop(JSONObject payload) throws JSONException {
        if (payload.has("id_shop")) {
            int id_shop = payload.getInt("id_shop");
            // An id_shop of 0 means no shop was triggered.
            if (id_shop != 0 ) {
                // The client's search radius is used as the distance. It is truncated for
                // statistics, e.g. 4.9 becomes 4, while the in-store check below 5.0 uses the
                // unrounded value.
                double distance = client.searchRadius;
                Point shop = client.getPoints().get(id_shop);
                if (shop == null) {
                    Log.d("GeoinstoreFenceService", "Error: Point does not exist!");
                    return;
                }
                Date now = new Date();
                new GeoinstoreStatistics(getApplicationContext()).trackBeaconTrigger(id_shop, (int)distance, now);
                if (distance < 5.0) {
                    new ProfileHistoryManager(getApplicationContext()).addInStore(shop.getZone());
                }
                // The broadcast carries the id stored on the looked-up point rather than the
                // id_shop read from the reply.
                sendBeaconFoundBroadcast(shop.id);
            }
        }
    }

    // Asks for configuration without a location; the reply goes through responseHandler like the
    // others.
    public void requestConfig() {
        GeoinstoreRestClient client = GeoinstoreRestClient.getInstance(getApplicationContext());
        try {
            client.sendRequestWithoutLocation(buildRequestParams(), responseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public void onLocation(Location location) {
        // Joins latitude and longitude with a space so that sendLocation can split them again.
        sendLocation(location.getLatitude() + " " + location.getLongitude());
    }

    public void sendLocation(String locationString) {
        GeoinstoreRestClient client = GeoinstoreRestClient.getInstance(getApplicationContext());
        if (locationString == null) {
            Log.d("GeoinstoreFenceService", "Location not found. Cancelling.");
            return;
        }
        // Splits on runs of whitespace and sends the parts as strings, e.g. "41.38 2.17" becomes
        // ["41.38","2.17"].
        JSONArray latlngArray = new JSONArray(Arrays.asList(locationString.split("\\s+")));
        try {
            JSONObject params = buildRequestParams();
            params.put("latlon", latlngArray);
            client.sendRequestWithLocation(params, responseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        serviceBound = true;
        return client.bindService(intent, serviceConnection, i);
    }

    // Holds the fields of one push message entry; toJson writes them back under the same keys the
    // reply uses.
    class PushMessage {
        int id;
        String title;
        String text;
        String function;
        String functionParams;
        String imageUrl;

        public String toJson() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("id", id);
            result.put("title", title);
            result.put("text", text);
            result.put("function", function);
            result.put("function_params", functionParams);
            result.put("image_url", imageUrl);

            return result.toString();
        }
    }

    @Override
    public Context getApplicationContext() {
        return client;
    }

    @Override
    public void onBeaconServiceConnect() {
        // Only identifier 1 is fixed; the null major and minor match every beacon with this UUID.
        Region region = new Region("geoinstore-beacons", Identifier.parse("14577798-6178-8068-4741-959259330099"), null, null);
        // In the foreground it scans 1100 ms and then waits 5100 ms. In the background it scans
        // 1100 ms every 120000 ms. The 5100 ms gap is the value handleBeaconSighting throttles on.
        beaconManager.setForegroundScanPeriod(1100);
        beaconManager.setForegroundBetweenScanPeriod(5100);
        beaconManager.setBackgroundScanPeriod(1100);
        beaconManager.setBackgroundBetweenScanPeriod(120000);
        // Ranging runs only while inside the region: entering starts it and leaving stops it.
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                try {
                    Log.d("GeoinstoreFenceService", "didEnterRegion");
                    beaconManager.startRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didExitRegion(Region region) {
                try {
                    Log.d("GeoinstoreFenceService", "didExitRegion");
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {}
        });

        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                // Every sighting is logged, but only sightings that pass the throttle in
                // handleBeaconSighting lead to a query.
                for (Beacon beacon : collection) {
                    handleBeaconSighting(beacon);
                    Log.d("GeoinstoreFenceService", "Beacon found - distance: " + beacon.getDistance() + " id:" + beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3());
                }
            }
        });
        try {
            // Monitoring starts after both notifiers are registered, so the first enter event
            // already has a listener that starts ranging.
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService(ServiceConnection changeNotifier) {
        // Also stops beacon scanning on the client; both happen only on the first call after a
        // bind.
        if (serviceBound) {
            serviceBound = false;
            client.unbindService(changeNotifier);
            client.stopBeacons();
        }
    }
}
