/*
 * Draws a list of drawables as one image, laid out row by row in equal square cells sized to the
 * shorter side of the bounds; alpha and color filter are passed on to each child.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * The icons of a cluster's points drawn side by side in a square grid inside the bounds.
 */
public class ClusterDrawable extends Drawable {
    private final List<Drawable> drawables;

    public ClusterDrawable(List<Drawable> drawables) {
        this.drawables = drawables;
    }

    @Override
    public void draw(Canvas canvas) {
        int count = drawables.size();
        if (count == 0) return;
        // Columns are the rounded-up square root: 5 icons give 3 columns, filled 3 then 2.
        int columns = (int) Math.ceil(Math.sqrt(count));
        Rect bounds = getBounds();
        // Bounds of 90 by 60 with 3 columns give 20-pixel cells; the floor of 1 keeps cells
        // nonzero on tiny bounds.
        int cell = Math.max(1, Math.min(bounds.width(), bounds.height()) / columns);
        for (int i = 0; i < count; i++) {
            int left = bounds.left + (i % columns) * cell;
            int top = bounds.top + (i / columns) * cell;
            Drawable d = drawables.get(i);
            d.setBounds(left, top, left + cell, top + cell);
            d.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable d : drawables) {
            d.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable d : drawables) {
            d.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
