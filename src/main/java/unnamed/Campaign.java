/*
 * Builds campaign records from server JSON and sends at most one campaign notification per
 * calendar day. sendCampaignIfNeeded first checks the stored last-send time with
 * wasCampaignSentToday. It then walks the campaigns in a response, parses any not yet cached by
 * the InfoClient, and offers each cached campaign to a CampaignNotifier. On the first accepted
 * send it stores the current time with markCampaignSent, so later calls that day return false
 * early.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.talritro.gtviewer.InfoClient;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign extends Element {
	
	public String title;
	
	public String text;
	
	public Integer shopId;

	public Integer areaId;
	
	public Integer sectorId;
	
	public Integer seasonId;

	public String dateFrom;

	public String dateUntil;

	public String type;
	
	public String trigger;
	
	public Integer radius;
	
	public String message; 
	
	public String imageUrl;
	
	/**
	 * optInt yields 0 for absent keys, so every id field is non-null after construction. Only
	 * message falls back to null; the other strings become "" when missing.
	 */
	public Campaign(JSONObject e) {
		id = e.optInt("id");
		shopId = e.optInt("id_shops");
		areaId = e.optInt("id_areas");
		sectorId = e.optInt("id_campaigns_sectors");
		seasonId = e.optInt("id_campaigns_seasons");
		type = e.optString("type");
		title = e.optString("title");
		// The inherited name mirrors the title.
		name = title;
		text = e.optString("text");
		radius = e.optInt("radius");
		trigger = e.optString("trigger");
		message = e.optString("message", null);
		imageUrl = e.optString("image_public_url");
		String dateFrom = e.optString("date_from");
		String dateUntil = e.optString("date_until");
		this.dateFrom = dateFrom;
		this.dateUntil = dateUntil;
	}

	/**
	 * Atempt to send one campaign by notification if campaigns are available
	 * in the response arriving from a tracked location
	 * 
	 * @return: true if a campaign was sent, false otherwise
	 */
	public static boolean sendCampaignIfNeeded(InfoClient infoClient, JSONObject response)
			throws JSONException {
		// Check if a campaign has been sent today then skip
		if( wasCampaignSentToday(infoClient) ) {
			return false;
		}

		CampaignNotifier notifier = new CampaignNotifier(infoClient);

		// Send one notification
		if( response.has("campaigns") ) {
			// The value is an object whose keys each map to an array of campaign objects.
			JSONObject jcampaigns = response.getJSONObject("campaigns");
			Iterator<String> ids = jcampaigns.keys();
			while ( ids.hasNext() ) {
				String id = ids.next();
				try {
					JSONArray jcampaign = jcampaigns.getJSONArray(id);
					for( int i=0; i<jcampaign.length(); i++ ) {
						JSONObject jcampaignObj = jcampaign.getJSONObject(i);
						// Each id must arrive as a JSON string; it is parsed to an int to key the
						// InfoClient's campaign cache.
						int campaignId = Integer.parseInt((String) jcampaignObj.get("id"));
						// Cache the result
						if( !infoClient.getCampaigns().containsKey(campaignId) ) {
							// Parsing only unseen ids means repeated responses reuse the cached
							// Campaign instead of replacing it.
							infoClient.parseCampaign(jcampaignObj);
						}

						// Show only one campaign; the remaining ones are left for a later call
						if( notifier.sendCampaignNotification(infoClient.getCampaigns().get(campaignId)) ) {
							markCampaignSent(infoClient);
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Checks only the calendar day of the last sent campaign.
	 */
	private static boolean wasCampaignSentToday(InfoClient infoClient) {
		SharedPreferences mPrefs = infoClient.getSharedPreferences(
				"campaigns", Context.MODE_PRIVATE);
		// The default of 0 is the 1970 epoch, which never matches today, so the first call on a
		// fresh install may send.
		long dateLastSentCampaignMsec = mPrefs.getLong("date_last_sent_campaign", 0);
		Date dateLastSentCampaign = new Date(dateLastSentCampaignMsec);
		Date currentDate = new Date(System.currentTimeMillis());

		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(dateLastSentCampaign);
		cal2.setTime(currentDate);
		// Year and day-of-year in the default time zone are compared, so sends at 23:59 and 00:01
		// the next day count as different days.
		boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

		return sameDay;
	}

	/**
	 * Update the date of last campaign was sent
	 */
	private static void markCampaignSent(InfoClient context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"campaigns",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putLong("date_last_sent_campaign", System.currentTimeMillis());
		// apply updates the in-memory preferences at once and writes to disk later, so a following
		// wasCampaignSentToday already sees the new time.
		ed.apply();
	}

	/**
	 * Equals by database id
	 */
	@Override
	public boolean equals(Object o) {
		// The argument is cast without a type check, and only the inherited ids are compared.
		Campaign s = (Campaign)o;
		return this.id.equals(s.id);	
	}
	
	public String getTitle() {
		return title;
	}

	public Integer getShopId() {
		return shopId;
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	/**
	 * The Integer is unboxed; the constructor always sets it, so it is non-null unless reassigned.
	 */
	public int getSectorId() {
		return sectorId;
	}

	public int getSeasonId() {
		return seasonId;
	}

	/**
	 * Output keys differ from the constructor's input keys (id_shop, extendedMessage, dateFrom,
	 * ...), so this JSON is not read back by the constructor. A null message removes the
	 * extendedMessage key, because JSONObject.put with null removes the mapping.
	 */
	public String toJson() throws JSONException {
		JSONObject sector = new JSONObject("{}");
		sector.put("id", id);
		sector.put("id_shop", shopId);
		sector.put("id_area", areaId);
		sector.put("id_sector", sectorId);
		sector.put("id_season", seasonId);
		sector.put("type", type);
		sector.put("title", title);
		sector.put("text", text);
		sector.put("radius", radius);
		sector.put("trigger", trigger);
		sector.put("extendedMessage", message);
		sector.put("image_public_url", imageUrl);
		sector.put("dateFrom", dateFrom);
		sector.put("dateUntil", dateUntil);
		return sector.toString();
	}
}
