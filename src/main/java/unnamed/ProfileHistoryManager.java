/*
 * Keeps a local history of profile events and turns it into the sync payload. Each event name has
 * its own JSON array, and each entry holds a category id and a timestamp. The add methods append
 * an entry through appendToArray, which also marks the history unsynced. currentTimestamp builds
 * the payload from the device id and, for every event name, per-category counts of entries newer
 * than the last sync date.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHistoryManager extends JsonHistoryManager
{


    public ProfileHistoryManager(Context context)
    {
        super(context);
    }


    /**
     * Lists each category with at least one entry after lastSyncDate, or all entries when there is
     * no sync date, in first-seen order, each with its count from countEvent. Example: views
     * entries for category 5 before and after the last sync, plus one for 7 after it, give
     * [{views, 5, count 1}, {views, 7, count 1}].
     */
    private JSONArray buildEventsArray(String eventName) throws ParseException, JSONException
    {
        Date lastSyncDate = getLastSyncDate();
        JSONArray eventsArray = new JSONArray();
        JSONArray events = loadArray(eventName);


        JSONObject event;
        String timestamp;
        Date date;
        int categoryId;

        ArrayList<Integer> adds = new ArrayList<Integer>();
        int i;
        for (i = 0; i < events.length(); i++)
        {

            event = (JSONObject) events.get(i);
            timestamp = (String)event.get("timestamp");
            // The timestamp is parsed before the category check, so an unparsable timestamp throws
            // ParseException even for an entry without id_category.
            date = dateFormat.parse(timestamp);
            if (!event.has("id_category"))
                continue;

            categoryId = (Integer)event.get("id_category");
            if (lastSyncDate == null || date.after(lastSyncDate))
            {
                if (!adds.contains(categoryId))
                {
                    adds.add(categoryId);
                }
            }
        }



        JSONObject json;
        for(int id : adds)
        {
            json = new JSONObject();
            json.put("event_name", eventName);
            json.put("id_category", id);
            // countEvent rescans the whole array once for each listed category.
            json.put("count", countEvent(eventName, id, lastSyncDate));
            eventsArray.put(json);
        }

        return eventsArray;
    }

    /**
     * Stamps the entry with the current time in dateFormat; on JSONException the entry is returned
     * partly filled.
     */
    private JSONObject buildEventJson(int categoryId)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("id_category", categoryId);
            json.put("timestamp", dateFormat.format(new Date()));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * Returns 0 for a category with no entries after from, and a ParseException while counting is
     * only logged.
     */
    public Integer countEvent(String eventName, Integer categoryId, Date from) throws JSONException
    {
        HashMap<Integer, Integer> map = null;
        try
        {
            map = countEventsSince(eventName, from);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return map.get(categoryId) == null ? 0 : map.get(categoryId);
    }

    @Override
    public String prefixKey(String key)
    {
        return "JSON_PROFILE_"+key;
    }

    /**
     * Counts entries per category strictly after from, or all entries when from is null. Every
     * entry must have id_category and a parsable timestamp.
     */
    public HashMap<Integer, Integer> countEventsSince(String eventName, Date from) throws ParseException, JSONException
    {
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        JSONArray events = loadArray(eventName);
        JSONObject event;
        Integer categoryId;
        String timestamp;
        Date date;

        for (int i=0;i < events.length();i++)
        {
            event = (JSONObject)events.get(i);
            categoryId = event.getInt("id_category");
            timestamp = (String)event.get("timestamp");
            date = dateFormat.parse(timestamp);
            if (from != null && !date.after(from))
                continue;


            if (map.containsKey(categoryId))
            {
                map.put(categoryId, map.get(categoryId)+1);
            }
            else
            {
                map.put(categoryId, 1);
            }
        }

        return map;
    }

    /**
     * Events from all six event arrays are concatenated into one list; on a JSON or parse error
     * the object may hold only the device id.
     */
    public JSONObject currentTimestamp()
    {

        JSONObject json = new JSONObject();
        try
        {

            json.put("device", getStoredUserId());
            JSONArray events = concatArrays(buildEventsArray("favorites"), buildEventsArray("views"),
                    buildEventsArray("notification_received"), buildEventsArray("campaign_view"),
                    buildEventsArray("directions"), buildEventsArray("in_store"));

            Log.d("ProfileHistorymanager", "Events array: "+events.toString());
            Log.d("ProfileHistorymanager", "Favorites array: "+buildEventsArray("favorites").toString());
            json.put("events", events);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public void addFavorite(int id)
    {
        appendToArray("favorites", buildEventJson(id));
    }

    /**
     * Every append marks the history unsynced, so each add method flags new data for the next
     * sync.
     */
    @Override
    public void appendToArray(String key, JSONObject object)
    {
        super.appendToArray(key, object);
        markUnsynced();
    }

    @Override
    public String getStoreName()
    {
        return "SYNC_DATA";
    }

    /**
     * Counts entries per category over the whole history, ignoring dates and skipping entries
     * without id_category.
     */
    public HashMap<Integer, Integer> countCategories(String eventName) throws JSONException
    {
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        JSONArray events = loadArray(eventName);

        JSONObject event;

        for (int i=0; i < events.length(); i++)
        {
            event = (JSONObject)events.get(i);
            if (event.has("id_category"))
            {
                Integer categoryId = event.getInt("id_category");

                if (map.containsKey(categoryId))
                {
                    map.put(categoryId, map.get(categoryId)+1);
                }
                else
                {
                    map.put(categoryId, 1);
                }
            }

        }

        return map;
    }

    public void addView(int categoryId)
    {
        appendToArray("views", buildEventJson(categoryId));
    }

    /**
     * CampaignNotifier passes a point's zone here as the category.
     */
    public void addNotificationReceived(int categoryId)
    {
        appendToArray("notification_received", buildEventJson(categoryId));
    }

    public void addCampaignView(int categoryId)
    {
        appendToArray("campaign_view", buildEventJson(categoryId));
    }

    public void addDirections(int categoryId)
    {
        appendToArray("directions", buildEventJson(categoryId));
    }

    public void addInStore(int categoryId)
    {
        appendToArray("in_store", buildEventJson(categoryId));
    }
}
