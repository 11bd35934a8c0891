package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onSuccess receives the parsed body plus the name of the method called, and may throw JSONException.
 */
public interface GeoinstoreCallback<T>
{
    void onFailure(Throwable error, String responseText);
    void onSuccess(JSONObject responseJson, String method) throws JSONException;
}
