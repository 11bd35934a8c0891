/*
 * Models one route as a map item, built either from a database cursor row or from a Bundle
 * produced by the route JSON reader. Bounds, first node and stroke are kept as nested Bundles and
 * turned into map types when needed. The encoded path is fetched through the client's cache. Color
 * and width overrides from the client take precedence over the route's own stroke values. The
 * class also matches the route against type, theme and difficulty filters, builds display strings,
 * and can push its own categories into the client's filter maps as selected.
 */
package unnamed;

import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Route extends MapItem {
    /**
     * Holds "southwest" and "northeast" child Bundles, each with "lat" and "lng" entries.
     */
    private Bundle boundsBundle;
    private Bundle strokeBundle;
    private int difficulty;
    /**
     * Duration is stored in seconds and distance in kilometres.
     */
    private int durationSeconds = 0;
    private double distanceKm = 0;
    private ArrayList<Integer> themes;
    private ArrayList<Integer> types;

    private InfoClient client;
    private Bundle firstNodeBundle;

    /**
     * Columns are found by the RouteColumns enum names. types and themes are not read here and
     * stay null until setTypes and setThemes are called. Media starts out as an empty collection.
     */
    public Route(Cursor cursor, InfoClient _client) {
        client = _client;
        id = cursor.getInt(cursor.getColumnIndex(TourDatabase.RouteColumns.id.name()));
        name = cursor.getString(cursor.getColumnIndex(TourDatabase.RouteColumns.name.name()));
        clientId = cursor.getInt(cursor.getColumnIndex(TourDatabase.RouteColumns.id_client.name()));
        description = cursor.getString(cursor.getColumnIndex(TourDatabase.RouteColumns.description.name()));
        copyright = cursor.getString(cursor.getColumnIndex(TourDatabase.RouteColumns.copyright.name()));

        strokeBundle = new Bundle();
        strokeBundle.putString("color", cursor.getString(cursor.getColumnIndex(TourDatabase.RouteColumns.stroke_color.name())));
        strokeBundle.putInt("width", cursor.getInt(cursor.getColumnIndex(TourDatabase.RouteColumns.stroke_width.name())));

        difficulty = cursor.getInt(cursor.getColumnIndex(TourDatabase.RouteColumns.difficulty.name()));
        durationSeconds = cursor.getInt(cursor.getColumnIndex(TourDatabase.RouteColumns.duration.name()));

        distanceKm = cursor.getDouble(cursor.getColumnIndex(TourDatabase.RouteColumns.distance.name()));

        double sw_lng = cursor.getDouble(cursor.getColumnIndex(TourDatabase.RouteColumns.sw_lng.name()));
        double ne_lat = cursor.getDouble(cursor.getColumnIndex(TourDatabase.RouteColumns.ne_lat.name()));
        double ne_lng = cursor.getDouble(cursor.getColumnIndex(TourDatabase.RouteColumns.ne_lng.name()));
        double sw_lat = cursor.getDouble(cursor.getColumnIndex(TourDatabase.RouteColumns.sw_lat.name()));

        Bundle sw = new Bundle();
        Bundle ne = new Bundle();
        sw.putDouble("lat", sw_lat);
        sw.putDouble("lng", sw_lng);
        ne.putDouble("lat", ne_lat);
        ne.putDouble("lng", ne_lng);

        boundsBundle = new Bundle();
        boundsBundle.putBundle("southwest", sw);
        boundsBundle.putBundle("northeast", ne);

        double firstNodeLat = cursor.getDouble(cursor.getColumnIndex(
                TourDatabase.RouteColumns.first_node_lat.name()));
        double firstNodeLng = cursor.getDouble(cursor.getColumnIndex(
                TourDatabase.RouteColumns.first_node_lng.name()));

        firstNodeBundle = new Bundle();
        firstNodeBundle.putDouble("lat", firstNodeLat);
        firstNodeBundle.putDouble("lng", firstNodeLng);

        this.media = new MediaCollection();
    }

    /**
     * Keys match what RouteJsonReader writes: "bounds", "first_node" and "stroke" are nested
     * Bundles, and "attachments" is the serialized map used to build the media collection.
     */
    public Route(Bundle bundle, InfoClient _client) {
        client = _client;
        id = bundle.getInt("id");
        clientId = bundle.getInt("id_client");
        name = bundle.getString("name");
        description = bundle.getString("description");
        copyright = bundle.getString("copyright");
        durationSeconds = bundle.getInt("duration");
        distanceKm = bundle.getDouble("distance");
        boundsBundle = bundle.getBundle("bounds");
        firstNodeBundle = bundle.getBundle("first_node");
        strokeBundle = bundle.getBundle("stroke");
        types = bundle.getIntegerArrayList("types");
        themes = bundle.getIntegerArrayList("themes");
        difficulty = bundle.getInt("difficulty");

        HashMap hashMap = (HashMap) bundle.getSerializable("attachments");
        media = new MediaCollection(_client, hashMap);
    }

    @Override
    public String getShareUrl(InfoClient client) {
        String slug = slugify(name);
        return client.getString(R.string.list_viewer_url) + "routes/share/" + slug;
    }

    /**
     * Each slot i gets the name of the category for ids[i] when the map contains that id, and the
     * slots are then joined with ", ".
     */
    public String joinNames(ArrayList<Integer> ids, HashMap<Integer, Category> typeMap) {
        String names[] = new String[ids.size()];

        for (int i = 0; i < ids.size(); i++) {
            if (typeMap.get(ids.get(i)) != null)
                names[i] = typeMap.get(ids.get(i)).name;
        }

        return TextUtils.join(", ", names);
    }

    public void setTypes(ArrayList<Integer> ids) {
        types = ids;
    }

    /**
     * An empty selection gives false. Otherwise the result is true when at least one selected id
     * is in values. For example, selected [2, 5] against values [5] gives true.
     */
    public boolean matchesAny(ArrayList<Integer> selectedIds, ArrayList<Integer> values) {
        int match_count = 0;

        if (selectedIds.size() == 0)
            return false;

        for (Integer id : selectedIds) {
            if (values.contains(id))
                match_count++;
        }

        return match_count > 0;
    }

    public void setThemes(ArrayList<Integer> ids) {
        themes = ids;
    }

    @Override
    public boolean isFavorite(InfoClient client) {
        // Opens the database and looks up a favorite keyed by the rutas feature ordinal and this
        // route's id. The result is also stored in the favorite field.
        TourDatabase database = client.getDatabase();
        database.open();
        favorite = database.hasFavoriteAction(AppUtils.MapFeature.rutas.ordinal(), getId());

        database.doNothing();
        return favorite;
    }

    public ArrayList<Coordinates> getPoints(InfoClient client) {
        return client.getRouteHeights(getId());
    }

    @Override
    public boolean isVisible() {
        // An explicit visible value overrides defaultVisibility, and null falls back to the
        // default.
        return (visible == null) ? defaultVisibility : visible;
    }

    public boolean matchesDifficulty(ArrayList<Integer> ids) {
        // An empty filter list accepts every difficulty.
        return (ids.size() == 0) ? true : ids.contains((Integer) getDifficulty());
    }

    @Override
    public Location getLocation() {
        LatLng latLng = getStartLatLng();
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getDistance() {
        return distanceKm;
    }

    public LatLng getStartLatLng() {
        double lat = firstNodeBundle.getDouble("lat");
        double lng = firstNodeBundle.getDouble("lng");

        return new LatLng(lat, lng);
    }

    /**
     * Decodes the full encoded path on each call and returns its last point.
     */
    public LatLng getEndLatLng() {
        String encoded = getEncodedPath();
        ArrayList<LatLng> decoded = (ArrayList) PolylineCodec.decode(encoded);

        return decoded.get(decoded.size() - 1);
    }

    /**
     * Converts the nested southwest and northeast Bundles into a LatLngBounds.
     */
    public LatLngBounds getBounds() {
        Bundle ne = boundsBundle.getBundle("northeast");
        Bundle sw = boundsBundle.getBundle("southwest");

        double latSouth = sw.getDouble("lat");
        double lngWest = sw.getDouble("lng");
        double latNorth = ne.getDouble("lat");
        double lngEast = ne.getDouble("lng");
        LatLngBounds bounds;

        bounds = new LatLngBounds(new LatLng(latSouth, lngWest),
                new LatLng(latNorth, lngEast));

        return bounds;
    }

    /**
     * Looks up the client's path cache first. On a miss, the path is loaded from storage and
     * cached only while the client reports the route nodes as stale; otherwise the missing value
     * comes back as null.
     */
    public String getEncodedPath() {
        String encoded = client.getRouteEncodedPaths().get(getId());

        if (encoded == null) {
            if (client.isRoutesNodesStale()) {
                // Not cached yet: load it and keep it in the cache
                encoded = client.getStoredEncodedPath(getId());
                client.getRouteEncodedPaths()
                        .put(getId(), encoded);
            }
        }

        return encoded;
    }

    /**
     * A null color falls back to black, and a missing '#' is added, so "ff0000" becomes "#ff0000".
     * Color.parseColor throws IllegalArgumentException for text it cannot parse.
     */
    public int getStrokeColor() {
        String color = getColorString();
        if (color == null) color = "#000000";

        if (color.charAt(0) != '#')
            color = "#" + color;

        return Color.parseColor(color);
    }


    public String getColorString() {
        // A client-wide override color takes precedence over the route's stroke color.
        String color = client.getOverrideColor();
        if (color == null)
            color = strokeBundle.getString("color");

        return color;
    }

    public int getStrokeWidth() {
        // Same precedence as the color: the client override width wins over the stroke Bundle's
        // width.
        Integer width = client.getOverrideWidth();
        if (width != null) {
            return width;
        }
        return strokeBundle.getInt("width");
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getDuration() {
        return durationSeconds;
    }

    public ArrayList<Integer> getTypes() {
        return types;
    }

    public ArrayList<Integer> getThemes() {
        return themes;
    }

    public String getTypeNames() {
        return joinNames(getTypes(), client.getRouteModalityTypes());
    }

    public String getThemeNames() {
        return joinNames(getThemes(), client.getRouteThemeTypes());
    }

    /**
     * Looks up the difficulty category by this route's difficulty value and returns its name.
     */
    public String getDifficultyName() {
        return client.getRouteDifficultyTypes()
                .get(getDifficulty())
                .name;

    }

    /**
     * Distance uses two decimals with the default locale's separators, so 1234.5 becomes "1,234.50
     * km" in an English locale. Duration is cut down to whole minutes, so 5430 s becomes 90 before
     * formatMinutes is applied.
     */
    public String getFormattedInfo() {
        DecimalFormatSymbols symbol =
                new DecimalFormatSymbols(Locale.getDefault());
        DecimalFormat decimalFormat =
                new DecimalFormat("#,###,###,##0.00", symbol);

        String distance = decimalFormat.format(getDistance()) + " km";
        distance += " (" + AppUtils.formatMinutes(getDuration() / 60) + ")";

        return distance;
    }

    /**
     * Marks this route's enabled types and themes, and its difficulty, each when present in the
     * client's category maps, as selected and active there. It also forces the route visible. types
     * and themes must be non-null.
     */
    public void markSelectedFilters() {
        HashMap<Integer, Category> modalities = client.getRouteModalityTypes();
        HashMap<Integer, Category> themes = client.getRouteThemeTypes();
        HashMap<Integer, Category> difficulty = client.getRouteDifficultyTypes();

        visible = true;

        for (Integer mode : types) {
            Category c = modalities.get(mode);
            if (c != null && c.enabled) {
                c.selected = true;
                c.active = true;
            }
        }

        for (Integer theme : this.themes) {
            Category c = themes.get(theme);
            if (c != null && c.enabled) {
                c.selected = true;
                c.active = true;
            }
        }

        // Unlike types and themes, the difficulty category is marked without checking its enabled
        // flag.
        Category ct = difficulty.get(this.difficulty);
        if (ct != null) {
            ct.selected = true;
            ct.active = true;
        }
    }
}
