// Stand-in for AltBeacon's org.altbeacon.beacon.BeaconConsumer (the library can't be loaded here).
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    boolean bindService(Intent intent, ServiceConnection connection, int mode);

    void unbindService(ServiceConnection connection);
}
