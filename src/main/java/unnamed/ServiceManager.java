/*
 * Starts and stops the app's background work and records which parts are active. It runs a
 * LocationTracker and schedules repeating alarms for GeoinstoreUpdateService and
 * ServerSyncService. For beacon scanning it binds a GeoinstoreFenceService to an AltBeacon
 * BeaconManager. Each start or stop writes an on or off flag, under the service's name, into one
 * JSON object stored as SERVICE_MANAGER_STATUS_INFO, which isServiceEnabled reads back. The
 * tracker and beacon manager live only in this instance, while the system holds the alarms.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.talritro.geoinstore.services.GeoinstoreUpdateService;
import com.talritro.geoinstore.services.ServerSyncService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManager
{

    private Context context;

    private JsonHistoryManager statusStore;

    private LocationTracker locationService;

    private BeaconManager beaconManager;
    private GeoinstoreFenceService beaconScanner;
    private AlarmManager alarmManager;

    private PendingIntent geoinstoreIntent;
    private PendingIntent syncStatsIntent;

    public ServiceManager(Context context)
    {
        this.context = context;
        alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        this.statusStore = new JsonHistoryManager();
    }

    /**
     * Reads the whole status object, sets one flag and writes the object back, so the flags of
     * other services are preserved.
     */
    private void saveStatus(String service, boolean active)
    {
        JSONObject json = loadStatus();

        try
        {
            json.putOpt(service, active);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Log.d("ServiceManager", "Status change: "+service);
        Log.d("ServiceManager", "Status (save): "+json.toString());

        this.statusStore.saveObject(this.context, "SERVICE_MANAGER_STATUS_INFO", json);
    }

    /**
     * A missing stored object reads as empty, so every service counts as disabled.
     */
    private JSONObject loadStatus()
    {
        JSONObject statuses = this.statusStore.loadObject(this.context, "SERVICE_MANAGER_STATUS_INFO");

        if (statuses == null)
        {
            statuses = new JSONObject();
        }

        return statuses;
    }

    public void startLocationService()
    {
        // Stopping first cancels the subscription of any tracker this instance started earlier, so
        // one manager never runs two trackers.
        stopLocationService();
        this.locationService = new LocationTracker(this.context);
        this.locationService.startLocationUpdates();
        saveStatus("LocationService", true);
    }

    public boolean isServiceEnabled(String name)
    {
        JSONObject status = loadStatus();
        Log.d("ServiceManager", "Status (load): "+status.toString());
        boolean isActive = status.optBoolean(name, false);

        // A beacon flag left on without a BeaconManager in this instance, such as in a newly
        // created ServiceManager, is reset to off, since nothing is bound.
        if (name.equals("BeaconScanService") && isActive)
        {
            if (beaconManager == null)
            {
                saveStatus("BeaconScanService", false);
                isActive = false;
            }
        }


        return isActive;
    }


    public void startGeoinstoreUpdates()
    {

        Intent intent = new Intent(this.context, GeoinstoreUpdateService.class);
        geoinstoreIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // The inexact alarm first wakes the device at elapsed time 0, so it fires right away, and
        // then about every 2 minutes (120000 ms). Scheduling again with the matching PendingIntent
        // replaces the earlier alarm.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 2 * 60 * 1000, geoinstoreIntent);
        saveStatus("GeoinstoreUpdateService", true);
    }



    public void startBeaconScan()
    {
        // Beacon scanning needs API 18 or later and Bluetooth LE hardware; otherwise the flag is
        // saved as off.
        boolean isSdkCompatible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        boolean isBluetoothLowEnergyEnabled = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            isBluetoothLowEnergyEnabled = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        if (isBluetoothLowEnergyEnabled && isSdkCompatible)
        {

            // The manager and its parser are set up once per ServiceManager, so the layout is not
            // added twice and later calls only bind again.
            if (beaconManager == null)
            {
                beaconManager = BeaconManager.getInstanceForApplication(context);
                beaconManager.getBeaconParsers().add(new BeaconParser().
                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                beaconScanner = new GeoinstoreFenceService(this.context, this.beaconManager);
            }

            beaconManager.bind(beaconScanner);
            saveStatus("BeaconScanService", true);
            return;
        }

        saveStatus("BeaconScanService", false);

    }

    public void startSyncStats()
    {
        stopSyncStats();

        Intent intent = new Intent(this.context, ServerSyncService.class);
        syncStatsIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Same scheme as the update alarm, with a period of about 30 minutes (1800000 ms).
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 30 * 60 * 1000, syncStatsIntent);
        saveStatus("SyncStatsService", true);
    }

    public void stopLocationService()
    {
        Log.d("ServiceManager", "LocationService stop called.");
        if (locationService != null)
        {
            locationService.stopLocationUpdates();
        }
        saveStatus("LocationService", false);
    }

    public void stopGeoinstoreUpdates()
    {
        Intent intent = new Intent(this.context, GeoinstoreUpdateService.class);
        // Rebuilds a PendingIntent with the same service class and request code 0 as the start
        // method, which is what AlarmManager.cancel matches on.
        PendingIntent sCallBackIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (sCallBackIntent != null)
        {
            alarmManager.cancel(sCallBackIntent);
        }
        Log.d("ServiceManager", "SyncStatsService stopped");
        saveStatus("GeoinstoreUpdateService", false);
    }

    public void stopBeaconScan()
    {
        // Unbinds only when some consumer is bound, and the flag is set off either way.
        if (this.beaconManager != null && this.beaconManager.isAnyConsumerBound())
        {
            this.beaconManager.unbind(this.beaconScanner);
        }

        saveStatus("BeaconScanService", false);
    }

    public void stopSyncStats()
    {
        Intent intent = new Intent(this.context, ServerSyncService.class);
        PendingIntent sCallBackIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (sCallBackIntent != null)
        {
            alarmManager.cancel(sCallBackIntent);
        }
        Log.d("ServiceManager", "SyncStatsService stopped");
        saveStatus("SyncStatsService", false);
    }

}
