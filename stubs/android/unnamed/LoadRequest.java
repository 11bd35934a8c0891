// Stand-in for the image library's request description (Picasso's Request): what to load and the
// size wanted (0 means the natural size).
package unnamed;

import android.net.Uri;

public class LoadRequest {
    public final Uri uri;
    public final int targetWidth;
    public final int targetHeight;

    public LoadRequest(Uri uri, int targetWidth, int targetHeight) {
        this.uri = uri;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }
}
