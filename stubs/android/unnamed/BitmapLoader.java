// Stand-in for the image library's loader base (Picasso's BitmapHunter): one load of one request,
// with the decode-size helpers its subclasses use.
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

abstract class BitmapLoader {
    final ImageManager dispatcher;
    final BitmapDownloader downloader;
    final BitmapCache cache;
    final LoaderStats stats;
    final ImageRequest imageRequest;
    final LoadRequest data;

    BitmapLoader(ImageManager dispatcher, BitmapDownloader downloader, BitmapCache cache, LoaderStats stats, ImageRequest imageRequest) {
        this.dispatcher = dispatcher;
        this.downloader = downloader;
        this.cache = cache;
        this.stats = stats;
        this.imageRequest = imageRequest;
        this.data = imageRequest.getRequest();
    }

    abstract Bitmap load(LoadRequest data) throws IOException;

    abstract ImageManager.Origin getLoadedFrom();

    /** Options that first read only the bounds when a target size is asked for, else null. */
    static BitmapFactory.Options createBitmapOptions(LoadRequest data) {
        if (data.targetWidth == 0 && data.targetHeight == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    static boolean requiresInSampleSize(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    /** Picks the largest whole ratio that keeps the bitmap at least the target size. */
    static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options) {
        int sampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int heightRatio = reqHeight == 0 ? Integer.MAX_VALUE : (int) Math.floor((float) options.outHeight / reqHeight);
            int widthRatio = reqWidth == 0 ? Integer.MAX_VALUE : (int) Math.floor((float) options.outWidth / reqWidth);
            sampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
    }
}
