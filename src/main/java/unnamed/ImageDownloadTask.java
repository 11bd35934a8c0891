/*
 * Opens a stream to url on a background thread, decodes it with BitmapFactory and passes the
 * bitmap to callback.onLoaded from onPostExecute.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.talritro.gtviewer.InfoClient;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image and hands it to the callback on the main thread; null when it could not be
 * had.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap>
{
    private String url;
    private ImageLoader.BitmapCallback callback;

    public ImageDownloadTask(String url, ImageLoader.BitmapCallback callback, InfoClient client)
    {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params)
    {
        try
        {
            InputStream in = new URL(url).openStream();
            try
            {
                return BitmapFactory.decodeStream(in);
            }
            finally
            {
                // Runs even when decoding throws, so the stream is closed before the exception
                // reaches the catch below.
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed URL or a network error, ends here, and the callback
            // then receives null.
            Log.d("ImageDownloadTask", "Image not loaded: " + url);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        callback.onLoaded(bitmap);
    }
}
