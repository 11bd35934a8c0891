// Stand-in for AltBeacon's org.altbeacon.beacon.Beacon (the library can't be loaded here): one
// sighted beacon with its identifiers (uuid, major, minor) and its estimated distance in metres.
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Beacon {
    private final List<Identifier> identifiers;
    private final double distance;

    public Beacon(Identifier id1, Identifier id2, Identifier id3, double distance) {
        this.identifiers = Collections.unmodifiableList(Arrays.asList(id1, id2, id3));
        this.distance = distance;
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public double getDistance() {
        return distance;
    }
}
