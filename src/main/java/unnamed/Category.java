package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import com.talritro.gtviewer.InfoClient;

import org.json.JSONObject;

/**
 * A type of points, warnings or routes (route modality, theme or difficulty). Sorted by order,
 * then by name.
 */
public class Category implements Comparable<Category> {

    public int id;
    public String name;
    public String imgUrl;
    public int order;
    public int clientId;
    public int categoryId;
    public int zone;
    public int count = 0;
    /**
     * "punts", "rutas" or "warnings"; empty for header rows.
     */
    public String section = "";
    public Drawable icon;

    public boolean enabled = true;
    public boolean checked = true;
    public boolean selected = true;
    public boolean visible = true;
    public boolean active = false;
    public boolean visited = false;
    public boolean updated = false;
    public boolean dirty = false;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Category(int id, String name, Drawable icon) {
        this(id, name);
        this.icon = icon;
    }

    public Category(JSONObject json, String section) {
        this(json.optInt("id"), json.optString("name"));
        this.section = section;
        imgUrl = json.isNull("img_url") ? null : json.optString("img_url");
        clientId = json.optInt("id_client", -1);
        categoryId = json.optInt("id_category");
        zone = json.optInt("zone");
    }

    public Category(Bundle bundle, String section) {
        this(bundle.getInt("id"), bundle.getString("name"));
        this.section = section;
        imgUrl = bundle.getString("img_url");
    }

    public Bitmap getIcon() {
        return AppUtils.drawableToBitmap(icon);
    }

    /**
     * Returns the icon loaded so far (maybe null) and sends the handler exactly one message once
     * the icon is there, or at once when it is cached or there is none to load.
     */
    public Drawable loadIcon(final InfoClient client, final Handler handler) {
        if (icon != null || imgUrl == null || imgUrl.isEmpty()) {
            handler.sendEmptyMessage(0);
            return icon;
        }
        new Thread() {
            @Override
            public void run() {
                String url = client.getAbsoluteUrl(imgUrl);
                String fileName = AppUtils.md5(url) + ".png";
                client.downloadFile(url, "/multi/", fileName, false);
                Drawable drawable = Drawable.createFromPath(client.getCachePath() + "/multi/" + fileName);
                if (drawable != null) {
                    icon = drawable;
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
        return icon;
    }

    @Override
    public int compareTo(Category other) {
        if (order != other.order) {
            return order < other.order ? -1 : 1;
        }
        String a = name == null ? "" : name;
        String b = other.name == null ? "" : other.name;
        return a.compareTo(b);
    }
}
