/*
 * Records app analytics events as JSON objects in named stored arrays and builds upload payloads
 * from the events recorded since the last sync. Each track method formats its date with the shared
 * dateFormat into timestamp and sync_timestamp, then appends the object through appendToArray,
 * which also marks the store unsynced. getPendingEvents compares sync_timestamp with
 * getLastSyncDate to pick what to send and strips that field. buildPayload or buildFullPayload
 * wrap the picked events with device, language, OS and package fields. Track methods without a
 * date argument use the current time.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.talritro.gtviewer.InfoClient;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class GeoinstoreStatistics extends JsonHistoryManager {

    public GeoinstoreStatistics(Context context) {
        super(context);
        ensureSynced();
    }

    // Keeps only events whose sync_timestamp is strictly after the last sync date. With a last
    // sync at 10:00, events at 9:59 and 10:00 are left out and one at 10:01 is returned. One
    // unparsable date throws ParseException and aborts the whole list.
    private JSONArray getPendingEvents(String field) throws ParseException, JSONException {
        Date lastSync = getLastSyncDate();

        JSONArray syncArray = new JSONArray();

        JSONArray docArray = loadArray(field);
        for (int i = 0; i < docArray.length(); i++) {
            JSONObject clone = (JSONObject)docArray.get(i);
            // Every stored event must carry sync_timestamp as a string in dateFormat; org.json's
            // get throws JSONException when the field is missing.
            String strDate = (String)clone.get("sync_timestamp");
            Date docDate = dateFormat.parse(strDate);
            if (docDate.after(lastSync)) {
                // sync_timestamp only decides whether an event is sent, so it is removed before
                // the event goes into the payload.
                clone.remove("sync_timestamp");
                syncArray.put(clone);
            }
        }

        return syncArray;
    }

    // Supplies the value of the payload's "os" field: "Android " followed by the platform release.
    public String currentTimestamp() {
        return "Android " + Build.VERSION.RELEASE;
    }

    @Override
    public String prefixKey(String key) {
        return "JSON_STATISTICS_" + key;
    }

    public void trackPosition(double lat, double lng) {
        trackPosition(lat, lng, new Date());
    }

    // lat and lng are stored as numbers. timestamp and sync_timestamp hold the same formatted
    // date, so the event is pending whenever that date is after the last sync.
    public void trackPosition(double lat, double lng, Date timestamp) {
        JSONObject result = new JSONObject();
        try {
            result.put("lat", lat);
            result.put("lng", lng);
            // Both dates go through the shared dateFormat that getPendingEvents parses back, so
            // stored events and parsing must use the same format.
            result.put("timestamp", dateFormat.format(timestamp));
            result.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("position_detected", result);
    }

    public void trackShopMap(int shopId) {
        trackShopMapAt(shopId, new Date());
    }

    // Uses the current time; trackCampaignOpenAt takes an explicit one.
    public void trackCampaignOpen(int shopId, int campaignId) {
        trackCampaignOpenAt(shopId, campaignId, new Date());
    }

    // Takes the event time from the caller and has no overload that uses the current time.
    public void trackCampaignReceived(int shopId, int campaignId, Date timestamp) {
        JSONObject tracking = new JSONObject();
        try {
            tracking.put("id_campaign", campaignId);
            tracking.put("id_shop", shopId);
            tracking.put("timestamp", dateFormat.format(timestamp));
            tracking.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("campaign_received", tracking);
    }

    // time goes into duration. timestamp marks the session start, while sync_timestamp uses the
    // end, so a session that began before the last sync but ended after it is still sent.
    public void trackAppSession(long time, Date startDate, Date endDate) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("duration", time);
            clone.put("timestamp", dateFormat.format(startDate));
            clone.put("sync_timestamp", dateFormat.format(endDate));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("app_session", clone);
    }

    @Override
    public void appendToArray(String name, JSONObject object) {
        super.appendToArray(name, object);
        markUnsynced();
    }

    // Delegates with the current time to trackMultimediaViewAt, which stores under
    // multimedia_images_view.
    public void trackMultimediaView(int id_shop) {
        trackMultimediaViewAt(id_shop, new Date());
    }

    public void trackCampaignImpression(int id_shop, int id_campaign) {
        trackCampaignImpressionAt(id_shop, id_campaign, new Date());
    }

    // distance arrives already truncated to an int by the caller.
    public void trackBeaconTrigger(int id_shop, int distance, Date timestamp) {
        JSONObject tracking = new JSONObject();
        try {
            tracking.put("id_shop", id_shop);
            tracking.put("distance", distance);
            tracking.put("timestamp", dateFormat.format(timestamp));
            tracking.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("beacon_trigger", tracking);
    }

    // Push message events carry only the message id, no shop.
    public void trackPushMessageReceived(int id_push_message, Date timestamp) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("id_push_message", id_push_message);
            clone.put("timestamp", dateFormat.format(timestamp));
            clone.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("push_message_received", clone);
    }

    // A light payload with only position_detected events. A JSON or date error stops the filling:
    // fields put before it stay, but events is added last, so the payload then has no events key
    // at all.
    public JSONObject buildPayload() {
        JSONObject root = new JSONObject();
        JSONObject events = new JSONObject();

        try {
            root.put("device", getStoredUserId());
            // Needs the application context to be an InfoClient; otherwise the cast throws
            // ClassCastException, which is not caught here.
            root.put("language_code", ((InfoClient)context.getApplicationContext()).getLanguage());
            root.put("os", currentTimestamp());
            root.put("app", context.getPackageName());
            events.put("position_detected", getPendingEvents("position_detected"));
            root.put("events", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return root;
    }

    // Same shape as trackPushMessageReceived, stored under push_message_open.
    public void trackPushMessageOpen(int id_push_message, Date timestamp) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("id_push_message", id_push_message);
            clone.put("timestamp", dateFormat.format(timestamp));
            clone.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("push_message_open", clone);
    }

    public void trackCampaignView(int shopId, int campaignId) {
        trackCampaignViewAt(shopId, campaignId, new Date());
    }

    // Campaign events store the campaign first and the shop second, with the caller's time in both
    // date fields.
    public void trackCampaignOpenAt(int shopId, int campaignId, Date timestamp) {
        JSONObject tracking = new JSONObject();
        try {
            tracking.put("id_campaign", campaignId);
            tracking.put("id_shop", shopId);
            tracking.put("timestamp", dateFormat.format(timestamp));
            tracking.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("campaign_open", tracking);
    }

    // Shop events such as views, shares and directions carry only the shop id and the two dates.
    public void trackShopView(int id_shop, Date timestamp) {
        JSONObject tracking = new JSONObject();
        try {
            tracking.put("id_shop", id_shop);
            tracking.put("timestamp", dateFormat.format(timestamp));
            tracking.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("shop_view", tracking);
    }

    public void trackCampaignValidation(int id_shop, int id_campaign) {
        trackCampaignValidationAt(id_shop, id_campaign, new Date());
    }

    // Same shape as the other campaign events; only the array name campaign_impression differs.
    public void trackCampaignImpressionAt(int shopId, int campaignId, Date timestamp) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("id_campaign", campaignId);
            clone.put("id_shop", shopId);
            clone.put("timestamp", dateFormat.format(timestamp));
            clone.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("campaign_impression", clone);
    }

    public void trackShopShare(int id_shop, Date timestamp) {
        JSONObject tracking = new JSONObject();
        try {
            tracking.put("id_shop", id_shop);
            tracking.put("timestamp", dateFormat.format(timestamp));
            tracking.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("shop_share", tracking);
    }

    public void trackCampaignViewAt(int shopId, int campaignId, Date timestamp) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("id_campaign", campaignId);
            clone.put("id_shop", shopId);
            clone.put("timestamp", dateFormat.format(timestamp));
            clone.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("campaign_view", clone);
    }

    // Same header as buildPayload, plus pending events for all seventeen kinds recorded by this
    // class. A single failing kind drops the whole events object, because root.put("events") comes
    // last.
    public JSONObject buildFullPayload() {
        JSONObject root = new JSONObject();
        JSONObject events = new JSONObject();
        try {
            root.put("device", getStoredUserId());
            root.put("language_code", ((InfoClient)context.getApplicationContext()).getLanguage());
            root.put("os", currentTimestamp());
            root.put("app", context.getPackageName());
            events.put("app_session", getPendingEvents("app_session"));
            events.put("shop_view", getPendingEvents("shop_view"));
            events.put("shop_favorite", getPendingEvents("shop_favorite"));
            events.put("shop_share", getPendingEvents("shop_share"));
            events.put("shop_directions", getPendingEvents("shop_directions"));
            events.put("shop_map", getPendingEvents("shop_map"));
            events.put("push_message_received", getPendingEvents("push_message_received"));
            events.put("push_message_open", getPendingEvents("push_message_open"));
            events.put("profile_field_action", getPendingEvents("profile_field_action"));
            events.put("multimedia_images_view", getPendingEvents("multimedia_images_view"));
            events.put("beacon_trigger", getPendingEvents("beacon_trigger"));
            events.put("position_detected", getPendingEvents("position_detected"));
            events.put("campaign_received", getPendingEvents("campaign_received"));
            events.put("campaign_open", getPendingEvents("campaign_open"));
            events.put("campaign_impression", getPendingEvents("campaign_impression"));
            events.put("campaign_view", getPendingEvents("campaign_view"));
            events.put("campaign_validation", getPendingEvents("campaign_validation"));
            root.put("events", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return root;
    }

    // Stored under campaign_validation, which buildFullPayload reads last.
    public void trackCampaignValidationAt(int shopId, int campaignId, Date timestamp) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("id_campaign", campaignId);
            clone.put("id_shop", shopId);
            clone.put("timestamp", dateFormat.format(timestamp));
            clone.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("campaign_validation", clone);
    }

    public void trackShopDirections(int id_shop, Date timestamp) {
        JSONObject tracking = new JSONObject();
        try {
            tracking.put("id_shop", id_shop);
            tracking.put("timestamp", dateFormat.format(timestamp));
            tracking.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("shop_directions", tracking);
    }

    // favorite is stored as the int given, next to the usual id and dates.
    public void trackShopFavorite(int id_shop, int favorite, Date timestamp) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("id_shop", id_shop);
            clone.put("timestamp", dateFormat.format(timestamp));
            clone.put("sync_timestamp", dateFormat.format(timestamp));
            clone.put("favorite", favorite);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("shop_favorite", clone);
    }

    // trackShopMap delegates here with the current time.
    public void trackShopMapAt(int id_shop, Date timestamp) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("id_shop", id_shop);
            clone.put("timestamp", dateFormat.format(timestamp));
            clone.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("shop_map", clone);
    }

    // Records both the shop and the profile field acted on.
    public void trackProfileFieldAction(int id_shop, int id_profile_field, Date timestamp) {
        JSONObject tracking = new JSONObject();
        try {
            tracking.put("id_shop", id_shop);
            tracking.put("id_profile_field", id_profile_field);
            tracking.put("timestamp", dateFormat.format(timestamp));
            tracking.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("profile_field_action", tracking);
    }

    // Stores under multimedia_images_view, the same name buildFullPayload reads, not under the
    // method's own name.
    public void trackMultimediaViewAt(int id_shop, Date timestamp) {
        JSONObject clone = new JSONObject();
        try {
            clone.put("id_shop", id_shop);
            clone.put("timestamp", dateFormat.format(timestamp));
            clone.put("sync_timestamp", dateFormat.format(timestamp));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        appendToArray("multimedia_images_view", clone);
    }
}
