/*
 * Builds each map tile's URL by replacing ${z}, ${x} and ${y} in the template with the zoom and
 * tile coordinates; a template that does not form a valid URL prints a stack trace and yields
 * null.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlTileProvider extends TileProvider {

    public UrlTileProvider(int width, int height, String urlTemplate) {
        super(width, height, urlTemplate);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Fill the tile coordinates into the URL template
        URL tileUrl = null;
        try {
            tileUrl = new URL(urlTemplate
                    .replace("${z}", zoom+"")
                    .replace("${x}", x+"")
                    .replace("${y}", y+"")
            );
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return tileUrl;
    }
}
