/*
 * Builds list rows for points. Each row shows an image, the point's name, its category name, its
 * distance from a location, and a favorite mark. The image is the large image if the point has
 * one, otherwise the thumbnail, otherwise a fallback drawable loaded by Glide. The location and
 * the favorite ids are read once in the constructor, so every row uses the values from when the
 * adapter was created. Rows are recycled through ViewHolder, and holder.media records which
 * point's media a row shows so that late image loads can check it before drawing.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;

public class PointListAdapter extends ElementAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Read once; when it is null, every row's distance text is empty.
     */
    private Location location;
    /**
     * Compared against boxed point ids in getView.
     */
    private ArrayList favoriteIds;
    private int layoutId;
    
    public PointListAdapter(Context context, int layout, ArrayList<? extends Element> points) {
        super(context, layout, points);
        
        layoutId = layout;
        inflater = LayoutInflater.from(context);
        this.context = context;
        
        location = AppUtils.getLocation((InfoClient) this.context.getApplicationContext());
        
        PointListProvider pointListProvider = new PointListProvider((InfoClient) this.context.getApplicationContext());
        favoriteIds = pointListProvider.getFavoriteIds();
    }

    private String getDistanceText(int pointId) {
    	String distanceText = "";

        if (location != null) {
            InfoClient app = (InfoClient) context.getApplicationContext();            
            // Looks the point up again in the application's map by id, so the id must be present
            // there.
            Point point = app.getPoints().get(pointId);
            String distance = AppUtils.formatDistance(location, point.getLocation());
            // The result is the localized distance label, a space, the formatted distance and "
            // km"; with no location it is an empty string.
            distanceText = app.getString(R.string.distance) + " " + distance + " km";
        }

        return distanceText;
    }
    
    @Override
    public View getView(int position, View row, ViewGroup group) {
        ViewHolder holder;
        // The list may hold any Element type, but this cast needs every item to be a Point.
        Point p = (Point) getElement(position);

        if (row == null) {
            row = inflater.inflate(layoutId, group, false);
            
            // holder acts as a cache, so that we don't need to call findViewById
            // on every row
            
            holder = new PointListAdapter.ViewHolder();
                        
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.name = (TextView) row.findViewById(R.id.header_name);
            holder.subtitle = (TextView) row.findViewById(R.id.subtitle);
            holder.extraInfo = (TextView) row.findViewById(R.id.extra_info);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.progressImageLoad);
            holder.favoriteMark = (ImageView) row.findViewById(R.id.favorite_mark);
            
            row.setTag(holder);
        } else {
            holder = (PointListAdapter.ViewHolder) row.getTag();
        }
        
        // The progress bar is hidden on every bind and never shown again here.
        holder.progressBar.setVisibility(View.GONE);        
        final MediaCollection media = p.media;
        // The row now shows this point: a load still running for an earlier point, by handler
        // or by Glide, must not reach it.
        holder.media = media;
        // Cancels any pending Glide request on this view, so a fallback image meant for the row's
        // previous point cannot land here.
        Glide.clear(holder.icon);

        InfoClient app;
        if (p.media.hasLargeImage()) {
            app = (InfoClient) context.getApplicationContext();
            final ViewHolder captured = holder;
            // The returned drawable is shown now, and the handler swaps in media.largeDrawable
            // when its message arrives, if the row still shows this point.
            holder.icon.setImageDrawable(media.loadLargeImage(app, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (captured.media == media)
                        captured.icon.setImageDrawable(media.largeDrawable);
                }
            }));
        }
        else if (p.media.hasThumbnail()) {
            app = (InfoClient) context.getApplicationContext();
            final ViewHolder captured = holder;
            // Same pattern as the large image, using the thumbnail and thumbnailDrawable.
            holder.icon.setImageDrawable(media.loadThumbnail(app, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (captured.media == media)
                        captured.icon.setImageDrawable(media.thumbnailDrawable);
                }
            }));
        }
        else {
            // Fallback for points with neither image, center-cropped into the icon view.
            Glide.with(context).load(Integer.valueOf(R.drawable.error_image2)).centerCrop().into(holder.icon);
        }

        holder.icon.invalidate();
        holder.name.setText(p.name);
        // Shows the category name; both Point constructors always set shop.
        holder.subtitle.setText(p.shop.name);
        holder.extraInfo.setText(getDistanceText(p.getId()));
        
        // getId is boxed to Integer, so contains matches by value.
        if (favoriteIds.contains(p.getId())) {
        	holder.favoriteMark.setVisibility(View.VISIBLE);
        } else {
        	holder.favoriteMark.setVisibility(View.GONE);
        }

        return row;
    }

    // view holders, for quick selection
    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView subtitle;
        TextView extraInfo;
        ProgressBar progressBar;
        ImageView favoriteMark;
        /**
         * Compared by identity in the load handlers to tell whether the row still shows the same
         * point.
         */
        MediaCollection media;
    }
}
