// Stand-in for AltBeacon's org.altbeacon.beacon.BeaconParser (the library can't be loaded here):
// keeps the layout; decoding radio packets is the scanner's job, which this stand-in has not.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser setBeaconLayout(String layout) {
        this.layout = layout;
        return this;
    }

}
