/*
 * Decodes images bundled in the app's assets for the loader pipeline: it turns an asset URI into a
 * path inside the assets and reports the result as loaded from disk.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads bitmap data from assets.
 */
class AssetBitmapLoader extends BitmapLoader {
  private static final int assetPrefixLength = "file:///android_asset/".length();
  private final AssetManager assetManager;

  public AssetBitmapLoader(Context context, ImageManager dispatcher, BitmapDownloader downloader, BitmapCache cache, LoaderStats stats, ImageRequest imageRequest) {
    super(dispatcher, downloader, cache, stats, imageRequest);
    assetManager = context.getAssets();
  }

  @Override
  Bitmap load(LoadRequest data) throws IOException {
    String filePath = data.uri.toString().substring(assetPrefixLength);
    return decodeAsset(filePath);
  }

  Bitmap decodeAsset(String path) throws IOException {
    BitmapFactory.Options options = createBitmapOptions(data);
    // When a sample size is needed, the asset is decoded once with these options and the stream is
    // reopened below, because the first stream has been read through and closed.
    if (requiresInSampleSize(options)) {
      InputStream is = null;
      try {
        is = assetManager.open(path);
        BitmapFactory.decodeStream(is, null, options);
      } finally {
        LoaderUtils.closeQuietly(is);
      }
      calculateInSampleSize(data.targetWidth, data.targetHeight, options);
    }
    InputStream is = assetManager.open(path);
    try {
      return BitmapFactory.decodeStream(is, null, options);
    } finally {
      LoaderUtils.closeQuietly(is);
    }
  }

  @Override
  ImageManager.Origin getLoadedFrom() {
    return ImageManager.Origin.DISK;
  }


}
