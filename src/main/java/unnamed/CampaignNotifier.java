/*
 * Decides whether campaigns and push messages become user notifications, and records what was
 * sent. sendCampaignNotification checks the notification switches and the campaign's shop point,
 * stores the campaign and checks the received-campaign list. It then shows the notification and
 * records the delivery in statistics and, for campaigns with a shop, in the point and the profile
 * history. sendPushMessageNotification skips ids already in the CAMPAIGNS_RECEIVED history map,
 * then shows the notification and marks the message received. Notifications are posted by
 * constructing NotificationBuilder or SimpleNotification, which start their own image download.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import com.talritro.Diba.R;
import com.talritro.geoinstore.notifications.UrlOpenActivity;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.campaings.info.GCCampaignInfoActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignNotifier
{
    private Context context;
    private InfoClient app;

    private GeoinstoreStatistics storage;

    public CampaignNotifier(Context context)
    {
        this.context = context;
        this.app = (InfoClient)this.context.getApplicationContext();
        this.storage = new GeoinstoreStatistics(this.context);
    }


    /**
     * Collects the distinct non-negative id_campaign values from the statistics array
     * campaign_received, in first-seen order. Entries without the key read as -1 and are skipped,
     * and an unreadable array yields an empty list.
     */
    private List<Integer> getReceivedCampaignIds()
    {
        List<Integer> campaignIds = new ArrayList<Integer>();
        JSONArray receivedCampaigns = null;
        try
        {
            receivedCampaigns = storage.loadArray("campaign_received");
        } catch (JSONException e)
        {
            e.printStackTrace();
            return campaignIds;
        }

        int numCampaigns = receivedCampaigns.length();
        int id;

        for (int i = 0; i < numCampaigns; i++)
        {
            JSONObject story = null;
            try
            {
                story = receivedCampaigns.getJSONObject(i);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            id = story.optInt("id_campaign",-1);
            if (id > -1 && !campaignIds.contains(id))
            {
                campaignIds.add(id);
            }
        }

        return campaignIds;
    }


    private void showPushNotification(GeoinstoreFenceService.PushMessage message) throws JSONException
    {
        if (!app.isNotificationsPreferenceOn())
        {
            Log.d("Notifications","Notification not sent, user denied it.");
            return;
        }

        Intent intent = null;
        // Only the url function builds a tap intent, which carries FUNCTION_PARAMS and the message
        // id for UrlOpenActivity.
        switch (message.function)
        {
            case "url":

                intent = new Intent(this.context, UrlOpenActivity.class);
                intent.putExtra("FUNCTION_PARAMS", message.functionParams);
                intent.putExtra("id", message.id);
                break;

        }

        String htmlBody;
        // Html.fromHtml followed by toString reduces the HTML text to plain text. Android N and
        // later take the mode flag, while older versions have only the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            htmlBody = Html.fromHtml(message.text, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        else
        {
            htmlBody = Html.fromHtml(message.text).toString();
        }

        // Constructing the builder only starts the image download, and the notification is posted
        // later from its callback, so this method returns before the notification appears.
        SimpleNotification builder = new SimpleNotification(this.app, message.title, htmlBody, message.imageUrl, intent, R.drawable.icono);
        Log.d("Notifications","Notification execution");
        
        markPushReceived(message);
    }

    private void showCampaignNotification(Campaign campaign)
    {
        if (!app.isNotificationsPreferenceOn())
        {
            Log.d("Notifications","Notification not sent, user denied it.");
            return;
        }

        // The id extra also becomes the notification id in NotificationBuilder, so a newer
        // notification for the same campaign replaces the older one.
        Intent intent = new Intent(this.context, GCCampaignInfoActivity.class);
        intent.putExtra("id", campaign.id);
        intent.putExtra("IS_NOTIFICATION",true);

        String htmlBody;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            htmlBody = Html.fromHtml(campaign.text, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        else
        {
            htmlBody = Html.fromHtml(campaign.text).toString();
        }


        NotificationBuilder builder = new NotificationBuilder(this.app, campaign.title, htmlBody, campaign.imageUrl, intent);
        Log.d("Notifications","Notification execution");
    }


    /**
     * Keys of the CAMPAIGNS_RECEIVED map are decimal id strings, so message 42 counts as received
     * once key "42" exists. markPushReceived and storeReceivedCampaign both write to this map.
     */
    private boolean wasPushReceived(GeoinstoreFenceService.PushMessage message)
    {
        JsonHistoryManager history = new JsonHistoryManager();
        JSONObject receivedCampaigns = history.loadObject(context, "CAMPAIGNS_RECEIVED");

        if (receivedCampaigns.has(String.valueOf(message.id)))
            return true;


        return false;
    }

    /**
     * Reads the campaign_received statistics array, not the CAMPAIGNS_RECEIVED map that
     * storeReceivedCampaign writes.
     */
    private boolean wasCampaignReceived(Campaign campaign)
    {
        List<Integer> received = getReceivedCampaignIds();
        return received.contains(campaign.id);
    }

    /**
     * The first JSON stored for an id is kept, and later calls write the map back unchanged.
     */
    private void storeReceivedCampaign(Campaign campaign) throws JSONException
    {
        JsonHistoryManager history = new JsonHistoryManager(context);
        JSONObject map = history.loadObject(context, "CAMPAIGNS_RECEIVED");
        String campaignId = campaign.id.toString();

        if (!map.has(campaignId))
            map.put(campaignId, campaign.toJson());

        history.saveObject(context, "CAMPAIGNS_RECEIVED", map);
    }

    public boolean sendPushMessageNotification(GeoinstoreFenceService.PushMessage message) throws JSONException
    {
        Log.d("Notifications", "sendPushMessageNotification called");
        if (wasPushReceived(message))
        {
            Log.d("Notifications","Notification cancelled -> already sent");
            return false;
        }

        showPushNotification(message);
        return true;
    }

    public boolean sendCampaignNotification(Campaign campaign) throws JSONException
    {
        Log.d("Notifications", "sendCampaignNotification called");

        // Check if notifications are enabled, and allowed in the settings
        if (!app.areNotificationsOn() || !app.isNotificationsPreferenceOn())
        {
            Log.d("Notifications", "Notification cancelled -> notifications disabled");
            return false;
        }

        // A shop id of zero or less means the campaign has no shop, so a missing point is accepted
        // then; a positive id must match a known point.
        Point point = app.getPoints().get(campaign.getShopId());
        if (campaign.getShopId() > 0 && point == null)
        {
            Log.d("Notifications", "Notification cancelled. -> Point not found: " + campaign.shopId);
            return false;
        }

        // Storing happens before the duplicate check, which consults the separate statistics list,
        // so the campaign lands in CAMPAIGNS_RECEIVED even when its notification is then
        // cancelled.
        storeReceivedCampaign(campaign);

        if (wasCampaignReceived(campaign))
        {
            Log.d("Notifications","Notification cancelled -> already sent");
            return false;
        }

        Log.d("Notifications","Sending notification: "+campaign.title);
        showCampaignNotification(campaign);
        Date initialNotificationDate = new Date();

        // Links the campaign to its point once, without duplicates.
        if (point != null && !point.campaignIds.contains(campaign.id))
            point.campaignIds.add(campaign.id);

        storage.trackCampaignReceived(campaign.getShopId(), campaign.id.intValue(), initialNotificationDate);


        // Campaigns without a shop have no zone to record
        if (point != null)
        {
            // The point's zone is recorded as the category of a notification_received profile
            // event.
            int zone = point.getZone();
            new ProfileHistoryManager(context).addNotificationReceived(zone);
        }

        return true;
    }

    /**
     * Records the push in statistics with the current time and adds it to the CAMPAIGNS_RECEIVED
     * map under its id, keeping any earlier entry. After this, wasPushReceived returns true for
     * the message.
     */
    public void markPushReceived(GeoinstoreFenceService.PushMessage message) throws JSONException
    {
        storage.trackPushMessageReceived(message.id, new Date());
        JsonHistoryManager jh = new JsonHistoryManager(context);

        JSONObject prevMap = jh.loadObject(context, "CAMPAIGNS_RECEIVED");
        String pushId = String.valueOf(message.id);

        if (!prevMap.has(pushId))
        {
            prevMap.put(pushId, message.toJson());
        }
        jh.saveObject(context, "CAMPAIGNS_RECEIVED", prevMap);
    }

    /**
     * Keeps the map of validated campaigns under CAMPAIGNS_VALIDATED, keyed by campaign id; the
     * first JSON stored for an id wins.
     */
    public void storeValidatedCampaign(Campaign campaign) throws JSONException
    {
        JsonHistoryManager jh = new JsonHistoryManager(context);
        JSONObject prevMap = jh.loadObject(context, "CAMPAIGNS_VALIDATED");
        String campaignId = campaign.id.toString();

        if (!prevMap.has(campaignId))
        {
            prevMap.put(campaignId, campaign.toJson());
        }
        jh.saveObject(context, "CAMPAIGNS_VALIDATED", prevMap);
    }

}
