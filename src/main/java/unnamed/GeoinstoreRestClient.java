/*
 * Singleton that sends JSON payloads to the Geoinstore API. Each method converts the payload to a
 * request body and calls GeoinstoreApi.send with a fixed endpoint key and the caller's callback.
 * getInstance configures GeoinstoreApi from string resources on every call, so calling getInstance
 * or init leaves the API set up before any request.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.talritro.Diba.R;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoinstoreRestClient
{

    /**
     * Endpoint names passed to GeoinstoreApi.send; each send method uses one of them.
     */
    private static String languagesKey = "languages";
    private static String statusCheckLatLonKey  = "status_check_latlon";
    private static String statusCheckIdShopKey= "status_check_id_shop";
    private static String statusCheckNoAreaKey = "status_check_no_area";
    private static String statusCheckBeaconKey = "status_check_beacon";
    private static String syncStatsKey      = "sync_stats";
    private static String syncProfileKey    = "sync_profile";

    private static GeoinstoreRestClient instance = null;

    public static GeoinstoreRestClient getInstance(Context context)
    {
        GeoinstoreApi.init(
                context.getString(R.string.geoinstore_api_url),
                context.getString(R.string.geoinstore_private_key),
                context.getString(R.string.geoinstore_public_key));

        // The instance is created lazily on first use and then shared, while the API settings are
        // reapplied on every call.
        if (instance == null)
        {
            instance = new GeoinstoreRestClient();
        }

        return instance;
    }

    public static void init(Context context)
    {
        getInstance(context);
    }


    public void sendRequestWithoutLocation(JSONObject payload, GeoinstoreCallback callback)
    {
        RequestBody params = GeoinstoreApi.toRequestParams(payload);
        Log.d("GeoinstoreRestClient", "Request without location");
        GeoinstoreApi.send(statusCheckNoAreaKey, params, callback);
    }

    /**
     * The payload must contain latlon, because JSONObject.get throws JSONException for a missing
     * key. That happens while logging, before anything is sent.
     */
    public void sendRequestWithLocation(JSONObject payload, GeoinstoreCallback callback) throws JSONException
    {
        RequestBody params = GeoinstoreApi.toRequestParams(payload);
        Log.d("GeoinstoreRestClient", "Request with location: "+payload.get("latlon").toString());
        GeoinstoreApi.send(statusCheckLatLonKey, params, callback);
    }

    /**
     * The payload must contain uuid, major and minor, which are read for the log line; a missing
     * one throws JSONException before sending.
     */
    public void sendBeaconRequest(JSONObject payload, GeoinstoreCallback callback) throws JSONException
    {
        RequestBody params = GeoinstoreApi.toRequestParams(payload);
        Log.d("GeoinstoreRestClient", "Request with beacon: "
                +payload.get("uuid").toString()
                +" Major: "+payload.get("major").toString()+" Minor:"+
                payload.get("minor").toString());
        GeoinstoreApi.send(statusCheckBeaconKey, params, callback);
    }

    /**
     * Unlike the status checks, the sync requests read no keys from the payload, so they throw
     * nothing.
     */
    public void sendSyncStats(JSONObject json, GeoinstoreCallback callback)
    {
        RequestBody params = GeoinstoreApi.toRequestParams(json);
        GeoinstoreApi.send(syncStatsKey, params, callback);
    }

    public void sendSyncProfile(JSONObject json, GeoinstoreCallback callback)
    {
        RequestBody params = GeoinstoreApi.toRequestParams(json);
        GeoinstoreApi.send(syncProfileKey, params, callback);
    }


}
