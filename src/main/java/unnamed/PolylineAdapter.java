package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

/**
 * Adapter showing routes in a list, with image, name, info, start distance and favorite mark.
 */
public class PolylineAdapter extends ElementAdapter {

    /**
     * Shows each route with its image, name, info, distance to its start, and a star when it is a
     * favorite.
     */
    private int layoutRes;
    private LayoutInflater inflater = null;
    private ArrayList favoriteIds;
    private Location location;
    private Context context;

    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView subtitle;
        TextView extraInfo;
        ProgressBar progressBar;
        ImageView favoriteMark;
        MediaCollection media;
    }

    //crea el inflater
    public PolylineAdapter(Context context, int textViewResourceId, ArrayList<? extends Element> objects) {
        super(context, textViewResourceId, objects);
        this.layoutRes = textViewResourceId; //pilla el layout y el context
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Location and favorite ids are read once here; later changes show up only in a new
        // adapter.
        this.location = AppUtils.getLocation((InfoClient) context.getApplicationContext()); //pilla la localización
        PolylineListLoader loader = new PolylineListLoader((InfoClient) context.getApplicationContext()); //crea el loader con el context
        favoriteIds = loader.getFavoriteIds(); //pilla las FavoriteIds
    }

    //distancia formateada hasta el inicio de la ruta
    private String describeStart(int routeId) {
        String distanceString = "";
        String km = "";
        if (location != null) {
            InfoClient client = (InfoClient) context.getApplicationContext();
            Route point = client.getRoutes().get(routeId);
            distanceString = AppUtils.formatDistance(location, point.getLocation());
            km = client.getString(R.string.inici_a) + " " + distanceString + " km";  //crea el string
        }
        return km; //retorna
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PolylineAdapter.ViewHolder viewHolder;
        final Route item = (Route) getElement(position);

        // New rows are inflated and their child views cached in the tag; recycled rows reuse that
        // holder.
        if (convertView == null) {  //registra los cambios con un ViewHolder
            convertView = inflater.inflate(layoutRes, parent, false);  //crea el inflater
            viewHolder = new PolylineAdapter.ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);  //coge el icono
            viewHolder.name = (TextView) convertView.findViewById(R.id.header_name); //coge el nombre
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.subtitle); //coge el subtitulo
            viewHolder.extraInfo = (TextView) convertView.findViewById(R.id.extra_info); //coge extra info
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressImageLoad); //coge progressImageLoad
            viewHolder.favoriteMark = (ImageView) convertView.findViewById(R.id.favorite_mark);  //coge favorite_mark
            convertView.setTag(viewHolder); //crea un tag con el viewHolder
        } else {  //coge el viewHolder
            viewHolder = (PolylineAdapter.ViewHolder) convertView.getTag();
        }
        convertView.setSelected(true);

        //carga la imagen
        viewHolder.progressBar.setVisibility(View.GONE);
        final MediaCollection media = item.media;
        // The row now shows this route: a load still running for an earlier route, by handler or
        // by Glide, must not reach it.
        viewHolder.media = media;
        Glide.clear(viewHolder.icon);
        if (media.hasLargeImage()) {
            // The Handler is created on the thread calling getView, and it sets the large drawable
            // once loading reports back, if the row still shows this route. Until then, whatever
            // loadLargeImage returns is shown.
            Drawable image = media.loadLargeImage((InfoClient) context.getApplicationContext(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (viewHolder.media == media)
                        viewHolder.icon.setImageDrawable(media.largeDrawable);
                }
            });
            viewHolder.icon.setImageDrawable(image);
        } else if(media.hasThumbnail()) {
            Drawable image = media.loadThumbnail((InfoClient) this.context.getApplicationContext(), new Handler() {
                 @Override
                 public void handleMessage(Message msg) {
                     if (viewHolder.media == media)
                         viewHolder.icon.setImageDrawable(media.thumbnailDrawable);
                 }
             });
             viewHolder.icon.setImageDrawable(image);
        }else{
            // Routes with neither a large image nor a thumbnail show a placeholder.
            Glide.with(context).load(R.drawable.error_image2).centerCrop().into(viewHolder.icon);
        }
        viewHolder.icon.invalidate();

        //coloca el nombre
        viewHolder.name.setText(item.getName()); //configura el nombre
        //coloca el subtitulo
        viewHolder.subtitle.setText(item.getFormattedInfo());//configura el formatted info
        viewHolder.extraInfo.setText(describeStart(item.getId())); //coloca el describe start
        //si esta en favoritos se activa la estrella
        if (favoriteIds.contains(item.getId())) {
            viewHolder.favoriteMark.setVisibility(View.VISIBLE);  //star on
        } else {
            viewHolder.favoriteMark.setVisibility(View.GONE);  //star off
        }
        return convertView;  //retorna la view
    }
}
