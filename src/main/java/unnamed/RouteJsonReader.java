/*
 * Reads route JSON into nested Bundles by way of the PolylineReader base class. parseDocument
 * looks for the elements, types, themes and difficulties arrays, and stores each one it finds
 * under its own name. parseItem handles one property of the current object at a time, converting
 * it by name into an int, string, double, int list, child Bundle or attachment map. Any property
 * not listed is skipped. The keys written here are the ones Route's Bundle constructor reads back.
 */
package unnamed;

import android.os.Bundle;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.talritro.gtviewer.InfoClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RouteJsonReader extends PolylineReader {
    public RouteJsonReader(InputStream inputStream, InfoClient client) {
        super(inputStream, client);
    }

    @Override
    protected HashMap<String, HashMap> parseDocument(JsonReader reader) throws IOException {
        HashMap<String, HashMap> result = new HashMap<>();

        // An array that is not found leaves its key out of the result.
        if (seekNamedArray(reader, "elements"))
            result.put("elements", readBundleMap(reader));

        if (seekNamedArray(reader, "types"))
            result.put("types", readBundleMap(reader));

        if (seekNamedArray(reader, "themes"))
            result.put("themes", readBundleMap(reader));

        if (seekNamedArray(reader, "difficulties"))
            result.put("difficulties", readBundleMap(reader));

        return result;
    }

    @Override
    protected void parseItem(JsonReader reader, Bundle current) throws IOException {
        JsonToken token;
        String name = reader.nextName();

        // The property name alone decides the value's type, so a property that is misnamed in the
        // JSON is skipped.
        switch (name) {
            case "id_client":
            case "difficulty":
            case "duration":
            case "id":
            case "z":
            case "width":
                current.putInt(name, reader.nextInt());
                break;
            case "name":
            case "description":
            case "copyright":
                // Any non-boolean value falls through to the string cases below and is read with
                // nextString.
                token = reader.peek();
                if (token == JsonToken.BOOLEAN) {
                    // A value like "description" : false is stored as an empty string.
                    reader.nextBoolean();
                    current.putString(name, "");
                    break;
                }
            case "color":
            case "url":
            case "file_path":
            case "img_url":
            case "media_type":
                current.putString(name, reader.nextString());
                break;
            case "lng":
            case "lat":
            case "distance":
                current.putDouble(name, reader.nextDouble());
                break;
            // Read as integer lists for later filter matching through getTypes and getThemes.
            case "themes":
            case "types":
                ArrayList<Integer> list = readIntList(reader);
                current.putIntegerArrayList(name, list);
                break;
            case "attachments": {
                // The name is pushed onto jsonPath before the nested read and popped after it, so
                // the path matches the reader's depth again once the read returns.
                jsonPath.add(name);
                HashMap<Integer, Bundle> collection = readBundleMap(reader);
                jsonPath.remove(jsonPath.size() - 1);

                current.putSerializable(name, collection);
                break;
            }
            // Nested objects become child Bundles. Route reads bounds, first_node and stroke
            // from these.
            case "bounds":
            case "southwest":
            case "northeast":
            case "first_node":
            case "stroke": {
                jsonPath.add(name);
                Bundle child = readBundle(reader);
                jsonPath.remove(jsonPath.size() - 1);

                current.putBundle(name, child);
                break;
            }
            default:
                // Unknown properties are skipped according to their token type, leaving the reader
                // at the next name.
                token = reader.peek();
                skipValue(reader, token);
                break;
        }
    }

}
