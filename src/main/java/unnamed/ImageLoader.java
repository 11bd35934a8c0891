/*
 * Loads images by URL into Drawables and keeps them in an in-memory map keyed by the URL string
 * given to load. On a cache hit, the callback runs at once on the caller's thread. On a miss, a
 * new thread takes a lock shared by all loaders, downloads the file under "pic/" in the cache
 * directory if it is absent and decodes it. The callback then runs on that background thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talritro.gtviewer.InfoClient;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

    /**
     * Because the lock is static, downloads from every ImageLoader instance run one at a time.
     */
    private static Object lock = new Object();
    private ParamMap<String, Drawable> imageCache = new ParamMap();
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap());
    private Drawable placeholder;
    private String cacheDir;
    private InfoClient client;

    public interface DrawableCallback {
        void onLoaded(Drawable image);
    }

    public interface BitmapCallback {
        void onLoaded(Bitmap image);
    }

    public ImageLoader(String cacheDir, Drawable placeholder, InfoClient infoClient) {
        this.cacheDir = cacheDir;
        this.placeholder = placeholder;
        this.client = infoClient;
    }

    private String getCacheDir() {
        return this.cacheDir;
    }

    /**
     * Compares canonical paths with a trailing separator, so ".." segments cannot escape the base
     * and a sibling directory sharing its prefix does not pass.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void load(final String url, final DrawableCallback drawableCallback) {
        if (isCached(url)) {
            drawableCallback.onLoaded(getCached(url));
        } else {
            new Thread() {
                @Override
                public void run() {
                    synchronized (lock) {
                        boolean shouldTry = true;
                        int attempts = 0;
                        // Makes up to nine passes and tries again after each one that fails to
                        // decode; if no pass decodes, the callback is never called.
                        while (shouldTry && ++attempts != 10) {
                            String fileName = url.toString().replace("http://", "").replace("https://", "");
                            String directory = "pic/";
                            // cacheDir is a local directory path and must end with a
                            // separator, because "pic/" has none in front.
                            String filePath = getCacheDir() + directory + fileName;
                            File imageFile = new File(filePath);

                            // A path that escapes pic/ ends the loop without any callback.
                            if (!isWithin(new File(getCacheDir() + directory), imageFile)) {
                                break;
                            }
                            imageFile.getParentFile().mkdirs();
                            if (!imageFile.exists()) {
                                // Only URLs with neither scheme are resolved by the client.
                                String absoluteUrl = !url.contains("http://") && !url.contains("https://") ?
                                        ImageLoader.this.client.getAbsoluteUrl(url) : url;
                                new FileDownloader(ImageLoader.this.getCacheDir()).downloadFile(absoluteUrl, directory, fileName, true);
                            }
                            Drawable drawable = Drawable.createFromPath(imageFile.getPath());

                            if (drawable != null) {
                                // Caches under the original URL, so isCached and getCached must be
                                // given the same string.
                                ImageLoader.this.imageCache.put(url, drawable);
                                drawableCallback.onLoaded(drawable);
                                shouldTry = false;
                            }
                        }
                    }
                }
            }.start();
        }
    }

    public boolean isCached(String url) {
        return imageCache.containsKey(url);
    }

    public Drawable getCached(String url) {
        return imageCache.get(url);
    }
}
