/*
 * Shows the images of one point, route or point group in a horizontal Gallery. The intent's "type"
 * selects the collection and "id" selects the element inside it, and that element's
 * MediaCollection feeds the adapter. For each position the adapter asks loadImage for the image.
 * Until the image is there, it shows a centered spinner; a handler passed to loadImage then sets
 * the stored drawable and refreshes the gallery.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

public class GalleryActivity extends Activity {
    MediaCollection imageSource;
    InfoClient infoClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        infoClient = (InfoClient)getApplication();

        int id = getIntent().getIntExtra("id", -1);
        String type = getIntent().getStringExtra("type");

        // Any type other than "punts" or "rutas", including a missing one, reads from the point
        // groups.
        if ("punts".equals(type)) {
            imageSource = infoClient.getPoints().get(id).media;
        } else if ("rutas".equals(type)) {
            imageSource = infoClient.getRoutes().get(id).media;
        }
        else {
            imageSource = infoClient.getPointGroups().get(id).media;
        }

        Gallery g = (Gallery) findViewById(R.id.examplegallery);
        g.setAdapter(new BaseAdapter() {
            public int getCount() {
                // One page per entry in drawables, whether that entry is loaded yet or not.
                return imageSource.drawables.size();
            }

            public Object getItem(int position) {
                // Items are identified only by their position.
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(final int position, View convertView, ViewGroup parent) {
                // A fresh view is built on each call and convertView is never reused, so after the
                // refresh a spinner page is rebuilt as an image page.
                final ImageView imageView = new ImageView(GalleryActivity.this);

                View result = imageView;
                // A loaded image is shown at once and gets no handler, so the refresh does not
                // repeat. Otherwise the handler later sets the drawable stored for this position
                // and refreshes the adapter so the views are rebuilt.
                Drawable scaledDrawable =  imageSource.loadImage(position, infoClient, imageSource.drawables.get(position) != null ? null : new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {

                        // Reads the drawable stored in imageSource for this position, not a value
                        // carried in the message.
                        imageView.setImageDrawable(imageSource.drawables.get(position));
                        notifyDataSetChanged();
                    }
                });
                // A null drawable means the image is not available yet, so a spinner fills the
                // page instead.
                if (scaledDrawable != null) {
                    imageView.setImageDrawable(scaledDrawable);
                    imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                } else {
                    LinearLayout l = new LinearLayout(GalleryActivity.this);
                    result = l;
                    l.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);
                    float height = outMetrics.heightPixels;
                    float width = outMetrics.widthPixels;
                    // The padding puts the spinner near the screen center. On a 1080x1920 screen
                    // the left padding is 540 - 45 = 495 and the top padding is 960; 45 is half
                    // the 90-pixel spinner width.
                    l.setPadding((int) (width / 2f) - 45, (int) (height / 2f), 0, 0);
                    ProgressBar p1 = new ProgressBar(GalleryActivity.this, null, android.R.attr.progressBarStyle);
                    p1.setLayoutParams(new LinearLayout.LayoutParams(90, 90));
                    l.addView(p1);
                }
                return result;
            }

        });
    }
}
