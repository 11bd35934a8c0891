package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns bitmaps, e.g. the expand arrow of the filter groups.
 */
public class ImageRotator {

    public static Bitmap rotate(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
