package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Areas the device is currently inside, as last reported by the Geoinstore server, with the time
 * each was first reported, so that requests can tell how long the user has stayed in each one.
 */
public class AreaStayTracker {
    private final HashMap<Long, Long> areaEntryTimes = new HashMap<Long, Long>();

    /**
     * Areas already present keep their entry time; areas not in the list are dropped.
     */
    public synchronized void setAreas(ArrayList<Long> areas) {
        long now = System.currentTimeMillis();
        HashMap<Long, Long> previous = new HashMap<Long, Long>(areaEntryTimes);
        areaEntryTimes.clear();
        for (Long area : areas) {
            Long since = previous.get(area);
            areaEntryTimes.put(area, since != null ? since : now);
        }
    }

    /**
     * Whole minutes spent in each current area, keyed by area id.
     */
    public synchronized JSONObject getAreasMinutes() {
        JSONObject result = new JSONObject();
        long now = System.currentTimeMillis();
        try {
            for (Long area : areaEntryTimes.keySet()) {
                result.put(String.valueOf(area), (now - areaEntryTimes.get(area)) / 60000L);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
