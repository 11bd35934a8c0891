/*
 * Loads a client's view configuration and then its content: points, routes, categories, campaigns,
 * tile layers and subscription maps. Each part comes from HTTP APIs when online, or from
 * TourDatabase and SharedPreferences copies otherwise, and is kept in shared in-memory maps that
 * other code reads and flags. A login call (performLogin, or loadView when offline) must parse the
 * view first, because its fields gate every section and feature check and supply the staleness
 * stamps. loadInitialData then runs a chain of AsyncTasks: load, then save to the database
 * (startPostLoginTask), then route nodes and the update step (startLoadRoutesTask,
 * startUpdateProfile). loadState marks that chain as running, and runWhenReady queues work until
 * runPendingActions marks it ready. The user profile, favourites, comments and actions are stored
 * locally and uploaded to a separate external host.
 */
package com.talritro.gtviewer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.talritro.Diba.R;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.talritro.gtviewer.list.Comments;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import unnamed.AppUtils;
import unnamed.AreaStayTracker;
import unnamed.BaseApplication;
import unnamed.Campaign;
import unnamed.UserComment;
import unnamed.Category;
import unnamed.CategoryEntry;
import unnamed.Comment;
import unnamed.ConsumerFieldsListener;
import unnamed.Coordinates;
import android.support.v4.content.ContextCompat;
import unnamed.ElapsedTimer;
import unnamed.UserAction;
import unnamed.FileDownloader;
import unnamed.FileLoader;
import unnamed.FileUtils;
import unnamed.FilterGroup;
import unnamed.FilterInfo;
import unnamed.FilterOption;
import unnamed.FilterValue;
import unnamed.GeoinstoreApi;
import unnamed.GeoinstoreRestClient;
import unnamed.GeoPosition;
import unnamed.GeoinstoreStatistics;
import unnamed.JsonHistoryManager;
import unnamed.LocationItem;
import unnamed.Element;
import unnamed.MapInfo;
import unnamed.MapItem;
import unnamed.MediaCollection;
import unnamed.Point;
import unnamed.PointListProvider;
import unnamed.PolylineListLoader;
import unnamed.ProfileHistoryManager;
import unnamed.RouteJsonReader;
import unnamed.RouteNodeJsonReader;
import unnamed.Route;
import unnamed.ServiceManager;
import unnamed.SimpleRecord;
import unnamed.UserProfile;
import unnamed.TileSource;
import unnamed.TourDatabase;

/**
 * Holds session state that the main thread and several background tasks share. Most database
 * sequences run inside synchronized(dbLock) blocks. The maps are replaced or merged by the
 * loaders, and getters hand out the live instances rather than copies.
 */
public class InfoClient extends BaseApplication {
    /**
     * Server stamps from the view's last_update object, set by parseViewConfig. isPointsStale and
     * isRoutesStale compare them with the stamps stored after each database write, and both stay
     * null until a view has been parsed.
     */
    private String pointsLastUpdate;
    private String routesLastUpdate;
    /**
     * The view's today value. saveDataToDb and saveRouteNodesToDb store it as the new
     * LAST_UPDATE_* stamp, so staleness compares two server-side stamps rather than the device
     * clock.
     */
    private String todayDate;
    /**
     * Set only when loadPoints or loadRoutes got a successful response in the current
     * loadInitialData run. saveDataToDb rewrites the stored points or routes only when the
     * matching flag is true.
     */
    private boolean pointsFetched, routesFetched;

    /**
     * When true, loadInitialData reads the profile from SharedPreferences instead of uploading
     * actions and comments and fetching the profile from the external API.
     */
    public static boolean useLocalUserProfile = true;
    public static int notificationId = 76;
    private ServiceManager serviceManager;
    /**
     * Handed in through setRegistrationTimer. sendRegistrationStats reads its figures and then
     * clears it, so each timer is reported once.
     */
    private ElapsedTimer registrationTimer;

    /**
     * Shared by the UI and background tasks. Each open ... doNothing sequence is wrapped in
     * synchronized(dbLock) by the callers here, so two threads do not interleave on it.
     */
    final TourDatabase database = new TourDatabase(this);
    final Object dbLock = new Object();

    /**
     * Name of the JSON file inside each offline map folder. isDownloadComplete reads its
     * downloaded flag and isMapUpToDate reads its updated stamp.
     */
    private static String paramsFileName = "params.txt";

    /**
     * Relative to external storage. getMapFolder appends a map token to it, and isInsideMapsDir
     * checks deletions against this directory.
     */
    private static String mapsDirPath = "/offline_maps/";
    /**
     * Together with a package name containing PreviewClient, makes isDebugBuild true. That selects
     * the preprod. API prefix when no developer API is chosen and adds an Authorization header to
     * image requests.
     */
    private static boolean debugForced = false;

    /**
     * Filled by parseRestrictions. The features array drives hasAccess, loginRestriction selects
     * how the subscriber check runs, and registerRestriction is only stored.
     */
    private JSONArray restrictionFeatures;
    private JSONObject loginRestriction;
    private JSONObject registerRestriction;

    public double searchRadius = 0;
    /**
     * Once true, the load and update paths read the database instead of the network. loginReadonly
     * sets it when no network is available, and nothing in this class sets it back.
     */
    public boolean offlineMode = false;
    /**
     * Both reload flags are cleared together by resetUpdateFlags, which resetSession and
     * saveSortMethod call.
     */
    public boolean dataNeedsRefresh = false;
    public boolean pointsNeedReload = false;

    private RouteNodeJsonReader routeNodesLoader;

    /**
     * Shared pattern for every server stamp compared here: view last_update and today, profile
     * updated_at and server_time_now, and map updated values. All of them must use this layout to
     * parse.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final AreaStayTracker areaStayTracker = new AreaStayTracker();

    /**
     * Null until a restriction response or an owned subscription sets it. isSubscriptor reads null
     * as false.
     */
    private Boolean isSubscriptor = null;


    /**
     * Constant names double as section keys. restorePassportDates receives the punts and rutas
     * names, and isAvailable switches on the constants.
     */
    public enum SectionType {
        rutas,
        punts,
        warnings,
        discounts,
        calendar,
        campaigns
    }

    /**
     * Listener that ignores every callback. loadInitialData hands it to startPostLoginTask, so the
     * save phase reports to nobody.
     */
    public static class NoOpLoadListener implements LoadListener {
        @Override
        public void onFinished() {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(String error) {
        }
    }

    /**
     * getMessage returns the package-visible message field, which stays null unless code assigns
     * it after construction.
     */
    public static class ElementParseException extends Exception {
        String message;

        @Override
        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Rebuilt by each loadInitialData call as unselected categories with id 0 and a drawable icon.
     */
    public Category youtubeType;
    public Category panoramioType;

    /**
     * Raw response bodies kept so saveDataToDb can write each one to its TourDatabase blob. A null
     * value means the phase did not produce a body this run, and its stored copy is left alone.
     */
    private String editorialJson = null;
    private String userProfileJson = null;
    private String subscriptionMapsJson = null;
    private String tileLayersJson = null;
    private String viewJson = null;
    private String loginRestrictionsJson = null;
    private String restrictionsJson = null;

    // 0: idle, 1: ready, 2: error, 3: loading
    private int loadState = 0;

    /**
     * Keyed by route id and rebuilt from routes by fillRouteLines. Profile parsing and
     * restorePassportDates flag its entries, so they must run after it.
     */
    private HashMap<Integer, MapItem> routeLines = new HashMap<Integer, MapItem>();
    /**
     * Merged by id in loadRoutes and replaced whole by loadRoutesFromDb and clearMaps.
     */
    private HashMap<Integer, Route> routes = new HashMap<Integer, Route>();
    /**
     * Filled in place by RouteNodeJsonReader.parseInto during fetchRoutesNodes and written to the
     * database by saveRouteNodesToDb.
     */
    private HashMap<Integer, String> routeEncodedPaths = new HashMap<Integer, String>();
    /**
     * Holds heights fetched this session. getRouteHeights serves them from here before falling
     * back to the database.
     */
    private HashMap<Integer, ArrayList<Coordinates>> routeHeights = new HashMap<Integer, ArrayList<Coordinates>>();

    /**
     * Replaced whole by parsePoints and loadDatabasePoints. Other methods set favourite, clicked,
     * highlighted and campaign ids on its entries in place.
     */
    private HashMap<Integer, Point> points = new HashMap<Integer, Point>();
    private HashMap<Integer, LocationItem> pointGroups = new HashMap<Integer, LocationItem>();


    private HashMap<Integer, Point> campaignPoints = new HashMap<Integer, Point>();

    /**
     * Merged by id in parseCampaign. loadBeaconCampaigns and getCampaignsByShop read it.
     */
    private HashMap<Integer, Campaign> campaigns = new HashMap<Integer, Campaign>();
    private HashMap<Integer, SimpleRecord> seasons = new HashMap<Integer, SimpleRecord>();
    private HashMap<Integer, SimpleRecord> sectorTypes = new HashMap<Integer, SimpleRecord>();
    private HashMap<Integer, Category> modalityTypes = new HashMap<Integer, Category>();
    private HashMap<Integer, Category> themeTypes = new HashMap<Integer, Category>();
    private HashMap<Integer, Category> difficultyTypes = new HashMap<Integer, Category>();
    private HashMap<Integer, Category> pointTypes = new HashMap<Integer, Category>();
    /**
     * Replaced by parseCategories, whose entries get hasPoints from the points loaded at that
     * moment.
     */
    private HashMap<Integer, CategoryEntry> categories = new HashMap<Integer, CategoryEntry>();
    private HashMap<Integer, Category> warningTypes = new HashMap<Integer, Category>();
    private HashMap<Integer, Category> discountTypes = new HashMap<Integer, Category>();
    /**
     * Editorial options keyed by url_name. findMapByToken searches their zones' maps, so
     * parseEditorials must run before subscribed or outdated maps are parsed.
     */
    private HashMap<String, FilterOption> editorialsByUrl = new HashMap<String, FilterOption>();
    /**
     * Tile sources keyed by url_name. getTileLayers returns them as a sorted list.
     */
    private HashMap<String, TileSource> tileLayersByUrl = new HashMap<String, TileSource>();
    private UserProfile userProfile = null;

    /**
     * Set after a successful view parse. isReadOnly compares mode with readonly.
     */
    private String currentUrlName = "";
    private String mode = "";


    /**
     * Client id text from the view. An empty value makes isReadOnly true, which is the state
     * before any login and after resetSession.
     */
    private String clientCode = "";
    /**
     * Same view field read as an int through optInt. A non-numeric id leaves it at -1.
     */
    public int clientId = -1;

    private String clientName = "";

    /**
     * Map bounds from the view or from the signed bounds call. The corner getters read southwest
     * and northeast lat and lng from it and return 0 when a key is missing.
     */
    private JSONObject bounds = new JSONObject();
    /**
     * Read by getOverrideColor and getOverrideWidth, and only when its overwrite flag is true.
     */
    private JSONObject routeStyle = new JSONObject();


    private JSONObject bannerImg = new JSONObject();

    private boolean debugMode = false;
    public String twitterWidgetId = null;

    /**
     * Copied from subscription_maps.preview_visible_on_load. parseEditorials preselects the first
     * editorial only when it is true.
     */
    private Boolean subscriptionPreviewVisible = false;

    /**
     * Set by loadRoutesNodesIfNeeded after fetching nodes. startUpdateProfile then writes those
     * nodes to the database.
     */
    private Boolean updateRequested = false;

    /**
     * Owned subscription ids. checkGooglePlaySubscriptions compares them with the login
     * restriction's subscriptions list.
     */
    protected List<String> subscriptions = new ArrayList<String>();

    /**
     * Maps a feature name to a value. A String value is a button target returned by getOwnButton
     * and makes hasFeature true; a Boolean value makes hasFeature false.
     */
    private JSONObject ownButtons = new JSONObject();
    private String urlName = "";
    private String publicKey = null;


    public String cardBackgroundColor = null;
    public String cardTextColor = null;


    private String colorHex = null;
    private String defaultLanguage = "";
    private JSONArray allowedLanguages = new JSONArray();

    /**
     * Section configs from the view. isSectionEnabled reads their avaliable keys, and isAvailable
     * reads arbitrary feature keys from them.
     */
    private JSONObject pointsConfig = new JSONObject();
    private JSONObject routesConfig = new JSONObject();
    private JSONObject areasConfig = new JSONObject();
    private JSONObject warningsConfig = new JSONObject();
    private JSONObject helpFiles = new JSONObject();
    /**
     * Feature switches read by isFeatureEnabled. Absent keys mean disabled, and so does the empty
     * object present before a view is parsed.
     */
    private JSONObject appFeatures = new JSONObject();
    private JSONObject aboutTexts = new JSONObject();

    /**
     * Raw filter definitions from the view. parseInitFilters and getFilterGroups rebuild
     * FilterGroup lists from them on every call.
     */
    private JSONArray initFilters = new JSONArray();
    private JSONArray initFilterGroups = new JSONArray();


    /**
     * Task handles kept so resetSession and cancelTasks can cancel them. Each task clears its own
     * field in onPostExecute.
     */
    AsyncTask<Void, Void, Void> loadTask = null;
    AsyncTask<Void, Void, String> consumerFieldsTask = null;


    /**
     * One client shared by every request made here, with each of connect, read and write bounded
     * by five minutes.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.MINUTES)
            .readTimeout(5L, TimeUnit.MINUTES)
            .writeTimeout(5L, TimeUnit.MINUTES)
            .build();


    private Integer pendingCode = null;


    /**
     * Last locale applied by applySavedLocale. It stays null until a language preference or a
     * five-character default exists.
     */
    public Locale locale = null;

    AsyncTask<Object, Void, Void> updateTask = null;

    AsyncTask<Object, Void, Void> userProfileTask = null;

    /**
     * Runnables queued by runWhenReady while loadState is 3. runPendingActions runs them in order
     * on its own thread and then clears the list.
     */
    ArrayList<Runnable> pendingActions = new ArrayList<Runnable>();

    AsyncTask<Object, Void, Void> postLoginTask = null;


    /**
     * Tracks enableNotifications and disableNotifications for this process only. The stored
     * preference written by setNotificationsPreference is separate.
     */
    protected boolean notificationsEnabled = false;


    /**
     * Read-only before any login (empty client code) and whenever the last parsed login used
     * readonly mode.
     */
    public boolean isReadOnly() {
        if (clientCode.equals("")) {
            return true;
        }

        return "readonly".equals(this.mode);
    }

    /**
     * Returns performLogin's messages when online, otherwise those from the stored view.
     */
    public Message[] loginReadonly() {
        Message[] infos = null;

        if (AppUtils.isNetworkAvailable(this) && !offlineMode) {
            infos = performLogin(null, "readonly");
        } else {
            // The fallback leaves offlineMode set, so every later load in this process reads the
            // database.
            this.offlineMode = true;
            infos = loadView(null, "readonly");
        }

        return infos;
    }

    /**
     * True when debug is forced or the package name contains PreviewClient.
     */
    public boolean isDebugBuild() {
        return debugForced || getPackageName().contains("PreviewClient");
    }

    public boolean isTestMode() {
        return false;
    }


    /**
     * Derives the environment prefix. A developer API containing preprod. or beta. selects that
     * prefix, and one containing neither gives no prefix. With no selection, debug builds get
     * preprod. Example: a selection of beta.x gives beta.; no selection on a release build gives
     * an empty string.
     */
    public String getApiEnvPrefix() {
        String apiSelected = PreferenceManager.getDefaultSharedPreferences(this).getString("developer_api_selected", null);
        String envPrefix = "";
        if (apiSelected != null) {
            if (apiSelected.contains("preprod.")) {
                envPrefix = "preprod.";
            } else if (apiSelected.contains("beta.")) {
                envPrefix = "beta.";
            }
        } else if (isDebugBuild()) {
            envPrefix = "preprod.";
        }
        return envPrefix;
    }

    /**
     * Host part of every API URL. The developer_api_selected preference overrides the urlAPIServer
     * resource.
     */
    private String getApiBaseUrl() {
        String apiSelected = PreferenceManager.getDefaultSharedPreferences(this).getString("developer_api_selected", null);
        if (apiSelected == null) {
            apiSelected = getString(R.string.urlAPIServer);
        }
        return apiSelected;
    }

    /**
     * Same host with every .api. occurrence replaced by .ext.; for example, a.api.b becomes
     * a.ext.b, and a host without .api. is returned unchanged.
     */
    private String getExtBaseUrl() {
        String apiSelected = PreferenceManager.getDefaultSharedPreferences(this).getString("developer_api_selected", null);
        if (apiSelected == null) {
            apiSelected = getString(R.string.urlAPIServer);
        }
        return apiSelected.replace(".api.", ".ext.");
    }

    private Response postToApi(String url, RequestBody parameters) throws IOException {
        String fullUrl = "http://" + getApiBaseUrl() + url;

        Log.d("InfoClient", "GTapiCall: " + fullUrl + " --- Body: " + parameters.toString());
        Request request = new Request.Builder()
                .url(fullUrl)
                .post(parameters)
                .build();
        return httpClient.newCall(request).execute();
    }

    /**
     * Like postToApi, but against the external host from getExtBaseUrl. It carries the comment,
     * profile and user-action calls.
     */
    private Response postToExtApi(String url, RequestBody parameters) throws IOException {
        String fullUrl = "http://" + getExtBaseUrl() + url;
        Request request = new Request.Builder()
                .url(fullUrl)
                .post(parameters)
                .build();
        return httpClient.newCall(request).execute();
    }

    /**
     * getCachePath has no trailing separator, so fileName is appended directly. The result of
     * delete is ignored, so a missing file is not an error.
     */
    private void deleteCacheFile(String fileName) {
        new File(getCachePath() + fileName).delete();
    }

    /**
     * LAST_UPDATE_POINTS is written by saveDataToDb once the points are stored. A non-2xx
     * response leaves the points and the stored date unchanged.
     */
    private void loadPoints(LoadListener listener) throws IOException, JSONException {
        // Section 1 gates both the request and the parse. When it is off nothing is fetched, and
        // points keeps its previous content.
        if (isSectionEnabled(1)) {
            // Runs before the request, so the cache entry is removed even when the request then
            // fails.
            deleteCacheFile(AppUtils.picFolder);

            FormBody.Builder bodyBuilder = new FormBody.Builder()
                    .add("app_token", getString(R.string.app_token))
                    .add("language", getLanguage());

            Response response = postToApi(getString(R.string.phpPoints), bodyBuilder.build());

            // Only a 2xx response is parsed. Otherwise pointsFetched stays false, which keeps
            // saveDataToDb from overwriting the stored points.
            if (response.isSuccessful()) {
                String responseText = response.body().string();
                parsePoints(listener, responseText);
                pointsFetched = true;
            }
            Log.i("loadTot", "Punts carregats: " + points.size());
        }
    }


    /**
     * Parses an object of the form points: {types: [...], elements: [...]}. Types are read when
     * section 1 or 2 is on, elements only for section 1. Each element needs its type already
     * parsed, so types must come first.
     */
    private void parsePoints(LoadListener listener, String jsonData) throws JSONException {
        JSONObject jsonValues = new JSONObject(jsonData);
        JSONObject pointValues = jsonValues.getJSONObject("points");
        JSONArray pointTypes, pointElements;
        // Replaced before the section checks, so with both sections off the result is an empty
        // type map.
        this.pointTypes = new HashMap<Integer, Category>();
        if (isSectionEnabled(2) || isSectionEnabled(1)) {
            long typesStartTime = System.currentTimeMillis();
            pointTypes = pointValues.getJSONArray("types");
            int totalPointCategories = pointTypes.length();
            for (int i = 0; i < totalPointCategories; i++) {
                try {
                    JSONObject value = pointTypes.getJSONObject(i);
                    Category typeValues = new Category(value, "punts");
                    // order records the position in the response array.
                    typeValues.order = i;
                    this.pointTypes.put(typeValues.id, typeValues);
                } catch (Exception e) {
                    Log.e("loadTot", "!" + e.getMessage());
                }
                // Maps progress into 40..49. With 5 types, i = 3 gives 3*10/5 + 40 = 46; integer
                // division keeps even the last item below 50.
                int percent = (i * 10 / totalPointCategories) + 40;
                listener.onProgress(percent);
            }
            Log.i("loadPoints", "Points Type parsed time:" + (System.currentTimeMillis() - typesStartTime));
            Log.i("loadPoints", "Points Type loaded: " + this.pointTypes.size());
        }

        if (isSectionEnabled(1)) {
            long pointsStartTime = System.currentTimeMillis();
            pointElements = pointValues.getJSONArray("elements");
            this.points = new HashMap<Integer, Point>();
            JSONObject point;
            int pointsIgnored = 0;
            int total = pointElements.length();
            for (int i = 0; i < total; i++) {
                point = pointElements.getJSONObject(i);
                try {
                    int category;
                    if (point.isNull("type")) {
                        // A point without a type goes under id 0. ensureDefaultPointType adds that
                        // category once, so the lookup below finds it.
                        ensureDefaultPointType();
                        category = 0;
                    } else {
                        category = point.getInt("type");
                    }

                    // A point whose type id is not among the parsed types is counted as ignored
                    // and dropped.
                    Category type = this.pointTypes.get(category);
                    if (type != null) {
                        Point element = new Point(point, type, this);
                        this.points.put(element.id, element);
                    } else {
                        pointsIgnored++;
                    }
                } catch (JSONException e) {
                    // A malformed element loses only that element, and the loop continues with the
                    // next one.
                    Log.e("loadTot", "!" + e.getMessage());
                }
            }
            Log.i("loadPoints", "Points parsed time:" + (System.currentTimeMillis() - pointsStartTime) + " -- Points ignored: " + pointsIgnored);
        }
    }


    /**
     * Only defers to the superclass. applyLocaleConfig calls it after updating the configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // The saved locale is applied before ServiceManager is created. Before a view is parsed,
        // defaultLanguage is still empty, so only saved preferences can set a locale here.
        super.onCreate();
        applySavedLocale();
        serviceManager = new ServiceManager(this);
    }

    /**
     * Records the locale in the public field and pushes it into the base context's configuration.
     */
    private void setLocale(Locale locale) {
        Configuration config = getBaseContext().getResources().getConfiguration();

        this.locale = locale;

        applyLocaleConfig(locale, config);
    }

    /**
     * Sets the JVM default locale as well as the resources configuration. getLanguage reads
     * Locale.getDefault, so both must be set together.
     */
    private void applyLocaleConfig(Locale locale, Configuration config) {
        Locale.setDefault(locale);

        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        onConfigurationChanged(config);
    }


    /**
     * Returns the live map rather than a copy, so callers that change selected or visible flags
     * change shared state; the other type getters below behave the same.
     */
    public HashMap<Integer, Category> getPointTypes() {
        return this.pointTypes;
    }


    public HashMap<Integer, Category> getWarningTypes() {
        return warningTypes;
    }

    public HashMap<Integer, Category> getRouteModalityTypes() {
        return modalityTypes;
    }

    public HashMap<Integer, Category> getRouteThemeTypes() {
        return themeTypes;
    }

    public HashMap<Integer, Category> getRouteDifficultyTypes() {
        return difficultyTypes;
    }

    public HashMap<Integer, Campaign> getCampaigns() {
        return campaigns;
    }


    public HashMap<Integer, SimpleRecord> getSeasons() {
        return seasons;
    }


    /**
     * Collects the tile sources into a new list sorted by TileSource's natural order. The list is
     * new, but its entries are the shared instances.
     */
    public List<TileSource> getTileLayers() {
        List<TileSource> ret = new ArrayList<TileSource>();

        for (String key : tileLayersByUrl.keySet()) {
            ret.add(tileLayersByUrl.get(key));
        }

        Collections.sort(ret);

        return ret;
    }


    /**
     * Looks the text up by the full language string, such as ca_ES, and returns null when that key
     * is absent.
     */
    public String getAboutText() {
        String res = null;
        if (aboutTexts != null && aboutTexts.has(getLanguage())) {
            try {
                res = aboutTexts.getString(getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Same lookup as getAboutText, keyed by the full language string, against help_files.
     */
    public String getHelpFile() {
        String res = null;
        if (helpFiles != null && helpFiles.has(getLanguage())) {
            try {
                res = helpFiles.getString(getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return res;
    }


    /**
     * Requires external storage, because getExternalCacheDir returns null when it is unavailable.
     */
    public String getCachePath() {
        return getExternalCacheDir().toString();
    }


    public String getClientCode() {
        return clientCode;
    }

    public JSONObject getBounds() {
        return bounds;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }


    /**
     * Reads bounds.southwest.lat. A missing key is printed and 0 is returned, which the other
     * three corner getters do as well.
     */
    public double getSouthwestLat() {
        double res = 0;
        try {
            res = bounds.getJSONObject("southwest").getDouble("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    public double getSouthwestLng() {
        double res = 0;
        try {
            res = bounds.getJSONObject("southwest").getDouble("lng");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    public double getNortheastLat() {
        double res = 0;
        try {
            res = bounds.getJSONObject("northeast").getDouble("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    public double getNortheastLng() {
        double res = 0;
        try {
            res = bounds.getJSONObject("northeast").getDouble("lng");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }


    /**
     * Cancels the three tasks and clears the session fields, the type maps and the item maps, so
     * the next login starts empty. Routes, campaigns, seasons, sector types and categories are not
     * cleared here; clearMaps handles those.
     */
    public void resetSession() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (userProfileTask != null) {
            userProfileTask.cancel(true);
        }

        if (postLoginTask != null) {
            postLoginTask.cancel(true);
        }

        // Back to idle, so runWhenReady runs new actions at once.
        loadState = 0;
        clientCode = "";
        clientName = "";
        currentUrlName = "";
        mode = "";
        bounds = new JSONObject();
        modalityTypes = new HashMap<Integer, Category>();
        themeTypes = new HashMap<Integer, Category>();
        difficultyTypes = new HashMap<Integer, Category>();
        warningTypes = new HashMap<Integer, Category>();
        discountTypes = new HashMap<Integer, Category>();
        pointTypes = new HashMap<Integer, Category>();

        routeLines = new HashMap<Integer, MapItem>();
        points = new HashMap<Integer, Point>();
        campaignPoints = new HashMap<Integer, Point>();
        pointGroups = new HashMap<Integer, LocationItem>();

        editorialsByUrl = new HashMap<String, FilterOption>();
        tileLayersByUrl = new HashMap<String, TileSource>();

        resetUpdateFlags();
    }

    private void resetUpdateFlags() {
        dataNeedsRefresh = false;
        pointsNeedReload = false;
    }

    /**
     * Each has* check opens the database under dbLock and answers from it. The load paths use them
     * to force a fetch when nothing is stored yet.
     */
    private boolean hasSavedRoutes() {
        boolean hasRoutes = false;
        synchronized (this.dbLock) {
            database.open();
            hasRoutes = database.hasRoutes();
            database.doNothing();
        }
        return hasRoutes;
    }

    public boolean hasSavedRouteNodes() {
        boolean hasRouteNodes = false;
        synchronized (this.dbLock) {
            database.open();
            hasRouteNodes = database.hasRouteNodes();
            database.doNothing();
        }
        return hasRouteNodes;
    }

    private boolean hasSavedPoints() {
        boolean hasPoints = false;
        synchronized (this.dbLock) {
            database.open();
            hasPoints = database.hasPoints();
            database.doNothing();
        }
        return hasPoints;
    }


    // True when the locally stored points are newer than the server's last points update
    private boolean isPointsStale() {
        // Stays false when either stamp is missing, for example before the first save or before a
        // view is parsed, and the caller then fetches from the network.
        boolean needsUpdate = false;
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String lastUpdate = pref.getString("LAST_UPDATE_POINTS", null);
        if (lastUpdate != null) {
            try {
                if (pointsLastUpdate != null) {
                    // Strictly later only, so equal stamps give false.
                    if (dateFormat.parse(lastUpdate).after(dateFormat.parse(pointsLastUpdate))) {
                        needsUpdate = true;
                    }
                }
            } catch (ParseException e) {
                // An unparsable stamp is printed, and the result stays false.
                e.printStackTrace();
            }
        }

        return needsUpdate;
    }

    // True when the locally stored routes are newer than the server's last routes update
    private boolean isRoutesStale() {
        boolean needsUpdate = false;
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String lastUpdate = pref.getString("LAST_UPDATE_ROUTES", null);
        // Both stamps must exist; otherwise the result is false, which makes the caller fetch.
        if (lastUpdate != null && routesLastUpdate != null) {
            try {
                if (dateFormat.parse(lastUpdate).after(dateFormat.parse(routesLastUpdate))) {
                    needsUpdate = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return needsUpdate;
    }

    /**
     * The resources configuration locale, which applyLocaleConfig sets.
     */
    public Locale getCurrentLocale() {
        return getResources().getConfiguration().locale;
    }

    public String getSavedLanguageLocale() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("language_locale", null);
    }

    /**
     * Chooses the locale from the language_locale and country_locale preferences, falling back to
     * a five-character defaultLanguage. Example: with no preferences and defaultLanguage ca_ES,
     * the language is ca and the country ES. A language preference without a country gives a
     * language-only Locale.
     */
    public void applySavedLocale() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = pref.getString("language_locale", null);
        String country = pref.getString("country_locale", null);
        String def = getDefaultLanguage();
        if (lang == null || country == null) {
            // Only the xx_YY shape is split. Any other default is ignored, and no locale is forced
            // from it.
            if (def != null && !def.equals("") && def.length() == 5) {
                lang = def.substring(0, 2);
                country = def.substring(3, 5);
                Log.d("InfoClient", "No preference locale was set, using default.");
            }
        }
        // With neither a preference nor a usable default, nothing changes and locale keeps its
        // previous value.
        if (lang != null) {
            if (country != null) {
                Log.d("InfoClient", "Forcing Language: " + lang + " " + country);
                locale = new Locale(lang, country);
            } else {
                Log.d("InfoClient", "Forcing Language: " + lang);
                locale = new Locale(lang);
            }
            setLocale(locale);
        }
    }

    /**
     * First two characters of getLanguage, so ca_ES gives ca. A language string shorter than two
     * characters throws.
     */
    public String getLanguageCode() {
        return getLanguage().substring(0, 2);
    }


    /**
     * Scans every loaded point and counts those whose shop type id equals the category id.
     */
    public int countPointsOfType(Category type) {
        int total = 0;
        for (Point p : getPoints().values()) {
            if (p.shop.id == type.id) {
                total++;
            }
        }
        return total;
    }


    /**
     * Rebuilds the filter list from initFilters on each call and returns the first group with a
     * matching id, or null.
     */
    public FilterGroup getFilterById(int filterId) {
        List<FilterGroup> filters = null;
        FilterGroup res = null;

        try {
            filters = parseInitFilters();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (FilterGroup fi : filters) {
            if (fi.id.intValue() == filterId) {
                return fi;
            }
        }

        return res;
    }


    /**
     * Registers the account through the signed API. It returns null on success, the first server
     * error text, a resource message when the call gives no body, or Error on a JSON or I/O
     * failure.
     */
    public String registerConsumer(String account, HashMap<String, String> fields) {
        JSONObject consumerData = new JSONObject();
        String errors = null;
        String gtRequestBody;

        try {
            consumerData.put("language_code", getLanguage());
            consumerData.put("device", JsonHistoryManager.buildDeviceId(this));
            consumerData.put("email", account);
            consumerData.put("fields_values", new JSONObject(fields));
            gtRequestBody = consumerData.toString();

            // The field values are stored in two preferences before the request, so they persist
            // even when registration fails.
            saveRegisterFields(new JSONObject(fields).toString());

            SharedPreferences pref = getSharedPreferences("INFO_CLIENT_REGISTERED_CONSUMER", MODE_PRIVATE);
            pref.edit().putString("INFO_CLIENT_REGISTERED_CONSUMER", gtRequestBody).apply();

            // Blocks on the network, so callers must be off the main thread.
            String response = postSignedRequest("register_consumer", gtRequestBody);

            if (response != null) {
                JSONObject gtResponse = new JSONObject(response);
                // Only the first error is returned. A response without a register_consumer object
                // throws JSONException, which ends as Error.
                if (gtResponse.getJSONObject("register_consumer").has("register_consumer_errors")) {
                    errors = gtResponse.getJSONObject("register_consumer").getJSONArray("register_consumer_errors").getString(0);
                }
            } else {
                errors = getString(R.string.geoinstore_register_dialog_error_call);
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            errors = "Error";
        }

        return errors;
    }


    /**
     * Fetches one element's comments from the external API, sending the element as id_old plus
     * type. A non-2xx or empty response gives an empty list.
     */
    public List<Comment> fetchElementComments(int itemId, int itemType) throws IOException, JSONException {
        List<Comment> result = new ArrayList<Comment>();
        FormBody params = new FormBody.Builder()
                .add("app_token", getString(R.string.app_token))
                .add("id_old", String.valueOf(itemId))
                .add("type", String.valueOf(itemType))
                .build();

        Response response = postToExtApi(getString(R.string.get_element_comments), params);

        if (response.isSuccessful()) {
            String responseString = response.body().string();
            if (responseString != null && (!responseString.equals(""))) {
                JSONArray commentsJson = new JSONArray(responseString);

                JSONObject commentJson;
                int nComments = commentsJson.length();
                for (int i = 0; i < nComments; i++) {
                    commentJson = commentsJson.getJSONObject(i);
                    Comment comment = new Comment();
                    comment.text = commentJson.optString("comment");
                    // optDouble yields NaN when rating is missing.
                    comment.rating = commentJson.optDouble("rating");
                    String updatedText = commentJson.optString("updated_at");
                    // optString gives an empty string for a missing key, in which case the date
                    // stays unset.
                    if (updatedText != null && !updatedText.equals("")) {
                        comment.date = AppUtils.parseDateTime(updatedText);
                    }

                    result.add(comment);
                }
            }
        }

        return result;
    }

    /**
     * Loads the stored profile when none is in memory, records the click once per id, flags the
     * loaded item and persists the whole profile.
     */
    public void addUserPreference(int itemId, AppUtils.MapFeature type) {
        if (userProfile == null) {
            try {
                loadUserProfileLocal();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch (type) {
            case punts:
                // The contains check keeps the id list free of duplicates.
                if (!userProfile.clickedPointIds.contains(itemId)) {
                    userProfile.clickedPointIds.add(itemId);
                }

                Point point = getPoints().get(itemId);
                if (point != null) {
                    point.clicked = true;
                }
                break;

            case rutas:
                if (!userProfile.clickedRouteIds.contains(itemId)) {
                    userProfile.clickedRouteIds.add(itemId);
                }

                MapItem route = getRouteLines().get(itemId);
                if (route != null) {
                    route.clicked = true;
                }
                break;

            default:
                break;
        }
        saveUserProfile(userProfile);
    }

    /**
     * Starts only a PENDING task; a RUNNING or FINISHED one is ignored, because an AsyncTask can
     * be executed only once. executeOnExecutor with THREAD_POOL_EXECUTOR lets tasks run alongside
     * each other instead of queuing on the serial default.
     */
    public void executeTask(AsyncTask task) {
        if (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.FINISHED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Stores the enum ordinal, so reordering SortMode changes what getSortMethod returns. commit
     * writes synchronously.
     */
    public void saveSortMethod(AppUtils.SortMode sortMethod) {
        SharedPreferences prefs = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        prefs.edit().putInt("CURRENT_SORT_METHOD", sortMethod.ordinal()).commit();
        resetUpdateFlags();
    }


    /**
     * Records an action in three places: the database on a new thread, the in-memory item flags on
     * the calling thread, and statistics and history for points. The database thread and the flag
     * updates are not ordered against each other.
     */
    public void saveUserAction(final UserAction fav) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String account = getUserAccount();
                    synchronized (dbLock) {
                        database.open();
                        database.saveUserAction(fav, account);
                        database.doNothing();
                    }
                } catch (IllegalArgumentException e) {
                    // Actions are not stored when no account is available
                }
            }
        })).start();

        GeoinstoreStatistics gtStats = new GeoinstoreStatistics(getApplicationContext());
        ProfileHistoryManager historyManager = new ProfileHistoryManager(getApplicationContext());

        // type and action are ordinals into MapFeature and ItemInteraction, so
        // reordering those enums changes the meaning of stored requests.
        AppUtils.MapFeature section = AppUtils.MapFeature.values()[fav.type];
        Point point;
        Route route;

        switch (section) {
            case rutas:
                route = getRoutes().get(fav.idOld);
                if (route != null) {
                    switch (AppUtils.ItemInteraction.values()[fav.action]) {
                        case favorite_item:
                            // Exactly 1.0 sets the flag; any other value, such as 0 or 0.5, clears
                            // it.
                            if (fav.value.floatValue() == 1.0F) {
                                route.favorite = true;
                            } else {
                                route.favorite = false;
                            }
                            break;
                        case clicked_item:
                            if (fav.value.floatValue() == 1.0F) {
                                route.clicked = true;
                            } else {
                                route.clicked = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case punts:
                point = getPoints().get(fav.idOld);

                if (point != null) {
                    switch (AppUtils.ItemInteraction.values()[fav.action]) {
                        case favorite_item:
                            if (fav.value.floatValue() == 1.0F) {
                                point.favorite = true;
                                // Statistics get +1 or -1 for the point's favourite count, but
                                // only adding a favourite also records the zone in the history.
                                gtStats.trackShopFavorite(point.getId(), 1, new Date());
                                historyManager.addFavorite(point.getZone());
                            } else {
                                point.favorite = false;
                                gtStats.trackShopFavorite(point.getId(), -1, new Date());
                            }

                            break;
                        case clicked_item:
                            if (fav.value.floatValue() == 1.0F) {
                                point.clicked = true;
                                // Only a click with value 1.0 reaches statistics and history;
                                // clearing the click touches neither.
                                gtStats.trackShopView(point.getId(), new Date());
                                historyManager.addView(point.getZone());
                            } else {
                                point.clicked = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

    }


    /**
     * Stored only when an account exists, under the account's profile row, which is written
     * first. The upload is attempted right away and its failure is ignored, so the comment stays
     * queued for the next upload.
     */
    public void saveComment(final UserComment comment) {
        try {
            String account = getUserAccount();
            if (account != null) {
                synchronized (dbLock) {
                    database.open();
                    database.saveUserProfile(getUserProfile(), account, false);
                    database.saveUserComment(comment, account);
                    database.doNothing();
                }

                try {
                    uploadUserComments();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IllegalArgumentException e) {
            // Comment is not stored when no account is available
        }
    }

    /**
     * Serializes the profile as a user_profile object and commits it synchronously under
     * USER_PROFILE_LOCAL, the key loadUserProfileLocal reads. Null fields are omitted. The profile
     * becomes the in-memory one before serialization, so a JSON failure still leaves it in memory.
     */
    public void saveUserProfile(UserProfile profile) {
        try {
            userProfile = profile;
            JSONObject profileContainer = new JSONObject();
            JSONObject values = new JSONObject();
            if (profile.age != null) {
                values.put("age", profile.age);
            }
            if (profile.travelGroup != null) {
                values.put("travel_group", profile.travelGroup);
            }
            if (profile.travelBudget != null) {
                values.put("travel_budget", profile.travelBudget);
            }

            if (profile.withChildren != null) {
                values.put("with_children", profile.withChildren);
            }

            // ratiosById becomes an array of id and value objects: a map of 3 to 0.5 is written as
            // [{id:3,value:0.5}], the shape parseUserProfileLocal reads back into ratiosById.
            if (profile.ratiosById != null) {
                JSONArray category;
                JSONObject single;
                category = new JSONArray();
                Set<Integer> keys = profile.ratiosById.keySet();
                Double d;
                for (Integer key : keys) {
                    d = profile.ratiosById.get(key);
                    single = new JSONObject();
                    single.put("id", key);
                    single.put("value", d);
                    category.put(single);
                }

                values.put("categories", category);
            }

            if (profile.favoritePointIds != null) {
                JSONArray favorites = new JSONArray();
                for (int id : profile.favoritePointIds) {
                    favorites.put(id);
                }
                values.put("favorite_points", favorites);
            }

            if (profile.favoriteRouteIds != null) {
                JSONArray favorites = new JSONArray();
                for (int id : profile.favoriteRouteIds) {
                    favorites.put(id);
                }
                values.put("favorite_lines", favorites);
            }

            if (profile.clickedPointIds != null) {
                JSONArray clickedPoints = new JSONArray();
                for (int id : profile.clickedPointIds) {
                    clickedPoints.put(id);
                }
                values.put("clicked_points", clickedPoints);
            }

            if (profile.clickedRouteIds != null) {
                JSONArray clickedRoutes = new JSONArray();
                for (int id : profile.clickedRouteIds) {
                    clickedRoutes.put(id);
                }
                values.put("clicked_lines", clickedRoutes);
            }

            SharedPreferences pref;
            // active is written unconditionally, so a profile saved here does not fall back to the
            // parser's true default.
            values.put("notifications_active", profile.active);
            profileContainer.put("user_profile", values);
            pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
            pref.edit().putString("USER_PROFILE_LOCAL", profileContainer.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRegistrationTimer(ElapsedTimer timer) {
        this.registrationTimer = timer;
    }

    /**
     * Returns the registration fields cached under INFO_CLIENT_REGISTER_FIELDS when present,
     * otherwise requests consumer_fields and caches the response. The listener runs on the main
     * thread and gets null when the call fails.
     */
    public void fetchConsumerFields(final ConsumerFieldsListener listener) {
        consumerFieldsTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String consumerFields = null;
                // An empty string means nothing is cached, because getRegisterFields defaults to
                // it.
                if (!getRegisterFields().equals("")) {
                    consumerFields = getRegisterFields();
                } else {
                    JSONObject gtRequestBody = new JSONObject();

                    try {
                        gtRequestBody.put("language_code", getLanguage());
                        String gtResponse = postSignedRequest("consumer_fields", gtRequestBody.toString());

                        if (gtResponse != null) {
                            consumerFields = gtResponse;
                            SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
                            pref.edit().putString("INFO_CLIENT_REGISTER_FIELDS", consumerFields).apply();
                        }

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
                return consumerFields;
            }

            @Override
            protected void onPostExecute(String consumerFields) {
                consumerFieldsTask = null;
                if (listener != null) {
                    listener.onResult(consumerFields);
                }
            }

        };
        // execute() queues on AsyncTask's serial executor on API 11 and later, unlike executeTask.
        consumerFieldsTask.execute();
    }

    /**
     * Starts the full data load: the task below fetches or reads each enabled feature in a fixed
     * order, reports progress from 25 to 100, and then starts startPostLoginTask. Without a parsed
     * view, every feature and section check is false, and only the isGeoinstore and passport steps
     * do work.
     */
    public void loadInitialData(final LoadListener listener) {

        // Marks the chain as loading, so runWhenReady queues actions until runPendingActions ends
        // it.
        loadState = 3;
        // Reset, so this run's save step writes only what this run fetched.
        pointsFetched = false;
        routesFetched = false;

        youtubeType = new Category(0, "Youtube", ContextCompat.getDrawable(this, R.drawable.youtube));
        youtubeType.selected = false;

        panoramioType = new Category(0, "Panoramio", ContextCompat.getDrawable(this, R.drawable.panoramio));
        panoramioType.selected = false;

        listener.onProgress(25);

        loadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Callbacks from doInBackground arrive on the worker thread, not the main thread.
                try {
                    if (isFeatureEnabled("restrictions")) {
                        if (AppUtils.isNetworkAvailable(InfoClient.this) && !offlineMode) {
                            // fetchRestrictions sets loginRestriction, which
                            // performLoginRestriction reads next, so the two calls cannot be
                            // swapped.
                            fetchRestrictions();
                            performLoginRestriction();
                        } else {
                            // Offline, the stored restriction response replaces the fetch, and the
                            // stored login response or the owned subscriptions replace the login
                            // call.
                            loadRestrictionsFromDb();
                            handleLoginMethod();
                        }
                    }

                    listener.onProgress(30);

                    if (isFeatureEnabled("tile_layers")) {
                        if (AppUtils.isNetworkAvailable(InfoClient.this) && !offlineMode) {
                            fetchTileLayers();
                        } else {
                            loadTileLayersFromDb();
                        }
                    }

                    listener.onProgress(33);

                    if (isFeatureEnabled("subscription_maps")) {
                        if (AppUtils.isNetworkAvailable(InfoClient.this) && !offlineMode) {
                            // Editorials must be parsed before subscriptions, because subscribed
                            // and outdated maps are looked up among the editorial maps by token.
                            fetchSubscriptionMaps();
                            List<String> accounts = AppUtils.getEmailAccounts(InfoClient.this);
                            loadUserSubscriptions(accounts);
                        } else {
                            loadEditorials();
                            loadSubscribedMaps();
                        }

                        // Runs online and offline whenever subscription maps are enabled.
                        createNoMediaFile();
                    }

                    listener.onProgress(40);

                    if (isSectionEnabled(1)) {
                        // Fetched when online and either isPointsStale is false or no points are
                        // stored; otherwise the database copy is used. Example: with a stored
                        // stamp later than the view's points stamp and saved points present, the
                        // database is read.
                        if (AppUtils.isNetworkAvailable(InfoClient.this) && !offlineMode
                                && (!isPointsStale() || !hasSavedPoints())) {
                            loadPoints(listener);
                        } else {
                            loadDatabasePoints();
                        }
                    }

                    listener.onProgress(50);

                    if (isSectionEnabled(3)) {
                        // Same rule for routes, using LAST_UPDATE_ROUTES and the view's routes
                        // stamp.
                        if (AppUtils.isNetworkAvailable(InfoClient.this) && !offlineMode
                                && (!isRoutesStale() || !hasSavedRoutes())) {
                            loadRoutes(listener);
                        } else {
                            loadRoutesFromDb(listener);
                        }
                    }

                    // Runs after points and routes, from whichever source they came, and before
                    // profile parsing flags entries of routeLines.
                    fillRouteLines();

                    listener.onProgress(80);

                    // When online, each signed fetch except registerDevice falls back to its
                    // cached preference copy when the call returns no body. When offline, only the
                    // caches are read.
                    if (isGeoinstore()) {
                        if (AppUtils.isNetworkAvailable(InfoClient.this) && !offlineMode) {
                            // registerDevice may restore a saved account, which the profile steps
                            // further down read.
                            registerDevice();
                            fetchBounds();
                            fetchCategories();
                            fetchSeasonsAndSectors();
                            // Campaigns load here, before loadBeaconCampaigns resolves shop ids
                            // through them.
                            fetchCampaigns();
                        } else {
                            loadCachedBounds();
                            loadCachedCategories();
                            loadCachedSeasons();
                            loadCachedSectors();
                            loadCachedCampaigns();
                        }
                    }

                    listener.onProgress(90);

                    if (isRecommenderOn() && !useLocalUserProfile
                            && AppUtils.isNetworkAvailable(InfoClient.this) && !offlineMode) {
                        // Local actions and comments are sent before the remote profile is read.
                        uploadUserActions();
                        uploadUserComments();
                        fetchUserProfile();
                    }

                    // && binds tighter than ||, so the local profile loads when the recommender is
                    // on with a local profile, or whenever beacons are on.
                    if (isRecommenderOn() && useLocalUserProfile || isBeaconsEnabled()) {
                        loadUserProfileLocal();
                    }

                    if (isBeaconsEnabled()) {
                        loadBeaconCampaigns();
                    }

                    // Passport dates are restored last, after points and routeLines exist.
                    restorePassportDates(SectionType.punts.name());
                    restorePassportDates(SectionType.rutas.name());


                    listener.onProgress(100);
                    listener.onFinished();
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure is only printed; the listener gets neither onError nor
                    // onFinished.
                    e.printStackTrace();
                } catch (JSONException | IOException e) {
                    Log.e("InfoClient", "!" + e.getMessage());
                    // Marks the error, but onPostExecute still runs and the save and route-node
                    // chain continues, and that chain later sets loadState to 1.
                    loadState = 2;
                    listener.onError(e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, and only when the task was not cancelled;
                // cancelling it through resetSession or cancelTasks stops the chain here.
                loadTask = null;

                // Starts the location service and, on isGeoinstore builds, updates and the
                // statistics sync, after every load that was not cancelled.
                reinitBeacons();
                startPostLoginTask(new NoOpLoadListener());
            }
        };

        loadTask.execute();
    }

    /**
     * Posts a comment on a new thread and reports through mHandler. arg1 is 100 when the first
     * response line is a positive integer and -1 otherwise. Unlike postToApi, the URL uses the
     * urlAPIServer resource and ignores the developer override.
     */
    public void addComment(final Comments.CommentData cin, final Handler mHandler) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Message mess = new Message();
                mess.arg1 = -1;
                String response;
                String request = "http://" +
                        getString(R.string.urlAPIServer) +
                        getString(R.string.phpComments);
                // The element id, type and client code travel in the query string, while author,
                // email and text are form fields.
                request = request +
                        "?id=" + cin.itemId +
                        "&type=" + cin.type +
                        "&client=" + getClientCode();
                try {
                    FormBody.Builder params = new FormBody.Builder()
                            .add("author", cin.author)
                            .add("email", cin.email)
                            .add("text", cin.body);

                    Request call = new Request.Builder()
                            .url(request)
                            .post(params.build())
                            .build();

                    Response resposta = httpClient.newCall(call).execute();
                    Log.i("addComment", "Resposta rebuda");

                    if (resposta.isSuccessful()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(resposta.body().byteStream()));
                        response = r.readLine();
                        if (response != null) {
                            Log.i("addComment", response);
                            try {
                                // Example: a first line of 17 gives 100, and 0 gives -1. Text such
                                // as an error page lands in the catch, where the remaining lines
                                // are logged.
                                if (Integer.parseInt(response) > 0) {
                                    mess.arg1 = 100;
                                } else {
                                    mess.arg1 = -1;
                                }
                            } catch (Exception e) {
                                Log.e("addComment", "Resposta no-numerica");
                                while (response != null) {
                                    Log.e("addComment", response);
                                    response = r.readLine();
                                }
                                mess.arg1 = -1;
                            }
                        } else {
                            Log.e("addComment", "Resposta buida");
                        }
                    } else {
                        Log.e("Resposta_Error", "" + resposta.message());
                    }
                    resposta.close();
                } catch (ClientProtocolException e) {
                } catch (IOException e2) {
                    Log.e("addComment", "IOException");
                }
                // Sent after the try, so I/O failures still produce a message with arg1 -1.
                mHandler.sendMessage(mess);
            }
        })).start();
    }

    /**
     * section must be route, point or campaigns; any other value changes nothing.
     */
    public void setItemsHighlight(Boolean isHighlighted, String section) {
        if (section.equals("route") && getRoutes() != null) {
            for (Route value : getRoutes().values()) {
                value.highlighted = isHighlighted;
            }
        } else if (section.equals("point") && getPoints() != null) {
            for (Point value : getPoints().values()) {
                value.highlighted = isHighlighted;
            }
        } else if (section.equals("campaigns") && getCampaignPoints() != null) {
            for (Point value : getCampaignPoints().values()) {
                value.highlighted = isHighlighted;
            }
        }
    }

    public ArrayList<Runnable> getPendingTasks() {
        return pendingActions;
    }

    /**
     * Runs r at once unless the load chain is in progress (loadState 3), in which case r waits for
     * runPendingActions. Either way it runs on whichever thread executes it, not necessarily the
     * caller's.
     */
    public void runWhenReady(Runnable r) {
        if (loadState != 3) {
            r.run();
        } else {
            pendingActions.add(r);
        }
    }

    private void runPendingActions() {
        // Ready is set before the queued actions run, so anything they pass to runWhenReady runs
        // immediately instead of being added to the list during iteration.
        loadState = 1;
        if (pendingActions.size() > 0) {
            for (Runnable runnable : pendingActions) {
                runnable.run();
            }
            pendingActions.clear();
        }
    }


    /**
     * Downloads into the cache directory, passing FileDownloader basic credentials built from two
     * string resources.
     */
    public void downloadFile(String url, String folder, String fileName, boolean forceDownload) {
        String mCredentials = Credentials.basic(getString(R.string.preprod_http_username), getString(R.string.preprod_http_password));
        FileDownloader downloader = new FileDownloader(getCachePath());
        downloader.downloadFile(url, folder, fileName, forceDownload, mCredentials);
    }



    /**
     * A bad entry is logged and skipped. campaigns is not cleared here, so entries merge by id
     * with earlier loads.
     */
    public void parseCampaignArray(JSONArray campaignValues) {
        JSONObject value;
        int campaignCount = campaignValues.length();
        for (int i = 0; i < campaignCount; i++) {
            try {
                value = campaignValues.getJSONObject(i);
                parseCampaign(value);
            } catch (Exception e) {
                Log.e("loadTot", "!" + e.getMessage());
            }
        }
    }

    public void parseCampaign(JSONObject value) {
        Campaign campaign = new Campaign(value);
        campaigns.put(campaign.id, campaign);
    }


    /**
     * Stored in the default preferences that isNotificationsPreferenceOn reads.
     */
    public void setNotificationsPreference(boolean active) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(AppUtils.notificationsActiveKey, active);
        editor.apply();
    }

    /**
     * Sets both flags on every category of the section: route covers the modality, theme and
     * difficulty maps, while point and warning cover their own maps.
     */
    public void setTypesVisibility(boolean selected, boolean visible, String section) {
        if (section.equals("route")) {
            Set<Integer> keys1 = getRouteModalityTypes().keySet();
            for (int key : keys1) {
                Category type = getRouteModalityTypes().get(key);
                type.selected = selected;
                type.visible = visible;
            }
            Set<Integer> keys2 = getRouteThemeTypes().keySet();
            for (int key : keys2) {
                Category type = getRouteThemeTypes().get(key);
                type.selected = selected;
                type.visible = visible;
            }

            Set<Integer> keys3 = getRouteDifficultyTypes().keySet();
            for (int key : keys3) {
                Category type = getRouteDifficultyTypes().get(key);
                type.selected = selected;
                type.visible = visible;
            }
        } else if (section.equals("point")) {
            Set<Integer> keys = getPointTypes().keySet();
            for (int key : keys) {
                Category type = getPointTypes().get(key);
                type.selected = selected;
                type.visible = visible;
            }
        } else if (section.equals("warning")) {
            Set<Integer> keys = getWarningTypes().keySet();
            for (int key : keys) {
                Category type = getWarningTypes().get(key);
                type.selected = selected;
                type.visible = visible;
            }

        }
    }

    // True when the locally stored route nodes are newer than the server's last routes update
    public boolean isRoutesNodesStale() {
        // Reads LAST_UPDATE_ROUTE_NODES, which saveRouteNodesToDb writes. A missing stamp on
        // either side gives false, which makes loadRoutesNodesIfNeeded fetch.
        boolean needsUpdate = false;
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String lastUpdate = pref.getString("LAST_UPDATE_ROUTE_NODES", null);
        if (lastUpdate != null && routesLastUpdate != null) {
            try {
                needsUpdate = dateFormat.parse(lastUpdate).after(dateFormat.parse(routesLastUpdate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return needsUpdate;
    }

    /**
     * The first feature entry whose target matches decides, choosing registered or unregistered
     * access by isSubscriptor; a missing access key reads as false. An entry that throws
     * JSONException is skipped.
     */
    public boolean hasAccess(AppUtils.StartupAction target) {
        if (restrictionFeatures != null) {
            for (int i = 0; i < restrictionFeatures.length(); i++) {
                try {
                    JSONObject restricStartup = restrictionFeatures.getJSONObject(i);
                    // valueOf requires target to name a StartupAction constant exactly.
                    AppUtils.StartupAction targetName = AppUtils.StartupAction.valueOf(restricStartup.getString("target"));
                    if (targetName.equals(target)) {
                        if (isSubscriptor()) {
                            return restricStartup.getJSONObject("registered").optBoolean("access");
                        } else {
                            return restricStartup.getJSONObject("unregistered").optBoolean("access");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Without a matching restriction the feature is accessible
        return true;
    }

    /**
     * Compares the map's updated stamp with the one stored in the folder's params file. A map
     * without a server stamp counts as up to date. A missing params file, an empty stored stamp,
     * or a server stamp strictly later than the stored one counts as outdated.
     */
    public boolean isMapUpToDate(MapInfo mapInfo) {
        boolean needsUpdate;
        String mapFolder;
        if (mapInfo.updated != null && !mapInfo.updated.equals("")) {
            // Starts as needing an update, so any read or parse failure below reports the map as
            // not up to date.
            needsUpdate = true;
            try {
                mapFolder = getMapFolder(mapInfo);
                File paramFile = new File(mapFolder + paramsFileName);
                if (paramFile.exists()) {
                    FileInputStream fis = new FileInputStream(paramFile);
                    String jsonString = AppUtils.readStream(fis);
                    fis.close();

                    JSONObject jsonObject;
                    jsonObject = new JSONObject(jsonString);
                    String offlineDate = jsonObject.optString("updated", "");

                    needsUpdate = offlineDate == null || offlineDate.equals("")
                            || dateFormat.parse(mapInfo.updated).after(dateFormat.parse(offlineDate));
                } else {
                    needsUpdate = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            needsUpdate = false;
        }

        return !needsUpdate;
    }

    /**
     * discounts depends on loaded campaign points rather than on config; calendar and campaigns
     * give false.
     */
    public boolean isAvailable(SectionType type, String feature) {
        boolean ret = false;
        switch (type) {
            case punts:
                ret = pointsConfig.optBoolean(feature);
                break;
            case rutas:
                ret = routesConfig.optBoolean(feature);
                break;
            case warnings:
                ret = warningsConfig.optBoolean(feature);
                break;
            case discounts:
                if (campaignPoints != null && campaignPoints.size() > 0) {
                    ret = true;
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Only a String value counts as present; a Boolean, even true, counts as absent.
     */
    public boolean hasFeature(String featureName) {
        boolean res = false;
        if (ownButtons != null) {
            if (ownButtons.has(featureName)) {
                try {
                    Object object = ownButtons.get(featureName);
                    if (object instanceof Boolean) {
                        res = false;
                    } else if (object instanceof String) {
                        res = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Offline login that parses the view saved by an earlier saveDataToDb. It returns the view's
     * error messages when present; otherwise one Message with arg1 2 when a stored view was found
     * and 1 when none was stored.
     */
    public Message[] loadView(String urlName, String mode) {
        Message[] infos;
        boolean success = false;
        try {
            String viewJson;
            synchronized (dbLock) {
                database.open();
                viewJson = database.loadGeneric(TourDatabase.ContentKey.view);
                database.doNothing();
            }

            if (viewJson != null) {
                // Set before parsing, so arg1 reflects whether a stored view exists; an exception
                // while parsing is printed and still returns 2.
                success = true;
                infos = parseViewConfig(viewJson);
                if (infos != null) {
                    return infos;
                }
                if (urlName == null || urlName.equals("")) {
                    // An empty urlName falls back to the url_name of the parsed view.
                    urlName = this.urlName;
                }

                this.currentUrlName = urlName;
                this.mode = mode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        infos = new Message[1];
        infos[0] = new Message();
        if (success) {
            infos[0].arg1 = 2;
        } else {
            infos[0].arg1 = 1;
        }
        return infos;
    }


    /**
     * Posts the device accounts and keeps the raw body for saveDataToDb. It returns server error
     * messages or null. Subscribed maps are flagged before outdated ones, and both lookups need
     * the editorials already parsed.
     */
    public Message[] loadUserSubscriptions(List<String> accounts) throws IOException, JSONException {
        FormBody.Builder body = new FormBody.Builder()
                .add("app_token", getString(R.string.app_token))
                .add("account", AppUtils.join(accounts, ","));
        Response response = postToApi(getString(R.string.phpAndroidUserSubscriptionMap), body.build());

        if (response.isSuccessful()) {
            InputStream inputStream = response.body().byteStream();
            subscriptionMapsJson = AppUtils.readStream(inputStream);
            inputStream.close();

            JSONObject subMapsResponse = new JSONObject(subscriptionMapsJson);
            Message[] infos = buildErrorMessages(subMapsResponse);
            if (infos != null) {
                return infos;
            }

            if (!subMapsResponse.has("subscriptor")) {
                return null;
            }

            JSONObject subscriptor = subMapsResponse.getJSONObject("subscriptor");
            parseSubscribedMaps(subscriptor);

            parseOutdatedMaps(subscriptor);
        }

        return null;
    }


    /**
     * Codes and names share indices with allowed_languages. A parse failure leaves the later slots
     * null.
     */
    public String[] getLanguageCodes() {
        String[] res = new String[allowedLanguages.length()];
        try {
            for (int i = 0; i < allowedLanguages.length(); i++) {
                res[i] = allowedLanguages.getJSONObject(i).getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    public String[] getLanguageNames() {
        String[] res = new String[allowedLanguages.length()];
        try {
            for (int i = 0; i < allowedLanguages.length(); i++) {
                res[i] = allowedLanguages.getJSONObject(i).getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    public ArrayList<Integer> getSelectedPointTypes() {
        HashMap<Integer, Category> types = getPointTypes();
        ArrayList<Integer> selectedTypes = new ArrayList<Integer>();
        for (Category type : types.values()) {
            if (type.selected) {
                selectedTypes.add(type.id);
            }
        }

        return selectedTypes;
    }

    /**
     * Returns the id list that PointListProvider builds for this context.
     */
    public ArrayList<Integer> getFilteredIds() {
        PointListProvider l = new PointListProvider(this);
        return l.getShopIds();
    }

    /**
     * Collects the modality categories of the routes PolylineListLoader returns. An id missing
     * from the modality map is stored with a null value.
     */
    public HashMap<Integer, Category> getRouteModalityTypesInUse() {
        PolylineListLoader loader = new PolylineListLoader(this);
        ArrayList<Route> listedRoutes = new ArrayList<Route>(loader.getElements().values());

        HashMap<Integer, Category> types = new HashMap<Integer, Category>();
        for (Route route : listedRoutes) {
            for (int typeId : route.getTypes()) {
                if (!types.containsKey(typeId)) {
                    types.put(typeId, getRouteModalityTypes().get(typeId));
                }
            }
        }

        return types;
    }

    /**
     * Same collection for themes; a theme id missing from themeTypes maps to null.
     */
    public HashMap<Integer, Category> getRouteThemeTypesInUse() {
        PolylineListLoader loader = new PolylineListLoader(this);
        ArrayList<Route> listedRoutes = new ArrayList<Route>(loader.getElements().values());

        HashMap<Integer, Category> themes = new HashMap<Integer, Category>();
        for (Route route : listedRoutes) {
            for (int themeId : route.getThemes()) {
                if (!themes.containsKey(themeId)) {
                    themes.put(themeId, getRouteThemeTypes().get(themeId));
                }
            }
        }

        return themes;
    }

    /**
     * Each route has a single difficulty id, so a route adds at most one entry.
     */
    public HashMap<Integer, Category> getRouteDifficultyTypesInUse() {
        PolylineListLoader loader = new PolylineListLoader(this);
        ArrayList<Route> listedRoutes = new ArrayList<Route>(loader.getElements().values());

        HashMap<Integer, Category> types = new HashMap<Integer, Category>();

        int type = 0;
        for (Route route : listedRoutes) {
            type = route.getDifficulty();

            if (!types.containsKey(type)) {
                types.put(type, getRouteDifficultyTypes().get(type));
            }
        }

        return types;
    }

    /**
     * Offline data: fetches the nodes and heights of every route and saves them to the database.
     */
    public void downloadData(final LoadListener listener) {
        executeTask(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    listener.onProgress(0);
                    // Nodes are fetched, then saved. saveRouteNodesToDb catches its own failures,
                    // so false comes only from the fetch.
                    fetchRoutesNodes();
                    saveRouteNodesToDb(listener);
                    return true;
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // Runs on the main thread once the worker returns.
                if (done) {
                    listener.onFinished();
                } else {
                    listener.onError(getString(R.string.conexion_error));
                }
            }
        });
    }

    /**
     * Offline multimedia: downloads every file of getDownloadableFileUrls on a background thread.
     */
    public void downloadMultimedia(final LoadListener listener) {
        new Thread() {
            @Override
            public void run() {
                new FileLoader().loadFiles(getDownloadableFileUrls(), InfoClient.this, new FileLoader.ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        listener.onProgress(percent);
                    }

                    @Override
                    public void onFinished(int code) {
                        // A positive code is reported as a connection error; zero or a negative
                        // code means finished.
                        if (code > 0) {
                            listener.onError(getString(R.string.conexion_error));
                        } else {
                            listener.onFinished();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Lists media URLs of every route and point: documents only when hasAccess(pdfs) allows them,
     * plus image URLs and the thumbnail and large image. Duplicates are kept, and the order
     * follows HashMap iteration.
     */
    public List<String> getDownloadableFileUrls() {
        List<String> urls = new ArrayList<String>();

        Route r;
        for (Integer routeId : routes.keySet()) {
            r = routes.get(routeId);
            if (r.media != null) {
                if (hasAccess(AppUtils.StartupAction.pdfs)) {
                    for (MediaCollection.MediaItem element : r.media.documents) {
                        if (element.url != null) {
                            urls.add(element.url);
                        }
                    }
                }

                urls.addAll(r.media.imageUrls);

                if (r.media.thumbnailUrl != null) {
                    urls.add(r.media.thumbnailUrl);
                }

                if (r.media.largeUrl != null) {
                    urls.add(r.media.largeUrl);
                }
            }
        }

        Point p;
        for (Integer pointId : points.keySet()) {
            p = points.get(pointId);
            if (p.media != null) {
                if (hasAccess(AppUtils.StartupAction.pdfs)) {
                    for (MediaCollection.MediaItem element : p.media.documents) {
                        if (element.url != null) {
                            urls.add(element.url);
                        }
                    }
                }

                urls.addAll(p.media.imageUrls);

                if (p.media.thumbnailUrl != null) {
                    urls.add(p.media.thumbnailUrl);
                }

                if (p.media.largeUrl != null) {
                    urls.add(p.media.largeUrl);
                }
            }
        }

        return urls;
    }

    public int countVisiblePoints() {
        int total = 0;
        for (Point p : getPoints().values()) {
            if (p.isVisible()) {
                total++;
            }
        }

        return total;
    }

    /**
     * Starts scanning, opens the location settings screen when either provider is off, and marks
     * notifications on even if the user leaves location disabled.
     */
    public void enableNotifications() {
        startBeacons();
        if (!isLocationEnabled()) {
            openLocationSettings();
        }

        notificationsEnabled = true;

        Log.d("InfoClient", " notifications:" + areNotificationsOn());
    }

    public boolean areNotificationsOn() {
        return notificationsEnabled;
    }

    /**
     * Both GPS and network providers must be on; either one off returns false.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is required when starting an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * Asks ServiceManager whether BeaconScanService is enabled.
     */
    public boolean isBeaconScanRunning() {
        return serviceManager.isServiceEnabled("BeaconScanService");
    }

    public void disableNotifications() {
        stopBeacons();

        notificationsEnabled = false;

        Log.d("InfoClient", " notifications:" + areNotificationsOn());
    }

    public void startBeacons() {
        enableBluetooth();
        serviceManager.startBeaconScan();
    }

    /**
     * Stopping and then starting restarts the scan.
     */
    public void refreshBeacons() {
        serviceManager.stopBeaconScan();
        serviceManager.startBeaconScan();
    }

    public void stopBeacons() {
        serviceManager.stopBeaconScan();
    }

    public void unbindBeacons() {
        serviceManager.stopBeaconScan();
    }

    /**
     * Called after each initial load that was not cancelled; updates and the statistics sync start
     * only on isGeoinstore builds.
     */
    public void reinitBeacons() {
        serviceManager.startLocationService();
        if (isGeoinstore()) {
            serviceManager.startGeoinstoreUpdates();
            serviceManager.startSyncStats();
        }
    }

    /**
     * Turns the adapter on without prompting when it is present and off. Devices without Bluetooth
     * are skipped.
     */
    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Log.d("InfoClient", "BT ON");
            if (adapter.isEnabled()) {
                Log.d("InfoClient", "BT was already active");
            } else {
                adapter.enable();
            }
        }
    }

    public String getImageServerUrl() {
        String url = "";
        if (isDebugBuild()) {
            url = getString(R.string.urlImgServer);
        } else {
            url = getString(R.string.urlImgServer);
        }
        return url;
    }

    /**
     * Returns the JVM default locale string, such as ca_ES, whenever the configuration has a
     * locale. Locale.toString does not return null, so defaultLanguage and ca_ES apply only when
     * the configuration locale is null.
     */
    public String getLanguage() {
        Locale locale = getCurrentLocale();
        String lang = null;

        if (locale != null) {
            lang = Locale.getDefault().toString();
        }

        if (lang == null) {
            lang = defaultLanguage;
        }

        if (lang == null) {
            lang = "ca_ES";
        }

        return lang;
    }

    public TourDatabase getDatabase() {
        return this.database;
    }

    /**
     * The consumer_fields response cached by fetchConsumerFields; an empty string means none is
     * cached.
     */
    public String getRegisterFields() {
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        return pref.getString("INFO_CLIENT_REGISTER_FIELDS", "");
    }

    public ElapsedTimer getRegistrationTimer() {
        return this.registrationTimer;
    }

    /**
     * Requires a timer set through setRegistrationTimer, and clears it afterwards.
     */
    public void sendRegistrationStats() {
        new GeoinstoreStatistics(this).trackAppSession(registrationTimer.elapsedUntilNow(), registrationTimer.getStart(),
                registrationTimer.getEnd());
        registrationTimer = null;
    }

    public boolean isRegistrationActive() {
        return getResources().getBoolean(R.bool.is_registration_active);
    }


    public HashMap<Integer, Point> getPoints() {
        return points;
    }


    public HashMap<Integer, Point> getCampaignPoints() {
        return campaignPoints;
    }

    public HashMap<Integer, LocationItem> getPointGroups() {
        return pointGroups;
    }

    /**
     * Counts favourites stored in the database, not the in-memory flags; countVisited does the
     * same for clicks.
     */
    public int countFavorites() {
        TourDatabase db = getDatabase();
        db.open();
        int total = db.getPointFavoriteIds().size() + db.getRouteFavoriteIds().size();
        db.doNothing();
        return total;
    }

    /**
     * Number of keys in the CAMPAIGNS_RECEIVED history object.
     */
    public int countCampaignsReceived() {
        JsonHistoryManager h = new JsonHistoryManager();
        JSONObject eventsArray = h.loadObject(getApplicationContext(), "CAMPAIGNS_RECEIVED");
        return eventsArray.length();
    }

    public int countVisited() {
        TourDatabase db = getDatabase();
        db.open();
        int total = db.getPointClickedIds().size() + db.getRouteClickedIds().size();
        db.doNothing();
        return total;
    }

    public boolean isBeaconsEnabled() {
        return isFeatureEnabled("beacons");
    }


    /**
     * Without a saved profile, an empty UserProfile is used.
     */
    public void loadUserProfileLocal() throws JSONException {
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String userProfileJson = pref.getString("USER_PROFILE_LOCAL", null);
        // A saved profile replaces userProfile only when it has user_profile and no error key.
        // Otherwise the previous value, possibly null, stays.
        if (userProfileJson != null) {
            parseUserProfileLocal(userProfileJson);
        } else {
            userProfile = new UserProfile();
        }
    }

    /**
     * Blocking call that requests nothing without a stored account. Only a 2xx body is parsed, and
     * the parser also saves the profile to the database.
     */
    public void fetchUserProfile() throws IOException, JSONException {
        String account = getUserAccount();
        if (account != null) {
            FormBody.Builder params = new FormBody.Builder()
                    .add("app_token", getString(R.string.app_token))
                    .add("account", account);
            Response response = postToExtApi(getString(R.string.get_user_profile), params.build());
            if (response.isSuccessful()) {
                userProfileJson = response.body().string();
                if (userProfileJson != null) {
                    parseUserProfile(userProfileJson, account);
                }
            }
        }
    }

    /**
     * Builds a new UserProfile from the remote response, shifts server stamps by the clock
     * difference, flags the loaded points and route lines, and saves the profile under the
     * account. Remote favourites and clicks only set flags; the profile's id lists stay as
     * UserProfile creates them.
     */
    private void parseUserProfile(String response, String account) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);
        if (!jsonResponse.has("error") && jsonResponse.has("user_profile")) {
            int timeOffset = 0;
            // timeOffset is the minute difference AppUtils.minutesBetween gives between the device
            // clock and server_time_now. It stays 0 when that stamp is missing or unparsable.
            if (jsonResponse.has("server_time_now")) {
                try {
                    Date serverTime = dateFormat.parse(jsonResponse.getString("server_time_now"));
                    timeOffset = AppUtils.minutesBetween(new Date(), serverTime);
                } catch (ParseException e) {
                }
            }

            JSONObject profileJson = jsonResponse.getJSONObject("user_profile");
            userProfile = new UserProfile();
            if (profileJson.has("age") && !profileJson.isNull("age")) {
                userProfile.age = profileJson.getInt("age");
            }
            if (profileJson.has("travel_group") && !profileJson.isNull("travel_group")) {
                userProfile.travelGroup = profileJson.getInt("travel_group");
            }
            if (profileJson.has("travel_budget") && !profileJson.isNull("travel_budget")) {
                userProfile.travelBudget = profileJson.getInt("travel_budget");
            }
            if (profileJson.has("with_children") && !profileJson.isNull("with_children")) {
                userProfile.withChildren = profileJson.getBoolean("with_children");
            }
            if (profileJson.has("updated_at") && !profileJson.isNull("updated_at")) {
                try {
                    userProfile.date = AppUtils.addMinutes(dateFormat.parse(profileJson.getString("updated_at")), timeOffset);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (profileJson.has("motivations")) {
                JSONObject motivationsJson = profileJson.getJSONObject("motivations");
                Iterator<String> keys = motivationsJson.keys();
                HashMap<String, Double> motivations = new HashMap<String, Double>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    motivations.put(key, motivationsJson.getDouble(key));
                }
                userProfile.doubleValues = motivations;
            }
            if (profileJson.has("app_motivations")) {
                JSONObject motivationsJson = profileJson.getJSONObject("app_motivations");
                Iterator<String> keys = motivationsJson.keys();
                HashMap<String, String> motivations = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each app motivation holds one string per language; a key without the current
                    // two-letter code throws and aborts the parse.
                    motivations.put(key, motivationsJson.getJSONObject(key).getString(getLanguageCode()));
                }
                userProfile.stringValues = motivations;
            }
            if (profileJson.has("favorite_points")) {
                JSONArray ids = profileJson.getJSONArray("favorite_points");
                int length = ids.length();
                for (int i = 0; i < length; i++) {
                    Point point = points.get(ids.getInt(i));
                    if (point != null) {
                        point.favorite = true;
                    }
                }
            }
            if (profileJson.has("clicked_points")) {
                JSONArray ids = profileJson.getJSONArray("clicked_points");
                int length = ids.length();
                for (int i = 0; i < length; i++) {
                    Point point = points.get(ids.getInt(i));
                    if (point != null) {
                        point.clicked = true;
                    }
                }
            }
            if (profileJson.has("favorite_lines")) {
                JSONArray ids = profileJson.getJSONArray("favorite_lines");
                int length = ids.length();
                for (int i = 0; i < length; i++) {
                    // Route ids are looked up in routeLines, so fillRouteLines must have run
                    // first.
                    MapItem line = routeLines.get(ids.getInt(i));
                    if (line != null) {
                        line.favorite = true;
                    }
                }
            }
            if (profileJson.has("clicked_lines")) {
                JSONArray ids = profileJson.getJSONArray("clicked_lines");
                int length = ids.length();
                for (int i = 0; i < length; i++) {
                    MapItem line = routeLines.get(ids.getInt(i));
                    if (line != null) {
                        line.clicked = true;
                    }
                }
            }
            if (profileJson.has("commented_elements")) {
                List<UserComment> comments = new ArrayList<UserComment>();
                JSONArray commentsJson = profileJson.getJSONArray("commented_elements");
                int length = commentsJson.length();
                for (int i = 0; i < length; i++) {
                    JSONObject commentJson = commentsJson.getJSONObject(i);
                    UserComment comment = new UserComment();
                    comment.idElement = commentJson.optInt("id_element");
                    comment.rating = commentJson.optDouble("rating");
                    comment.comment = commentJson.optString("comment");
                    if (commentJson.has("updated_at")) {
                        try {
                            comment.createdAt = AppUtils.addMinutes(dateFormat.parse(commentJson.getString("updated_at")), timeOffset);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    comments.add(comment);
                }
                userProfile.comments = comments;
            }
            // Saved with the same database call saveComment uses, passing false through unchanged.
            synchronized (dbLock) {
                database.open();
                database.saveUserProfile(userProfile, account, false);
                database.doNothing();
            }
        }
    }

    /**
     * Reads the shape saveUserProfile writes. Unlike the remote parser it fills the id lists as
     * well as flagging loaded items, and it applies no clock offset.
     */
    private void parseUserProfileLocal(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);
        if (!jsonResponse.has("error") && jsonResponse.has("user_profile")) {
            JSONObject profileJson = jsonResponse.getJSONObject("user_profile");
            userProfile = new UserProfile();
            if (profileJson.has("age") && !profileJson.isNull("age")) {
                userProfile.age = profileJson.getInt("age");
            }
            if (profileJson.has("travel_group") && !profileJson.isNull("travel_group")) {
                userProfile.travelGroup = profileJson.getInt("travel_group");
            }
            if (profileJson.has("travel_budget") && !profileJson.isNull("travel_budget")) {
                userProfile.travelBudget = profileJson.getInt("travel_budget");
            }
            if (profileJson.has("with_children") && !profileJson.isNull("with_children")) {
                userProfile.withChildren = profileJson.getBoolean("with_children");
            }
            if (profileJson.has("motivations")) {
                JSONObject motivationsJson = profileJson.getJSONObject("motivations");
                Iterator<String> keys = motivationsJson.keys();
                HashMap<String, Double> motivations = new HashMap<String, Double>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    motivations.put(key, motivationsJson.getDouble(key));
                }
                userProfile.doubleValues = motivations;
            }
            // A profile without notifications_active counts as active.
            userProfile.active = profileJson.optBoolean("notifications_active", true);
            if (profileJson.has("categories")) {
                JSONArray categoriesJson = profileJson.getJSONArray("categories");
                int length = categoriesJson.length();
                HashMap<Integer, Double> ratios = new HashMap<Integer, Double>();
                for (int i = 0; i < length; i++) {
                    JSONObject categoryJson = categoriesJson.getJSONObject(i);
                    // A category entry without id or value is stored under -1 or with 0.0.
                    ratios.put(categoryJson.optInt("id", -1), categoryJson.optDouble("value", 0.0));
                }
                userProfile.ratiosById = ratios;
            }
            if (profileJson.has("favorite_points")) {
                JSONArray ids = profileJson.getJSONArray("favorite_points");
                userProfile.favoritePointIds = new ArrayList<Integer>();
                int length = ids.length();
                for (int i = 0; i < length; i++) {
                    int id = ids.getInt(i);
                    userProfile.favoritePointIds.add(id);
                    Point point = points.get(id);
                    if (point != null) {
                        point.favorite = true;
                    }
                }
            }
            if (profileJson.has("clicked_points")) {
                JSONArray ids = profileJson.getJSONArray("clicked_points");
                int length = ids.length();
                userProfile.clickedPointIds = new ArrayList<Integer>();
                for (int i = 0; i < length; i++) {
                    int id = ids.getInt(i);
                    userProfile.clickedPointIds.add(id);
                    Point point = points.get(id);
                    if (point != null) {
                        point.clicked = true;
                    }
                }
            }
            if (profileJson.has("favorite_lines")) {
                JSONArray ids = profileJson.getJSONArray("favorite_lines");
                int length = ids.length();
                userProfile.favoriteRouteIds = new ArrayList<Integer>();
                for (int i = 0; i < length; i++) {
                    int id = ids.getInt(i);
                    userProfile.favoriteRouteIds.add(id);
                    MapItem line = routeLines.get(id);
                    if (line != null) {
                        line.favorite = true;
                    }
                }
            }
            if (profileJson.has("clicked_lines")) {
                JSONArray ids = profileJson.getJSONArray("clicked_lines");
                int length = ids.length();
                userProfile.clickedRouteIds = new ArrayList<Integer>();
                for (int i = 0; i < length; i++) {
                    int id = ids.getInt(i);
                    userProfile.clickedRouteIds.add(id);
                    MapItem line = routeLines.get(id);
                    if (line != null) {
                        line.clicked = true;
                    }
                }
            }
            if (profileJson.has("commented_elements")) {
                List<UserComment> comments = new ArrayList<UserComment>();
                JSONArray commentsJson = profileJson.getJSONArray("commented_elements");
                int length = commentsJson.length();
                for (int i = 0; i < length; i++) {
                    JSONObject commentJson = commentsJson.getJSONObject(i);
                    UserComment comment = new UserComment();
                    comment.idElement = commentJson.optInt("id_element");
                    comment.rating = commentJson.optDouble("rating");
                    comment.comment = commentJson.optString("comment");
                    if (commentJson.has("updated_at")) {
                        try {
                            comment.createdAt = dateFormat.parse(commentJson.getString("updated_at"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    comments.add(comment);
                }
                userProfile.comments = comments;
            }
        }
    }

    /**
     * Exports the account's comments, posts them with the client time, and returns the reply
     * handler's result. The result is false without an account, with nothing to send, or on a
     * non-2xx reply. Blocks on network I/O.
     */
    public boolean uploadUserComments() throws IOException, JSONException {
        boolean clearedOk = false;
        String account = getUserAccount();

        if (account != null) {
            FormBody.Builder params = new FormBody.Builder();
            params.add("app_token", getString(R.string.app_token))
                    .add("account", account)
                    .add("client_time_now", AppUtils.formatDateTime(new Date()));
            JSONArray resultComments;

            try {
                synchronized (dbLock) {
                    database.open();
                    resultComments = database.exportUserComments(account);
                    database.doNothing();
                }

                // With nothing to send, this returns before any request.
                if (resultComments.length() == 0) {
                    return clearedOk;
                }
                params.add("comments", resultComments.toString());
            } catch (JSONException e) {
                // An export failure is printed, and the request then goes out without a comments
                // field.
                e.printStackTrace();
            }

            Response response = postToExtApi(getString(R.string.update_user_comments), params.build());
            if (response.isSuccessful()) {
                String responseText = response.body().string();
                clearedOk = handleUserActionResponse(responseText, account);
            }
        }

        return clearedOk;
    }

    /**
     * Same flow as uploadUserComments for actions, but a reply with info true deletes them instead
     * of marking them synced.
     */
    public boolean uploadUserActions() throws IOException, JSONException {
        boolean clearedOk = false;
        String account = getUserAccount();

        if (account != null) {
            FormBody.Builder params = new FormBody.Builder();
            params.add("app_token", getString(R.string.app_token))
                    .add("account", account)
                    .add("client_time_now", AppUtils.formatDateTime(new Date()));
            JSONArray resultActions;

            try {
                synchronized (dbLock) {
                    database.open();
                    resultActions = database.exportUserActions(account);
                    database.doNothing();
                }

                if (resultActions.length() == 0) {
                    return clearedOk;
                }
                params.add("actions", resultActions.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Response response = postToExtApi(getString(R.string.update_user_actions), params.build());
            if (response.isSuccessful()) {
                String responseText = response.body().string();
                clearedOk = handleUserActionRemoval(responseText, account);
            }
        }

        return clearedOk;
    }

    public boolean isSubscriptor() {
        return isSubscriptor != null ? isSubscriptor.booleanValue() : false;
    }

    /**
     * Sets the flag to true when any listed subscription id is owned. Without a match it leaves
     * the previous value.
     */
    public void checkGooglePlaySubscriptions() throws JSONException {
        if (loginRestriction != null && loginRestriction.has("subscriptions")) {
            JSONArray distintiveSubscriptions = loginRestriction.getJSONArray("subscriptions");
            for (int j = 0; j < distintiveSubscriptions.length(); j++) {
                String desiredSub = distintiveSubscriptions.getString(j);
                if (subscriptions.contains(desiredSub)) {
                    isSubscriptor = true;
                }
            }
        }
    }

    /**
     * Online restriction load. The raw body is kept for saveDataToDb, and a non-2xx response
     * leaves the previous restrictions in place.
     */
    private void fetchRestrictions() throws IOException, JSONException {
        FormBody params = new FormBody.Builder()
                .add("app_token", getString(R.string.app_token))
                .add("language", getLanguage())
                .build();
        Response response = postToApi(getString(R.string.phpRestrictions), params);
        if (response.isSuccessful()) {
            restrictionsJson = response.body().string();
            parseRestrictions(restrictionsJson);
        }
    }

    private void loadRestrictionsFromDb() throws JSONException {
        synchronized (dbLock) {
            database.open();
            restrictionsJson = database.loadGeneric(TourDatabase.ContentKey.restrictions);
            database.doNothing();
        }

        if (restrictionsJson != null) {
            parseRestrictions(restrictionsJson);
        }
    }

    /**
     * Offline counterpart of performLoginRestriction. The googleplay method checks owned
     * subscriptions, and any other method reuses the stored login response; no url key is needed.
     */
    private void handleLoginMethod() throws JSONException {
        if (loginRestriction != null) {
            if (loginRestriction.has("method") && loginRestriction.getString("method").equals("googleplay")) {
                checkGooglePlaySubscriptions();
            } else {
                loadLoginRestrictionsFromDb();
            }
        }
    }

    public void loadLoginRestrictionsFromDb() throws JSONException {
        synchronized (dbLock) {
            database.open();
            loginRestrictionsJson = database.loadGeneric(TourDatabase.ContentKey.login_restrictions);
            database.doNothing();
        }

        if (loginRestrictionsJson != null) {
            parseSubscriptor(loginRestrictionsJson);
        }
    }

    /**
     * Online check that needs a url key. The googleplay method checks owned subscriptions, and any
     * other method posts to that url.
     */
    public void performLoginRestriction() throws IOException, JSONException {
        if (loginRestriction != null && loginRestriction.has("url")) {
            if (loginRestriction.has("method") && loginRestriction.getString("method").equals("googleplay")) {
                checkGooglePlaySubscriptions();
            } else {
                fetchLoginPage();
            }
        }
    }

    /**
     * Builds the form from the names listed in params. Only app_token and account are recognised,
     * and other names add nothing. The account is the saved one, else the first device email
     * account, else an empty string.
     */
    private void fetchLoginPage() throws IOException, JSONException {
        String url = loginRestriction.getString("url");
        FormBody.Builder params = new FormBody.Builder();
        if (loginRestriction.has("params")) {
            JSONArray paramNames = loginRestriction.getJSONArray("params");
            for (int i = 0; i < paramNames.length(); i++) {
                String paramName = paramNames.getString(i);
                if (paramName.equals("app_token")) {
                    params.add("app_token", getString(R.string.app_token));
                } else if (paramName.equals("account")) {
                    String account = PreferenceManager.getDefaultSharedPreferences(this).getString(AppUtils.defaultAccountKey, null);
                    if (account == null) {
                        List<String> accounts = AppUtils.getEmailAccounts(this);
                        if (accounts != null && accounts.size() > 0) {
                            account = accounts.get(0);
                        }
                    }
                    if (account == null) {
                        account = "";
                    }
                    params.add("account", account);
                }
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .post(params.build())
                .build();
        Response response = httpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            // Kept for saveDataToDb, so offline starts can reuse it through
            // loadLoginRestrictionsFromDb.
            loginRestrictionsJson = response.body().string();
            parseSubscriptor(loginRestrictionsJson);
        }
    }

    /**
     * Replaces both the point types and the points with the stored copies.
     */
    public void loadDatabasePoints() {
        long startTime = System.currentTimeMillis();
        synchronized (dbLock) {
            database.open();
            pointTypes = database.loadTypes(TourDatabase.TypeCategory.typePoints);
            points = database.loadPoints(this);
            database.doNothing();
        }

        Log.i("InfoClient", "loadDatabasePoints - Points loaded time:" + (System.currentTimeMillis() - startTime));
    }

    public HashMap<Integer, MapItem> getRouteLines() {
        return routeLines;
    }

    /**
     * The route lines are the loaded routes, with the line fields read by the route screens
     * filled from their first node, duration, distance and type ids. Types must be loaded first.
     */
    private void fillRouteLines() {
        // Rebuilt from routes on each call, so routeLines holds exactly the routes currently
        // loaded.
        routeLines = new HashMap<Integer, MapItem>();
        for (Route route : routes.values()) {
            route.position = new GeoPosition();
            route.position.latLng = route.getStartLatLng();
            route.durationMinutes = String.valueOf(route.getDuration() / 60);
            route.distance = route.getDistance();
            route.modalityCategories = new ArrayList<Category>();
            route.themeCategories = new ArrayList<Category>();
            if (route.getTypes() != null) {
                for (Integer typeId : route.getTypes()) {
                    if (modalityTypes.containsKey(typeId)) {
                        route.modalityCategories.add(modalityTypes.get(typeId));
                    }
                }
            }
            if (route.getThemes() != null) {
                for (Integer themeId : route.getThemes()) {
                    if (themeTypes.containsKey(themeId)) {
                        route.themeCategories.add(themeTypes.get(themeId));
                    }
                }
            }
            // A difficulty id missing from difficultyTypes leaves difficultyCategory null.
            route.difficultyCategory = difficultyTypes.get(route.getDifficulty());
            routeLines.put(route.getId(), route);
        }
    }

    public HashMap<Integer, Route> getRoutes() {
        return routes;
    }

    public HashMap<Integer, String> getRouteEncodedPaths() {
        return routeEncodedPaths;
    }

    /**
     * Streams the response through RouteJsonReader and merges routes and their modality, theme and
     * difficulty types into the existing maps by id. Reader errors or a missing elements map
     * return early with routesFetched false, so saveDataToDb keeps the stored routes.
     */
    private void loadRoutes(LoadListener listener) throws IOException {
        if (isSectionEnabled(3)) {
            long startTime = System.currentTimeMillis();
            deleteCacheFile(AppUtils.picFolder);
            FormBody params = new FormBody.Builder()
                    .add("app_token", getString(R.string.app_token))
                    .add("language", getLanguage())
                    .build();
            Response response = postToApi(getString(R.string.phpRoutes), params);
            Log.d("loadRoutes", "Success? " + response.isSuccessful());
            listener.onProgress(55);
            if (response.isSuccessful()) {
                InputStream stream = response.body().byteStream();
                RouteJsonReader reader = new RouteJsonReader(stream, this);
                HashMap<?, ?> parsed = reader.parse();
                if (reader.getErrors().size() > 0) {
                    Log.e("InfoClient", "Rutas: Malformed JSON");
                    return;
                }
                HashMap elements = (HashMap) parsed.get("elements");
                if (elements == null) {
                    Log.e("InfoClient", "Rutas: Error reading json");
                    return;
                }
                Log.d("InfoClient", "Rutas: " + elements.size());
                int size = elements.size();
                int i = 0;
                for (Object key : elements.keySet()) {
                    Route route = new Route((Bundle) elements.get(key), this);
                    routes.put(route.getId(), route);
                    // Progress runs through 55..74: with 4 routes, the third (i = 2) reports
                    // 2*20/4 + 55 = 65.
                    listener.onProgress(i * 20 / size + 55);
                    i++;
                }
                HashMap types = (HashMap) parsed.get("types");
                for (Object key : types.keySet()) {
                    Category type = new Category((Bundle) types.get(key), "rutas");
                    modalityTypes.put(type.id, type);
                }
                HashMap themes = (HashMap) parsed.get("themes");
                for (Object key : themes.keySet()) {
                    Category type = new Category((Bundle) themes.get(key), "rutas");
                    themeTypes.put(type.id, type);
                }
                HashMap difficulties = (HashMap) parsed.get("difficulties");
                for (Object key : difficulties.keySet()) {
                    Category type = new Category((Bundle) difficulties.get(key), "rutas");
                    difficultyTypes.put(type.id, type);
                }
                // Set only after routes and all three type maps are merged.
                routesFetched = true;
                listener.onProgress(80);
                Log.i("loadRoutes", "Routes and type routes parsed time:" + (System.currentTimeMillis() - startTime));
            }
            Log.i("loadTot", "Rutes carregades: " + routeLines.size());
        }
    }

    /**
     * Replaces the three route type maps and the routes with the stored copies. Progress 60 is
     * reported from inside the lock.
     */
    private void loadRoutesFromDb(LoadListener listener) {
        long t = System.currentTimeMillis();
        if (isSectionEnabled(3)) {
            synchronized (dbLock) {
                database.open();
                difficultyTypes = database.loadTypes(TourDatabase.TypeCategory.difficultyRoutes);
                modalityTypes = database.loadTypes(TourDatabase.TypeCategory.modalityRoutes);
                themeTypes = database.loadTypes(TourDatabase.TypeCategory.themeRoutes);
                listener.onProgress(60);
                routes = database.loadRoutes(this);
                database.doNothing();
            }
            Log.i("InfoClient", "loadDatabaseRoutes - Routes loaded time:" + (System.currentTimeMillis() - t));
        }
    }

    /**
     * Fetches encoded paths and heights for every route into the two maps; a non-2xx response
     * leaves them as they were. Nothing is saved here, because saveRouteNodesToDb does that.
     */
    private void fetchRoutesNodes() throws IOException {
        if (isSectionEnabled(3)) {
            long startTime = System.currentTimeMillis();
            deleteCacheFile(AppUtils.picFolder);
            FormBody params = new FormBody.Builder()
                    .add("app_token", getString(R.string.app_token))
                    .add("language", getLanguage())
                    .build();
            Response response = postToApi(getString(R.string.phpRoutesNodes), params);
            Log.d("loadRoutesNodes", "Success? " + response.isSuccessful());
            if (response.isSuccessful()) {
                InputStream stream = response.body().byteStream();
                routeNodesLoader = new RouteNodeJsonReader(stream, this);
                routeNodesLoader.parseInto(routeEncodedPaths, routeHeights);
                Log.i("loadRoutesNodes", "Routes nodes parsed time:" + (System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * Each loadCached* method reparses the last successful signed response kept in preferences.
     * Nothing happens when none was stored.
     */
    public void loadCachedCampaigns() throws JSONException {
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String response = pref.getString("RESPONSE_METHOD_CAMPAIGNS", null);
        if (response != null) {
            parseCampaigns(response);
        }
    }

    /**
     * Counts the stored campaign_validation events; a read failure counts as 0.
     */
    public int countCampaignValidations() {
        GeoinstoreStatistics campaignStats = new GeoinstoreStatistics(getApplicationContext());
        JSONArray eventsArray;
        try {
            eventsArray = campaignStats.loadArray("campaign_validation");
        } catch (JSONException e) {
            return 0;
        }
        return eventsArray.length();
    }

    public void loadCachedSeasons() throws JSONException {
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String response = pref.getString("RESPONSE_METHOD_CAMPAIGNS_SEASONS", null);
        if (response != null) {
            parseSeasons(response);
        }
    }

    public void loadCachedSectors() throws JSONException {
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String response = pref.getString("RESPONSE_METHOD_CAMPAIGNS_SECTORS", null);
        if (response != null) {
            parseSectors(response);
        }
    }

    /**
     * Drops all five cached signed responses, so the next offline load has no campaigns,
     * categories, seasons, sectors or bounds to reparse.
     */
    public void clearCachedResponses() {
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        pref.edit().remove("RESPONSE_METHOD_CAMPAIGNS").remove("RESPONSE_METHOD_CATEGORIES").remove("RESPONSE_METHOD_CAMPAIGNS_SEASONS").remove("RESPONSE_METHOD_CAMPAIGNS_SECTORS").remove("RESPONSE_METHOD_BOUNDS").apply();
    }

    private void loadCachedCategories() throws JSONException {
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String response = pref.getString("RESPONSE_METHOD_CATEGORIES", null);
        if (response != null) {
            parseCategories(response);
        }
    }

    /**
     * A successful response is cached with commit before parsing, and a missing body falls back to
     * the cache. I/O errors propagate to loadInitialData.
     */
    private void fetchCategories() throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("language_code", getLanguage());
        String response = postSignedRequest("categories", request.toString());
        if (response != null) {
            getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE).edit().putString("RESPONSE_METHOD_CATEGORIES", response).commit();
            parseCategories(response);
        } else {
            loadCachedCategories();
        }
    }

    /**
     * The same request body serves both calls, and each call falls back to its own cache
     * independently.
     */
    private void fetchSeasonsAndSectors() throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("language_code", getLanguage());
        String seasonsResponse = postSignedRequest("seasons", request.toString());
        Log.d("InfoClient", "Seasons loaded! " + seasonsResponse);
        if (seasonsResponse != null) {
            getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE).edit().putString("RESPONSE_METHOD_CAMPAIGNS_SEASONS", seasonsResponse).apply();
            parseSeasons(seasonsResponse);
        } else {
            loadCachedSeasons();
        }
        String sectorsResponse = postSignedRequest("sectors", request.toString());
        Log.d("InfoClient", "Sectors loaded! " + sectorsResponse);
        if (sectorsResponse != null) {
            getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE).edit().putString("RESPONSE_METHOD_CAMPAIGNS_SECTORS", sectorsResponse).apply();
            parseSectors(sectorsResponse);
        } else {
            loadCachedSectors();
        }
    }

    private void fetchCampaigns() throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("language_code", getLanguage());
        String response = postSignedRequest("campaigns", request.toString());
        Log.d("InfoClient", "Campaigns loaded! " + response);
        if (response != null) {
            getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE).edit().putString("RESPONSE_METHOD_CAMPAIGNS", response).apply();
            parseCampaigns(response);
        } else {
            loadCachedCampaigns();
        }
    }

    /**
     * Unlike the other fetches, this one catches I/O errors and treats them as a missing response,
     * which falls back to the cached bounds.
     */
    private void fetchBounds() throws JSONException {
        if (isGeoinstore()) {
            JSONObject request = new JSONObject();
            String response;
            try {
                response = postSignedRequest("bounds", request.toString());
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }
            if (response != null) {
                getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE).edit().putString("RESPONSE_METHOD_BOUNDS", response).commit();
                parseBounds(response);
            } else {
                loadCachedBounds();
            }
        }
    }

    private void loadCachedBounds() throws JSONException {
        SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        String response = pref.getString("RESPONSE_METHOD_BOUNDS", null);
        if (response != null) {
            parseBounds(response);
        }
    }

    /**
     * The response must contain a bounds object; setBounds replaces the current bounds with it.
     */
    private void parseBounds(String response) throws JSONException {
        setBounds(new JSONObject(response).getJSONObject("bounds"));
    }

    /**
     * Sends device and app details, with the stored email (empty when none), to register_device.
     * When no email was stored and the reply holds a non-empty previous_email, that address
     * becomes the default account. Blocks on network I/O, and I/O errors are printed.
     */
    private void registerDevice() throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject deviceData = new JSONObject();
        String email = getUserEmail();
        deviceData.put("unique_id", JsonHistoryManager.buildDeviceId(this));
        deviceData.put("user_email", email);
        deviceData.put("manufacturer", Build.MANUFACTURER);
        deviceData.put("model", Build.MODEL);
        deviceData.put("name", Build.PRODUCT + " " + Build.DEVICE);
        deviceData.put("hardware", Build.HARDWARE);
        deviceData.put("platform", "Android");
        deviceData.put("version", Build.VERSION.RELEASE);
        deviceData.put("build_number", Build.FINGERPRINT);
        deviceData.put("language", getLanguage());
        try {
            // The three getPackageInfo calls read the same package; a lookup failure omits all
            // three app fields.
            deviceData.put("app", getPackageManager().getPackageInfo(getPackageName(), 0).packageName);
            deviceData.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            deviceData.put("app_version_code", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        request.put("device_data", deviceData);
        try {
            Log.d("InfoClient", "Register device. DATA: " + deviceData.toString());
            String response = postSignedRequest("register_device", request.toString());
            Log.d("InfoClient", "Register device. RESPONSE: " + response);
            if (response != null) {
                JSONObject registerResponse = new JSONObject(response).getJSONObject("register_device");
                // Restore the account linked to this device when none is stored locally
                if (email.equals("") && registerResponse.has("previous_email")
                        && !registerResponse.getString("previous_email").equals("")) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString(AppUtils.defaultAccountKey, registerResponse.getString("previous_email"));
                    editor.apply();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Empties the data and type maps and sets idle. routeLines, campaign points, point groups,
     * editorials, tile layers and session fields are left as they are.
     */
    public void clearMaps() {
        loadState = 0;
        routes = new HashMap<Integer, Route>();
        routeEncodedPaths = new HashMap<Integer, String>();
        routeHeights = new HashMap<Integer, ArrayList<Coordinates>>();
        points = new HashMap<Integer, Point>();
        campaigns = new HashMap<Integer, Campaign>();
        seasons = new HashMap<Integer, SimpleRecord>();
        sectorTypes = new HashMap<Integer, SimpleRecord>();
        modalityTypes = new HashMap<Integer, Category>();
        themeTypes = new HashMap<Integer, Category>();
        difficultyTypes = new HashMap<Integer, Category>();
        pointTypes = new HashMap<Integer, Category>();
        categories = new HashMap<Integer, CategoryEntry>();
    }

    /**
     * cancel(true) interrupts the workers and suppresses their onPostExecute. The synchronized
     * block waits until no other dbLock sequence is running before calling doNothing.
     */
    public void cancelTasks() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (userProfileTask != null) {
            userProfileTask.cancel(true);
        }

        if (postLoginTask != null) {
            postLoginTask.cancel(true);
        }

        synchronized (dbLock) {
            database.doNothing();
        }
    }

    /**
     * Deletes the stored blobs, points, routes and type tables inside one transaction begun,
     * marked successful and ended here.
     */
    public void clearDatabase() {
        synchronized (dbLock) {
            database.open();
            database.beginTransaction();
            database.deleteGeneric(null);
            database.deletePoints();
            database.deletePointTypes();
            database.deleteRoutes();
            database.deleteRouteTypes();
            database.deleteWarningTypes();
            database.markTransactionSuccessful();
            database.endTransaction();
            database.doNothing();
        }
    }

    /**
     * A .nomedia file keeps the Android media scanner from indexing map files. A missing maps
     * directory makes createNewFile throw, which is printed.
     */
    protected void createNoMediaFile() {
        String mapsPath = Environment.getExternalStorageDirectory() + mapsDirPath;
        try {
            File nomediaFile = new File(mapsPath + ".nomedia");
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches nodes only when online and the stored nodes are not newer than the routes stamp, or
     * when none are stored. updateRequested then tells startUpdateProfile to save them.
     */
    public void loadRoutesNodesIfNeeded() {
        try {
            boolean nodesStale = isRoutesNodesStale();
            boolean hasNodes = hasSavedRouteNodes();
            if (AppUtils.isNetworkAvailable(this) && !offlineMode
                    && (!nodesStale || !hasNodes)) {
                fetchRoutesNodes();
                updateRequested = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the tile layers before the request, so a failed request leaves the map empty; a
     * success keeps the body for saveDataToDb.
     */
    private void fetchTileLayers() throws IOException, JSONException {
        FormBody params = new FormBody.Builder()
                .add("app_token", getString(R.string.app_token))
                .build();
        Response response = postToApi(getString(R.string.phpTileLayers), params);
        tileLayersByUrl = new HashMap<String, TileSource>();
        if (response.isSuccessful()) {
            tileLayersJson = response.body().string();
            if (tileLayersJson != null) {
                parseTileLayers(tileLayersJson);
            }
        }
    }

    /**
     * Clears editorials before the request, so a failed request leaves no editorials and no maps
     * for the subscription lookups that follow.
     */
    private void fetchSubscriptionMaps() throws IOException, JSONException {
        editorialsByUrl = new HashMap<String, FilterOption>();
        FormBody params = new FormBody.Builder()
                .add("app_token", getString(R.string.app_token))
                .build();
        Response response = postToApi(getString(R.string.phpSubscriptionsMaps), params);
        if (response.isSuccessful()) {
            editorialJson = response.body().string();
            if (editorialJson != null) {
                parseEditorials(editorialJson);
            }
        }
    }

    /**
     * Offline counterpart of fetchSubscriptionMaps. The map is not cleared first, so entries merge
     * by url_name.
     */
    private void loadEditorials() throws JSONException {
        long t2 = System.currentTimeMillis();
        synchronized (dbLock) {
            database.open();
            editorialJson = database.loadGeneric(TourDatabase.ContentKey.editorial);
            database.doNothing();
        }

        if (editorialJson != null) {
            parseEditorials(editorialJson);
        }

        long t3 = System.currentTimeMillis();
        Log.i("loadDatabasePoints", "Points loaded time:" + (t3 - t2));
    }

    /**
     * Offline counterpart of loadUserSubscriptions, reading the stored response. An error object
     * or a missing subscriptor stops it without changes.
     */
    private void loadSubscribedMaps() throws JSONException {
        long t = System.currentTimeMillis();
        synchronized (dbLock) {
            database.open();
            subscriptionMapsJson = database.loadGeneric(TourDatabase.ContentKey.subscripted_maps);
            database.doNothing();
        }

        if (subscriptionMapsJson != null) {
            JSONObject subMapsResponse = new JSONObject(subscriptionMapsJson);
            if (buildErrorMessages(subMapsResponse) != null || !subMapsResponse.has("subscriptor")) {
                return;
            }

            JSONObject subscriptor = subMapsResponse.getJSONObject("subscriptor");
            parseSubscribedMaps(subscriptor);
            parseOutdatedMaps(subscriptor);
        }
        Log.i("InfoClient", "loadDataBaseUserSubscriptedMaps - Loaded time:" + (System.currentTimeMillis() - t));
    }

    /**
     * Null when no default account is stored; getUserEmail returns an empty string instead.
     */
    public String getUserAccount() {
        String account = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        account = prefs.getString(AppUtils.defaultAccountKey, null);
        return account;
    }

    /**
     * Adds campaign ids from stored campaign_received events to the matching points, using id_shop
     * when present and the campaign's shop otherwise. Example: an event with id_campaign 7, where
     * campaign 7 belongs to shop 12, adds 7 once to point 12. Ids below 1 are skipped.
     */
    protected void loadBeaconCampaigns() throws JSONException {
        GeoinstoreStatistics stats = new GeoinstoreStatistics(getApplicationContext());
        JSONArray events = stats.loadArray("campaign_received");
        JSONObject singleEvent;

        int eventCount = events.length();
        Point selected;
        for (int i = 0; i < eventCount; i++) {
            singleEvent = events.getJSONObject(i);
            int campaignId = singleEvent.optInt("id_campaign", -1);
            Campaign campaign = campaigns.get(campaignId);
            int pointId = singleEvent.optInt("id_shop", campaign != null && campaign.getShopId() != null ? campaign.getShopId() : -1);
            if (campaignId > 0 && pointId > 0) {
                selected = getPoints().get(pointId);
                if (selected != null) {
                    if (!selected.campaignIds.contains(campaignId)) {
                        selected.campaignIds.add(campaignId);
                    }
                }
            }
        }
    }

    public String getUserEmail() {
        String account = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        account = prefs.getString(AppUtils.defaultAccountKey, null);
        if (account == null) {
            account = "";
        }
        Log.d("InfoClient", "getUserEmail: " + account);
        return account;
    }

    /**
     * Form values saved by saveRegisterFields, or {} when none were saved.
     */
    public String getUserPreferencesJson() {
        String prefs = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = pref.getString(AppUtils.userFormKey, null);

        if (prefs == null) {
            prefs = "{}";
        }

        return prefs;
    }

    /**
     * Defaults to true when never set.
     */
    public boolean isNotificationsPreferenceOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(AppUtils.notificationsActiveKey, true);
    }

    /**
     * Adds a category with id 0, named from the no_type resource, only when no category 0 exists.
     */
    protected void ensureDefaultPointType() {
        if (!pointTypes.containsKey(0)) {
            Category defaultCategory = new Category(0, getString(R.string.no_type));
            defaultCategory.section = "punts";
            defaultCategory.order = 0;
            pointTypes.put(defaultCategory.id, defaultCategory);
        }
    }

    private void loadTileLayersFromDb() throws JSONException {
        synchronized (dbLock) {
            database.open();
            tileLayersJson = database.loadGeneric(TourDatabase.ContentKey.tile_layer);
            database.doNothing();
        }
        if (tileLayersJson != null) {
            parseTileLayers(tileLayersJson);
        }
    }

    /**
     * Returns the override colour only when overwrite is true and color has exactly six
     * characters, so FF8800 is returned and #FF8800 gives null.
     */
    public String getOverrideColor() {
        String strColor = null;
        boolean overwrite = routeStyle.optBoolean("overwrite");
        if (overwrite) {
            try {
                if (routeStyle.getString("color").length() == 6) {
                    strColor = routeStyle.getString("color");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strColor;
    }

    /**
     * Null unless overwrite is true and width reads as an int.
     */
    public Integer getOverrideWidth() {
        Integer width = null;
        boolean overwrite = routeStyle.optBoolean("overwrite");
        if (overwrite) {
            try {
                width = routeStyle.getInt("width");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return width;
    }

    /**
     * Indexes SortMode by the stored ordinal, defaulting to 0.
     */
    public AppUtils.SortMode getSortMethod() {
        SharedPreferences prefs = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
        int ordinal = prefs.getInt("CURRENT_SORT_METHOD", 0);
        return AppUtils.SortMode.values()[ordinal];
    }

    public String getOwnButton(String feature) {
        String res = null;
        if (ownButtons != null) {
            if (ownButtons.has(feature)) {
                try {
                    Object object = ownButtons.get(feature);
                    if (object instanceof String) {
                        res = (String) object;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Filters all campaigns by shop id into a new map keyed by campaign id.
     */
    public HashMap<Integer, Campaign> getCampaignsByShop(int shopId) {
        HashMap<Integer, Campaign> shopCampaigns = new HashMap<Integer, Campaign>();
        Set<Map.Entry<Integer, Campaign>> entrySet = getCampaigns().entrySet();
        Campaign campaign;
        for (Map.Entry<Integer, Campaign> entry : entrySet) {
            campaign = entry.getValue();
            if (campaign.getShopId().intValue() == shopId) {
                shopCampaigns.put(campaign.id, campaign);
            }
        }

        return shopCampaigns;
    }

    /**
     * Flags the loaded item, adds the id once to the profile's list and saves the profile. The
     * profile's favourite lists must exist.
     */
    public void addFavorite(int entityId, AppUtils.MapFeature section) {
        if (userProfile == null) {
            try {
                loadUserProfileLocal();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Point p;
        MapItem r;
        switch (section) {
            case punts:
                p = getPoints().get(entityId);
                if (p != null) {
                    p.favorite = true;
                }

                if (!userProfile.favoritePointIds.contains(entityId)) {
                    userProfile.favoritePointIds.add(entityId);
                }
                break;
            case rutas:
                r = getRouteLines().get(entityId);
                if (r != null) {
                    r.favorite = true;
                }

                if (!userProfile.favoriteRouteIds.contains(entityId)) {
                    userProfile.favoriteRouteIds.add(entityId);
                }
                break;
            default:
                break;
        }

        saveUserProfile(userProfile);
    }

    public void removeFavorite(int entityId, AppUtils.MapFeature section) {
        if (userProfile == null) {
            try {
                loadUserProfileLocal();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Point p;
        MapItem r;
        switch (section) {
            case punts:
                p = getPoints().get(entityId);
                if (p != null) {
                    p.favorite = false;
                }

                // Integer.valueOf selects List.remove(Object), which removes the id value;
                // remove(int) would remove by index.
                userProfile.favoritePointIds.remove(Integer.valueOf(entityId));
                break;
            case rutas:
                r = getRouteLines().get(entityId);
                if (r != null) {
                    r.favorite = false;
                }

                userProfile.favoriteRouteIds.remove(Integer.valueOf(entityId));
                break;
            default:
                break;
        }

        saveUserProfile(userProfile);
    }

    /**
     * Replaces categories. Ids and parent ids are read as strings and converted, so an entry whose
     * parent_id is missing or not numeric is logged and skipped. Each category used by a loaded
     * point then gets hasPoints, so points must be loaded first.
     */
    private void parseCategories(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("categories");
        categories = new HashMap<Integer, CategoryEntry>();
        CategoryEntry object;
        int categoryCount = jsonArray.length();
        JSONObject category;
        for (int i = 0; i < categoryCount; i++) {
            try {
                category = jsonArray.getJSONObject(i);
                String name = category.optString("name");
                Integer id = Integer.valueOf(category.optString("id"));
                Integer parentId = Integer.valueOf(category.optString("parent_id"));

                object = new CategoryEntry(id, parentId, name);
                categories.put(object.id, object);
            } catch (Exception e) {
                Log.e("loadTot", "!" + e.getMessage());
            }
        }

        for (Point s : points.values()) {
            object = categories.get(s.shop.categoryId);
            if (object != null) {
                object.hasPoints = true;
            }
        }
    }

    /**
     * Required keys throw JSONException, which parseSeasons logs per entry. The color value is
     * stored in url.
     */
    public void parseSeason(JSONObject value) throws JSONException {
        SimpleRecord season = new SimpleRecord();
        season.id = value.getInt("id");
        season.name = value.getString("name");
        season.description = value.getString("description");
        season.url = value.getString("color");
        seasons.put(season.id, season);
    }

    /**
     * Downloaded means params.txt in the map's folder has downloaded set to true.
     */
    public boolean isMapDownloaded(MapInfo mapInfo) {
        return isDownloadComplete(getMapFolder(mapInfo));
    }

    /**
     * Marks each listed map found by token as subscribed and purchased and copies its URLs and
     * zooms. Zooms default to 8 and 16 and size to -1, and tokens not among the editorial maps are
     * ignored.
     */
    private void parseSubscribedMaps(JSONObject subscriptor) throws JSONException {
        if (subscriptor.has("subscripted_maps")) {
            JSONArray subscripted = subscriptor.getJSONArray("subscripted_maps");
            JSONObject subscription;
            MapInfo searchPattern;
            String token;
            MapInfo mapInfo;
            String tokenUrl, zipUrl;
            int subscribedCount = subscripted.length();
            for (int j = 0; j < subscribedCount; j++) {
                subscription = subscripted.getJSONObject(j);
                token = subscription.optString("token", null);
                searchPattern = new MapInfo();
                searchPattern.token = token;

                mapInfo = findMapByToken(searchPattern);
                if (mapInfo != null) {
                    tokenUrl = subscription.optString("tile_url", null);
                    zipUrl = subscription.optString("zip_url", null);

                    mapInfo.tileUrl = tokenUrl;
                    mapInfo.zipUrl = zipUrl;
                    mapInfo.subscribed = true;
                    mapInfo.purchased = true;

                    mapInfo.minZoom = subscription.optInt("min_zoom", 8);
                    mapInfo.maxZoom = subscription.optInt("max_zoom", 16);
                    mapInfo.zipSize = subscription.optInt("zip_size", -1);

                }
            }
        }
    }

    /**
     * Searches every zone of every editorial and returns the first match or null. indexOf relies
     * on MapInfo.equals with a pattern that carries only the token.
     */
    public MapInfo findMapByToken(MapInfo searchPattern) {
        for (String key : editorialsByUrl.keySet()) {
            for (FilterValue zone : editorialsByUrl.get(key).children) {
                int index = zone.maps.indexOf(searchPattern);
                if (index != -1) {
                    return zone.maps.get(index);
                }
            }
        }
        return null;
    }

    /**
     * Online login: posts app version data, parses the returned view, and records the url name and
     * mode. Returns the server error messages, or one Message with arg1 2 on success and 0 on any
     * other failure; a parse failure also resets the session.
     */
    public Message[] performLogin(String urlName, String mode) {
        Message[] infos;

        try {

            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            jsonData.put("app_version_code", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            FormBody.Builder params = new FormBody.Builder()
                    .add("app_token", getString(R.string.app_token))
                    .add("language", getLanguage())
                    .add("user_id", "Android")
                    .add("user_data", jsonData.toString());

            Response response = postToApi(getString(R.string.phpLogin), params.build());

            if (response.isSuccessful()) {
                // Kept for saveDataToDb, which stores it as the offline view.
                viewJson = null;
                try {
                    viewJson = response.body().string();

                    Message[] infos2 = parseViewConfig(viewJson);
                    if (infos2 != null) {
                        return infos2;
                    }

                    // An empty urlName falls back to the url_name of the parsed view.
                    if (urlName == null || urlName.equals("")) {
                        urlName = this.urlName;
                    }
                    this.currentUrlName = urlName;
                    this.mode = mode;
                } catch (Exception e) {

                    Log.e("Login errorA", clientCode == null || clientCode.equals("") ? "No idclient" : "Idclient:" + clientCode);
                    if (e.getMessage() != null && !e.getMessage().equals("")) {
                        Log.e("Login errorC", e.getMessage());
                    }
                    resetSession();
                    infos = new Message[1];
                    infos[0] = new Message();
                    infos[0].arg1 = 0;
                    return infos;
                }
                infos = new Message[1];
                infos[0] = new Message();
                infos[0].arg1 = 2;

                return infos;
            }
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                Log.e("Login errorE", e.getMessage());
            } else {
                Log.e("Login errorF", "connection error");
            }
        }
        infos = new Message[1];
        infos[0] = new Message();
        infos[0].arg1 = 0;
        return infos;
    }

    /**
     * Copies the view into fields. Required keys are read with get* and throw when absent, leaving
     * the fields read so far updated. Optional blocks replace their field only when present, so
     * keys missing from a new view keep the previous values.
     */
    private Message[] parseViewConfig(String json) throws JSONException {
        JSONObject viewResponse = new JSONObject(json);
        Message[] infos = buildErrorMessages(viewResponse);
        if (infos != null) {
            return infos;
        }
        if (viewResponse.has("view")) {
            JSONObject view = viewResponse.getJSONObject("view");
            clientCode = view.getString("client_id");
            // client_id is read twice, as text for clientCode and as an int for clientId, so 42
            // gives 42 and a non-numeric id gives -1.
            clientId = view.optInt("client_id", -1);
            clientName = view.getString("name");
            bounds = view.getJSONObject("bounds");
            routeStyle = view.getJSONObject("route_style");
            urlName = view.getString("url_name");
            colorHex = view.getString("color");
            defaultLanguage = view.getString("default_language");
            allowedLanguages = view.getJSONArray("allowed_languages");
            pointsConfig = view.getJSONObject("points");
            routesConfig = view.getJSONObject("routes");
            areasConfig = view.getJSONObject("areas");
            warningsConfig = view.getJSONObject("incidences");
            todayDate = view.getString("today");
            twitterWidgetId = view.optString("twitter_widget_id", null);
            JSONObject lastUpdate = view.getJSONObject("last_update");
            pointsLastUpdate = lastUpdate.getString("points");
            routesLastUpdate = lastUpdate.getString("routes");
            debugMode = view.optBoolean("debug_mode", false);
            publicKey = view.optString("public_key", null);
            if (view.has("card_colors")) {
                cardBackgroundColor = view.getJSONObject("card_colors").optString("background", null);
                cardTextColor = view.getJSONObject("card_colors").optString("text", null);
            }
            if (view.has("own_buttons")) {
                ownButtons = view.getJSONObject("own_buttons");
            }
            if (view.has("init_filter")) {
                initFilters = view.getJSONArray("init_filter");
            }
            if (view.has("init_filter_groups")) {
                initFilterGroups = view.getJSONArray("init_filter_groups");
            }
            if (view.has("help_files")) {
                helpFiles = view.getJSONObject("help_files");
            }
            if (view.has("banner_img")) {
                bannerImg = view.getJSONObject("banner_img");
            }
            if (view.has("app_features")) {
                appFeatures = view.getJSONObject("app_features");
            }
            if (view.has("subscription_maps")) {
                subscriptionPreviewVisible = view.getJSONObject("subscription_maps").optBoolean("preview_visible_on_load");
            }
            if (view.has("about")) {
                aboutTexts = view.getJSONObject("about");
            }
        }
        return null;
    }

    /**
     * Builds one Message per key of the error object, each with arg1 5 and msg, code and action in
     * its bundle. An empty error object has no names and is treated as no error.
     */
    private Message[] buildErrorMessages(JSONObject response) throws JSONException {
        if (response.has("error")) {
            JSONObject errors = response.getJSONObject("error");
            JSONArray names = errors.names();
            if (names != null) {
                int length = names.length();
                Message[] infos = new Message[length];
                for (int i = 0; i < length; i++) {
                    JSONObject error = errors.getJSONObject(names.getString(i));
                    infos[i] = new Message();
                    infos[i].arg1 = 5;
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", error.optString("msg"));
                    bundle.putString("code", error.optString("code"));
                    bundle.putString("action", error.optString("action"));
                    infos[i].setData(bundle);
                }
                return infos;
            }
        }
        return null;
    }

    /**
     * Returns true whenever the reply has info, whatever its value; only info true marks the
     * account's comments synced with the current time. An error reply or a null body gives false.
     */
    private boolean handleUserActionResponse(String response, String account) throws JSONException {
        boolean clearedOk = false;
        if (response != null) {
            Log.d("uploadUserProfile", "uploadUserProfile res: " + response);
            JSONObject json = new JSONObject(response);
            if (json.has("error")) {
                Log.d("uploadUserProfile", "uploadUserAction error:" + json.getString("error"));
            } else if (json.has("info")) {
                Log.d("uploadUserProfile", "uploadUserAction info:" + json.getString("info"));
                if (json.getString("info").equals("true")) {
                    synchronized (dbLock) {
                        database.open();
                        database.markCommentSynced(account, AppUtils.formatDateTime(new Date()));
                        database.doNothing();
                    }
                }
                clearedOk = true;
            }
        } else {
            Log.d("uploadUserProfile", "uploadUserAction res: null");
        }
        return clearedOk;
    }

    /**
     * Same rules as handleUserActionResponse, but info true deletes the account's stored actions.
     */
    private boolean handleUserActionRemoval(String response, String account) throws JSONException {
        boolean clearedOk = false;
        if (response != null) {
            Log.d("uploadUserProfile", "uploadUserProfile res: " + response);
            JSONObject json = new JSONObject(response);
            if (json.has("error")) {
                Log.d("uploadUserProfile", "uploadUserAction error:" + json.getString("error"));
            } else if (json.has("info")) {
                Log.d("uploadUserProfile", "uploadUserAction info:" + json.getString("info"));
                if (json.getString("info").equals("true")) {
                    synchronized (dbLock) {
                        database.open();
                        database.deleteUserActions(account);
                        database.doNothing();
                    }
                }
                clearedOk = true;
            }
        } else {
            Log.d("uploadUserProfile", "uploadUserAction res: null");
        }
        return clearedOk;
    }

    /**
     * Runs the update step on a worker and calls onFinished on the main thread. Route nodes are
     * saved only after a requested fetch, when not offline.
     */
    public void startUpdateProfile(final LoadListener listener) {
        updateTask = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                listener.onProgress(0);

                if (updateRequested && !offlineMode) {
                    // Saves when the stored nodes are not newer than the routes stamp, or when
                    // none are stored.
                    if (!isRoutesNodesStale() || !hasSavedRouteNodes()) {
                        saveRouteNodesToDb(listener);
                    }

                }

                listener.onProgress(100);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener != null) {
                    listener.onFinished();
                }

                updateTask = null;
            }
        };
        executeTask(updateTask);
    }

    /**
     * Writes paths, then heights, then stamps LAST_UPDATE_ROUTE_NODES with the view's today. A
     * failure skips the stamp, so the next check still fetches. Progress goes 10, 50, 100.
     */
    public void saveRouteNodesToDb(LoadListener listener) {
        synchronized (dbLock) {
            database.open();
            long t = System.currentTimeMillis();
            try {
                listener.onProgress(10);
                database.saveRouteNodes(routeEncodedPaths);
                listener.onProgress(50);
                database.saveRouteHeights(routeHeights);
                listener.onProgress(100);
                Log.i("saveDBTask", "Route nodes saved time:" + (System.currentTimeMillis() - t));
                getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE).edit().putString("LAST_UPDATE_ROUTE_NODES", todayDate).commit();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // finally calls doNothing even after a failure.
                database.doNothing();
            }
        }
    }

    /**
     * False when params.txt is missing or unreadable, or lacks a true downloaded flag.
     */
    public boolean isDownloadComplete(String mapFolder) {
        boolean isDownloaded = false;
        try {
            File paramFile = new File(mapFolder + paramsFileName);
            if (paramFile.exists()) {
                FileInputStream fis = new FileInputStream(paramFile);
                String jsonString = AppUtils.readStream(fis);
                fis.close();

                JSONObject jsonObject;
                jsonObject = new JSONObject(jsonString);
                isDownloaded = jsonObject.optBoolean("downloaded");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isDownloaded;
    }

    /**
     * Reads one route's encoded path from the database without consulting routeEncodedPaths.
     */
    public String getStoredEncodedPath(int routeId) {
        String encodedPath = null;
        synchronized (dbLock) {
            database.open();
            encodedPath = database.loadRouteNodes(routeId);
            database.doNothing();
        }
        return encodedPath;
    }

    /**
     * External storage path, then the maps directory, then the token and a trailing slash, so file
     * names can be appended directly.
     */
    public String getMapFolder(MapInfo mapInfo) {
        String mapFolder;
        mapFolder = Environment.getExternalStorageDirectory() + mapsDirPath + mapInfo.token + "/";
        return mapFolder;
    }

    /**
     * Adds each tile that has a url_name, keyed by it. The first array entry starts selected and
     * order is the array index. Default zoom is fixed at 13, and bounds are copied only when
     * present.
     */
    private void parseTileLayers(String jsonData) throws JSONException {
        JSONObject jsonValues = new JSONObject(jsonData);
        if (!jsonValues.has("error") && jsonValues.has("tiles")) {
            JSONArray tileArray = jsonValues.getJSONArray("tiles");
            int totalCount = tileArray.length();
            JSONObject tileObject;
            for (int i = 0; i < totalCount; i++) {
                tileObject = tileArray.getJSONObject(i);
                String layerCode = tileObject.optString("url_name", null);
                if (layerCode != null) {
                    String layerName = tileObject.optString("name", layerCode);
                    String layerImageUrl = tileObject.optString("img_url", "");
                    boolean layerSelected = i == 0;
                    TileSource tileLayer = new TileSource(layerCode, layerName, layerImageUrl, layerSelected, i);
                    tileLayer.tileUrl = tileObject.optString("tile_url");
                    tileLayer.maxZoom = tileObject.optInt("max_zoom");
                    tileLayer.defaultZoom = 13;
                    tileLayer.minZoom = tileObject.optInt("min_zoom");
                    if (tileObject.has("bounds")) {
                        JSONObject bounds = tileObject.getJSONObject("bounds");
                        double swLat = bounds.getJSONObject("southwest").getDouble("lat");
                        double swLng = bounds.getJSONObject("southwest").getDouble("lng");

                        double neLat = bounds.getJSONObject("northeast").getDouble("lat");
                        double neLng = bounds.getJSONObject("northeast").getDouble("lng");

                        tileLayer.swLat = swLat;
                        tileLayer.swLng = swLng;

                        tileLayer.neLat = neLat;
                        tileLayer.neLng = neLng;
                    }

                    tileLayersByUrl.put(layerCode, tileLayer);
                }
            }
        }
    }


    /**
     * Builds each editorial with its zones and maps, placing each map in the zone whose id equals
     * zone_id. Download and up-to-date state come from the map folder on disk.
     */
    private void parseEditorials(String editorialJson) throws JSONException {
        JSONObject jsonValues = new JSONObject(editorialJson);
        if (!jsonValues.has("error") && jsonValues.has("editorials")) {
            JSONArray subscriptionMapCategories = jsonValues.getJSONArray("editorials");
            int totalCount = subscriptionMapCategories.length();
            JSONObject categoryObject, mapObject, previewObject;
            for (int i = 0; i < totalCount; i++) {
                categoryObject = subscriptionMapCategories.getJSONObject(i);
                String categoryCode = categoryObject.optString("url_name", null);
                if (categoryCode != null) {
                    String editorialName = categoryObject.optString("name", "");
                    String editorialImageUrl = categoryObject.optString("img_url", "");
                    // Only the first editorial can start selected, and only when the view asked
                    // for the preview.
                    boolean editorialSelected = subscriptionPreviewVisible && i == 0;
                    FilterOption editorial = new FilterOption(categoryCode, editorialName, editorialImageUrl, editorialSelected, i);
                    if (categoryObject.has("preview")) {
                        previewObject = categoryObject.getJSONObject("preview");
                        editorial.tileUrl = previewObject.optString("tile_url");
                        editorial.maxZoom = previewObject.optInt("max_zoom");
                        editorial.minZoom = previewObject.optInt("min_zoom");
                    }

                    JSONArray subscriptionCities = categoryObject.getJSONArray("zones");
                    if (subscriptionCities != null) {
                        int cityCount = subscriptionCities.length();
                        JSONObject cityObject;
                        for (int j = 0; j < cityCount; j++) {

                            cityObject = subscriptionCities.getJSONObject(j);
                            int cityId = cityObject.optInt("id", -1);
                            if (cityId != -1) {
                                // Zone names use defaultLanguage, so the view must be parsed
                                // first.
                                String cityName = cityObject.getJSONObject("name").optString(defaultLanguage, "");
                                String cityUrl = cityObject.optString("url_name", "");
                                FilterValue city = new FilterValue(cityId, cityName, cityUrl);
                                editorial.children.add(city);
                            }
                        }
                    }


                    JSONArray subscriptionMaps = categoryObject.getJSONArray("maps");
                    if (subscriptionMaps != null) {
                        int mapsCount = subscriptionMaps.length();
                        for (int j = 0; j < mapsCount; j++) {

                            mapObject = subscriptionMaps.getJSONObject(j);
                            MapInfo mapInfo = new MapInfo();
                            mapInfo.name = mapObject.optString("name", "");
                            mapInfo.urlName = mapObject.optString("url_name", "");
                            mapInfo.token = mapObject.optString("token", "");
                            mapInfo.zoneId = mapObject.optInt("zone_id", -1);
                            if (mapObject.has("preview")) {
                                previewObject = mapObject.getJSONObject("preview");
                                // Spaces are removed from the preview tile URL.
                                mapInfo.tileUrl = previewObject.optString("tile_url", "").replace(" ", "");
                                mapInfo.maxZoom = previewObject.optInt("max_zoom");
                                mapInfo.minZoom = previewObject.optInt("min_zoom");
                            }
                            if (mapObject.has("payment_version")) {
                                mapInfo.paidMaxZoom = mapObject.getJSONObject("payment_version").optInt("max_zoom");
                            }

                            mapInfo.zipUrl = mapObject.optString("zip_url", null);
                            mapInfo.zipSize = mapObject.optInt("zip_size", -1);
                            if (mapObject.has("bounds")) {
                                JSONObject bounds = mapObject.getJSONObject("bounds");
                                double swLat = bounds.getJSONObject("southwest").getDouble("lat");
                                double swLng = bounds.getJSONObject("southwest").getDouble("lng");

                                double neLat = bounds.getJSONObject("northeast").getDouble("lat");
                                double neLng = bounds.getJSONObject("northeast").getDouble("lng");

                                mapInfo.swLat = swLat;
                                mapInfo.swLng = swLng;

                                mapInfo.neLat = neLat;
                                mapInfo.neLng = neLng;
                            }

                            mapInfo.legendUrl = mapObject.optString("legend_url", null);
                            mapInfo.updated = mapObject.optString("updated");

                            if (mapObject.has("android_subscriptions")) {
                                JSONArray distintiveSubscriptions = mapObject.getJSONArray("android_subscriptions");
                                if (distintiveSubscriptions != null) {
                                    mapInfo.subscriptions = new ArrayList<FilterInfo>();

                                    int subscriptionCount = distintiveSubscriptions.length();
                                    JSONObject subscriptionObject;
                                    FilterInfo subscriptionInfo;
                                    for (int k = 0; k < subscriptionCount; k++) {
                                        subscriptionObject = distintiveSubscriptions.getJSONObject(k);
                                        subscriptionInfo = new FilterInfo();
                                        subscriptionInfo.id = subscriptionObject.optInt("id_subscription_map");
                                        subscriptionInfo.price = subscriptionObject.optDouble("price");
                                        subscriptionInfo.period = subscriptionObject.optString("period");
                                        subscriptionInfo.subscriptionId = subscriptionObject.optString("id_subscription");
                                        subscriptionInfo.trialPeriod = subscriptionObject.optString("trial_period");
                                        mapInfo.subscriptions.add(subscriptionInfo);
                                    }
                                }
                            }

                            FilterValue selectedCity;
                            // Zones are matched by id through indexOf. When zone_id matches no
                            // zone, a new others value with id -1 is appended; a map whose zone_id
                            // is missing (-1) finds an earlier others value by that id.
                            FilterValue cityToSearch = new FilterValue(mapInfo.zoneId.intValue());
                            int indexOfCity = editorial.children.indexOf(cityToSearch);
                            if (indexOfCity != -1) {
                                selectedCity = editorial.children.get(indexOfCity);
                            } else {
                                selectedCity = new FilterValue(-1, getString(R.string.others), "others");
                                editorial.children.add(selectedCity);
                            }
                            // Downloaded maps are checked against their stored updated stamp; maps
                            // that are not downloaded count as not up to date.
                            mapInfo.downloaded = isMapDownloaded(mapInfo);
                            if (mapInfo.downloaded) {
                                mapInfo.upToDate = isMapUpToDate(mapInfo);
                            } else {
                                mapInfo.upToDate = false;
                            }
                            selectedCity.maps.add(mapInfo);
                        }
                    }

                    editorialsByUrl.put(categoryCode, editorial);
                }
            }
        }
    }


    // Extracts the first balanced JSON object or array from a response that may be wrapped in other text
    public static String extractJson(String jsonText) {
        int startIndex = 0, endIndex = 0;
        int code;
        int factor = 1;
        char matching = 0, paired = 0;

        // Input starting with { or [ is returned whole. The first character must exist, so an
        // empty string throws.
        if (jsonText.charAt(0) == '{' || jsonText.charAt(0) == '[') {
            return jsonText;
        } else {
            Log.e("NetejaHTMLDelJson", "Rebut no-JSON!");
            Log.e("NetejaHTMLDelJson", jsonText);

            int curlyStart = jsonText.indexOf('{');
            int bracketStart = jsonText.indexOf('[');

            // Picks whichever bracket opens first. In x[1,{}]y the [ at 1 comes before the { at 4,
            // so the array is taken.
            if (bracketStart >= 0 && (curlyStart == -1 || curlyStart >= bracketStart)) {
                startIndex = bracketStart;
                matching = ']';
                paired = '[';
            } else {
                startIndex = curlyStart;
                matching = '}';
                paired = '{';
            }

            // Count brackets, there could be nested objects or arrays
            for (int subIndex = startIndex + 1; factor != 0; subIndex++) {
                code = jsonText.charAt(subIndex);
                if (code == paired) {
                    factor++;
                } else if (code == matching) {
                    factor--;
                }

                // endIndex is one past the closing bracket. Example: in a{b{}c}d the scan starts
                // at 1, depth goes 1, 2, 1, 0, and the result is {b{}c}.
                endIndex = subIndex + 1;
            }

            return jsonText.substring(startIndex, endIndex);
        }
    }

    /**
     * Blobs are replaced by delete then save, and only when non-null, so a phase that was not
     * fetched keeps its previous stored copy. Points and routes are rewritten only when this load
     * fetched and parsed them, so a failed request keeps the stored ones and their date.
     */
    private void saveDataToDb(LoadListener listener) {
        long t = System.currentTimeMillis();

        if (!offlineMode) {
            listener.onProgress(10);
            // viewJson is set only by performLogin, so an offline start does not rewrite the
            // stored view.
            if (viewJson != null) {
                database.open();
                database.deleteGeneric(TourDatabase.ContentKey.view);
                database.saveGeneric(TourDatabase.ContentKey.view, viewJson);
                database.doNothing();
            }

            listener.onProgress(20);

            if (editorialJson != null) {
                database.open();
                database.deleteGeneric(TourDatabase.ContentKey.editorial);
                database.saveGeneric(TourDatabase.ContentKey.editorial, editorialJson);
                database.doNothing();
            }

            if (subscriptionMapsJson != null) {
                database.open();
                database.deleteGeneric(TourDatabase.ContentKey.subscripted_maps);
                database.saveGeneric(TourDatabase.ContentKey.subscripted_maps, subscriptionMapsJson);
                database.doNothing();
            }

            if (tileLayersJson != null) {
                database.open();
                database.deleteGeneric(TourDatabase.ContentKey.tile_layer);
                database.saveGeneric(TourDatabase.ContentKey.tile_layer, tileLayersJson);
                database.doNothing();
            }

            listener.onProgress(30);

            if (loginRestrictionsJson != null) {
                database.open();
                database.deleteGeneric(TourDatabase.ContentKey.login_restrictions);
                database.saveGeneric(TourDatabase.ContentKey.login_restrictions, loginRestrictionsJson);
                database.doNothing();
            }

            listener.onProgress(40);

            if (restrictionsJson != null) {
                database.open();
                database.deleteGeneric(TourDatabase.ContentKey.restrictions);
                database.saveGeneric(TourDatabase.ContentKey.restrictions, restrictionsJson);
                database.doNothing();
            }
        }

        Log.i("saveDBTask", "Database Safe View time:" + (System.currentTimeMillis() - t));
        listener.onProgress(50);

        // Same freshness test as the fetch, plus pointsFetched, so the stored points are replaced
        // only by a successful request from this run.
        if (!offlineMode && pointsFetched && (!isPointsStale() || !hasSavedPoints())) {
            database.open();
            try {
                database.deletePointTypes();

                t = System.currentTimeMillis();
                for (Integer ci : pointTypes.keySet()) {
                    database.saveType(pointTypes.get(ci), TourDatabase.TypeCategory.typePoints);
                }

                Log.i("saveDBTask", "Points Type saved time:" + (System.currentTimeMillis() - t));

                listener.onProgress(60);

                t = System.currentTimeMillis();
                Set<Integer> keySet = points.keySet();

                database.deletePoints();
                for (Integer si : keySet) {
                    database.savePoint(points.get(si));
                }

                listener.onProgress(65);
                Log.i("saveDBTask", "Points saved time:" + (System.currentTimeMillis() - t));

                SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
                // The new stamp is the view's today, not the device date.
                pref.edit().putString("LAST_UPDATE_POINTS", todayDate).apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            database.doNothing();
        }

        listener.onProgress(70);

        // Routes follow the same rule as points, with routesFetched and the routes stamp.
        if (!offlineMode && routesFetched && (!isRoutesStale() || !hasSavedRoutes())) {
            database.open();
            // Route types are written in their own open ... doNothing pair before the routes.
            database.deleteRouteTypes();

            t = System.currentTimeMillis();
            for (Integer ci : modalityTypes.keySet()) {
                database.saveType(modalityTypes.get(ci), TourDatabase.TypeCategory.modalityRoutes);
            }

            for (Integer ci : themeTypes.keySet()) {
                database.saveType(themeTypes.get(ci), TourDatabase.TypeCategory.themeRoutes);
            }

            for (Integer ci : difficultyTypes.keySet()) {
                database.saveType(difficultyTypes.get(ci), TourDatabase.TypeCategory.difficultyRoutes);
            }

            Log.i("saveDBTask", "Routes types saved time:" + (System.currentTimeMillis() - t));
            database.doNothing();


            database.open();
            try {
                listener.onProgress(80);

                database.deleteRoutes();

                t = System.currentTimeMillis();
                database.saveRoutes(routes);
                Log.i("saveDBTask", "Polylines saved time:" + (System.currentTimeMillis() - t));

                SharedPreferences pref = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
                pref.edit().putString("LAST_UPDATE_ROUTES", todayDate).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            database.doNothing();

            listener.onProgress(90);
        }

        listener.onProgress(100);

        Log.i("saveDBTask", "finished");
    }

    /**
     * Each listed token found among the editorial maps is marked outdated, unsubscribed and not
     * downloaded, and its folder is deleted on a background thread.
     */
    private void parseOutdatedMaps(JSONObject subscriptor) throws JSONException {
        if (subscriptor.has("outdated_maps")) {
            MapInfo searchPattern;
            String mapToken;
            JSONArray outdated = subscriptor.getJSONArray("outdated_maps");
            int totalCount = outdated.length();
            for (int j = 0; j < totalCount; j++) {
                // optString gives an empty string rather than null for a missing entry. An empty
                // token resolves to the maps directory itself, which isInsideMapsDir rejects.
                mapToken = outdated.optString(j);
                if (mapToken != null) {
                    searchPattern = new MapInfo();
                    searchPattern.token = mapToken;
                    final MapInfo mapInfo = findMapByToken(searchPattern);
                    if (mapInfo != null) {
                        mapInfo.subscribed = false;
                        mapInfo.outdated = true;
                        mapInfo.downloaded = false;

                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String mapFolder = getMapFolder(mapInfo);

                                if (isInsideMapsDir(mapFolder)) {
                                    Log.d("InfoClient", "processOutdateSubscriptedMaps - deleting directory: " + mapFolder);
                                    FileUtils.deleteDirectory(mapFolder);
                                }
                            }
                        })).start();
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and links, so a token of ../x resolves outside the
     * directory and gives false. The maps directory itself also gives false, because only paths
     * below base plus a separator match; an I/O failure gives false as well.
     */
    private boolean isInsideMapsDir(String folder) {
        try {
            String base = new File(Environment.getExternalStorageDirectory() + mapsDirPath).getCanonicalPath();
            String target = new File(folder).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads PASSPORT_POINTS or PASSPORT_ROUTES, a JSON array of id and date objects, and copies
     * each date onto the loaded point or route line with that id.
     */
    private void restorePassportDates(String section) {
        String prefKey = section.equals(SectionType.punts.name()) ? "PASSPORT_POINTS"
                : section.equals(SectionType.rutas.name()) ? "PASSPORT_ROUTES" : null;
        String stored = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE).getString(prefKey, null);
        if (stored != null) {
            try {
                JSONArray entries = new JSONArray(stored);
                int length = entries.length();
                for (int i = 0; i < length; i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    String id = entry.getString("id");
                    String date = entry.getString("date");
                    Element element;
                    if (section.equals(SectionType.punts.name())) {
                        element = getPoints().get(Integer.valueOf(id));
                    } else if (section.equals(SectionType.rutas.name())) {
                        element = getRouteLines().get(Integer.valueOf(id));
                    } else {
                        element = null;
                    }
                    if (element != null) {
                        element.passportDate = date;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isBannerAvailable() {
        boolean bannerAvailable = false;
        if (bannerImg != null) {
            if (bannerImg.has("available")) {
                try {
                    bannerAvailable = bannerImg.getBoolean("available");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return bannerAvailable;
    }

    /**
     * A URL containing http is left alone; /img/a.png becomes the image server URL followed by
     * that path.
     */
    public String getAbsoluteUrl(String imageUrl) {
        if (!imageUrl.contains("http")) {
            imageUrl = getImageServerUrl() + imageUrl;
        }

        return imageUrl;
    }

    public String getBannerImage(String orientation) {
        String imageUrl = null;

        if (bannerImg != null) {
            if (bannerImg.has(orientation)) {
                try {
                    imageUrl = bannerImg.getString(orientation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return imageUrl;
    }

    /**
     * Adds a basic Authorization header, built from two string resources, only on debug builds.
     */
    public GlideUrl buildRequest(String imageUrl) {
        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
        if (isDebugBuild()) {
            headerBuilder.addHeader("Authorization",
                    Credentials.basic(getString(R.string.preprod_http_username), getString(R.string.preprod_http_password)));
        }

        return new GlideUrl(imageUrl, headerBuilder.build());
    }

    /**
     * Second stage after saving. It checks and fetches route nodes on a worker, then on the main
     * thread starts startUpdateProfile and releases the queued actions.
     */
    public void startLoadRoutesTask(final LoadListener listener) {

        userProfileTask = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                loadState = 3;

                loadRoutesNodesIfNeeded();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                startUpdateProfile(listener);

                runPendingActions();

                userProfileTask = null;
            }
        };

        executeTask(userProfileTask);

        // Set right after executeTask, so runWhenReady starts queuing before the worker runs.
        loadState = 3;
    }

    public boolean isParseEnabled() {
        return true;
    }

    /**
     * A missing appFeatures key means disabled.
     */
    public boolean isFeatureEnabled(String featureName) {
        boolean res = false;
        if (appFeatures != null) {
            if (appFeatures.has(featureName)) {
                res = appFeatures.optBoolean(featureName, false);
            }
        }
        return res;
    }

    /**
     * Expects the xx_YY form, so en_GB stores language en and country GB before the locale is
     * reapplied. A code shorter than five characters throws.
     */
    public void setLanguage(String languageCode) {
        String lang = languageCode.substring(0, 2);
        String country = languageCode.substring(3, 5);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("language_locale", lang).commit();
        prefs.edit().putString("country_locale", country).commit();
        applySavedLocale();
    }

    public void setBounds(JSONObject bounds) {
        this.bounds = bounds;
        Log.d("InfoClient", "ParseBounds: " + bounds.toString());
    }

    /**
     * Serves heights fetched in this session from memory, and otherwise reads the stored copy
     * without adding it to the map.
     */
    public ArrayList<Coordinates> getRouteHeights(int routeId) {
        ArrayList<Coordinates> heightNodes;
        if (routeHeights.containsKey(routeId)) {
            heightNodes = routeHeights.get(routeId);
        } else {
            long t = System.currentTimeMillis();
            synchronized (dbLock) {
                database.open();
                heightNodes = database.loadRouteHeights(routeId);
                database.doNothing();
            }
            Log.i("InfoClient", "getHeightNodes - Routes heights loaded offline time:" + (System.currentTimeMillis() - t));
        }

        return heightNodes;
    }


    /**
     * Persists on a worker what loadInitialData fetched, then on the main thread starts
     * startLoadRoutesTask and calls onFinished.
     */
    public void startPostLoginTask(final LoadListener listener) {
        postLoginTask = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                saveDataToDb(listener);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                startLoadRoutesTask(listener);

                if (listener != null) {
                    listener.onFinished();
                }
                Log.i("PostLoginTask", "onPostExecute");
            }
        };

        executeTask(postLoginTask);
    }

    public boolean isRecommenderOn() {
        return isFeatureEnabled("recommender");
    }


    /**
     * Load callbacks. Progress values are percentages from 0 to 100 within each phase, so one
     * listener can see several runs up to 100.
     */
    public interface LoadListener {
        void onFinished();

        void onProgress(int progress);

        void onError(String message);
    }

    /**
     * Loads the stored profile on first use. It can still return null when the stored JSON lacks
     * user_profile.
     */
    public UserProfile getUserProfile() {
        if (userProfile == null) {
            try {
                loadUserProfileLocal();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userProfile;
    }

    /**
     * Same required keys as parseSeason; the color value is stored in url.
     */
    public void parseSectorType(JSONObject value) throws JSONException {
        SimpleRecord sectorType = new SimpleRecord();
        sectorType.id = value.getInt("id");
        sectorType.name = value.getString("name");
        sectorType.description = value.getString("description");
        sectorType.url = value.getString("color");
        sectorTypes.put(sectorType.id, sectorType);
    }

    /**
     * Each season is parsed on its own, so a bad entry is logged and skipped. seasons is not
     * cleared first.
     */
    public void parseSeasons(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("seasons");
        int seasonCount = jsonArray.length();
        for (int i = 0; i < seasonCount; i++) {
            try {
                parseSeason(jsonArray.getJSONObject(i));
            } catch (Exception ex) {
                Log.e("loadTot", "!" + ex.getMessage());
            }
        }
    }

    /**
     * Same per-entry rule for sectors, merging into sectorTypes by id.
     */
    public void parseSectors(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("sectors");
        int sectorCount = jsonArray.length();
        for (int i = 0; i < sectorCount; i++) {
            try {
                parseSectorType(jsonArray.getJSONObject(i));
            } catch (Exception ex) {
                Log.e("loadTot", "!" + ex.getMessage());
            }
        }
    }

    public void parseCampaigns(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("campaigns");
        parseCampaignArray(jsonArray);
    }

    /**
     * Commits the address as the default account, then registers the device again with it.
     * registerDevice makes a blocking network call on the current thread.
     */
    public void saveEmail(String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppUtils.defaultAccountKey, email);
        editor.commit();
        try {
            registerDevice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveRegisterFields(String registerFields) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(AppUtils.userFormKey, registerFields);
        editor.apply();
    }

    /**
     * Signs the JSON body with HMAC-SHA256 using the private key resource, then posts request,
     * signature and public_token as a form to the method's URL. Returns the body on 2xx and null
     * otherwise, and I/O errors propagate. The signature covers the exact requestBody text, so
     * that text must not change after signing.
     */
    public String postSignedRequest(String method, String requestBody) throws IOException {
        GeoinstoreRestClient.getInstance(getApplicationContext());
        String url = GeoinstoreApi.getMethodUrl(method);
        String signature = AppUtils.hmacSha256(getString(R.string.geoinstore_private_key), requestBody);
        FormBody params = new FormBody.Builder()
                .add("request", requestBody)
                .add("signature", signature)
                .add("public_token", getString(R.string.geoinstore_public_key))
                .build();
        Log.i("InfoClient", "Enviant peticio: " + url);
        Log.i("InfoClient", "Request: " + requestBody);
        Request request = new Request.Builder()
                .url(url)
                .post(params)
                .build();
        Response response = httpClient.newCall(request).execute();
        // string() reads the whole body and closes it.
        return response.isSuccessful() ? response.body().string() : null;
    }

    /**
     * Builds one FilterGroup per init_filter entry, picking the name by the full language string
     * with an empty fallback. name, img_url, banner_img and definition are required, so one
     * incomplete entry aborts the whole list with JSONException.
     */
    public List<FilterGroup> parseInitFilters() throws JSONException {
        int i = 0;

        JSONObject singleGroup;
        JSONObject bounds;
        Integer id;
        Integer position;
        AppUtils.SortMode defaultSort;
        FilterGroup fg;
        List<FilterGroup> groups = new ArrayList<FilterGroup>();

        for (i = 0; i < initFilters.length(); i++) {
            singleGroup = initFilters.getJSONObject(i);
            bounds = null;

            if (singleGroup.has("bounds")) {
                bounds = singleGroup.getJSONObject("bounds");
            }

            id = null;
            if (singleGroup.has("id_filter")) {
                id = singleGroup.getInt("id_filter");
            }

            // Without an explicit position the filter keeps its list order
            position = i;
            if (singleGroup.has("position")) {
                position = singleGroup.optInt("position");
            }

            defaultSort = null;
            if (singleGroup.has("default_order")) {
                try {
                    defaultSort = AppUtils.SortMode.valueOf(singleGroup.getString("default_order"));
                } catch (IllegalArgumentException ex) {
                    // Unknown sort mode, keep no default
                }
            }

            fg = new FilterGroup(
                    id,
                    singleGroup.getJSONObject("name").optString(getLanguage(), ""),
                    singleGroup.getString("img_url"),
                    singleGroup.getJSONObject("banner_img"),
                    singleGroup.optString("default_tab", ""),
                    singleGroup.getJSONArray("definition"),
                    bounds, position,
                    defaultSort);
            fg.tabColor = singleGroup.optString("tabcolor", null);
            fg.visualImage = singleGroup.optString("visual_img", null);

            groups.add(fg);
        }

        return groups;
    }

    /**
     * Only keys that are present replace their fields, so a response lacking login keeps the
     * previous loginRestriction. The login and register entries must contain an android object.
     */
    private void parseRestrictions(String restrictionsJson) throws JSONException {
        JSONObject jsonValues = new JSONObject(restrictionsJson);
        if (!jsonValues.has("error") && jsonValues.has("restrictions")) {
            JSONObject restrictions = jsonValues.optJSONObject("restrictions");
            if (restrictions != null && restrictions.has("features")) {
                restrictionFeatures = restrictions.getJSONArray("features");
            }

            if (restrictions != null && restrictions.has("login")) {
                loginRestriction = restrictions.getJSONObject("login").getJSONObject("android");
            }

            if (restrictions != null && restrictions.has("register")) {
                registerRestriction = restrictions.getJSONObject("register").getJSONObject("android");
            }
        }
    }

    /**
     * Sets isSubscriptor only when is_subscriptor is present; otherwise the previous value stays.
     */
    private void parseSubscriptor(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);
        if (!jsonResponse.has("error") && jsonResponse.has("subscriptor")) {
            JSONObject subscriptor = jsonResponse.getJSONObject("subscriptor");
            if (subscriptor != null && subscriptor.has("is_subscriptor")) {
                isSubscriptor = subscriptor.optBoolean("is_subscriptor");
            }
        }
    }

    // Sections: 1 points, 2 points (editable), 3 routes, 4 routes (editable), 7 areas
    public boolean isSectionEnabled(int section) {
        boolean enabled = false;
        switch (section) {
            case 1:
                enabled = pointsConfig.optBoolean("avaliable");
                break;
            // Cases 2 and 4 are on unless the app is read-only and the section is unavailable, so
            // a logged-in client not in readonly mode gets true.
            case 2:
                if (isReadOnly() && !pointsConfig.optBoolean("avaliable")) {
                    break;
                }
                enabled = true;
                break;
            case 3:
                enabled = routesConfig.optBoolean("avaliable");
                break;
            case 4:
                if (isReadOnly() && !routesConfig.optBoolean("avaliable")) {
                    break;
                }
                enabled = true;
                break;
            case 7:
                enabled = areasConfig.optBoolean("avaliable");
                break;
            default:
                break;
        }
        return enabled;
    }


    /**
     * Read from a boolean resource, so the value is fixed per build.
     */
    public boolean isGeoinstore() {
        return getResources().getBoolean(R.bool.is_geoinstore);
    }

    /**
     * Builds the tab list: each init_filter_groups entry becomes a parent with its listed filters
     * as sorted children, filters that no group lists are appended on their own, and then
     * everything is sorted. Example: filters 1, 2 and 3 with one group listing 1 and 3 give that
     * group plus filter 2. On JSONException, the groups built so far are returned unsorted and
     * without the ungrouped filters.
     */
    public List<FilterGroup> getFilterGroups() {
        List<FilterGroup> groups = new ArrayList<FilterGroup>();

        if (isParseEnabled()) {
            try {
                FilterGroup fg;
                JSONObject singleGroup;
                JSONArray ids;
                String createdLabel;
                Integer position;
                int filterId;
                FilterGroup tmpGroup;
                // Two separate parses: tmpGroups supplies the children, while every grouped id is
                // removed from userFilters, leaving the ungrouped ones.
                List<FilterGroup> tmpGroups = parseInitFilters();
                List<FilterGroup> userFilters = parseInitFilters();

                for (int i = 0; i < initFilterGroups.length(); i++) {
                    singleGroup = initFilterGroups.getJSONObject(i);
                    createdLabel = singleGroup.getJSONObject("name").optString(getLanguage());
                    // Without an explicit position the group keeps its list order
                    position = i;
                    if (singleGroup.has("position")) {
                        position = singleGroup.optInt("position");
                    }

                    fg = new FilterGroup(createdLabel, singleGroup.optString("img_url"), position);
                    fg.tabColor = singleGroup.optString("tabcolor", null);
                    fg.visualImage = singleGroup.optString("visual_img", null);
                    // Group ids are their index in init_filter_groups, not a server id.
                    fg.id = i;

                    ids = singleGroup.getJSONArray("filters");
                    fg.children = new ArrayList<FilterGroup>();


                    for (int j = 0; j < ids.length(); j++) {
                        filterId = ids.getInt(j);
                        FilterGroup searchPattern = new FilterGroup(Integer.valueOf(filterId));
                        // Filters are matched by id through FilterGroup equality with an id-only
                        // pattern, and ids missing from init_filter are skipped.
                        int index = tmpGroups.indexOf(searchPattern);
                        if (index >= 0) {
                            tmpGroup = tmpGroups.get(index);
                            fg.children.add(tmpGroup);
                        }

                        index = userFilters.indexOf(searchPattern);
                        if (index >= 0) {
                            userFilters.remove(index);
                        }
                    }

                    Collections.sort(fg.children);

                    groups.add(fg);
                }

                // Filters not grouped are listed on their own
                groups.addAll(userFilters);

                Collections.sort(groups);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return groups;
    }
}
