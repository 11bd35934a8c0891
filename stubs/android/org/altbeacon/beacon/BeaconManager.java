// Stand-in for AltBeacon's org.altbeacon.beacon.BeaconManager (the library can't be loaded here).
// The Bluetooth scan itself is a device and is not rebuilt: what a scan cycle sights is handed in
// through onBeaconsSighted, and from there monitoring (enter/exit of the monitored regions) and
// ranging (the sighted beacons of each ranged region) reach the registered notifiers as in the
// library.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {
    private static BeaconManager instance;

    private final Context context;
    private final List<BeaconParser> parsers = new ArrayList<>();
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final List<MonitorNotifier> monitorNotifiers = new ArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new ArrayList<>();
    private final Set<Region> monitoredRegions = new HashSet<>();
    private final Set<Region> rangedRegions = new HashSet<>();
    private final Set<Region> insideRegions = new HashSet<>();
    private long foregroundScanPeriod, foregroundBetweenScanPeriod, backgroundScanPeriod, backgroundBetweenScanPeriod;

    private BeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BeaconManager(context.getApplicationContext());
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    /**
     * The scanning service is part of the device, so it counts as connected at once. A consumer
     * already bound is not connected again.
     */
    public void bind(BeaconConsumer consumer) {
        if (consumers.contains(consumer)) {
            return;
        }
        consumers.add(consumer);
        consumer.onBeaconServiceConnect();
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            monitoredRegions.clear();
            rangedRegions.clear();
            insideRegions.clear();
        }
    }

    public boolean isAnyConsumerBound() {
        return !consumers.isEmpty();
    }

    public void setForegroundScanPeriod(long period) {
        foregroundScanPeriod = period;
    }

    public void setForegroundBetweenScanPeriod(long period) {
        foregroundBetweenScanPeriod = period;
    }

    public void setBackgroundScanPeriod(long period) {
        backgroundScanPeriod = period;
    }

    public void setBackgroundBetweenScanPeriod(long period) {
        backgroundBetweenScanPeriod = period;
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifiers.add(notifier);
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    /**
     * One scan cycle's sightings, as the device's scanner reports them (nothing when no consumer is
     * bound): monitored regions are entered or left first, then each ranged region gets its
     * beacons.
     */
    public void onBeaconsSighted(Collection<Beacon> beacons) {
        if (consumers.isEmpty()) {
            return;
        }
        for (Region region : new ArrayList<>(monitoredRegions)) {
            boolean inside = !matching(beacons, region).isEmpty();
            if (inside != insideRegions.contains(region)) {
                if (inside) {
                    insideRegions.add(region);
                } else {
                    insideRegions.remove(region);
                }
                for (MonitorNotifier notifier : new ArrayList<>(monitorNotifiers)) {
                    if (inside) {
                        notifier.didEnterRegion(region);
                    } else {
                        notifier.didExitRegion(region);
                    }
                    notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
                }
            }
        }
        for (Region region : new ArrayList<>(rangedRegions)) {
            List<Beacon> seen = matching(beacons, region);
            for (RangeNotifier notifier : new ArrayList<>(rangeNotifiers)) {
                notifier.didRangeBeaconsInRegion(seen, region);
            }
        }
    }

    private static List<Beacon> matching(Collection<Beacon> beacons, Region region) {
        List<Beacon> result = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (region.matchesBeacon(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }
}
