/*
 * Shows one campaign's details, picked by the id extra, and lets the user validate it in the shop
 * by beacon scan. Button presses from the fragments arrive in onAction; a validation click sets
 * validationPending and starts scanning once both location permissions are held, and a
 * BEACON_FOUND local broadcast, received between onResume and onPause, completes the validation
 * when its id matches the campaign's shop. Completion is refused within 30 minutes of an earlier
 * stored validation; otherwise it stops scanning, records statistics, posts a notification and
 * stores the campaign. onCreate also counts the view and may prompt registration.
 */
package com.talritro.gtviewer.campaings.info;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.points.info.GCPointInfoActivity;
import com.talritro.gtviewer.preferences.GCPreferencesActivity;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GeoinstoreStatistics;
import unnamed.CampaignNotifier;
import unnamed.ProfileHistoryManager;
import unnamed.BaseActivity;
import unnamed.Element;
import unnamed.Campaign;
import unnamed.CampaignDetailFragment;
import unnamed.RegisterDialogFragment;
import unnamed.PointBottomButtonsFragment;
import unnamed.CampaignActionListener;
import unnamed.ConsumerFieldsListener;
import unnamed.Point;
import unnamed.ParamMap;

public class GCCampaignInfoActivity extends BaseActivity implements CampaignActionListener {

    /**
     * Created in onCreate only when the campaign exists; registered in onResume and unregistered
     * in onPause.
     */
    private BroadcastReceiver receiver;
    private Intent campaignIntent;
    private CampaignDetailFragment listFragment;

    private Campaign campaign = null;

    private InfoClient infoClient;

    /**
     * validationPending is true from a validation click until completion, cancel or close;
     * broadcasts arriving while it is false are ignored.
     */
    private boolean validationPending = false;
    private boolean validated = false;

    private void onBroadcast(Intent intent) {
        Log.d("GCCampaignView", "Broadcast received");
        int id = intent.getIntExtra("id", 0);
        // A campaign shop id of 0 lets a beacon with any positive id complete it; otherwise the
        // beacon id must equal the shop id. A missing id extra reads as 0 and never matches.
        if (validationPending && id > 0 && (id == campaign.getShopId() || campaign.getShopId() == 0)) {
            completeValidation();
        }
    }

    private void onShopClick(ParamMap args) {
        // When opened from the shop's screen, closing returns there instead of stacking another
        // copy of it.
        if (getIntent().getBooleanExtra("FROM_SHOP", false)) {
            close();
            finish();
        } else {
            openShop((int) args.get("id_shop"));
        }
    }

    private void onNavigatorClick(ParamMap args) {
        // The shop point's coordinates feed a google.navigation intent; nothing starts when either
        // coordinate is null.
        Point point = infoClient.getPoints().get(args.get("id_shop"));

        Double latitude = point.latitude;
        Double longitude = point.longitude;
        if (longitude != null && latitude != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:ll=" + latitude + "," + longitude + "&mode=w"));
            startActivity(intent);
        }
    }

    private void openShop(int shopId) {
        startActivity(createIntent(shopId, GCPointInfoActivity.class));
    }

    private void onValidationClick(ParamMap args) {
        validationPending = true;
        // The pending flag is set even while a scan already runs, so that scan's next matching
        // broadcast completes the validation.
        if (!infoClient.isBeaconScanRunning()) {
            requestLocationPermission();
        }
    }

    private void onValidationCancel(ParamMap args) {
        validationPending = false;
    }

    private void createReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcast(intent);
            }
        };
    }

    private Campaign getCampaign() {
        return campaign;
    }


    private void completeValidation() {
        // A repeat within the window keeps the scan running and only tells the fragment; a new
        // validation stops beacons, tracks it, notifies and sets validated.
        if (isRecentlyValidated()) {
            Log.d("GCCampaignView", "Already validated this campaign");
            validationPending = false;
            listFragment.onScanAlreadyValidated();
            return;
        }
        validationPending = false;
        infoClient.stopBeacons();
        Log.d("GCCampaignView", "Validation successful.");
        validated = true;
        GeoinstoreStatistics geo = new GeoinstoreStatistics(getApplicationContext());
        geo.trackCampaignValidation(campaign.shopId, campaign.id);
        showValidationNotification();
        listFragment.onScanSuccess();
    }

    private boolean isRecentlyValidated() {
        boolean result = false;
        GeoinstoreStatistics geo = new GeoinstoreStatistics(getApplicationContext());
        long time = Calendar.getInstance().getTimeInMillis();
        // The cutoff is 30 × 60 × 1000 = 1,800,000 ms before now: a validation stored 20 minutes
        // ago falls after it and counts as recent, one from 40 minutes ago does not.
        Date cutoff = new Date(time - 30 * 60 * 1000);

        // A JSON or date parse error ends the search and returns false, since a match breaks out
        // of the loop at once.
        try {
            JSONArray data = geo.loadArray("campaign_validation");
            for (int x = 0; x < data.length(); x++) {
                JSONObject item = (JSONObject) data.get(x);
                if (item.get("id_campaign").equals(campaign.id)) {
                    String timestampStr = (String) item.get("timestamp");
                    Date timestamp = GeoinstoreStatistics.dateFormat.parse(timestampStr);
                    if (timestamp.after(cutoff)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void showValidationNotification() {
        Intent intent = new Intent(this, GCCampaignInfoActivity.class);
        intent.putExtra("id", campaign.id);
        intent.putExtra("IS_NOTIFICATION", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 100 with FLAG_UPDATE_CURRENT makes later validations reuse one
        // PendingIntent carrying the newest campaign id; tapping it reopens this screen marked
        // IS_NOTIFICATION.
        PendingIntent pIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android 8 a notification is only shown in a channel.
        Notification.Builder builder = new Notification.Builder(GCCampaignInfoActivity.this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("geoinstore", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(GCCampaignInfoActivity.this, "geoinstore");
        }
        builder.setContentIntent(pIntent)
                        .setContentTitle("Oferta validada correctament!")
                        .setContentText("Mostra-la al teu comer\u00e7 per fer efectiva la oferta.")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The campaign id is the notification id, so validating the same campaign again replaces
        // its earlier notification instead of adding one.
        manager.notify(intent.getIntExtra("id", 0), notification);

        CampaignNotifier notifier = new CampaignNotifier(getApplication());
        try {
            // Storing comes after posting, so a JSON failure here is only printed and the
            // notification stays.
            notifier.storeValidatedCampaign(campaign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an intent for another screen with the target id, marks it as opened from a campaign
     * and passes on the initial filter title when this screen received one.
     */
    protected Intent createIntent(int id, Class<?> activity) {
        Intent activityIntent = new Intent(GCCampaignInfoActivity.this, activity);
        activityIntent.putExtra("id", id);
        activityIntent.putExtra("FROM_CAMPAIGN", true);
        String initFilter = getIntent().getStringExtra("EXTRA_INIT_FILTER_TITLE");
        if (initFilter != null) {
            activityIntent.putExtra("EXTRA_INIT_FILTER_TITLE", initFilter);
        }
        return activityIntent;

    }

    /**
     * Prefixes the base address from the geoinstore_url string resource to a relative path, as
     * used for the campaign's imageUrl.
     */
    public String getGeoUrl(String url) {
        return getApplicationContext().getString(R.string.geoinstore_url) + url;
    }

    @Override
    public void onAction(String method, ParamMap args) {
        // Method names not listed here are ignored.
        switch (method) {
            case "INTERACTION_BUTTON_SHOP_CLICK":
                onShopClick(args);
                break;
            case "INTERACTION_BUTTON_NAVIGATOR_CLICK":
                onNavigatorClick(args);
                break;
            case "INTERACTION_BUTTON_VALIDATION_CLICK":
                onValidationClick(args);
                break;
            case "INTERACTION_BUTTON_VALIDATION_CANCEL_CLICK":
                onValidationCancel(args);
                break;
        }

    }

    @Override
    public void close() {
        // When opened from a notification, the preferences screen is brought up, clearing
        // activities above it, before this one goes back.
        if (getIntent().getBooleanExtra("IS_NOTIFICATION", false)) {
            Intent intent = new Intent(this, GCPreferencesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        validationPending = false;
        // Clearing the flag first stops a broadcast that arrives during the exit from completing
        // the validation.
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gccampaign_view);

        campaignIntent = getIntent();
        int campaignId = campaignIntent.getIntExtra("id", 0);

        infoClient = (InfoClient) getApplication();

        Log.d("GCCampaignView", "Campaign requested: " + campaignId);

        // An unknown id leaves the campaign null and skips all setup below, including the
        // receiver, fragments and toolbar title.
        Campaign campaign = infoClient.getCampaigns().get(campaignId);

        if (campaign != null) {
            // Opens flagged IS_NOTIFICATION are tracked as campaign opens.
            if (campaignIntent.getBooleanExtra("IS_NOTIFICATION", false)) {
                GeoinstoreStatistics geoinstore = new GeoinstoreStatistics(getApplicationContext());
                geoinstore.trackCampaignOpen(campaign.getShopId(), campaign.getId());
            }

            this.campaign = campaign;

            // The shop's zone is counted as a view before checkRegistration, so the current view is
            // included in that count. Campaigns without a shop have no zone to count.
            Point point = infoClient.getPoints().get(campaign.getShopId());


            ProfileHistoryManager mgr = new ProfileHistoryManager(getApplicationContext());
            if (point != null)
                mgr.addCampaignView(point.getZone());
            checkRegistration();
            // The detail fragment gets id, title, text and the full image address built by
            // getGeoUrl.
            listFragment = new CampaignDetailFragment();
            Bundle data = new Bundle();
            data.putInt("id", campaign.id);
            data.putString("title", campaign.getTitle());
            data.putString("description", campaign.getText());
            data.putString("imageUrl", getGeoUrl(campaign.imageUrl));

            listFragment.setArguments(data);
            showFragment(R.id.fragment_list, listFragment);

            initToolbar();
            initViews();

            createReceiver();

            // Add shop bottom fragment with buttons
            showBottomFragment();

            // The toolbar title shows the shop name, or stays empty when the campaign's shop is
            // unknown.
            Point point1 = infoClient.getPoints().get(campaign.getShopId());
            String pointName = point1 != null ? point1.getName() : "";
            View toolbar = findViewById(R.id.toolbar);
            TextView view = (TextView) toolbar.findViewById(R.id.toolbar_title);
            view.setText(pointName);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.point_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_share:

                final Element itemshare = getShareInfo();

                // Sharing needs a known shop point and a non-empty list_viewer_url resource;
                // otherwise the item does nothing.
                if (itemshare != null && !getString(R.string.list_viewer_url).isEmpty()) {
                    final String shareStr = itemshare.getShareText(infoClient);
                    final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, shareStr);
                    startActivity(Intent.createChooser(i, getString(R.string.compartir)));
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (receiver != null) {
            // Pairs with the registration in onResume, so no broadcast reaches this screen while
            // it is paused.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
                // Request code 3 is the one requestLocationPermission uses; both permissions are
                // checked again instead of reading grantResults, so beacons start only when both
                // are held.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    infoClient.startBeacons();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("BEACON_FOUND");
        // Listens for BEACON_FOUND local broadcasts only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    protected Element getShareInfo() {
        return infoClient.getPoints().get(getCampaign().getShopId());
    }

    protected void requestLocationPermission() {
        // Asks for both location permissions when either is missing, with the answer arriving in
        // onRequestPermissionsResult; with both held, scanning starts at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    3);
        } else {
            infoClient.startBeacons();
        }
    }

    public void checkRegistration() {
        ProfileHistoryManager mgr = new ProfileHistoryManager(getApplicationContext());
        try {
            HashMap<Integer, Integer> campaignViews = mgr.countCategories("campaign_view");

            int entries = 0;
            Iterator it = campaignViews.keySet().iterator();
            while (it.hasNext()) {
                // Sums every count in the map countCategories returns, so views in all zones add
                // up to one total.
                entries += campaignViews.get(it.next());
            }
            // Only ask for registration on every 15th campaign view
            if (entries % 15 != 0) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The prompt comes only when infoClient.isGeoinstore() holds and the stored email is
        // empty; the consumer fields are fetched first and handed as a string to the registration
        // dialog.
        if (infoClient.isGeoinstore() && infoClient.getUserEmail().equals("")) {
            infoClient.fetchConsumerFields(new ConsumerFieldsListener() {
                @Override
                public void onResult(Object data) {
                    // The notice cannot be cancelled by back or an outside tap, so OK is the only
                    // way on.
                    new AlertDialog.Builder(GCCampaignInfoActivity.this)
                            .setMessage(R.string.geoinstore_register_notice)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    FragmentManager fm = getFragmentManager();
                                    RegisterDialogFragment f = new RegisterDialogFragment();
                                    Bundle b = new Bundle();
                                    b.putString("json_data", (String) data);
                                    f.setArguments(b);
                                    f.show(fm, "dialog_auth");
                                }
                            }).setCancelable(false).show();
                }
            });
        }
    }

    protected void showBottomFragment() {
        // No bottom buttons are shown when the campaign's shop is unknown.
        Point point = infoClient.getPoints().get(campaign.getShopId());
        if (point == null)
            return;

        PointBottomButtonsFragment pointBottomButtonsFragment = new PointBottomButtonsFragment();
        Bundle args = new Bundle();
        args.putInt("id", point.getId());
        pointBottomButtonsFragment.setArguments(args);
        showFragment(R.id.fragment_bottom, pointBottomButtonsFragment);
    }
}
