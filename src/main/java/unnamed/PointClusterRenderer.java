/*
 * Draws point markers for the map clustering library. A single item shows its category icon scaled
 * to 25dp. The selected item is drawn inside a marker background with 5dp padding through
 * IconGenerator. A group of more than five items becomes one icon showing the count. selectMarker
 * and deselectMarker swap the icons of markers already on the map, while
 * onBeforeClusterItemRendered checks the fragment's selected index so a re-rendered item keeps its
 * selected look. markerImage is shared, and each buildSelectedIcon call overwrites its bitmap
 * before makeIcon renders it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import unnamed.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import unnamed.Cluster;
import unnamed.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.List;

public class PointClusterRenderer extends DefaultClusterRenderer<Point.PointMarker> {

    InfoClient app;
    private MapFragment fragment;

    private final ImageView clusterImage;
    /**
     * The content view of selectedIcon, reused for every selected icon.
     */
    private final ImageView markerImage;

    private final IconGenerator selectedIcon;
    private final IconGenerator clusterIcon;

    public PointClusterRenderer(MapFragment fragment, ClusterManager clusterManager) {
        super(fragment.getContext(), fragment.getMap(), clusterManager);

        app = (InfoClient)fragment.getActivity().getApplication();
        this.fragment = fragment;

        Drawable markerDrawable = ContextCompat.getDrawable(fragment.getContext(), R.drawable.map_marker_selected);
        clusterImage = new ImageView(fragment.getContext());
        markerImage = new ImageView(fragment.getContext());
        // The view is marker size plus padding, then padded on every side. With 25dp and 5dp that
        // gives a 30dp view and a 20dp area for the image.
        markerImage.setLayoutParams(new ViewGroup.LayoutParams(getMarkerSize() + getPadding(),
                                                               getMarkerSize() + getPadding()));
        markerImage.setPadding(getPadding(), getPadding(),
                getPadding(), getPadding());

        selectedIcon = new IconGenerator(fragment.getContext());
        selectedIcon.setContentView(markerImage);
        selectedIcon.setBackground(markerDrawable);

        clusterIcon = new IconGenerator(fragment.getContext());
    }
    
    private Bitmap buildSelectedIcon(Bitmap bitmap) {
        // The scaled bitmap replaces whatever the shared view showed before; makeIcon then renders
        // it over the selected-marker background.
        Bitmap scaledBitmap = fragment.scaleBitmap(bitmap, getMarkerSize(), getMarkerSize());
        markerImage.setImageBitmap(scaledBitmap);

        return selectedIcon.makeIcon();
    }

    private void setMarkerBitmap(Marker marker, Bitmap bitmap) {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    private int getMarkerSize() {
        return fragment.dpToPx(25);
    }

    private int getPadding() {
        return fragment.dpToPx(5);
    }
    

    @Override
    protected void onBeforeClusterRendered(Cluster<Point.PointMarker> cluster, MarkerOptions markerOptions) {
        // When the fragment has no activity, markerOptions is left unchanged and the cluster keeps
        // the library's default icon.
        if (fragment.getActivity() != null) {
            List<Drawable> drawables = new ArrayList <>(cluster.getSize());

            for (Point.PointMarker marker : cluster.getItems()) {
                // Points whose category has no icon are left out of the composed drawable.
                if (marker.getBitmap(app) != null) {
                    drawables.add(new BitmapDrawable(fragment.getActivity().getResources(), marker.getBitmap(app)));
                }
            }

            ClusterDrawable clusterDrawable = new ClusterDrawable(drawables);

            clusterDrawable.setBounds(0, 0, 25, 25);
            clusterImage.setImageDrawable(clusterDrawable);
            // The cluster icon is just the item count as text; for example, a group of 8 shows
            // "8".
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIcon.makeIcon(String.valueOf(cluster.getSize()))));
        }
    }

    public void selectMarker(Point.PointMarker pointMarker) {
        // getMarker returns null for an item that is currently folded into a cluster; nothing
        // changes in that case.
        Marker marker = getMarker(pointMarker);
        Bitmap bitmap = pointMarker.getBitmap(app);

        if (marker != null && bitmap != null) {
            setMarkerBitmap(marker, buildSelectedIcon(bitmap));
        }
    }

    @Override
    protected void onBeforeClusterItemRendered(Point.PointMarker pointMarker, MarkerOptions markerOptions) {
        Bitmap pointBitmap = pointMarker.getBitmap(app);

        if (pointBitmap != null) {
            Bitmap iconBitmap;
            // Matching the point id against the fragment's selection keeps the highlight when
            // items are re-rendered, for example after a zoom.
            if (pointMarker.getId() == fragment.getSelectedIndex()) {
                iconBitmap = buildSelectedIcon(pointBitmap);
            } else {
                iconBitmap = fragment.scaleBitmap(pointBitmap, getMarkerSize(), getMarkerSize());
            }
            BitmapDescriptor pointIcon = BitmapDescriptorFactory.fromBitmap(iconBitmap);
            // Without a category bitmap, this branch is skipped and the marker keeps default
            // options and has no title.
            markerOptions.icon(pointIcon)
                    .title(pointMarker.getName());
        }
    }

    public void deselectMarker(Point.PointMarker pointMarker) {
        Marker marker = getMarker(pointMarker);
        Bitmap bitmap = pointMarker.getBitmap(app);

        // Restores the plain scaled icon, the same one an unselected item gets when it is
        // rendered.
        if (marker != null && bitmap != null) {
            setMarkerBitmap(marker, fragment.scaleBitmap(bitmap, getMarkerSize(), getMarkerSize()));
        }
    }
    
    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Cluster only when there are more than 5 items
        return cluster.getSize() > 5;
    }
}
