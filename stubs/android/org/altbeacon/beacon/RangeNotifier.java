// Stand-in for AltBeacon's org.altbeacon.beacon.RangeNotifier (the library can't be loaded here).
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
