/*
 * Stores JSON objects in the app's private shared preferences, each under its key with the prefix
 * from prefixKey, and keeps sync bookkeeping in the object named by getStoreName. An array is
 * stored by wrapping it in an object under the same key, and every change reads, modifies and
 * rewrites the whole stored string. Instance methods use the context from the constructor, so the
 * no-argument constructor leaves them without one. A device id is derived from hashes of the
 * Android id and the telephony id.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHistoryManager {

    /**
     * SSSS writes milliseconds zero-padded to four digits, e.g. 5 ms as 0005, and Locale.US keeps
     * the digits ASCII; getLastSyncDate parses with the same pattern.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.US);
    protected Context context;

    public JsonHistoryManager() {
    }

    public JsonHistoryManager(Context activity) {
        this.context = activity;
    }

    private String currentTimestamp() {
        return dateFormat.format(new Date());
    }

    /**
     * Hashes each source with String.hashCode and formats both with formatHex into four groups of
     * four hex digits. A null or failing source is replaced by a fixed text, and the preset value
     * is kept only if building the result throws.
     */
    public static String buildDeviceId(Context context) {
        String str = "0000-0000-1111-1111";
        try {
            String telephonyId = "NoTelephonyId";
            try {
                telephonyId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
            }
            if (telephonyId == null) {
                telephonyId = "NoTelephonyId";
            }

            String androidId = "NoAndroidId";
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            } catch (Exception e) {
            }
            if (androidId == null) {
                androidId = "NoAndroidId";
            }
            str = formatHex(androidId.hashCode()) + "-" + formatHex(telephonyId.hashCode());
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Left-pads to eight hex digits, inserts a dash every four digits from the right, then strips
     * the leading dash: 255 becomes "000000ff" and then "0000-00ff". Negative inputs already have
     * eight digits.
     */
    public static String formatHex(int i) {
        String str = "";
        String padded = Integer.toHexString(i);
        char[] zeroes = new char[8 - padded.length()];
        Arrays.fill(zeroes, '0');
        padded = new String(zeroes) + padded;
        int j = 0;
        for (int k = padded.length() - 1; k >= 0; k--) {
            j++;
            str = padded.substring(k, k + 1) + str;
            if (j == 4) {
                str = "-" + str;
                j = 0;
            }
        }
        if (str.startsWith("-")) {
            return str.substring(1, str.length());
        }
        return str;
    }

    public String prefixKey(String key) {
        return "JSON_MANAGER_" + key;
    }

    protected JSONArray concatArrays(JSONArray... arrays) throws JSONException {
        JSONArray array = new JSONArray();
        int i = 0;
        while (i < arrays.length) {
            JSONArray source = arrays[i];
            int i2 = 0;
            while (i2 < source.length()) {
                array.put(source.get(i2));
                i2++;
            }
            i++;
        }
        return array;
    }

    /**
     * A missing key, or a stored string that is not valid JSON, gives a new empty object.
     */
    public JSONObject loadObject(Context context, String str) {
        JSONObject object = new JSONObject();
        String string = context.getSharedPreferences("INFO_CLIENT_PREFERENCES", Context.MODE_PRIVATE).getString(prefixKey(str), null);
        if (string != null) {
            try {
                object = new JSONObject(string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Stores {key: array} under the prefixed key and keeps any other fields of that stored object.
     */
    public void saveArray(String key, JSONArray array) throws JSONException {
        JSONObject newObject = load(key);
        newObject.put(key, array);
        save(key, newObject);
    }

    /**
     * Rewrites the whole stored array for each appended value; on a JSON error the append is
     * logged and lost.
     */
    public void appendToArray(String key, JSONObject value) {
        try {
            JSONArray arr = loadArray(key);
            arr.put(value);
            saveArray(key, arr);
            Log.d("JsonManager", key + " <- " + value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously and returns whether it succeeded; a null value writes nothing
     * and returns false.
     */
    public boolean saveObject(Context context, String key, JSONObject value) {
        return value != null ? context.getSharedPreferences("INFO_CLIENT_PREFERENCES", Context.MODE_PRIVATE).edit().putString(prefixKey(key), value.toString()).commit() : false;
    }

    public String getStoreName() {
        return "SYNC_DATA";
    }

    public void save(String key, JSONObject value) {
        saveObject(this.context, key, value);
    }

    public JSONObject load(String key) {
        return loadObject(this.context, key);
    }

    /**
     * Records a first sync timestamp only when none exists and leaves a later one untouched.
     */
    protected void ensureSynced() {
        boolean existsSync = load(getStoreName()).has("last_sync_date");
        if (!existsSync) {
            try {
                markSynced();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONArray loadArray(String key) throws JSONException {
        JSONObject newObject = load(key);
        return newObject.has(key) ? newObject.getJSONArray(key) : new JSONArray();
    }

    /**
     * Stamps the current time and clears new_data, so hasNewData reports false until markUnsynced
     * runs.
     */
    public void markSynced() throws JSONException {
        JSONObject newObject = load(getStoreName());
        newObject.put("last_sync_date", currentTimestamp());
        newObject.put("new_data", false);
        save(getStoreName(), newObject);
        Log.d("HistoryManager", "Now synced");
    }

    protected void markUnsynced() {
        JSONObject newObject = load(getStoreName());
        try {
            newObject.put("new_data", true);
            save(getStoreName(), newObject);
            Log.d("HistoryManager", "Now unsynced");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no sync was ever recorded; a stored string in another format throws
     * ParseException.
     */
    public Date getLastSyncDate() throws ParseException {
        String sync = load(getStoreName()).optString("last_sync_date", "");
        return !sync.isEmpty() ? dateFormat.parse(sync) : null;
    }

    public boolean hasNewData() {
        return load(getStoreName()).optBoolean("new_data", false);
    }

    public String getStoredUserId() {
        String id = buildDeviceId(this.context);
        return id == null ? Settings.Secure.getString(this.context.getContentResolver(), "android_id") : id;
    }
}
