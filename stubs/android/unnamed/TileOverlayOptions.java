// Stand-in for com.google.android.gms.maps.model.TileOverlayOptions of the Google Maps SDK (needs
// Google Play services on a device): a layer of tiles laid over the map.
package unnamed;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
