/*
 * Shows filtered points as clustered markers and, for the selected point, an info bar with its
 * name, shop, distance, image and directions. startLoading sets up the map and the
 * PointClusterController, then loads markers. Once loading finishes it posts the refresh, location
 * and argument steps to the main thread. Presenter selection callbacks go to selectPoint and
 * clearSelection, which both work on the inherited selectedIndex, where 0 means no selection.
 * Filter and point-change callbacks replace the presenter's items, and the back key and content
 * touch clear the selection.
 */
package unnamed;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talritro.Diba.R;
import com.talritro.gtviewer.points.info.GCPointInfoActivity;

import java.util.ArrayList;

public class PointListMapFragment extends MapFragment implements FilterCallbacks {
    /**
     * Created in onCreate, so anything that reads points needs onCreate to have run first.
     */
    PointListProvider adapter;

    protected PointClusterController presenter;

    /**
     * When the host is already the info activity for the selected point, this switches that
     * activity to its first tab instead of opening a new one. Returns true when it handled the
     * click.
     */
    private boolean tryOpenPointInfo() {
        if (getActivity().getClass() == GCPointInfoActivity.class) {
            if (selectedIndex == getArguments().getInt("id")) {
                ((GCPointInfoActivity) getActivity()).selectTab(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Bridges presenter events to this fragment's UI. Map clicks need nothing here, because the
     * presenter follows each one with a deselect callback when something is selected.
     */
    private void initPresenter() {
        presenter = new PointClusterController(this);
        presenter.setListener(new MapInfoListener() {
            @Override
            public void onItemSelected(int i) {
                selectPoint(i);
            }

            @Override
            public void onMapClick(LatLng latLng) {

            }

            @Override
            public void onItemDeselected(int i) {
                clearSelection();
            }
        });
    }

    private void clearSelection() {
        // Setting 0 marks "no selection" for handleBackPressed and for the checks in selectPoint.
        selectedIndex = 0;
        rootView
                .findViewById(R.id.mapInfoBar)
                .setVisibility(View.GONE);
        hideDirections();
        applyDefaultPadding();
    }

    /**
     * A point is selected and zoomed to only when both a positive id and the OPEN_IN_MAP_ENFOCAR
     * flag are passed. For example, id 5 with the flag set selects and zooms, while id 5 without
     * the flag does nothing.
     */
    protected void applyArguments() {
        Bundle args = getArguments();
        int passedId = args.getInt("id");
        boolean handleSelection = args.getBoolean("OPEN_IN_MAP_ENFOCAR");

        if (passedId > 0 && handleSelection) {
            selectPoint(passedId);
            zoomToPoint(passedId);
        }
    }

    protected void refreshList() {
        // Points are filtered by the current mode and then pushed to the clusters. Only after that
        // is the loading indicator hidden.
        ArrayList<Point> points = adapter.getPointsByFilter(mode);
        presenter.setItems(points);
        hideLoading();
    }

    @Override
    public void setQuery(String text) {
        super.setQuery(text);

        // The completion callback is empty, so this call does not act on the filter result.
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int i) {
            }
        });
    }

    @Override
    public void onPointsChanged(ArrayList<Integer> ids) {
        // Replaces the markers with just the points for the given ids.
        ArrayList<Point> points = adapter.getPointsByIds(ids);
        presenter.setItems(points);
    }

    @Override
    public void refreshVisible() {
        refreshList();
    }

    @Override
    public void onQueryChanged(String text) {
        setQuery(text);
    }

    /**
     * Consumes the back press only when a point is selected, and clears that selection.
     */
    @Override
    public boolean handleBackPressed() {
        if (selectedIndex > 0) {
            clearSelection();
            return true;
        }
        return false;
    }

    public void zoomToPoint(int id) {
        // The bounds hold a single position, so the map centres on the point with whatever zoom
        // fitBounds gives for a zero-size area.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(
                client.getPoints().get(id)
                        .getMarker().getPosition());
        fitBounds(builder.build());
    }

    @Override
    protected void startLoading() {
        super.startLoading();
        configureMap();
        resetZoom();
        bindClickListeners();
        initPresenter();
        fitInitialBounds();

        // The follow-up steps are posted through rootView, so they run on the main thread after
        // loading. applyArguments comes after onMapLoaded, so the list is refreshed before a
        // passed id is selected.
        loadMarkers(new Runnable() {
            @Override
            public void run() {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        onMapLoaded();
                        requestLocationPermission();
                        refreshLocation();
                        applyArguments();
                        setupDirectionsButton();
                    }
                });
            }
        });
    }

    /**
     * Clearing first resets the previous point's bar, directions and padding. index is both the
     * stored selection id and the index into client.getPoints().
     */
    public void selectPoint(int index) {
        clearSelection();
        selectedIndex = index;
        Point point = client.getPoints().get(index);

        final MediaCollection collection = point.media;

        ((TextView) rootView
                .findViewById(R.id.header_name)).setText(point.name);
        ((TextView) rootView
                .findViewById(R.id.info_elem)).setText(point.shop.name);

        // The distance line is shown only when a current location is available; otherwise it is
        // hidden.
        Location startLocation = AppUtils.getLocation(client);

        if (startLocation != null) {
            String format = AppUtils.formatDistance(startLocation, point.getLocation());
            String message = client.getString(R.string.distance) + " " + format + " km";

            rootView.findViewById(R.id.txt_distance).setVisibility(View.VISIBLE);
            ((TextView) rootView
                    .findViewById(R.id.txt_distance)).setText(message);
        } else
            rootView.findViewById(R.id.txt_distance).setVisibility(View.GONE);

        final ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
        icon.setVisibility(View.VISIBLE);

        // Image choice order: large image, then thumbnail, then a placeholder loaded with Glide.
        // The loader's return value is shown straight away, and the Handler swaps in the loaded
        // drawable when it gets its message.
        if (point.media.hasLargeImage()) {
            icon.setImageDrawable(collection.loadLargeImage(client, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    icon.setImageDrawable(collection.largeDrawable);
                    icon.invalidate();
                }
            }));
        } else if (point.media.hasThumbnail()) {
            icon.setImageDrawable(collection.loadThumbnail(client, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    icon.setImageDrawable(collection.thumbnailDrawable);
                    icon.invalidate();
                }
            }));
        } else {
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.error_image2))
                    .centerCrop()
                    .into(icon);
        }

        // The bar is revealed only after every field has been filled, and then directions and info
        // padding are applied to match it.
        rootView.findViewById(R.id.mapInfoBar).setVisibility(View.VISIBLE);

        showDirections();
        applyInfoPadding();
    }

    @Override
    protected void onMapLoaded() {
        // Called from the posted runnable in startLoading once markers have loaded.
        refreshList();
    }

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();
        // The presenter receives map clicks so it can clear the selection and notify the listener.
        map.setOnMapClickListener(presenter);
    }

    @Override
    public void onContentClick() {
        if (!tryOpenPointInfo()) {
            Intent intent = new Intent(getActivity(), GCPointInfoActivity.class);
            intent.putExtra("id", selectedIndex);

            String title = getActivity().getIntent().getStringExtra("EXTRA_INIT_FILTER_TITLE");
            if (title != null) {
                Log.d("GCmap", "Filter title: " + title);
                intent.putExtra("EXTRA_INIT_FILTER_TITLE", title);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onContentTouch() {
        // Touching the content area dismisses the selection, just as a back press does.
        clearSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu would not be invoked and the filter menu would
        // not appear.
        setHasOptionsMenu(true);
        adapter = new PointListProvider(client);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gc_list_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
