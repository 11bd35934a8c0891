/*
 * Reads the route nodes JSON and turns each route's node list into an encoded polyline and a
 * height profile. Both results are written into maps supplied by the caller. parseInto stores
 * those maps and then starts the base parse; parseDocument looks for the routes_nodes array. For
 * each route object, parseItem records the id, and on reaching "nodes" calls readNodes, which
 * files both results under that id. The returned Bundle map holds only the scalar fields, because
 * nodes are consumed without being stored in it.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.talritro.gtviewer.InfoClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RouteNodeJsonReader extends PolylineReader {
    /**
     * Set by the "id" property and read by readNodes, so in each route object "id" must come
     * before "nodes". Otherwise the nodes are filed under the previous route's id, or under 0.
     */
    private int currentRouteId = 0;

    // Inject references to return values
    HashMap<Integer, String> encodedPaths;
    HashMap<Integer, ArrayList<Coordinates>> routeNodes;

    public RouteNodeJsonReader(InputStream inputStream, InfoClient client) {
        super(inputStream, client);
    }

    @Override
    protected HashMap<?, ?> parseDocument(JsonReader reader) throws IOException {
        HashMap<String, HashMap> result = new HashMap<>();

        if (seekNamedArray(reader, "routes_nodes"))
            result.put("routes_nodes", readBundleMap(reader));

        return result;
    }

    /**
     * The only entry point that sets the output maps. readNodes writes into them, so they must not
     * be null.
     */
    public HashMap<?, ?> parseInto(HashMap<Integer, String> encodedPaths, HashMap<Integer, ArrayList<Coordinates>> routeNodes) {
        this.encodedPaths = encodedPaths;
        this.routeNodes = routeNodes;
        return super.parse();
    }

    @Override
    protected void parseItem(JsonReader reader, Bundle bundle) throws IOException {
        JsonToken token;
        String property = reader.nextName();

        switch (property) {
            case "id":
                currentRouteId = reader.nextInt();
                bundle.putInt(property, currentRouteId);
                break;
            case "lat":
            case "lng":
                bundle.putDouble(property, reader.nextDouble());
                break;
            case "z":
                bundle.putInt(property, reader.nextInt());
                break;
            case "nodes":
                jsonPath.add(property);
                readNodes(reader);
                jsonPath.remove(jsonPath.size() - 1);
                break;
            default:
                token = reader.peek();
                skipValue(reader, token);
                break;
        }
    }

    /**
     * Reads every node object in the array before building anything, so both outputs hold all of
     * the route's nodes.
     */
    protected void readNodes(JsonReader reader) throws IOException {
        ArrayList<Bundle> items = new ArrayList<>();

        reader.beginArray();
        JsonToken token = reader.peek();

        while (token != JsonToken.END_ARRAY) {
            Bundle item = readBundle(reader);
            items.add(item);
            token = reader.peek();
        }

        // Consumes the closing bracket that ended the loop.
        skipValue(reader, JsonToken.END_ARRAY);

        // Build the encoded path and the height profile of the route
        LatLng[] array = new LatLng[items.size()];
        ArrayList<Coordinates> heightList = new ArrayList<>(items.size());

        int count = 0;
        LatLng previous = null;

        for (Bundle node : items) {
            LatLng position = new LatLng(
                    node.getDouble("lat"),
                    node.getDouble("lng"));
            array[count++] = position;

            // Each node's "z" is its height. The distance is measured from the previous node, so
            // the first node gets 0.
            double height = node.getInt("z");
            double distance = SphericalMath.computeDistance(position, (previous == null) ? position : previous);

            Coordinates coordinates = new Coordinates();
            // In these Coordinates, longitude holds the height and latitude holds the distance
            // from the previous node.
            coordinates.longitude = height;
            coordinates.latitude = distance;
            heightList.add(coordinates);

            previous = position;
        }

        // Encoded from the nodes in input order. The result replaces any earlier entry for the
        // same route id.
        String encoded = PolylineCodec.encode(Arrays.asList(array));
        encodedPaths.put(currentRouteId, encoded);
        routeNodes.put(currentRouteId, heightList);
    }

}
