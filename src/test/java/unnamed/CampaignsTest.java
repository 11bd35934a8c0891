/*
 * Robolectric tests of campaigns against the stub server: the list and its search, a shop's promo
 * list, offline loading, validation by beacon, notifications from beacons and location updates,
 * and the statistics sync. Before each test the server is started; location permissions, Bluetooth
 * LE and background data are granted; and the launcher's first started intent is built into the
 * menu kept in menu. Helpers feed a beacon sighting to BeaconManager, read the latest dialog's
 * message, scan posted notifications for a campaign screen, and count stored statistics events by
 * name. Steps within a test share the application, so events and validations recorded by one step
 * are visible to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.geoinstore.services.ServerSyncService;
import com.talritro.gtviewer.GCInitFilters;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.campaings.info.GCCampaignInfoActivity;
import com.talritro.gtviewer.campaings.list.GCCampaignListActivity;
import com.talritro.gtviewer.points.info.GCPointInfoActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Campaign list, detail and validation, and the Geoinstore services, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {
    private InfoClient app;
    /**
     * Start menu that openCampaigns opens filters from; rebuilt on each call to startMenu.
     */
    private GCInitFilters menu;

    /**
     * Runs before every test and is called again by the offline test to rebuild the menu after the
     * server stops.
     */
    @Before
    public void startMenu() throws Exception {
        StubServer.ensureStarted();
        app = (InfoClient) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        GCInitFilters loader = Robolectric.buildActivity(GCInitFilters.class).setup().get();
        // Waits only for the loader's first started intent, without checking it for the LOADED
        // extra.
        waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null);
        menu = Robolectric.buildActivity(GCInitFilters.class, shadowOf(loader).getNextStartedActivity()).setup().get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // 300 rounds of idling and 20 ms sleeps, about six seconds, before the final check fails
        // the test.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private GCCampaignListActivity openCampaigns() throws Exception {
        // Filter 12 is expected to start the campaign list as the next started intent.
        menu.openFilter(app.getFilterById(12));
        Intent next = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(GCCampaignListActivity.class, next).setup().get();
    }

    /**
     * Returns the first support fragment of the given type; the activity must be a BaseActivity,
     * and an AssertionError naming the type is thrown if none is attached.
     */
    private static <F> F fragment(Activity a, Class<F> type) {
        for (Fragment f : ((BaseActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getName());
    }

    /**
     * Feeds one beacon whose last identifier is minor straight to onBeaconsSighted, so no real
     * scan is needed.
     */
    private void sightBeacon(int minor) {
        BeaconManager.getInstanceForApplication(app).onBeaconsSighted(Collections.singletonList(new Beacon(
                Identifier.parse("14577798-6178-8068-4741-959259330099"), Identifier.fromInt(100), Identifier.fromInt(minor), 1.5)));
    }

    /**
     * Returns the message only while the latest dialog is showing, else an empty string, so a
     * closed dialog never matches an expected text.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * True if any posted notification's tap intent opens GCCampaignInfoActivity with that campaign
     * id; a missing id reads as 0.
     */
    private boolean campaignNotified(int campaignId) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            if (GCCampaignInfoActivity.class.getName().equals(tap.getComponent().getClassName()) && tap.getIntExtra("id", 0) == campaignId) return true;
        }
        return false;
    }

    /**
     * Counts the stored statistics events of that name.
     */
    private int events(String name) throws Exception {
        return new GeoinstoreStatistics(app).loadArray(name).length();
    }

    @Test
    public void campaignListIsNarrowedBySearchAndShopPromoListsTheShopsCampaigns() throws Exception {
        GCCampaignListActivity list = openCampaigns();
        GridView grid = fragment(list, CampaignGridFragment.class).getView().findViewById(R.id.list);
        // The campaigns served by the stub server fill four grid items.
        assertEquals(4, grid.getAdapter().getCount());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // The search word is the second word of the second item's title, lower-cased, so a title
        // "Spring Sale Week" gives "sale".
        String word = ((Campaign) grid.getAdapter().getItem(1)).title.split(" ")[1].toLowerCase();
        ((EditText) list.findViewById(R.id.search_field)).setText(word);
        // Filtering is polled: it must drop some items but keep at least one.
        waitFor(() -> grid.getAdapter().getCount() < 4 && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertTrue(((Campaign) grid.getAdapter().getItem(i)).title.toLowerCase().contains(word));
        }

        GCPointInfoActivity point = Robolectric.buildActivity(GCPointInfoActivity.class,
                new Intent(app, GCPointInfoActivity.class).putExtra("id", 104)).setup().get();
        waitFor(() -> point.findViewById(R.id.but_promo_button) != null && point.findViewById(R.id.but_promo_button).isShown());
        point.findViewById(R.id.but_promo_button).performClick();
        Intent shop = shadowOf(point).getNextStartedActivity();
        // The promo button opens the campaign list in id_shop mode.
        assertEquals("id_shop", shop.getStringExtra("mode"));
        GCCampaignListActivity shopList = Robolectric.buildActivity(GCCampaignListActivity.class, shop).setup().get();
        // The shop's list starts the detail of campaign 2 straight away, with FROM_SHOP set.
        Intent detail = shadowOf(shopList).getNextStartedActivity();
        assertEquals(2, detail.getIntExtra("id", 0));
        assertTrue(detail.getBooleanExtra("FROM_SHOP", false));
    }

    @Test
    public void campaignsComeFromTheCachedResponsesOffline() throws Exception {
        StubServer.stop();
        try {
            // Clearing the session and maps, then rebuilding the menu, makes campaigns load with
            // the server down.
            app.resetSession();
            app.clearMaps();
            startMenu();
            GCCampaignListActivity list = openCampaigns();
            assertEquals(4, ((GridView) fragment(list, CampaignGridFragment.class).getView().findViewById(R.id.list)).getAdapter().getCount());
            // The two seasons are restored offline as well.
            assertEquals(2, app.getSeasons().size());
        } finally {
            StubServer.ensureStarted();
        }
    }

    @Test
    public void validatingTwiceSaysAlreadyValidated() throws Exception {
        ActivityController<GCCampaignInfoActivity> screen = Robolectric.buildActivity(GCCampaignInfoActivity.class,
                new Intent(app, GCCampaignInfoActivity.class).putExtra("id", 1)).setup();
        GCCampaignInfoActivity detail = screen.get();
        // Two rounds for the same campaign: the first validation succeeds and the second reports
        // that it is already validated.
        for (int round = 0; round < 2; round++) {
            detail.findViewById(R.id.button_validation).performClick();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            sightBeacon(1);
            String expected = app.getString(round == 0 ? R.string.dialog_campaigns_success : R.string.dialog_campaigns_already_validated);
            waitFor(() -> expected.equals(dialogText()));
            Thread.sleep(5200); // a beacon is asked about at most once per scan cycle
        }
        // Only the first, successful round records a campaign_validation event and stores campaign
        // 1 under CAMPAIGNS_VALIDATED.
        assertEquals(1, events("campaign_validation"));
        assertTrue(new JsonHistoryManager().loadObject(app, "CAMPAIGNS_VALIDATED").has("1"));

        // leaving while a scan runs: its timeout no longer reaches the screen
        detail.findViewById(R.id.button_validation).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        // Advancing 31 seconds of looper time runs the scan's pending timeout after the screen is
        // destroyed; the test passes if that throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void beaconSightingNotifiesTheShopsCampaignOnlyWithNotificationsOn() throws Exception {
        app.enableNotifications();
        sightBeacon(1);
        // With notifications on, the sighting leads to a notification for campaign 1 and one
        // beacon_trigger event.
        waitFor(() -> campaignNotified(1));
        assertEquals(1, events("beacon_trigger"));
        JSONArray received = new GeoinstoreStatistics(app).loadArray("campaign_received");
        assertEquals(1, received.length());
        // The campaign_received event carries the shop id of campaign 1.
        assertEquals((int) app.getCampaigns().get(1).getShopId(), received.getJSONObject(0).getInt("id_shop"));

        app.disableNotifications();
        sightBeacon(4);
        // With notifications off, the sighting of minor 4 gets about one second of idling, and the
        // beacon_trigger count must stay at one.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, events("beacon_trigger"));
    }

    @Test
    public void locationFixNearTheShopNotifiesItsCampaign() throws Exception {
        app.enableNotifications();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.1186);
        fix.setLongitude(2.2091);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // A GPS position 5 m accurate at these coordinates and stamped with the current time is
        // delivered through the shadow location manager, after which campaign 1 must be notified.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> campaignNotified(1));
    }

    @Test
    public void statisticsReachSyncStatsOnce() throws Exception {
        Robolectric.buildActivity(GCCampaignInfoActivity.class, new Intent(app, GCCampaignInfoActivity.class).putExtra("id", 1)).setup();
        // Building the detail of campaign 1 records one campaign_view event.
        assertEquals(1, events("campaign_view"));
        // The sync service is started twice, with start ids 0 and 1, each followed by about a
        // second of idling.
        for (int run = 0; run < 2; run++) {
            Robolectric.buildService(ServerSyncService.class).create().startCommand(0, run);
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        // Only one sync_stats log line may appear across both runs, so the second run must not log
        // it again.
        int sent = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServerSyncService")) {
            if (item.msg.startsWith("Sync sync_stats")) {
                sent++;
                // The logged body must report a non-zero events_received, so a count of 3 passes
                // and 0 fails.
                assertTrue(item.msg.contains("\"events_received\":") && !item.msg.contains("\"events_received\":0"));
            }
        }
        assertEquals(1, sent);
    }
}
