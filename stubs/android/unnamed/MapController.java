// Stand-in for the Google Maps SDK's GoogleMap (a renderer that needs Google Play services on a
// device). Nothing is drawn: it keeps what is put on the map (markers, lines, tile overlays, camera,
// padding, settings) and fires the map's listeners when a click or a camera move is made on it.
// Like the real map, each kind of listener has one slot, and a later setter replaces the earlier
// listener.
package unnamed;

import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class MapController {
    private final View view;
    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    private final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
    private final ArrayList<TileOverlayOptions> tileOverlays = new ArrayList<TileOverlayOptions>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private int nextId = 0;

    private boolean myLocationEnabled;
    private Location myLocation;
    private MapListener locationSource;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private CameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMarkerClickListener markerClickListener;

    private final MapListener.LocationListener myLocationListener = new MapListener.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    MapController(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + (nextId++), options);
        markers.add(marker);
        return marker;
    }

    void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) infoWindowMarker = null;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, "pl" + (nextId++), options);
        polylines.add(polyline);
        return polyline;
    }

    void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public void addOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    public List<TileOverlayOptions> getTileOverlays() {
        return new ArrayList<TileOverlayOptions>(tileOverlays);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once (no animation) and then tells the camera listener. */
    public void moveCamera(CameraUpdate update) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Before layout, the width and height fall back to the screen's, whereas the SDK throws
        // IllegalStateException for a bounds update on a map that has no size yet.
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        width -= padding[0] + padding[2];
        height -= padding[1] + padding[3];
        camera = update.apply(camera, width, height, metrics.density);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void setZoomLevel(int zoom) {
        moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * Here padding only shrinks the area a bounds update fits into; the SDK also shifts the
     * camera's centre point and the map controls into the padded area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public int[] getPadding() {
        return padding.clone();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The my-location layer takes its fixes from the location source while it is enabled. */
    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked, while the SDK throws SecurityException when it is
        // missing; with no location source set the layer gets no fixes, where the SDK would use
        // its own provider.
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.setListener(myLocationListener);
            } else {
                locationSource.clearListener();
            }
        }
    }

    public void setMapListener(MapListener source) {
        if (locationSource != null && myLocationEnabled) {
            locationSource.clearListener();
        }
        locationSource = source;
        if (source != null && myLocationEnabled) {
            source.setListener(myLocationListener);
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(CameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A tap on the map away from markers and lines. */
    public void performClick(LatLng point) {
        infoWindowMarker = null;
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * A tap on a marker. When no listener consumes it (returns true), the map centres on the marker
     * and opens its info window.
     */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) return;
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The camera jumps here; the SDK animates to the marker by default.
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        infoWindowMarker = marker;
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
    }

    /** A tap on a line; only lines made clickable receive it, the others let it through to the map. */
    public void performPolylineClick(Polyline polyline, LatLng point) {
        if (polylines.contains(polyline) && polyline.isClickable()) {
            if (polylineClickListener != null) {
                polylineClickListener.onPolylineClick(polyline);
            }
        } else {
            performClick(point);
        }
    }

    public interface CameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * The setters only store flags; the SDK's UiSettings also has a getter for each.
     */
    public static final class UiSettings {
        private boolean compassEnabled = true;
        private boolean zoomControlsEnabled;
        private boolean mapToolbarEnabled = true;
        private boolean myLocationButtonEnabled = true;
        private boolean rotateGesturesEnabled = true;
        private boolean tiltGesturesEnabled = true;

        public void setCompassEnabled(boolean enabled) {
            compassEnabled = enabled;
        }

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }

        public void setMapToolbarEnabled(boolean enabled) {
            mapToolbarEnabled = enabled;
        }

        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButtonEnabled = enabled;
        }

        public void setRotateGesturesEnabled(boolean enabled) {
            rotateGesturesEnabled = enabled;
        }

        public void setTiltGesturesEnabled(boolean enabled) {
            tiltGesturesEnabled = enabled;
        }
    }
}
