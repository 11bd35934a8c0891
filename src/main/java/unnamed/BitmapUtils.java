/*
 * Draws filled triangles in one color into ARGB bitmaps whose sides are in a 3:2 ratio derived
 * from size.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class BitmapUtils {

    /**
     * The bitmap is size/1.5 wide and size tall, e.g. 20 by 30 for size 30; the triangle's base
     * lies on the left edge and its tip at the middle of the right edge.
     */
    public static Bitmap createLeftArrow(int size, int color) {
        int width = (int) (size / 1.5);

        Bitmap bmp = Bitmap.createBitmap(width, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        Path path = new Path();
        path.reset();

        path.moveTo(0, size); // used for first point
        path.lineTo(width, size / 2);
        path.lineTo(0, 0);
        path.lineTo(0, size);

        canvas.drawPath(path, paint);
        return bmp;
    }

    /**
     * The bitmap is size wide and size/1.5 tall; the base runs along the top edge and the tip sits
     * at the bottom centre.
     */
    public static Bitmap createDownArrow(int size, int color) {
        Bitmap bmp = Bitmap.createBitmap(size, (int) (size / 1.5), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        Path path = new Path();
        path.reset();

        path.moveTo(size / 2, (int) (size / 1.5)); // used for first point
        path.lineTo(size, 0);
        path.lineTo(0, 0);
        path.lineTo(size / 2, (int) (size / 1.5));

        canvas.drawPath(path, paint);
        return bmp;
    }
}
