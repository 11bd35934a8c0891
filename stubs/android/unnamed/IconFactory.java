// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (needs Google Play services on a
// device), under the name the project uses for it.
package unnamed;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class IconFactory {
    private IconFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return BitmapDescriptorFactory.fromResource(resourceId);
    }
}
