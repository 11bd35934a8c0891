/*
 * Hosts a map screen: it embeds a MapFragmentHolder child once and receives the MapController in
 * onMapAttached. On the first attach that has an activity, it runs startLoading, which adds one
 * URL tile overlay per tile source from the application's InfoClient. Locations arrive through a
 * broadcast receiver that is registered in onResume and removed in onPause. handleLocation passes
 * each location to an optional listener and, while tracking is on, re-centres the camera. The
 * location button toggles tracking; while it is on, camera changes also re-centre on the last
 * known location.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends BaseFragment implements MapController.CameraChangeListener, MapListener, MapEventListener, BackPressHandler, SearchQueryListener {
    protected View rootView;
    protected MapController map;
    /**
     * Zoom of the camera at the last re-centre done by onCameraChange; it starts at 0.
     */
    protected float lastZoom;
    protected MapFragmentHolder mapFragment;
    protected InfoClient client;
    protected BroadcastReceiver locationReceiver;
    /**
     * Index into client.getPoints(), read by getSelectedIndex and by the directions button.
     */
    protected int selectedIndex;
    protected Toast toast;
    /**
     * True until onMapAttached runs with an activity present. It guards startLoading so the tile
     * overlays are added only once.
     */
    protected boolean pendingInit = true;
    protected MapListener.LocationListener listener = null;
    /**
     * Replaced in onCreate by the "mode" argument when present; otherwise it stays "all".
     */
    protected String mode = "all";
    /**
     * While true, location broadcasts and camera changes move the camera to the device position.
     */
    protected boolean tracking = false;

    /**
     * Parses the EXTRA_BOUNDS string extra of the hosting activity's intent as JSON. Returns null
     * when the extra is absent or is not valid JSON.
     */
    private JSONObject getBoundsExtra() {

        try {
            String bounds = getActivity().getIntent().getStringExtra("EXTRA_BOUNDS");
            return bounds != null ? new JSONObject(bounds) : null;
        } catch (JSONException e) {
            return null;
        }

    }

    protected void loadTiles() {
        List<TileSource> tileSources = client.getTileLayers();

        for (TileSource tl : tileSources) {
            // Each layer uses 256 by 256 pixel tiles, with tl.tileUrl as the template that
            // UrlTileProvider fills in for every tile.
            UrlTileProvider tile = new UrlTileProvider(256, 256, tl.tileUrl);
            TileOverlayOptions overlay = new TileOverlayOptions().tileProvider(tile);
            addOverlay(overlay);
        }
    }

    protected void showDirections() {
        rootView.findViewById(R.id.directions).setVisibility(View.VISIBLE);
    }

    protected void hideDirections() {
        rootView.findViewById(R.id.directions).setVisibility(View.GONE);
    }

    protected void setupDirectionsButton() {
        rootView.findViewById(R.id.directions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the selection at click time, so the lookup and the history and statistics
                // calls all use the same index.
                final int shopIndex = selectedIndex;
                Point shop = client.getPoints().get(shopIndex);

                // Load shop specific info
                Double lat = shop.latitude;
                Double lon = shop.longitude;

                // When either coordinate is null, the click does nothing.
                if (lon != null && lat != null) {
                    ProfileHistoryManager historyManager = new ProfileHistoryManager(getContext());
                    GeoinstoreStatistics geoStatsMgr = new GeoinstoreStatistics(getContext());
                    // The "mode=w" parameter asks Google Maps navigation for walking directions.
                    // If no app handles the URI, nothing opens and history and statistics are not
                    // recorded.
                    try {
                        startActivity(
                                new Intent(
                                        Intent.ACTION_VIEW, Uri.parse(
                                        "google.navigation:ll="
                                                + lat + ","
                                                + lon
                                                + "&mode=w"
                                )
                        )
                        );
                    } catch (ActivityNotFoundException e) {
                        return;
                    }
                    // History stores the point's zone and statistics store the index with the
                    // current time. Both run only after startActivity returned without error.
                    historyManager.addDirections(client.getPoints().get(shopIndex).getZone());
                    geoStatsMgr.trackShopDirections(shopIndex, new Date());
                }
            }
        });
    }

    public Bitmap scaleBitmap(Bitmap bitmapToScale, int width, int height) {

        // Passing false turns off bilinear filtering, so pixels are scaled by nearest neighbour.
        return Bitmap.createScaledBitmap(bitmapToScale, width, height, false);
    }

    @Override
    public void clearListener() {
        this.listener = null;
    }

    @Override
    public void onMapAttached(MapController map) {
        // The first controller is kept; later attaches do not replace it.
        if (this.map == null) {
            this.map = map;
        }
        // Without an activity, pendingInit stays true, so the next attach that has an activity
        // starts loading.
        if (pendingInit && getActivity() != null) {
            startLoading();
            pendingInit = false;
        }
    }

    @Override
    public void setListener(MapListener.LocationListener listener) {
        this.listener = listener;
    }

    protected void addOverlay(TileOverlayOptions options) {
        map.addOverlay(options);
    }

    protected void handleLocation(Location location) {

        // The listener gets every location, whether tracking is on or off.
        if (listener != null) {
            listener.onLocationChanged(location);
        }

        if (!tracking) return;

        final CameraUpdate update = CameraUpdateFactory.newLatLng(
                new LatLng(
                        location.getLatitude(),
                        location.getLongitude()
                )
        );

        // Posting to the map view runs moveCamera on the UI thread. If the map view does not exist
        // yet, the update is dropped.
        if (mapFragment.getView() != null) {
            mapFragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    map.moveCamera(update);
                }
            });
        }
    }

    @Override
    public void onCameraChange(CameraPosition p) {
        // Centres on the last known location from AppUtils, not on the camera position p. With no
        // known location, nothing happens.
        Location loc = AppUtils.getLocation(client);
        if (loc != null) {
            final LatLng l = new LatLng(loc.getLatitude(), loc.getLongitude());

            // Re-centres only while tracking, and only when p.zoom differs from the value stored in
            // lastZoom at the previous re-centre (exact float comparison).
            if (!tracking || p.zoom == lastZoom) return;

            final CameraUpdate update = CameraUpdateFactory.newLatLng(l);

            if (mapFragment.getView() != null) {
                mapFragment.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        map.moveCamera(update);
                    }
                });
            }

            // Example: with tracking on and lastZoom 0, a pinch to zoom 14 re-centres the camera
            // and stores 14. A pan at zoom 14 then does nothing until the zoom changes.
            lastZoom = p.zoom;
        }
    }

    public void fitBounds(LatLngBounds bounds) {
        Log.d("GCmap", "FitBounds: " + bounds.toString());
        float[] distance = new float[1];
        // distance[0] receives the distance in metres between the two corners. For example,
        // corners 800 m apart give the centre at zoom 15, while corners 5 km apart are fitted with
        // 25 px padding.
        Location.distanceBetween(bounds.northeast.latitude,
                bounds.northeast.longitude,
                bounds.southwest.latitude,
                bounds.southwest.longitude,
                distance);
        // small areas are centered at a fixed zoom instead of being fitted
        final CameraUpdate update = (distance[0] < 1000) ?
                CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15) :
                CameraUpdateFactory.newLatLngBounds(bounds, 25);

        if (mapFragment.getView() != null) {
            mapFragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    // If moveCamera throws IllegalStateException, the trace is printed and the
                    // camera keeps its position.
                    try {
                        map.moveCamera(update);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

    }

    protected void loadMarkers(final Runnable callback) {
        HashMap<Integer, Category> pointTypes = client.getPointTypes();
        Iterator<Integer> iterator = pointTypes.keySet().iterator();

        // A one-element array lets the anonymous Handler decrement a count that this method also
        // reads afterwards.
        final int[] pending = {0};

        // Each point type must send exactly one message to handler.
        pending[0] = pointTypes.size();

        // runs the callback once every point type has reported back
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The Handler handles messages on the looper of the thread that created it. Each
                // message counts down by one, and the callback runs on the UI thread when the
                // count reaches zero, if an activity is still attached. With three point types,
                // the third message takes the count from 1 to 0.
                pending[0]--;
                if (pending[0] == 0 && callback != null && getActivity() != null) {
                    getActivity().runOnUiThread(callback);
                }
            }
        };

        while (iterator.hasNext()) {
            Category pointType = pointTypes.get(iterator.next());

            pointType.loadIcon(client, handler);
        }

        // with no point types no message arrives
        if (pending[0] == 0 && callback != null && getActivity() != null) {
            getActivity().runOnUiThread(callback);
        }
    }

    @Override
    public void setQuery(String text) {

    }

    protected void setZoomLevel(int zoom) {
        map.setZoomLevel(zoom);
    }

    @Override
    public void onQueryChanged(String text) {

    }

    public void setLoadingProgress(int progress) {
        ((ProgressBar)rootView.findViewById(R.id.loading_spinner)).setProgress(progress);
    }

    public void showToast(String text) {
        // Cancelling the previous toast first keeps only one message on screen at a time;
        // TimedToast receives 3 as its duration argument.
        if (toast != null) {
            toast.cancel();
        }

        toast = TimedToast.makeText(getActivity(), text, 3);
        toast.show();
    }

    @Override
    public boolean handleBackPressed() {
        // Always returns false, so this fragment never consumes a back press.
        return false;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    protected void startLoading() {
        // Only adds the tile overlays here; onMapAttached calls this once.
        loadTiles();
    }

    protected void onMapLoaded() {
    }

    protected void bindClickListeners() {
        rootView.findViewById(R.id.item_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClick();
            }
        });

        // Swiping the item content away calls onContentTouch. canDismiss always returns true and
        // the token is null, so any swipe that is long or fast enough counts.
        rootView.findViewById(R.id.item_content).setOnTouchListener(
                new SwipeDismissTouchListener(
                        rootView.findViewById(R.id.item_content),
                        null,
                        new SwipeDismissTouchListener.DismissCallback() {

                            @Override
                            public boolean canDismiss(Object token) {
                                return true;
                            }

                            @Override
                            public void onDismiss(View view, Object token) {
                                onContentTouch();
                            }

                        })
        );

        ImageButton locButton = (ImageButton)rootView.findViewById(R.id.my_location);
        locButton.setClickable(true);
        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLocation();
            }
        });
    }

    public void onContentClick() {
    }

    public void onContentTouch() {
    }

    protected void requestLocationPermission() {
        // Requests both permissions only when neither is granted. Holding either one enables
        // location straight away.
        if (ActivityCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            };

            // onRequestPermissionsResult matches this same request code 3.
            final int requestCode = 3;
            ActivityCompat.requestPermissions(
                    getActivity(),
                    permissions,
                    requestCode
            );

        } else {
            enableMyLocation();
        }
    }

    /**
     * Requires map and rootView to be set. It shows the device location layer, hides the compass,
     * registers this fragment as map listener and shows the custom location button.
     */
    public void enableMyLocation() {
        map.setMyLocationEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.setMapListener(this);
        rootView.findViewById(R.id.my_location).setVisibility(View.VISIBLE);
    }

    public MapController getMap() {
        return this.map;
    }

    protected void applyDefaultPadding() {
        rootView.findViewById(R.id.map_tools).setPadding(
                dpToPx(10),
                dpToPx(10),
                dpToPx(10),
                dpToPx(10)
        );
        map.setPadding(
                0,
                0,
                0,
                0
        );
    }

    /**
     * Compared with applyDefaultPadding, the tools get dpToPx(87) instead of dpToPx(10) at the
     * top, and the map gets dpToPx(80) instead of 0.
     */
    protected void applyInfoPadding() {
        rootView.findViewById(R.id.map_tools).setPadding(
                dpToPx(10),
                dpToPx(87),
                dpToPx(10),
                dpToPx(10)
        );

        map.setPadding(
                0,
                dpToPx(80),
                0,
                0
        );
    }

    protected void configureMap() {
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(true);
        // Setup the custom info windows.
        map.setInfoWindowAdapter(new EmptyInfoWindowAdapter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracking restarts here only when saved state is present and this instance's tracking
        // field is already true.
        if (savedInstanceState != null && tracking) {
            startLocationTracking();
        }

        if (client == null) {
            client = (InfoClient)getActivity().getApplication();
        }

        // Bundle.getString with a default value exists only from API 12. Older versions read the
        // plain value and keep the default when it is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            String mode = getArguments().getString("mode");
            if (mode != null) this.mode = mode;
        } else {
            this.mode = getArguments().getString("mode", this.mode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root view is inflated once and returned again on later calls, so later calls reuse
        // the same view objects.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(
                    R.layout.gc_map, null, false
            );
        }

        // The holder is put into mapContentLayout once, like rootView, so a recreated view keeps
        // showing the map that onMapAttached received.
        if (mapFragment == null) {
            mapFragment = MapFragmentHolder.newInstance();

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mapContentLayout, mapFragment);
            transaction.commit();
            mapFragment.setListener(this);
        }
        return this.rootView;
    }

    @Override
    public void onPause() {
        // Removes the map listener here; onResume adds it again, so map events are not handled
        // while paused.
        if (map != null) {
            map.setMapListener(null);
        }

        // onResume always runs first and creates the receiver, so it is not null here.
        getActivity().unregisterReceiver(locationReceiver);
        super.onPause();
    } //end method onPause

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handles only request code 3. The grant is checked again instead of being read from
        // grantResults.
        switch (requestCode) {
            case 3:
                // As in requestLocationPermission, either permission enables location.
                if (ActivityCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getContext(),
                                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    enableMyLocation();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (map != null) {
            map.setMapListener(this);
        }

        // The receiver is created once and reused across pause and resume cycles.
        if (locationReceiver == null) {
            createLocationReceiver();
        }

        getActivity().registerReceiver(locationReceiver, new IntentFilter(LocationTracker.LOCATION_UPDATED_ACTION));
    }

    protected void resetZoom() {
        setZoomLevel(4);
    }

    /**
     * Starts from the client's default corners. If EXTRA_BOUNDS is present, it overrides them from
     * "southwest" and "northest", each holding "lat" and "long". A missing key logs the error and
     * keeps the values already read: for example, a valid "southwest" with no "northest" gives
     * JSON south-west corners and client north-east corners.
     */
    protected void fitInitialBounds() {
        double swLat = client.getSouthwestLat();
        double swLng = client.getSouthwestLng();
        double neLat = client.getNortheastLat();
        double neLng = client.getNortheastLng();
        try {
            JSONObject jsonBounds = getBoundsExtra();
            if (jsonBounds != null) {
                Log.d("GCmap", "Json to FitBounds: " + jsonBounds.toString());
                swLat = jsonBounds.getJSONObject("southwest").getDouble("lat");
                swLng = jsonBounds.getJSONObject("southwest").getDouble("long");
                neLat = jsonBounds.getJSONObject("northest").getDouble("lat");
                neLng = jsonBounds.getJSONObject("northest").getDouble("long");

            }
        } catch (Exception x) {
            Log.e("GCmap", x.getMessage());
        }

        // The builder accepts the two corners in any order and builds the smallest box that holds
        // both.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(new LatLng(swLat, swLng));
        boundsBuilder.include(new LatLng(neLat, neLng));
        fitBounds(boundsBuilder.build());
    }

    protected void createLocationReceiver() {
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("GCmap", "Location broadcast received");
                // Expects a bundle extra named "location" that holds a Location under the same
                // key. If the bundle is missing, b is null and b.get throws.
                Bundle b = intent.getBundleExtra("location");
                Location bundleLocation = (Location)b.get("location");
                if (bundleLocation != null) {
                    MapFragment.this.handleLocation(bundleLocation);
                }
            }
        };
    }

    /**
     * Returns false when it hid a visible info bar, and true when there was nothing to hide.
     */
    public boolean dismissInfoBar() {
        boolean res = true;
        if (rootView.findViewById(R.id.mapInfoBar).getVisibility() == View.VISIBLE) {
            res = false;
            rootView.findViewById(R.id.mapInfoBar).setVisibility(View.GONE);
        }
        return res;
    }

    /**
     * Returns true only when this call turned tracking off.
     */
    public boolean toggleLocation() {
        boolean res = false;
        if (tracking) {
            stopLocationTracking();
            res = true;
        } else {
            startLocationTracking();
        }

        return res;
    }

    public void startLocationTracking() {
        tracking = true;
        // Turns off the map's own location button while this fragment's tracking moves the camera,
        // and sends camera changes to onCameraChange.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnCameraChangeListener(this);
        ImageButton button = (ImageButton)rootView.findViewById(R.id.my_location);
        final AnimationDrawable animation = new AnimationDrawable();
        Drawable frame1 = ContextCompat.getDrawable(this.getActivity(), R.drawable.my_location_dot);
        Drawable frame2 = ContextCompat.getDrawable(this.getActivity(), R.drawable.my_location_normal);

        // The two frames alternate for one second each with 500 ms fades. The animation repeats
        // until stopLocationTracking replaces the drawable.
        animation.addFrame(frame1, 1000);
        animation.addFrame(frame2, 1000);
        animation.setEnterFadeDuration(500);
        animation.setExitFadeDuration(500);
        animation.setOneShot(false);
        button.setImageDrawable(animation);

        // The animation is started by a posted runnable, after the drawable has been set on the
        // button.
        button.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
        showToast(getString(R.string.location_button_action_activate));
        // With a known location, the camera jumps to it at once. Without one, the activity is
        // told; it must be a BaseActivity or the cast throws.
        Location lastLocation = AppUtils.getLocation(client);
        if (lastLocation == null) {
            ((BaseActivity)getActivity()).onLocationUnavailable();
        } else {
            this.handleLocation(lastLocation);
        }

    }

    public void stopLocationTracking() {
        tracking = false;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setOnCameraChangeListener(null);
        ImageButton button = (ImageButton)rootView.findViewById(R.id.my_location);
        // Clearing the drawable removes the animation set in startLocationTracking.
        button.setImageDrawable(null);
        button.clearAnimation();
        showToast(getString(R.string.location_button_action_deactivate));
    }

    protected void refreshLocation() {
        Location loc = AppUtils.getLocation(client);
        if (loc != null) {
            handleLocation(loc);
        }
    }

    protected void showSpinner() {
        if (getActivity() != null) {
            final ProgressBar spinner = (ProgressBar)rootView.findViewById(R.id.loading_spinner);
            // The visibility change is queued for the UI thread, while the progress reset below
            // runs at once on the calling thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((View)spinner.getParent()).setVisibility(View.VISIBLE);
                }
            });
            spinner.setProgress(0);
        }
    }

    protected void hideSpinner() {
        if (getActivity() != null) {


            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((View)rootView.findViewById(R.id.loading_spinner).getParent()).setVisibility(View.GONE);
                }
            });
        }
    }

    protected void hideLoading() {
        this.hideSpinner();
    }

    /**
     * Gives the map a hidden, zero-size LinearLayout in place of both the info window and its
     * contents.
     */
    public class EmptyInfoWindowAdapter implements MapController.InfoWindowAdapter {

        EmptyInfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            View v = new LinearLayout(getActivity());
            v.setVisibility(View.GONE);
            v.setMinimumHeight(0);
            v.setMinimumWidth(0);
            return v;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View v = new LinearLayout(getActivity());
            v.setVisibility(View.GONE);
            v.setMinimumHeight(0);
            v.setMinimumWidth(0);
            return v;
        }
    }

}
