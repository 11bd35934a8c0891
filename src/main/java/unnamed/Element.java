/*
 * Holds the fields shared by the things the app shows, resolves visibility from an optional
 * explicit flag over a default, and builds share links and slugs from the name.
 */
package unnamed;

import android.location.Location;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every element shown on the map and in the lists: points, routes, point groups and
 * campaigns.
 */
public abstract class Element {

    public Integer id;
    public String name;
    public String description;
    public String copyright;
    public String url;
    public int clientId;
    public MediaCollection media = new MediaCollection();

    public boolean favorite = false;
    public boolean clicked = false;
    public Boolean highlighted = false;
    public boolean stored = false;
    public boolean loaded = false;
    public float rating = -1f;
    public int commentCount = 0;
    public String passportDate;
    public List<Integer> campaignIds = new ArrayList<Integer>();

    /**
     * Distance in metres from the user, stored by the list providers before sorting.
     */
    public float distance;

    /**
     * An explicit visibility wins over the default; null means the default decides.
     */
    public Boolean visible = null;
    /**
     * Used by isVisible only while visible is null; show sets visible and so overrides it.
     */
    protected boolean defaultVisibility = true;

    public int getId() {
        // id is boxed, so a null id throws NullPointerException here.
        return id;
    }

    public String getName() {
        return name;
    }

    public int getClientId() {
        return clientId;
    }

    public String getUrl() {
        return url;
    }

    public void setMedia(MediaCollection media) {
        this.media = media;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * The base returns null, so callers must allow for elements with no location.
     */
    public Location getLocation() {
        return null;
    }

    public boolean isVisible() {
        return visible == null ? defaultVisibility : visible;
    }

    public void show() {
        visible = true;
    }

    public boolean isStoredIn(InfoClient client) {
        return stored;
    }

    public boolean isFavorite(InfoClient client) {
        return favorite;
    }

    /**
     * The name is URL-encoded and appended as is, so baseUrl must end where the name belongs;
     * "Casa Milà" becomes "Casa+Mil%C3%A0".
     */
    public String getShareUrl(String baseUrl) {
        return baseUrl + encodeName(name);
    }

    public String getShareUrl(InfoClient client) {
        return getShareUrl(client.getString(R.string.list_viewer_url));
    }

    public String getShareText(InfoClient client) {
        return name + " " + getShareUrl(client);
    }

    protected void parseDescription(String description) {
    }

    protected String encodeName(String s) {
        try {
            // A null name encodes as an empty string; UTF-8 is always supported, so the catch does
            // not run.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    protected String slugify(String s) {
        // NFD splits accented letters into base plus mark and \p{M} drops the marks; then runs of
        // other characters become one hyphen and edge hyphens go, so "Parc Güell!" gives
        // "parc-guell".
        String plain = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return plain.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
