/*
 * Holds one map place, built either from a local database row or from a JSON object. Both
 * constructors take the zone and category id from the given Category and increment that category's
 * count. The description goes through setDescription, which strips comment markup and then hands
 * the text to parseDescription. Profile attributes are routed by their function: contact kinds go
 * into a map, everything else into a list. A point's visibility falls back to its category, and
 * its map marker is created lazily and reused as a clustering item.
 */
package unnamed;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Point extends Element {

    /**
     * Copied from the category during construction and not updated afterwards.
     */
    public int zone;
    public Double longitude, latitude, altitude;
    public ArrayList<PointAttribute> attributes = new ArrayList<PointAttribute>();
    /**
     * Keyed by the function string, so a second attribute with the same function replaces the
     * first.
     */
    public HashMap<String, PointAttribute> contacts = new HashMap<String, PointAttribute>();
    /**
     * Filled in JSON array order; duplicates are kept.
     */
    public ArrayList<Integer> beaconIds = new ArrayList<>(); 
    public Category shop = null;
    public int shopId = 0;

    /**
     * Created on the first getMarker call. Its position is then frozen at the coordinates the
     * point had at that moment.
     */
    private PointMarker cachedMarker;

    // cursor constructor, load data from local database
    public Point(Cursor cursor, Category category) {

        // Reads the cursor's current row, so the caller must position the cursor before
        // constructing.
        id = cursor.getInt(cursor.getColumnIndex(TourDatabase.PointColumns.id.name()));
        shop = category;
        // The category must not be null, because its id and zone are read right away.
        shopId = shop.id;
        zone = shop.zone;
        latitude = cursor.getDouble(cursor.getColumnIndex(TourDatabase.PointColumns.lat.name()));
        longitude = cursor.getDouble(cursor.getColumnIndex(TourDatabase.PointColumns.lng.name()));
        altitude = cursor.getDouble(cursor.getColumnIndex(TourDatabase.PointColumns.z.name()));
        name = cursor.getString(cursor.getColumnIndex(TourDatabase.PointColumns.name.name()));

        if (name != null) {
        	name = name.trim();
        }
        
        clientId = cursor.getInt(cursor.getColumnIndex(TourDatabase.PointColumns.id_client.name()));
        // This raw value is overwritten on the next line by the cleaned text from setDescription.
        description = cursor.getString(cursor.getColumnIndex(TourDatabase.PointColumns.description.name()));
        setDescription(description);
        copyright = cursor.getString(cursor.getColumnIndex(TourDatabase.PointColumns.copyright.name()));
        url = cursor.getString(cursor.getColumnIndex(TourDatabase.PointColumns.url.name()));

        // Every constructed Point adds one to its category's count, so building the same row twice
        // counts it twice.
        shop.count++;
    }

    public Point(JSONObject jsonObject, Category shopCategory, InfoClient client)
            throws JSONException {

        id = jsonObject.getInt("id");
        shop = shopCategory;
        shopId = shop.id;
        zone = shop.zone;
        
        // Missing coordinates become 0.0 instead of failing.
        latitude = jsonObject.optDouble("lat", 0.0);
        longitude = jsonObject.optDouble("lng", 0.0);
        altitude = jsonObject.optDouble("z", 0.0);
       
        // The name comes as "name" or, failing that, as "nom"
        if (jsonObject.has("name")) {
        	name = jsonObject.getString("name");
        } else { 
        	// optString gives an empty string when neither key is present.
        	name = jsonObject.optString("nom");
        }

        if (name != null) {
	        // Remove line breaks
	        name = name.replaceAll("\r", " ");
	        // Each break becomes one space, so "Town\r\nHall" becomes "Town  Hall" with two
	        // spaces; trim only removes them at the ends.
	        name = name.replaceAll("\n", " ");
	
	        name = name.trim();
        }
        // Set to -1 when the object has no id_client.
        clientId = jsonObject.optInt("id_client", -1);
        // A missing description becomes a single space, which setDescription keeps because it is
        // neither null nor "null".
        setDescription(jsonObject.optString("description", " "));

        // Add profile atributes
        JSONArray atributes = jsonObject.optJSONArray("profile");

        if (atributes != null) {
            parseAttributes(atributes);
        }

        copyright = jsonObject.optString("copyright", "");
        url = jsonObject.optString("url", "");
        // optJSONArray yields null when there are no attachments, and that null is what
        // MediaCollection receives.
        media = new MediaCollection(client, jsonObject.optJSONArray("attachments"));
        if (jsonObject.has("beacons")) {
            // Appends to the list that was initialised with the field rather than replacing it.
            parseBeaconIds(jsonObject.optJSONArray("beacons"));
        }

        shop.count++;
    }

    /**
     * A null or the literal text "null" becomes an empty description. The greedy pattern without
     * DOTALL removes from the first "<!--" to the last "-->" on the same line, so
     * "a<!--x-->b<!--y-->c" becomes "ac".
     */
    private void setDescription(String d) {
        if (d == null || d.equals("null")) {
        	this.description = "";
        } else {
        	this.description = d;
        }
        
        String cleanDescription = this.description.replaceAll("<!--.*-->","");
        this.description = cleanDescription;
    	// parseDescription receives the already cleaned text.
    	parseDescription(this.description);
    }

    /**
     * The strings phone_number, email and whatsapp go into contacts under the same key; any other
     * function is appended to attributes. A null function throws NullPointerException, because the
     * switch is on a String.
     */
    public void addAttribute(PointAttribute attribute) {
        String function = attribute.getFunction();
        switch (function) {
            case "phone_number":
                contacts.put("phone_number", attribute);
                break;
            case "email":
                contacts.put("email", attribute);
                break;
            case "whatsapp":
                contacts.put("whatsapp", attribute);
                break;
            default:
                attributes.add(attribute);
        }
    }

    public void addAttributes(ArrayList<PointAttribute> attributesToAdd) {
        for (PointAttribute attr: attributesToAdd) {
            addAttribute(attr);
        }
    }

    /**
     * Each element must be an object with id, name, value and function. A missing key throws
     * JSONException, and any attributes added before the failure stay added.
     */
    public void parseAttributes(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            PointAttribute atribute = new PointAttribute();
            atribute.setId(obj.getInt("id"));
            atribute.setName(obj.getString("name"));
            atribute.setValue(obj.getString("value"));
            atribute.setFunction(obj.getString("function"));

            addAttribute(atribute);
        }
    }

    public void setBeaconIds(ArrayList <Integer> beaconIds) {
        // Stores the given list itself, so later changes the caller makes to it show up here.
        this.beaconIds = beaconIds;
    }

    public void parseBeaconIds(JSONArray beaconArray) throws JSONException {
        for (int i = 0; i < beaconArray.length(); i++) {
            beaconIds.add(beaconArray.getInt(i));
        }
    }

    @Override
    public boolean isStoredIn(InfoClient infoClient) {
        TourDatabase db = infoClient.getDatabase();

        db.open();
        // Asks the favorites table for this id under the punts feature, and caches the answer in
        // stored before returning it.
        stored = db.hasFavoriteAction(AppUtils.MapFeature.punts.ordinal(), getId());
        db.doNothing();

        return stored;
    }
    
    public Bitmap getShopBitmap(InfoClient infoClient) {
        // The icon comes from the point-type entry looked up by this point's category id.
        return infoClient.getPointTypes().get(getShopId()).getIcon();
    }

    @Override
    public String getShareUrl(String baseUrl) {
        // No separator is added between baseUrl and "points/share/", so baseUrl must already end
        // with one.
        return baseUrl + "points/share/" + encodeName(name);
    }

    @Override
    public boolean isVisible() {
        // An explicit visibility overrides the category's visibility. null means the category
        // decides.
        return visible == null ? shop.visible : visible;
    }

    public boolean containsShopId(ArrayList<Integer> shopIds) {
        // A linear scan; an empty list returns false.
        for (int shopId : shopIds) {
            if (this.shopId == shopId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Location getLocation() {
        Location pointLocation = new Location("");

        // Both constructors always assign all three coordinates from primitive doubles, so
        // unboxing here does not meet null.
        pointLocation.setLatitude(latitude);
        pointLocation.setLongitude(longitude);
        pointLocation.setAltitude(altitude);

        return pointLocation;
    }
    
    public void markFavorite() {
        favorite = true;
        // Besides the point's own flag, this also marks the owning category as updated and dirty.
        shop.updated = true;
        shop.dirty = true;
    }

    public int getZone() {
		return zone;
	}

	public String getName() {
		return name;
	}

	public int getShopId() {
        return shopId;
    }

    public LatLng getLatLng() {
        // A new LatLng is built on every call from the current coordinates.
        return new LatLng(latitude, longitude);
    }

    // Wraps the Point as an item that can be clustered on the map
    public class PointMarker implements ClusterItem {
    	
    	private Point point;
    	/**
    	 * Fixed when the marker is built; later changes to the point's coordinates do not move it.
    	 */
    	private final LatLng position;
        
    	public PointMarker(Point point) {
    		this.point = point;
    		// PointMarker is an inner class, and getMarker passes this, so the wrapped point and
    		// the enclosing point are the same object.
    		position = new LatLng(point.latitude, point.longitude);
    	}
    	
        public Bitmap getBitmap(InfoClient infoClient) {
            return this.point.getShopBitmap(infoClient);
        }

		@Override
		public LatLng getPosition() {
			return position;
		}
		
		public String getName() {
			return this.point.name;
		}

        public int getId() {
            return this.point.id;
        }
    }

    public PointMarker getMarker() {
        // Returning the same instance on every later call matters because the renderer looks up
        // drawn markers by item.
        if (cachedMarker == null) {
            cachedMarker = new PointMarker(this);
        }
        
        return cachedMarker;
    }

    public boolean hasBeacons() {
        // True when at least one beacon id was parsed or set.
        return beaconIds.size() > 0;
    }

    public ArrayList<Integer> getBeaconIds() {
        return beaconIds;
    }
}
