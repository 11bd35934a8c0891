// Stand-in for the image library's helpers (Picasso's Utils): closing a stream without failing.
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class LoaderUtils {

    private LoaderUtils() {
    }

    static void closeQuietly(InputStream is) {
        if (is == null) return;
        try {
            is.close();
        } catch (IOException ignored) {
        }
    }
}
