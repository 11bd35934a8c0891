// Stand-in for the Google Maps SDK's UrlTileProvider (needs Google Play services on a device), with
// the URL template the project keeps in it: tells the map where the image of tile x/y at a zoom
// level is fetched from.
package unnamed;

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
}
