// Stand-in for AltBeacon's BackgroundPowerSaver (the library can't be loaded here): the real one
// switches scan periods when the app goes to the background; with no radio here it keeps nothing.
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {
    public BackgroundPowerSaver(Context context) {
    }
}
