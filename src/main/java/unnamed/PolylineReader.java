/*
 * Base for streaming JSON readers built on Gson's JsonReader: subclasses supply parseDocument for
 * the top level and parseItem for each field of an object. parse opens the reader on the input,
 * returns the subclass's map and closes the reader on every path. An exception is logged, added to
 * errors and leaves an empty map. The helpers walk tokens one at a time, so they can find a name
 * at any depth, read arrays of objects into Bundles keyed by id, and read integer lists.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.talritro.gtviewer.InfoClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class PolylineReader {

    protected ArrayList<String> jsonPath = new ArrayList();
    public ArrayList<String> errors = new ArrayList();
    protected JsonReader reader;
    protected InfoClient client;
    protected InputStream input;

    public PolylineReader(InputStream input, InfoClient infoClient) {
        this.client = infoClient;
        this.input = input;
    }

    public HashMap<?, ?> parse() {
        HashMap<?, ?> result = new HashMap();
        try {
            this.reader = new JsonReader(new InputStreamReader(this.input));
            result = parseDocument(this.reader);
            if (this.reader != null) {
                try {
                    this.reader.close();
                } catch (IOException ignored) {
                }
            }
        } catch (Exception e) {
            Log.e("PolylineLoader", e.getLocalizedMessage(), e);
            this.errors.add(e.getLocalizedMessage());
            if (this.reader != null) {
                try {
                    this.reader.close();
                } catch (IOException ignored) {
                }
            }
        } catch (Throwable th) {
            if (this.reader != null) {
                try {
                    this.reader.close();
                } catch (IOException ignored) {
                }
            }
            throw th;
        }
        return result;
    }

    protected abstract HashMap<?, ?> parseDocument(JsonReader reader) throws IOException;

    protected abstract void parseItem(JsonReader reader, Bundle bundle) throws IOException;

    /**
     * Returns true with the matching token still unread, or false at end of document. skipValue
     * enters or leaves containers instead of skipping them, so the search descends into nested
     * objects and arrays.
     */
    protected boolean readUntilToken(JsonReader jsonReader, JsonToken jsonToken) throws IOException {
        JsonToken token = jsonReader.peek();
        while (token != JsonToken.END_DOCUMENT) {
            if (token == jsonToken) {
                return true;
            }
            skipValue(jsonReader, token);
            token = jsonReader.peek();
        }
        return false;
    }

    /**
     * Stops just before the array's opening bracket, ready for readBundleMap or readIntList; a
     * matching name whose value is not an array is passed over.
     */
    protected boolean seekNamedArray(JsonReader reader, String key) throws IOException {
        while (readUntilToken(reader, JsonToken.NAME)) {
            if (reader.nextName().equals(key) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<String> getErrors() {
        return this.errors;
    }

    /**
     * An element with no id or id 0 is keyed by its position, so a second element lacking an id
     * gets key 1; a later element with the same key replaces the earlier one.
     */
    protected HashMap<Integer, Bundle> readBundleMap(JsonReader reader) throws IOException {
        HashMap<Integer, Bundle> response = new HashMap();
        reader.beginArray();
        int j = 0;
        JsonToken token = reader.peek();
        while (token != JsonToken.END_ARRAY) {
            Bundle bundle = readBundle(reader);
            int id = bundle.getInt("id");
            if (id == 0) {
                id = j;
            }
            response.put(id, bundle);
            j++;
            token = reader.peek();
        }
        skipValue(reader, JsonToken.END_ARRAY);
        return response;
    }

    /**
     * A container boundary consumes only one token; any other value is skipped whole.
     */
    protected void skipValue(JsonReader reader, JsonToken token) throws IOException {
        switch (token) {
            case BEGIN_ARRAY:
                reader.beginArray();
                return;
            case BEGIN_OBJECT:
                reader.beginObject();
                return;
            case END_ARRAY:
                reader.endArray();
                return;
            case END_OBJECT:
                reader.endObject();
                return;
            default:
                reader.skipValue();
                return;
        }
    }

    /**
     * Each parseItem call must consume at least one name and its value, or the loop never ends.
     */
    protected Bundle readBundle(JsonReader jsonReader) throws IOException {
        Bundle bundle = new Bundle();
        if (readUntilToken(jsonReader, JsonToken.BEGIN_OBJECT)) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                parseItem(jsonReader, bundle);
            }
            if (readUntilToken(jsonReader, JsonToken.END_OBJECT)) {
                jsonReader.endObject();
            }
        }
        return bundle;
    }

    /**
     * Null entries are skipped and numeric strings are parsed, so ["3", null, 5] gives [3, 5]; a
     * non-numeric string throws NumberFormatException.
     */
    protected ArrayList<Integer> readIntList(JsonReader jsonReader) throws IOException {

        ArrayList<Integer> items = new ArrayList();
        jsonReader.beginArray();
        JsonToken token = jsonReader.peek();
        while (token != JsonToken.END_ARRAY) {
            if (token == JsonToken.NULL) {
                skipValue(jsonReader, token);
                token = jsonReader.peek();
            } else {

                items.add(token == JsonToken.STRING ? Integer.parseInt(jsonReader.nextString()) :
                        jsonReader.nextInt());
                token = jsonReader.peek();
            }
        }
        skipValue(jsonReader, JsonToken.END_ARRAY);
        return items;
    }
}
