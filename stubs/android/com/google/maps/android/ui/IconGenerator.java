// Stand-in for com.google.maps.android.ui.IconGenerator of android-maps-utils (which needs the
// Google Maps SDK and Google Play services on a device): draws a view, or a text, over a background
// into a bitmap for a marker icon.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IconGenerator {
    private final Context context;
    private View contentView;
    private Drawable background;

    public IconGenerator(Context context) {
        this.context = context;
        this.contentView = new TextView(context);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Sets the text when the content is a text view, then draws the icon. */
    public Bitmap makeIcon(CharSequence text) {
        if (contentView instanceof TextView) {
            ((TextView) contentView).setText(text);
        }
        return makeIcon();
    }

    public Bitmap makeIcon() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(spec, spec);
        int width = Math.max(1, contentView.getMeasuredWidth());
        int height = Math.max(1, contentView.getMeasuredHeight());
        if (contentView.getLayoutParams() != null) {
            width = Math.max(width, contentView.getLayoutParams().width);
            height = Math.max(height, contentView.getLayoutParams().height);
        }
        contentView.layout(0, 0, width, height);
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        contentView.draw(canvas);
        return icon;
    }
}
