// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK (needs
// Google Play services on a device): the image of a marker, a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

}
