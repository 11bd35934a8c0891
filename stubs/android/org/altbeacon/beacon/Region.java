// Stand-in for AltBeacon's org.altbeacon.beacon.Region (the library can't be loaded here): a named
// set of beacons; a null identifier matches any value.
package org.altbeacon.beacon;

public class Region {
    private final String uniqueId;
    private final Identifier[] identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.identifiers = new Identifier[]{id1, id2, id3};
    }

    public boolean matchesBeacon(Beacon beacon) {
        for (int i = 0; i < identifiers.length; i++) {
            if (identifiers[i] != null && !identifiers[i].equals(beacon.getIdentifiers().get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && ((Region) o).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
