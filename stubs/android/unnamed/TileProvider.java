// Stand-in for the Google Maps SDK's UrlTileProvider (needs Google Play services on a device), with
// the URL template the project keeps in it: gives the map the image of tile x/y at a zoom level,
// fetched from the URL the subclass builds.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class TileProvider {
    protected final int width;
    protected final int height;
    protected String urlTemplate;

    public TileProvider(int width, int height, String urlTemplate) {
        this.width = width;
        this.height = height;
        this.urlTemplate = urlTemplate;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    /** The tile's image bytes, or null when there is no URL or it cannot be read. */
    public byte[] getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
