/*
 * Map page that shows the points inside one route's bounds through a clustering controller, with a
 * bottom info bar for the point the user selects. onCreate reads the bounds, loadIcons builds the
 * controller, and onMapLoaded or refreshVisible fills it. Selecting a point fills the bar with its
 * name, shop, distance and image; back, a content touch or deselection clears it. selectedIndex,
 * from the parent, links the bar to the detail screen that onContentClick opens.
 */
package unnamed;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.points.info.GCPointInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MapPointsFragment extends SinglePolylineMapFragment {

    protected PointClusterController pointController;
    /**
     * Set in onCreate from the route chosen by the "id" argument; isInBounds reads it.
     */
    LatLngBounds bounds;



    // Creates the point controller and binds its callbacks
    private void createPointController() {
        // A new controller and listener replace the old ones each time loadIcons runs.
        pointController = new PointClusterController(this);

        pointController.setListener(new MapInfoListener() {
            @Override
            public void onItemSelected(int point) {
                showPointInfo(point);

            }

            @Override
            public void onMapClick(LatLng latLng) {

            }

            @Override
            public void onItemDeselected(int point) {
                // Dismissing the info resets the selection, so handleBackPressed returns false
                // afterwards.
                clearPointSelection();
            }
        });
    }


    /**
     * selectedIndex 0 marks "no selection"; handleBackPressed only tests for values above 0.
     */
    private void clearPointSelection() {

        // Hides directions, restores the default padding and hides the bar, undoing what
        // showPointInfo sets up.
        hideDirections();
        applyDefaultPadding();

        selectedIndex = 0;

        rootView.findViewById(R.id.mapInfoBar).setVisibility(View.GONE);
    }


    private boolean isInBounds(Point point) {
        LatLng pos = point.getLatLng();
        // LatLngBounds.contains tests both latitude and longitude against the box.
        return bounds.contains(pos);
    }


    protected void showPointsInBounds() {

        //Buscamos todos los puntos dentro del marco
        if (client.isSectionEnabled(1)) {
            ArrayList<Point> all = new ArrayList<>();

            // The map's keys are point ids. Only points whose position lies within bounds are
            // collected, and the controller's item list is replaced with them; when section 1 is
            // disabled, the controller is left unchanged.
            HashMap<Integer, Point> points = client.getPoints();
            for (Integer i : points.keySet()) {
                Point point = points.get(i);

                if (isInBounds(point)) {
                    all.add(point);
                }
            }

            pointController.setItems(all);
        }

    }

    @Override
    public void refreshVisible() {
        showPointsInBounds();
    }


    @Override
    protected void loadIcons(Runnable callback) {

        // The point controller must exist before showPointsInBounds, reached from onMapLoaded, calls
        // setItems on it.
        createPointController();
        setupDirectionsButton();

        // The parent's loading step gets an empty callback. The caller's callback goes to
        // loadMarkers instead, so it runs when that step completes.
        super.loadIcons(new Runnable() {
            @Override
            public void run() {
            }
        });

        loadMarkers(callback);

    }

    @Override
    public boolean handleBackPressed() {
        // Back is consumed only while a point is shown; returning false lets the caller handle it.
        if (selectedIndex > 0) {

            clearPointSelection();
            return true;
        }

        return false;
    }

    @Override
    public void selectItem(int i) {

        super.selectItem(i);
    }

    @Override
    protected void onMapLoaded() {
        super.onMapLoaded();

        showPointsInBounds();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();



    }


    public void showPointInfo(int position) {

        // Clearing first resets the bar, directions and padding before the new point's values are
        // filled in.
        clearPointSelection();

        selectedIndex = position;
        // position is a key of client.getPoints(), not an index into a list.
        Point point = client.getPoints().get(position);

        MediaCollection collection = point.media;

        ((TextView) rootView.findViewById(R.id.header_name)).setText(point.name);

        ((TextView) rootView.findViewById(R.id.info_elem)).setText(point.shop.name);

        //Calculamos la distancia con el usuario
        Location lastLocation = AppUtils.getLocation(client);
        // With no last known location, the distance line is hidden rather than left showing an
        // earlier point's value.
        if (lastLocation != null) {

            String sDistance = AppUtils.formatDistance(lastLocation, point.getLocation());
            sDistance = client.getString(R.string.distance) + " " + sDistance + " km";

            rootView.findViewById(R.id.txt_distance).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txt_distance)).setText(sDistance);
        } else {
            rootView.findViewById(R.id.txt_distance).setVisibility(View.GONE);
        }

        ImageView image = (ImageView) rootView.findViewById(R.id.icon);

        // The image is hidden only when the collection has neither a thumbnail nor a large image.
        if (!collection.hasThumbnail() && !collection.hasLargeImage()) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);

            //Descargamos la imagen
            String imagePath = collection.largeUrl;

            // The large image is preferred; the thumbnail URL is used when largeUrl is null.
            if (imagePath == null) {
                imagePath = collection.thumbnailUrl;
            }

            // The client builds the Glide request for the path, and Glide loads it fitted inside
            // the image view.
            GlideUrl req = client.buildRequest(imagePath);

            Glide
                    .with(MapPointsFragment.this)
                    .load(req)
                    .fitCenter()
                    .into(image);

        }

        rootView.findViewById(R.id.mapInfoBar).setVisibility(View.VISIBLE);

        showDirections();

        //Move the padding
        applyInfoPadding();
    }


    @Override
    public void onContentClick() {


        Intent detailIntent = new Intent(getActivity(), GCPointInfoActivity.class);
        // The detail screen gets the selected point's key, plus this activity's filter title when
        // it was started with one.
        detailIntent.putExtra("id", selectedIndex);

        String filterTitle = getActivity().getIntent().getStringExtra("EXTRA_INIT_FILTER_TITLE");
        if (filterTitle != null) {
            Log.d("GCmap", "Filter title: "+filterTitle);
            detailIntent.putExtra("EXTRA_INIT_FILTER_TITLE", filterTitle);
        }


        startActivity(detailIntent);

    }

    @Override
    public void onContentTouch() {
        clearPointSelection();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The "id" argument indexes client.getRoutes().
        int id = getArguments().getInt("id");
        // The route's bounds are read before any view exists, so showPointsInBounds can filter by
        // them later.
        bounds = ((InfoClient) getActivity().getApplication()).getRoutes().get(id).getBounds();


    }

}
