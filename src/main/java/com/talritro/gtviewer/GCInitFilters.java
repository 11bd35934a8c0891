/*
 * Shows the app's start menu of filter groups in an expandable list and turns a picked filter into
 * visibility and highlight settings on the shared InfoClient, plus an Intent for the next screen.
 * On a first start with no client code, onCreate hands off to loadData, which logs in and loads on
 * a Timer thread and then restarts this activity with a LOADED extra. A child click runs
 * openFilter, which may show an explanatory popup before launchFilter resets the element state,
 * applies the group's conditions and starts the target through buildIntent and
 * startFilterActivity. Results for the scanner, preferences and map screens come back through
 * onActivityResult under the request codes chosen in startFilterActivity. A separate flow asks for
 * location permission and, when location or Bluetooth is off, lets the user switch beacon
 * notifications on or off.
 */
package com.talritro.gtviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talritro.Diba.R;
import com.talritro.gtviewer.campaings.list.GCCampaignListActivity;
import com.talritro.gtviewer.points.list.GCListPointsActivity;
import com.talritro.gtviewer.polylines.list.GCListPolylinesActivity;
import com.talritro.gtviewer.preferences.GCPreferencesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.Category;
import unnamed.Element;
import android.support.v4.content.ContextCompat;
import unnamed.FileLoader;
import unnamed.FilterGroup;
import unnamed.FilterListAdapter;
import unnamed.ImageLoader;
import unnamed.LocationTracker;
import unnamed.Point;
import unnamed.Route;

public class GCInitFilters extends BaseActivity {

	
	private Toolbar toolbar;
	private ProgressBar progressBar;
	/**
	 * The Application object, cast in onCreate. All element, filter and visibility state read and
	 * changed here lives on it and is shared with the screens this activity starts.
	 */
	private InfoClient infoClient;
	
	/**
	 * Keys for boolean "never show again" flags. They are stored in the preferences file named by
	 * viewPreferencesKey, one flag per popup kind.
	 */
	private static String neverAgainAurasmaKey = "SHOW_NEVER_AGAIN_AURASMA";
	private static String neverAgainQrKey = "SHOW_NEVER_AGAIN_QR";
	private static String neverAgainMapsKey = "SHOW_NEVER_AGAIN_MAPS";
	private static String viewPreferencesKey = "VIEW_PREFERENCES";
	
	/**
	 * Extra keys shared with other activities. defaultViewKey carries a FilterType name and
	 * firstListViewKey a SectionType name.
	 */
	public static String defaultViewKey = "DEFAULT_VIEW";
	public static String firstListViewKey = "FIRST_LIST_VIEW";
	public static String userActionViewKey = "USER_ACTION_VIEW";
	public static String hideTabsKey = "HIDE_TABS";
	public static String nextActivityViewKey = "NEXT_ACTIVITY_VIEW";
	public static String nextActivityFilterKey = "NEXT_ACTIVITY_FILTER";
	public static String nextActivityBannerKey = "NEXT_ACTIVITY_BANNER";
	public static String fromActivityKey = "FROM_ACTIVITY";
	public static String toActivityKey = "TO_ACTIVITY";
	public static String actionParamKey = "ACTION_PARAM";
	public static String toSubscrActivityKey = "TO_SUBSCR_ACTIVITY";
	/**
	 * Int extra holding a parent group id. When it is missing (read as -1), this is the top-level
	 * menu, which changes loading, grouping and back handling.
	 */
	public static String parentFilterKey = "PARENT_FILTER";
	
	/**
	 * Created anew in each onResume and unregistered in onPause, so registrations stay paired
	 * across the lifecycle.
	 */
	private BroadcastReceiver receiver;
	
	abstract class ConfirmCallback {
		public abstract void onConfirm();
		public abstract void onCancel();
	}
	
	/**
	 * launchFilter and openFilter turn FilterGroup.filterBy into a constant with valueOf, so each
	 * filterBy string must match a constant name exactly. Any other non-empty value throws
	 * IllegalArgumentException.
	 */
	public static enum FilterType {
		routes, points, discounts, map, subscription_maps, help, ar, qr, my_tracks, config, layer_control, aurasma, my_profile, link, twitter_account, twitter_hashtag, calendar, campaigns
	}
	FilterListAdapter adapter;
	
	/**
	 * A single Timer serves the loading task. hideProgress and cancelLoading cancel it, and a
	 * cancelled Timer rejects new tasks, so loadData must run before any startActivity through
	 * this activity.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Stays null unless loadLanguage finds a forced language. While it is non-null,
	 * onConfigurationChanged applies it again on every configuration change.
	 */
	public Locale locale = null;
	
	/**
	 * Sets the target of the given intent from the filter type and returns it. The result can be a
	 * new Intent (qr, which drops the caller's extras) or null (help PDF being downloaded). For ar
	 * and my_tracks the intent is returned with no class set. A null filter opens GCViews.
	 */
	public static Intent buildIntent(Intent intent, FilterType filter, String[] parameters, final Activity activity, InfoClient infoClient) {
		if (filter == null) {
			intent.setClass(activity, GCViews.class);
		} else {
			switch (filter) {
			case config:
				intent.setClass(activity, GCPreferencesActivity.class);
				break;
			case points:
				intent.setClass(activity, GCListPointsActivity.class);
				break;
			case calendar:
				intent.setClass(activity, GCViews.class);
				intent.putExtra(GCViews.FIRST_VIEW_EXTRA, GCViews.ViewMode.list.ordinal());
				break;
			case link:
				// Without at least one parameter, no class is set and the intent goes back with no
				// target.
				if (parameters != null && parameters.length > 0) {
					intent.setClass(activity, WebViewer.class);
					intent.putExtra("URL", parameters[0]);
				}
				break;
			case qr:
				try {
					intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					// Throwing here sends the case where no installed app handles the scan action
					// into the catch, which swaps in a store listing for the scanner package.
					if (intent.resolveActivity(activity.getPackageManager()) == null) throw new ActivityNotFoundException();
					
				} catch (Exception e) {
					Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
					intent = new Intent(Intent.ACTION_VIEW, marketUri);
				}
				break;
			case ar:
				break;
			case routes:
				intent.setClass(activity, GCListPolylinesActivity.class);
				break;
			case map:
				intent.setClass(activity, GCViews.class);
				intent.putExtra(GCViews.FIRST_VIEW_EXTRA, GCViews.ViewMode.map.ordinal());
				break;
			case my_tracks:
				break;
			case twitter_account:
				if (parameters != null && parameters.length > 0) {
					intent.setClass(activity, WebViewer.class);
					String url = parameters[0];
					String twitterId;
					// A second parameter overrides the app-wide widget id. For example, parameters
					// [url] use infoClient.twitterWidgetId, while [url, id] use id.
					if (parameters.length > 1) {
						twitterId = parameters[1];
					} else {
						twitterId = infoClient.twitterWidgetId;
					}
					// With no widget id available, the class is set but neither HTML nor URL is
					// added.
					if (twitterId != null) {
						intent.putExtra("HTML", AppUtils.buildScreenNameTimelineHtml(url, twitterId, activity));
						intent.putExtra("URL", "https://twitter.com");
					}
				}
				break;
			case twitter_hashtag:
				// Needs both the hashtag and the widget id; a single parameter leaves the intent
				// untouched.
				if (parameters != null && parameters.length > 1) {
					intent.setClass(activity, WebViewer.class);
					String hashtag = parameters[0];
					String twitterId = parameters[1];
					intent.putExtra("HTML", AppUtils.buildSearchTimelineHtml(hashtag, twitterId, activity));
					intent.putExtra("URL", "https://twitter.com");
				}
				break;
			case help:
				String helpFile = infoClient.getHelpFile();
				if (helpFile != null) {
					// Matches "pdf" anywhere in the path, not only as the extension.
					if (helpFile.contains("pdf")) {
						PackageManager packageManager = activity.getPackageManager();
						Intent testIntent = new Intent(Intent.ACTION_VIEW);
						testIntent.setType("application/pdf");
						// The download path is used only when some installed activity can view
						// PDFs. Otherwise control falls through and the help file is opened as a
						// URL.
						List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
						if (list.size() > 0) {
							FileLoader loader = new FileLoader();
							final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true, true);
							// The file loads asynchronously. The callback dismisses the progress
							// dialog and starts the PDF viewer itself, so no intent is returned
							// for the caller to start.
							loader.loadFile(helpFile, infoClient, new FileLoader.FileCallback() {
								
								@Override
								public void onFileReady(File downloadedFile) {
									
									Intent intent = new Intent();
									intent.setAction(android.content.Intent.ACTION_VIEW);

									Uri uri = Uri.fromFile(downloadedFile);
									intent.setDataAndType(uri, "application/pdf");
									if (progressDialog != null) {
										progressDialog.dismiss();
									} 
									activity.startActivity(intent);
								}
							});
							// A null return tells launchFilter to skip startFilterActivity,
							// because the viewer is started from the callback above.
							return null;
						}
					}
					// Applies to non-PDF help files and to PDFs when no viewer exists. The path is
					// made absolute by infoClient before being opened with ACTION_VIEW.
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.parse(infoClient.getAbsoluteUrl(helpFile)));
				}
				break;
			// Covers discounts, subscription_maps, layer_control, aurasma, my_profile and
			// campaigns, all of which open GCViews with no first view extra.
			default:
				intent.setClass(activity, GCViews.class);
			}
			
		}
		return intent;
	}

	/**
	 * Shows a full-screen explanation before a filter runs, unless the user has already ticked
	 * "never again" for this neverAgainKey. In that case the filter launches at once.
	 */
	private void showFilterPopup(Drawable drawable, String title, String description, final FilterGroup initFilter, final String neverAgainKey) {
		SharedPreferences prefs =  this.getSharedPreferences(GCInitFilters.viewPreferencesKey, Context.MODE_PRIVATE);
		boolean neverShow = prefs.getBoolean(neverAgainKey, false);
		if (!neverShow) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View popupView = layoutInflater.inflate(R.layout.gc_popup_filter, null, false);
			final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			// A non-null background is what lets the outside-touch setting dismiss the popup on
			// older platform versions.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);

			final CheckBox checkNeverAgain = (CheckBox) (popupView.findViewById(R.id.chk_never_again_message));
			final TextView message = (TextView) popupView.findViewById(R.id.txt_message);
			message.setText(description);
			final TextView titleView = (TextView) popupView.findViewById(R.id.txt_popup_title);
			titleView.setText(title);

			final ImageView icon = ((ImageView) (popupView.findViewById(R.id.imgMessage)));
			icon.setImageDrawable(drawable);

			View continueBtn = popupView.findViewById(R.id.btn_continue);
			continueBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is written only when the user continues with the box ticked.
					// Closing the popup records nothing and does not launch the filter.
					if (checkNeverAgain.isChecked()) {
						SharedPreferences neverAgainPrefs = getSharedPreferences(viewPreferencesKey, Context.MODE_PRIVATE);
						Editor ed = neverAgainPrefs.edit();
						ed.putBoolean(neverAgainKey, true);
						ed.commit();
					}
					launchFilter(initFilter);
					popupWindow.dismiss();
				}
			});

			View closeBtn = popupView.findViewById(R.id.btn_close);
			closeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		} else {
			launchFilter(initFilter);
		}
	}
	
	/**
	 * Reuses the filter popup layout as a read-only message. The checkbox, title and continue
	 * button are hidden, so only close remains.
	 */
	private void showInfoPopup(final Element item, String title) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.gc_popup_filter, null, false);
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		View checkNeverAgain = popupView.findViewById(R.id.chk_never_again_message);
		checkNeverAgain.setVisibility(View.GONE);
		final TextView message = (TextView) popupView.findViewById(R.id.txt_message);
		message.setText(title);
		View header = popupView.findViewById(R.id.txt_popup_title);
		header.setVisibility(View.GONE);

		final ImageView icon = ((ImageView) (popupView.findViewById(R.id.imgMessage)));
		if (!item.media.hasLargeImage()) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			// loadLargeImage returns a drawable to show now and later signals this Handler. The
			// Handler is created on the main thread, so handleMessage runs there and resizes the
			// icon to 200 dp square (400 px at density 2.0).
			icon.setImageDrawable(item.media.loadLargeImage(infoClient, new Handler() {		
				@Override
				public void handleMessage(Message msg) {
					icon.setImageDrawable(item.media.largeDrawable);
					float dp = infoClient.getResources().getDisplayMetrics().density;
					icon.setLayoutParams(new LinearLayout.LayoutParams((int)(200 * dp), (int)(200 * dp)));
					icon.invalidate();
				}
			}));
		}

		View continueBtn = popupView.findViewById(R.id.btn_continue);
		continueBtn.setVisibility(View.GONE);

		View closeBtn = popupView.findViewById(R.id.btn_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
	}
	
	
	/**
	 * Chooses how to start the intent. qr uses request code 13, config and my_profile use 14 (both
	 * forced to the preferences screen), and subscription_maps and layer_control use 20.
	 * onActivityResult reads each of these codes. Every other type, and null, starts without a
	 * result.
	 */
	public static void startFilterActivity(FilterType type, Activity activity, Intent intent) {
		if (type != null) {
			switch (type) {
			case qr:
				activity.startActivityForResult(intent, 13);
				break;
			case config:
			case my_profile:
				intent.setClass(activity, GCPreferencesActivity.class);
				activity.startActivityForResult(intent, 14);
				break;
			case subscription_maps:
			case layer_control:
				activity.startActivityForResult(intent, 20);
				break;
			default:
				activity.startActivity(intent);
			}
		} else {
			activity.startActivity(intent);
		}
	}
	
	
	/**
	 * Positive enables notifications on infoClient and negative disables them before the callback
	 * runs. Only outside touches are blocked; the back key still cancels the dialog without
	 * running either button.
	 */
	private void showConfirmDialog(final ConfirmCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.GCTheme_Dialog));
	    builder.setMessage(R.string.geoinstore_scanner_button_message);
	    builder.setPositiveButton(R.string.geoinstore_scanner_button_positive, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				infoClient.enableNotifications();
				callback.onConfirm();
			}
		});
	    builder.setNegativeButton(R.string.geoinstore_scanner_button_negative, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				infoClient.disableNotifications();
				callback.onCancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Scans the given groups' own conditions for a "season" filter value and opens the first
	 * matching group one second after onCreate. Later seasonal groups are ignored.
	 */
	private void scheduleSeasonDialog(List<FilterGroup> filterGroups) {
		for (final FilterGroup filter: filterGroups) {
			boolean season = false;
			for (FilterGroup.FilterCondition condition: filter.getConditions()) {
				if (condition.filterValue.equals("season")) {
					season = true;
					break;
				}
			}
			if (season) {
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						openFilter(filter);
					}
				}, 1000);
				// only the first seasonal filter is opened
				break;
			}
		}
	}
	
	/**
	 * Makes exactly the listed categories selected and visible and every other category unselected
	 * and hidden. Ids are compared as strings, so id 7 matches "7" but not "07". A null map leaves
	 * nothing to change.
	 */
	private void setItemsSelected(List<String> allowedValues, HashMap<Integer, Category> items) {
		if (items != null) {
			for (Category t: items.values()) {
				if (allowedValues.contains(String.valueOf(t.id))) {
					t.selected = true;
					t.visible = true;
				} else {
					t.selected = false;
					t.visible = false;
				}
			}
		}
	}
	
	/**
	 * A point stays visible if it has no client (-1), belongs to clientId or groupId, or is
	 * listed. Example: with clientId 5, groupId 8 and allowed ["9"], points of clients 9, 5, 8 and
	 * -1 are shown and a point of client 12 is hidden.
	 */
	private void setPointsVisibleByClient(List<String> allowedValues, HashMap<Integer, Point> points, int clientId, int groupId) {
		if (points != null) {
			for (Point p: points.values()) {
				if ((p.clientId != -1) && p.clientId != clientId && p.clientId != groupId && !allowedValues.contains(String.valueOf(p.clientId))) {
					p.visible = false;
				} else {
					p.visible = true;
				}
			}
		}
	}
	
	/**
	 * Runs one filter group. It clears previous visibility, applies each condition in order to the
	 * shared InfoClient, gathers extras for the next screen and then starts either the banner or
	 * the built target.
	 */
	private void launchFilter(FilterGroup initFilter) {
		
		Intent intent = new Intent();
		FilterType filter = null;
		// An empty or null filterBy leaves filter null. The intent then still runs, and
		// buildIntent sends it to GCViews.
		if (initFilter.filterBy != null && !initFilter.filterBy.equals("")) {	
			filter = FilterType.valueOf(initFilter.filterBy);
		}
		intent.putExtra("EXTRA_INIT_FILTER_TITLE", initFilter.name);
		intent.putExtra("EXTRA_INIT_FILTER_IMG_URL", initFilter.code);
		
		if (filter != null) {
			intent.putExtra(GCInitFilters.defaultViewKey, filter.name());
			switch (filter) {
			// Only points, routes and calendar name a first list section; other types send just
			// the default view.
			case points:
				intent.putExtra(GCInitFilters.firstListViewKey, InfoClient.SectionType.punts.name());
				break;
			case routes:
				intent.putExtra(GCInitFilters.firstListViewKey, InfoClient.SectionType.rutas.name());
				break;
			case calendar:
				intent.putExtra(GCInitFilters.firstListViewKey, InfoClient.SectionType.calendar.name());
				break;	
			default:
									
				break;
			}
		}
		
		if (initFilter.hasExtra()) {
			intent.putExtra("EXTRA_BOUNDS", initFilter.extra.toString());
		}
		
		if (initFilter.sortMethod != null) {
			intent.putExtra("EXTRA_SORT_METHOD", initFilter.sortMethod.ordinal());
		}
		
		intent.putExtra(GCInitFilters.fromActivityKey, getClass().getName());
		
		// State is reset before the conditions run, so nothing from a previously launched filter
		// carries over. Types are hidden, highlights are cleared and every route and point goes
		// back to a null visible value.
		infoClient.setTypesVisibility(false, false, "route");
		infoClient.setTypesVisibility(false, false, "point");
		infoClient.setItemsHighlight(null, "route");
		infoClient.setItemsHighlight(null, "point");
		for (Element item : infoClient.getRoutes().values()) item.visible = null;
		for (Element item : infoClient.getPoints().values()) item.visible = null;
		String[] linkExtra = null;
		// Conditions are applied in list order. A later condition on the same element can
		// overwrite what an earlier one set, and for link-like elements the last non-empty list
		// wins linkExtra.
		for (FilterGroup.FilterCondition c: initFilter.getConditions()) {
			if (c.element.equals("route")) {
				// "none" shows every route type and highlights all routes. The point branch only
				// shows types and sets no highlight.
				if (c.filterValue.equals("none")) {
					infoClient.setTypesVisibility(true, true, "route");
					infoClient.setItemsHighlight(true, "route");
				} else if (c.filterValue.equals("type")) {
					infoClient.setTypesVisibility(true, true, "route");
					setItemsSelected(c.allowedValues, infoClient.getRouteModalityTypes());
				} else if (c.filterValue.equals("theme")) {
					infoClient.setTypesVisibility(true, true, "route");
					setItemsSelected(c.allowedValues, infoClient.getRouteThemeTypes());
				} else if (c.filterValue.equals("difficulty")) {
					infoClient.setTypesVisibility(true, true, "route");
					setItemsSelected(c.allowedValues, infoClient.getRouteDifficultyTypes());
				} else if (c.filterValue.equals("id_client")) {
					// Client and element id filters change per-route visibility only and leave the
					// type visibility hidden from the reset above.
					setRoutesVisibleByClient(c.allowedValues, infoClient.getRoutes());
				} else if (c.filterValue.equals("id_element")) {
					showListedRoutes(c.allowedValues, infoClient.getRoutes());
				}
			} else if (c.element.equals("point")) {
				if (c.filterValue.equals("none")) {
					infoClient.setTypesVisibility(true, true, c.element);
				} else if (c.filterValue.equals("type")) {
					setItemsSelected(c.allowedValues, infoClient.getPointTypes());
				} else if (c.filterValue.equals("id_client")) {
					// InfoClient.notificationId is passed as the extra group id that
					// setPointsVisibleByClient also accepts.
					setPointsVisibleByClient(c.allowedValues, infoClient.getPoints(), infoClient.clientId, InfoClient.notificationId);
				} else if (c.filterValue.equals("id_element")) {
					showListedPoints(c.allowedValues, infoClient.getPoints());
				}
			} else if (c.element.equals("subscription_maps")) {
				boolean selectedMap = false;
				// Only an "editorial" condition with at least one value picks a layer, and only
				// its first value is used. Any other subscription_maps condition sends "NONE".
				if (c.filterValue.equals("editorial") && c.allowedValues != null && c.allowedValues.size() > 0) {
					String layerId = c.allowedValues.get(0);
					intent.putExtra("PREMIUM_LAYER_ID", layerId);
					selectedMap = true;
				}
				if (!selectedMap) {
					intent.putExtra("PREMIUM_LAYER_ID", "NONE");
				}
			} else if (c.element.equals("link") || c.element.equals("twitter_account") || c.element.equals("twitter_hashtag")) {
				// The values become buildIntent's parameters, in the same order. For
				// twitter_account, [url, widgetId] gives the timeline URL and an optional widget
				// id.
				if (c.allowedValues != null && c.allowedValues.size() > 0) {
					linkExtra = c.allowedValues.toArray(new String[c.allowedValues.size()]);
				}
			}
		}
		// A discounts filter highlights only discount items, overriding any route or point
		// highlight set by the conditions.
		if (filter!= null && filter.equals(FilterType.discounts)) {
			infoClient.setItemsHighlight(false, "route");
			infoClient.setItemsHighlight(false, "point");
			infoClient.setItemsHighlight(true, "discounts");
		}

		intent.putExtra("EXTRA_INIT_FILTER_ID", initFilter.id);

		intent.putExtra("mode", "filter");
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		// An incoming data URI is forwarded, so the next screen sees the same link this activity
		// was opened with.
		Uri uri = getIntent().getData();
		if (uri != null) {
			intent.setData(uri);
		}
		
		// A group with a banner routes through GCBanner first. buildIntent is not called in this
		// branch, so the banner receives the raw intent plus toActivityKey and any link
		// parameters.
		if (initFilter.isAvailable()) {
			intent.setClass(getBaseContext(), GCBanner.class);
			intent.putExtra("link_url", initFilter.getAttribute("link_url"));
			intent.putExtra("src_url", initFilter.getAttribute("src_url"));
			intent.putExtra(GCInitFilters.toActivityKey, GCInitFilters.nextActivityViewKey);
			if (linkExtra != null) {
				intent.putExtra(GCInitFilters.actionParamKey, linkExtra);
			} 
		} else {
			intent = buildIntent(intent, filter, linkExtra, this, infoClient);
		}
		// Null comes from buildIntent's help-PDF branch, which starts its own activity once the
		// download ends.
		if (intent != null) {
			startFilterActivity(filter, this, intent);
		}
	}

	/**
	 * Listed routes are shown through Route.show; every other route is hidden, whatever its
	 * client.
	 */
	private void showListedRoutes(List<String> allowedValues,
			HashMap<Integer, Route> routes) {
		if (routes != null) {
			for (Route r: routes.values()) {
				if (allowedValues.contains(String.valueOf(r.id))) {
					r.show();
				} else {
					r.visible = false;
				}
			}
		}
	}

	private void showListedPoints(List<String> allowedValues,
			HashMap<Integer, Point> points) {
		if (points != null) {
			for (Point p: points.values()) {
				if (allowedValues.contains(String.valueOf(p.id))) {
					p.show();
				} else {
					p.visible = false;
				}
			}
		}
	}

	/**
	 * Unlike the point version, this has no own-client exception. A route is visible only if it
	 * has no client (-1) or its client id is listed.
	 */
	private void setRoutesVisibleByClient(List<String> allowedValues, HashMap<Integer, Route> items) {
		if (items != null) {
			for (Route r: items.values()) {
				if ((r.clientId != -1) && !allowedValues.contains(String.valueOf(r.clientId))) {
					r.visible = false;
				} else {
					r.visible = true;
				}
			}
		}
	}
	
	/**
	 * From API 18 the permission flow runs. Older versions see a one-time notice instead, whose
	 * flag is saved right after showing it so it does not appear on later launches.
	 */
	private void checkBeaconCompatibility() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			checkLocationPermission();
		} else {
			SharedPreferences prefs = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
			boolean showedMessage = prefs.getBoolean("android_version_compatibility_beacons", false);
			if (!showedMessage) {
				new AlertDialog.Builder(GCInitFilters.this)
				.setMessage(R.string.android_version_not_compatible_with_our_discounts_system)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
				SharedPreferences prefs2 = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
				prefs2.edit()
				.putBoolean("android_version_compatibility_beacons", true)
				.commit();
			}
		}
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK removes this task's activities, including this one,
	 * and starts the launcher activity fresh.
	 */
	private void restartApp() {
	    Intent intent = getBaseContext().getPackageManager()
	            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    startActivity(intent);
	}
	
	/**
	 * Request code 3 is the one onRequestPermissionsResult checks before continuing with
	 * startLocationFlow.
	 */
	private void checkLocationPermission() {
		if (ActivityCompat.checkSelfPermission(infoClient, Manifest.permission.ACCESS_FINE_LOCATION)
		    != PackageManager.PERMISSION_GRANTED) {

		    ActivityCompat.requestPermissions(GCInitFilters.this,
		                                      new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		                                      3);
		} else {
			startLocationFlow();
		}
	}

	/**
	 * When location and Bluetooth are both on, notifications are enabled directly. Otherwise the
	 * user's dialog answer enables or disables them, and both callbacks here do nothing further.
	 */
	private void startLocationFlow() {
		if (infoClient.isLocationEnabled() && infoClient.isBluetoothEnabled()) {
			infoClient.enableNotifications();
		} else {
			showConfirmDialog(new ConfirmCallback() {
				
				@Override
				public void onConfirm() {
					
				}
				
				@Override
				public void onCancel() {
					
				}
			});
		}
	}
	
	/**
	 * Logs in and loads on the timer's thread while the progress bar follows the load. A failed
	 * login starts from the database, as without network.
	 */
	private void loadData() {
		// Attaches the progress bar to the decor view; hideProgress removes it again.
		showProgress();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// If the first returned message's arg1 is anything but 2, offline mode is set and
				// login runs again before loading.
				if (infoClient.loginReadonly()[0].arg1 != 2) {
					infoClient.offlineMode = true;
					infoClient.loginReadonly();
				}
				infoClient.loadInitialData(new InfoClient.LoadListener() {
					@Override
					public void onProgress(int progress) {
						progressBar.setProgress(progress);
					}

					@Override
					public void onFinished() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Restarts this activity with LOADED so that onCreate skips
								// loading and builds the menu, keeping the incoming data URI. This
								// startActivity call also cancels the timer through the override
								// below.
								startActivity(new Intent(GCInitFilters.this, GCInitFilters.class).setData(getIntent().getData()).putExtra("LOADED", true));
								finish();
							}
						});
					}

					@Override
					public void onError(String message) {
						// Errors take the same path as success, so the menu opens with whatever
						// data was loaded.
						onFinished();
					}
				});
			}
		}, 0);
	}

	/**
	 * Removes the progress bar and stops the timer; hideProgress already cancels the timer, so the
	 * second cancel has no further effect.
	 */
	private void cancelLoading() {
		hideProgress();
		timer.cancel();
	}
	
	/**
	 * Decides whether a picked group needs an explanation first. qr, aurasma and map-catalogue
	 * types go through showFilterPopup, campaigns open their own list, and any other type launches
	 * directly. An empty filterBy does nothing.
	 */
	public void openFilter(FilterGroup initFilter) {
		FilterType filter = null;
		if (initFilter.filterBy != null && !initFilter.filterBy.equals("")) {
			filter = FilterType.valueOf(initFilter.filterBy);
		}
		if (filter != null) {
			switch (filter) {
			case qr:
				String title;
				String description;
				// With the passport feature on, the scanner popup explains visit validation
				// instead of general code scanning.
				if (infoClient.isFeatureEnabled("passport")) {
					title = getString(R.string.validate_visit);
					description = getString(R.string.focus_QR_code_to_add_to_your_passport);
				} else {
					title = initFilter.name;
					description = getString(R.string.focus_qr_codes_you_find_on_magazine_and_get_access_to_detailed_information);
				}
				showFilterPopup(ContextCompat.getDrawable(infoClient, R.drawable.img_lector_qr), title, description, initFilter, GCInitFilters.neverAgainQrKey);
				break;
			case aurasma:
				showFilterPopup(ContextCompat.getDrawable(infoClient, R.drawable.img_aurasma), initFilter.name, getString(R.string.focus_images_magazines_on_aurasma_symbol_you_will_see_how_it_converts_on_video),initFilter, GCInitFilters.neverAgainAurasmaKey);
				break;
			case subscription_maps:
			case layer_control:
				showFilterPopup(ContextCompat.getDrawable(infoClient, R.drawable.img_cataleg), initFilter.name, getString(R.string.choose_which_background_map_you_want_to_use_and_get_access_to_more_than_100_maps_of_alpina_and_piolet_to_navegate_offline), initFilter, GCInitFilters.neverAgainMapsKey);
				break;
			case campaigns:
				Intent intent = new Intent(this, GCCampaignListActivity.class);
				intent.putExtra("EXTRA_INIT_FILTER_TITLE", initFilter.name);
				intent.putExtra("EXTRA_INIT_FILTER_ID", initFilter.id);

				startActivity(intent);
				break;
			default:
				launchFilter(initFilter);
				break;
			}
		}
	}

	
    @Override
    protected void setLocale(Locale newLocale) {
    	// The current configuration is passed back through onConfigurationChanged so
    	// applyLocaleConfig writes the new locale into it.
    	Configuration config = getBaseContext().getResources().getConfiguration();
    	locale = newLocale;
    	onConfigurationChanged(config);
    }
    
	@Override
	protected void applyLocaleConfig(Locale locale, Configuration config) {
		// Changes the default locale for the whole process, not only for this activity's
		// resources.
		Locale.setDefault(locale);
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Reads a scanned code such as "...type_ref=punts&id=42" as type "punts" and id "42", where
	 * the id takes everything after "&id=". The code is recorded under a per-type JSON array in
	 * preferences. It returns true when a newly added code matches a loaded element or when the
	 * code was already stored. Otherwise the caller opens the code as a link.
	 */
	public boolean validatePassportCode(String code) {
		boolean validCode = false;
		if (code != null) {
			int typeInit = code.indexOf("type_ref=");
			int idInit = code.indexOf("&id=");
			// typeInit must be above 0, so a code that starts with "type_ref=" is rejected, and
			// "&id=" must come after it.
			if (typeInit > 0 && idInit > typeInit) {
				String type = code.substring(typeInit + "type_ref=".length(), idInit);
				String id = code.substring(idInit + "&id=".length(), code.length());
				if (type != null && id != null) {
					Element element = null;
					try {
						if (type.equals(InfoClient.SectionType.punts.name())) {
							element = infoClient.getPoints().get(Integer.valueOf(id));
						} else if (type.equals(InfoClient.SectionType.rutas.name())) {
							element = infoClient.getRouteLines().get(Integer.valueOf(id));
						}
					} catch (NumberFormatException e) {
						// An id that is not a whole number, or has more parameters after it.
						return false;
					}
					
					// Points and routes keep separate lists, each stored as a JSON array of {"id",
					// "date"} objects.
					String codesKey = null;
					if (type.equals(InfoClient.SectionType.punts.name())) {
						codesKey = "PASSPORT_POINTS";
					} else if (type.equals(InfoClient.SectionType.rutas.name())) {
						codesKey = "PASSPORT_ROUTES";
					}
					SharedPreferences prefs = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE);
					String registeredCodes = prefs.getString(codesKey, null);
					
					JSONArray locations = null;
					try {
						
						boolean alreadyAdded = false;
						if (registeredCodes != null) {
							locations = new JSONArray(registeredCodes);
							int length = locations.length();
							for (int i = 0; i < length; i++) {
								JSONObject item = locations.getJSONObject(i);
								if (item.getString("id").equals(id)) {
									alreadyAdded = true;
									break;
								}
							}
						}
						// A new id is appended even when no loaded element matches it. It is then
						// saved, but validCode stays false and no popup appears.
						if (!alreadyAdded) {
							if (locations == null) {
								locations = new JSONArray();
							}
							JSONObject entry = new JSONObject();
							entry.put("id", id);
							String date = AppUtils.formatDate(new Date());
							entry.put("date", date);
							locations.put(entry);
							if (element != null) {
								element.passportDate = date;
								showInfoPopup(element, element.name + " " + getString(R.string.added_successfully_to_passport) + " " + getString(R.string.of) + " " + getString(R.string.app_name));
								validCode = true;
							}
						} else {
							// Repeats are reported but still count as valid, so the caller does
							// not open the code as a link.
							Toast.makeText(this, (element != null ? element.name + " " : "") + getString(R.string.already_added_to_passport_previously_you_cannot_validate_it_again), Toast.LENGTH_LONG).show();
							validCode = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Writes the array back whenever one was read or created, including when
					// nothing was added.
					if (locations != null) {
						Editor editor = getSharedPreferences("INFO_CLIENT_PREFERENCES", MODE_PRIVATE).edit();
						editor.putString(codesKey, locations.toString());
						editor.commit();
					}
				}
			}
		}
		return validCode;
	}
	
	@Override
	public Toolbar getToolbar() {
		return (Toolbar) findViewById(R.id.toolbar);
	}
	
	@Override
	public void setupToolbar() {
		toolbar = getToolbar();

		// Adds the header logo into the toolbar next to anything the layout already holds.
		ImageView view = new ImageView(this);

		view.setImageResource(R.drawable.logo_header);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		toolbar.addView(view);
	}
	
	@Override
	public void setupProgressBar() {
		// Built here but attached only by showProgress. Its height is 24 px; the number is not
		// scaled by density.
		progressBar = new ProgressBar(this, null,android.R.attr.progressBarStyleHorizontal);
		
		
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,24);
        
        progressBar.setLayoutParams(layoutParams);

		final FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		
		// Runs once after the first layout, placing the bar 10 px above the top of the content
		// view, then removes itself.
		progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
			    View content = decorView.findViewById(android.R.id.content);
				float contentTop = content.getY();

				progressBar.setY(contentTop - 10);
				progressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	/**
	 * Reads a forced language, and optionally a country, from the default preferences. Without a
	 * language, the system locale stays in effect.
	 */
	@Override
	public void loadLanguage() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String localeStr = prefs.getString("language_locale", null);
		String localeCountryStr = prefs.getString("country_locale", null);
		if (localeStr != null) {
			if (localeCountryStr != null) {
				Log.d("GCInitFilters", "Forcing Language: " + localeStr +" " + localeCountryStr);
				locale = new Locale(localeStr, localeCountryStr);
			} else {
				Log.d("GCInitFilters", "Forcing Language: " + localeStr);
				locale = new Locale(localeStr);
			}
			setLocale(locale);
		}
	}
	
	@Override
	public void hideProgress() {
		((FrameLayout) getWindow().getDecorView()).removeView(progressBar);
		timer.cancel();
	}
	
	@Override
	public void showProgress() {
		((FrameLayout) getWindow().getDecorView()).addView(progressBar);
		progressBar.setProgress(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes come from startFilterActivity and onOptionsItemSelected: 20 is map
		// selection, 13 the code scanner and 14 preferences.
		switch (requestCode) {
		case 20:
			// Any returned intent opens the map view zoomed to the chosen premium map, whatever
			// the result code.
			if (intent != null) {
				String premiumMap = intent.getStringExtra("ZOOM_TO_PREMIUM_MAP");
				Intent zoomIntent = new Intent(this, GCViews.class);
				zoomIntent.putExtra(GCViews.FIRST_VIEW_EXTRA, GCViews.ViewMode.map.ordinal());
				zoomIntent.putExtra("ZOOM_TO_PREMIUM_MAP", premiumMap);
				zoomIntent.putExtra(GCInitFilters.fromActivityKey, getClass().getName());
				startActivity(zoomIntent);
			}
			break;
		case 13:
			if (resultCode == RESULT_OK) {
				String uri = intent.getStringExtra("SCAN_RESULT");
				// With the passport feature on, a scan is first tried as a passport code and
				// opened as a link only when validation returns false.
				if (infoClient.isFeatureEnabled("passport") ) {
					if (!validatePassportCode(uri)) {
						AppUtils.openLink(this, uri, true);
					}
				} else {
					AppUtils.openLink(this, uri, true);
				}
			}
			break;
		case 14:
			if (resultCode == RESULT_OK) {
				// A RELOAD result wipes session, maps, tasks, database and cached responses before
				// restarting the app, so the next start loads everything again.
				boolean reload = intent.getBooleanExtra("RELOAD", false);
				if (reload) {
					infoClient.resetSession();
					infoClient.clearMaps();
					infoClient.cancelTasks();
					infoClient.clearDatabase();
					infoClient.clearCachedResponses();
					restartApp();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
		
	}

	@Override
	public void onBackPressed() {
		// Only the top-level menu asks before exiting and resets the session on exit. Submenus
		// opened with a parent id simply go back.
		if (getIntent().getIntExtra(parentFilterKey, -1) == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.GCTheme_Dialog));
			builder.setTitle(R.string.exit);
			builder.setMessage(R.string.sure_to_exit);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					infoClient.resetSession();
					finish();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (locale != null) {
			applyLocaleConfig(locale, newConfig);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The forced language is applied before setContentView, so the layout's strings inflate in
        // that language.
        loadLanguage();
        infoClient = (InfoClient) getApplication();
        setContentView(R.layout.gc_init_filters);
        
        setupToolbar();
        setupProgressBar();
        // A start without a logged-in view loads the data first and then opens the menu again.
        if (getIntent().getIntExtra(parentFilterKey, -1) == -1 && !getIntent().hasExtra("LOADED") && infoClient.getClientCode().equals("")) {
        	loadData();
        	return;
        }
        
		List<FilterGroup> filterGroups = null;

		// A parent id narrows the list to that single group. It is found through indexOf, which
		// relies on FilterGroup.equals for the lookup object; if no group matches, filterGroups
		// stays null and the activity finishes.
		int parentId = getIntent().getIntExtra(parentFilterKey, -1);
		if (parentId > -1) {
			FilterGroup lookupGroup = new FilterGroup(Integer.valueOf(parentId));
			int parentPos = infoClient.getFilterGroups().indexOf(lookupGroup);
			if (parentPos > -1) {
				FilterGroup parentGroup = infoClient.getFilterGroups().get(parentPos);
				filterGroups = new ArrayList<FilterGroup>();
				filterGroups.add(parentGroup);
			}
		} else {
        
			filterGroups = infoClient.getFilterGroups();
		}
        
        if (filterGroups == null) {
        	finish();
        } else {
        	adapter = new FilterListAdapter(infoClient, this, filterGroups);
		        ExpandableListView listView = ((ExpandableListView) findViewById(R.id.expandable_list));
		        listView.setEmptyView(findViewById(R.id.empty));
		        listView.setAdapter(adapter);
		        listView.setGroupIndicator(null);
		        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						FilterGroup child = (FilterGroup) adapter.getChild(groupPosition, childPosition);
						openFilter(child);
						return false;
					}
				});
		        // With one group, it is expanded and group clicks are consumed, so the list cannot
		        // collapse.
		        if (filterGroups.size() == 1) {
		        	listView.expandGroup(0);
		        	listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						
						@Override
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
							return true;
						}
					});
		        }
		        
	
		        // The data URI is opened as a link on every creation that reaches this point,
		        // including the restart after loading.
		        Uri uri = getIntent().getData();
				if (uri != null) {
					AppUtils.openLink(this, uri.toString(), true);
				}
				
				// A single group with a visual image shows it above the list. A "#"-prefixed value
				// is instead a colour for the main view's background.
				if (filterGroups.size() == 1 && filterGroups.get(0).hasVisualImage()) {
					final FilterGroup g = filterGroups.get(0);
					if (g.selectedIcon != null) {
						// Padding of 5 dp vertical and 20 dp horizontal becomes 10 px and 40 px at
						// density 2.0.
						int verticalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
						int horizontalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
						findViewById(R.id.list_content).setPadding(horizontalPaddingPx, verticalPaddingPx, horizontalPaddingPx, verticalPaddingPx);
						((ImageView) findViewById(R.id.img_visual)).setImageDrawable(g.selectedIcon);
						findViewById(R.id.img_visual).setVisibility(View.VISIBLE);
					} else {
						ImageLoader loader = new ImageLoader(infoClient.getImageCacheDir(), ContextCompat.getDrawable(infoClient, R.drawable.no_connection), infoClient);
						if (g.visualImage.startsWith("#")) {
							findViewById(R.id.main_view).setBackgroundColor(AppUtils.parseColor(g.visualImage));
						} else { 
							// The image loads off the main thread. The result is applied through
							// runOnUiThread and cached on the group, so a later creation takes the
							// selectedIcon branch.
							loader.load(g.visualImage, new ImageLoader.DrawableCallback() {

								@Override
								public void onLoaded(final Drawable d) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											int verticalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
											int horizontalPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
											findViewById(R.id.list_content).setPadding(horizontalPaddingPx, verticalPaddingPx, horizontalPaddingPx, verticalPaddingPx);
											g.selectedIcon = d;
											((ImageView) findViewById(R.id.img_visual)).setImageDrawable(d);
											findViewById(R.id.img_visual).setVisibility(View.VISIBLE);
										}
									});
								}
							});
						}
					}
				} else {
					// Without a single visual group, the background comes from resource flags, and
					// the image flag takes precedence over the colour flag.
					if (getResources().getBoolean(R.bool.show_filter_background)) {
						findViewById(R.id.list_content).setBackgroundResource(R.drawable.background_filter);
					} else if (getResources().getBoolean(R.bool.show_filter_background_color)) {
						findViewById(R.id.list_content).setBackgroundColor(getResources().getColor(R.color.filter_background_color));
					}
				}
				
				scheduleSeasonDialog(filterGroups);

				if (infoClient.isBeaconsEnabled()) {
					// Posting defers the beacon check until after the current main-thread work, so
					// its dialogs appear once the list is in place.
					listView.post(new Runnable() {
						
						@Override
						public void run() {
							checkBeaconCompatibility();
						}
					});
				}
				((TextView)findViewById(R.id.txt_about)).setText(infoClient.getAboutText());
        	}
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.gc_initfilters_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_config:
			// Request code 14 lets a RELOAD answer from preferences reset data through
			// onActivityResult.
			startActivityForResult(new Intent(this, GCPreferencesActivity.class), 14);
			break;
		case R.id.action_exit:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if (receiver != null) {
    		unregisterReceiver(receiver);
    	}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3: {
                // The grant is checked again instead of reading grantResults; a refusal ends the
                // flow without a message.
                if (ActivityCompat.checkSelfPermission(infoClient, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                	startLocationFlow();
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// A location-service activation broadcast reruns startLocationFlow, so enabling location
    	// while this screen is in front updates notifications.
    	receiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			startLocationFlow();
    		}
    	};
    	registerReceiver(receiver, new IntentFilter(LocationTracker.LOCATION_SERVICE_ACTIVATION_ACTION));
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
	
	/**
	 * Every plain startActivity on this activity removes the progress bar and cancels the loading
	 * timer, on the main thread. Calls through startActivityForResult do not pass through this
	 * override.
	 */
	@Override
	public void startActivity(Intent intent) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				cancelLoading();	
			}
		});
		super.startActivity(intent);
		
	}

}
