/*
 * Holds one user's profile: traveller settings with defaults, favourite and clicked point and
 * route ids, comments, free-form string and double values, and per-id ratios. Two methods turn the
 * value maps into JSON text, and loadRatios fills ratiosById from a server object.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	public Integer travelGroup = 0;
	public Boolean withChildren = false;
	public Integer age = 30;
	public Integer travelBudget = 0;
	public HashMap<String, Double> doubleValues = new HashMap<String, Double>();
	public HashMap<String, String> stringValues = new HashMap<String, String>();
	public List<Integer> favoritePointIds = new ArrayList<Integer>();
	public List<Integer> favoriteRouteIds = new ArrayList<Integer>();
	public List<Integer> clickedPointIds = new ArrayList<Integer>();
	public List<Integer> clickedRouteIds = new ArrayList<Integer>();
	public List<UserComment> comments = new ArrayList<UserComment>();
	public HashMap<Integer, Double> ratiosById = new HashMap<Integer, Double>();
	public Date date;
	public Boolean active = true;

	public String stringValuesToJson() {
		// A null map yields "", while an empty map yields "{}".
		String values = "";
		if( stringValues != null ) {
			JSONObject values2 = new JSONObject();
			for( String key : stringValues.keySet() ) {
				String value = stringValues.get(key);
				try {
					values2.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			values = values2.toString();
		} 
		return values;
	}
	
	public String doubleValuesToJson() {
		String values = "";
		if( doubleValues != null ) {
			JSONObject values2 = new JSONObject();
			for( String key : doubleValues.keySet() ) {
				Double value = doubleValues.get(key);
				try {
					// Android's JSONObject rejects NaN or infinite numbers with JSONException;
					// such a key is logged and left out, and the rest are still written.
					values2.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			values = values2.toString();
		} 
		return values;
	}

	public void loadRatios(JSONObject jratios) throws JSONException {
		Iterator<String> ids = jratios.keys();

		while ( ids.hasNext() ) {
			// Keys must be decimal integer strings, or Integer.valueOf throws
			// NumberFormatException.
			int id = Integer.valueOf( ids.next() );
			JSONObject idEntry = jratios.getJSONObject( String.valueOf( id ) );
			// Going through toString accepts the ratio as either a number or a string, e.g. 0.75
			// or "0.75". Existing ids are overwritten, and ids absent from jratios keep their old
			// ratios.
			double ratio = Double.valueOf( idEntry.get("ratio").toString() );
			ratiosById.put( id, ratio );
		}
	}
}
