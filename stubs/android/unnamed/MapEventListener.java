// Stand-in for the Google Maps SDK's OnMapReadyCallback (needs Google Play services on a device):
// receives the map once the map fragment has it ready.
package unnamed;

public interface MapEventListener {
    void onMapAttached(MapController map);
}
