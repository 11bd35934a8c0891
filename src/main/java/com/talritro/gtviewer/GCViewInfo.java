package com.talritro.gtviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient.SectionType;
import com.talritro.gtviewer.campaings.list.GCCampaignListActivity;
import com.talritro.gtviewer.list.Comments;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.Campaign;
import unnamed.UserComment;
import unnamed.Category;
import unnamed.Comment;
import unnamed.CommentAdapter;
import unnamed.UserAction;
import unnamed.FileLoader;
import unnamed.GalleryActivity;
import unnamed.ImageLoader;
import unnamed.ImageLoader.DrawableCallback;
import unnamed.LocationItem;
import unnamed.MapItem;
import unnamed.MediaCollection;
import unnamed.MediaCollection.MediaItem;
import unnamed.Point;
import unnamed.ProfileHistoryManager;

@SuppressWarnings("deprecation")
public class GCViewInfo extends BaseActivity {
	/**
	 * Items listed by chooser dialog 42. It stays null until setupButton handles a click on a
	 * button with more than one item, and both onCreateDialog and the dialog's item listener read
	 * it.
	 */
	protected ArrayList<MediaItem> pendingActions;
	/**
	 * Coordinates of the shown item, copied in loadFromIntent from the route position, the point
	 * or the group.
	 */
	protected Double latitude;
	protected Double longitude;
	/**
	 * A value of -1 means no rating is known; the RatingBars are only set when rating is above -1.
	 */
	protected float rating = -1f;
	/**
	 * Created in onCreate before loadFromIntent, because the points case calls addView on it.
	 */
	ProfileHistoryManager pointManager;

	/**
	 * Reads the current position from AppUtils.getLocation. The text is the INIT_TO string, a
	 * space, the result of formatDistance and the suffix "Km". With no current position the field
	 * is cleared.
	 */
	private void showDistance(Location to) {
		Location from = AppUtils.getLocation(infoClient);
		if (from != null) {
			String formatted = AppUtils.formatDistance(from, to);
			String variable = getString(R.string.INIT_TO);
			String formattedWithMessage = variable + " " + formatted + "Km";
			((TextView) findViewById(R.id.txt_distance)).setText(formattedWithMessage);
		} else (((TextView) findViewById(R.id.txt_distance))).setText("");
	}

	/**
	 * Chooses how to open one media item. A pan_360 item opens in WebViewer full screen. A
	 * document with "pdf" in its URL is downloaded and handed to a PDF viewer when one is
	 * installed. Any other document, and every other type, goes to ACTION_VIEW with its URL. A
	 * document with a null URL leaves intent null, so nothing is started.
	 */
	@SuppressWarnings("incomplete-switch")
	private void launchAction(MediaItem action) {
		Intent intent = null;
		switch (action.type) {
		case pan_360:
			intent = new Intent(this, WebViewer.class);
			intent.putExtra("URL", action.url);
			intent.putExtra("FULL_SCREEN", true);
			break;
		case document:
			String url = action.url;
			if (url != null) {
				// The substring test matches "pdf" anywhere in the URL, including paths and query
				// strings, not only a ".pdf" ending.
				if (url.contains("pdf")) {
					PackageManager packageManager = getPackageManager();
					Intent testIntent = new Intent(Intent.ACTION_VIEW);
					testIntent.setType("application/pdf");
					final List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
					// hasPdfViewer is true when at least one installed activity handles
					// application/pdf; only then is the file fetched and opened locally, otherwise
					// the URL goes to ACTION_VIEW below.
					boolean hasPdfViewer = list.size() > 0;
					if (hasPdfViewer) {
						FileLoader fileLoader = new FileLoader();
						// The progress dialog is indeterminate and cancelable, and it is dismissed
						// in onFileReady after the viewer is started.
						final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
						fileLoader.loadFile(url, infoClient, new FileLoader.FileCallback() {
							@Override
							public void onFileReady(File localFile) {
								Intent openPdf = new Intent();
								openPdf.setAction(Intent.ACTION_VIEW);
								openPdf.setDataAndType(Uri.fromFile(localFile), "application/pdf");
								startActivity(openPdf);
								if (progress != null) progress.dismiss();
							}
						});
						// Returns early because the viewer is started from the FileLoader
						// callback, not by the startActivity call at the end of the method.
						return;
					}
				}
				// Reached for non-PDF document URLs and for PDF URLs when no viewer was found.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			break;
		default:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.url));
		}
		if (intent != null) startActivity(intent);
	}

	/**
	 * Hides the icon when there is no thumbnail. Otherwise it shows the drawable that
	 * loadThumbnail returns at once. When the Handler later gets a message, it replaces that
	 * drawable with data.thumbnailDrawable. The Handler is created here on the UI thread, so
	 * handleMessage also runs there.
	 */
	private void showIcon(final MediaCollection data) {
		final ImageView icon = (ImageView) findViewById(R.id.icon);
		if (!data.hasThumbnail()) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			Drawable thumb = data.loadThumbnail(infoClient, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					icon.setImageDrawable(data.thumbnailDrawable);
					icon.invalidate();
				}
			});
			icon.setImageDrawable(thumb);
		}
	}

	/**
	 * With null data (no section matched), every media button keeps its layout default. The id and
	 * type are only passed on to the gallery button.
	 */
	private void bindElement(MediaCollection data, final int id, final String type) {
		if (data != null) {
			showIcon(data);
			showCameraButton(data, id, type);
			show360Button(data);
			showMovieButton(data);
			showNotepadButton(data);
			showSoundButton(data);
			showLinkButton(data);
		}
	}

	/**
	 * A null, empty or whitespace-only name hides the header with INVISIBLE, which keeps its space
	 * in the layout.
	 */
	private void setHeaderName(String name) {
		if (name != null && !name.trim().equals("")) ((TextView) findViewById(R.id.header_name)).setText(name);
		else findViewById(R.id.header_name).setVisibility(View.INVISIBLE);
	}

	/**
	 * Keeps exactly one of the add and delete favorite buttons visible.
	 */
	private void setFavoriteState(boolean favoriteState) {
		if (favoriteState) {
			findViewById(R.id.add_favorite).setVisibility(View.GONE);
			findViewById(R.id.delete_favorite).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.add_favorite).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_favorite).setVisibility(View.GONE);
		}
	}

	private void show360Button(MediaCollection data) {
		if (!data.panoramas.isEmpty()) setupButton(data.panoramas, (ImageButton) findViewById(R.id.but_360));
	}

	/**
	 * The gallery activity receives only the id and type extras, not the drawables.
	 */
	private void showCameraButton(MediaCollection data, final int id, final String type) {
		if (!data.drawables.isEmpty()) {
			ImageButton cameraButton = (ImageButton) findViewById(R.id.but_camera_photo);
			if (data.drawables.size() > 0) {
				cameraButton.setVisibility(View.VISIBLE);
				cameraButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent galleryActivity = new Intent(GCViewInfo.this, GalleryActivity.class);
						galleryActivity.putExtra("id", id);
						galleryActivity.putExtra("type", type);
						startActivity(galleryActivity);
					}
				});
			}
		}
	}

	/**
	 * Same rule as setHeaderName: a blank info line is made INVISIBLE, not GONE.
	 */
	private void setInfoText(String info) {
		if (info != null && !info.trim().equals("")) ((TextView) (findViewById(R.id.info_elem))).setText(info);
		else findViewById(R.id.info_elem).setVisibility(View.INVISIBLE);
	}

	/**
	 * Acts only when the screen was opened with IS_NOTIFICATION. It clears the "point" highlights,
	 * then marks the point loaded and its shop visited and active. It runs after loadFromIntent
	 * may have filled the points from the database.
	 */
	private void markPointLoaded(int id) {
		if (getIntent().getBooleanExtra("IS_NOTIFICATION", false)) {
			infoClient.setItemsHighlight(false, "point");
			Point currentPoint = infoClient.getPoints().get(id);
			currentPoint.loaded = true;
			currentPoint.shop.visited = true;
			currentPoint.shop.active = true;
			Log.d("ScanService", "loaded points size:" + infoClient.getPoints().size());
		}
	}

	private void showMovieButton(MediaCollection data) {
		if (!data.videos.isEmpty()) setupButton(data.videos, (ImageButton) findViewById(R.id.but_movie));
	}

	private void setCopyright(String copyright) {
		if (copyright != null && !copyright.equals("")) {
			findViewById(R.id.txt_copyright).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txt_copyright)).setText("\u00a9 " + copyright);
		} else findViewById(R.id.txt_copyright).setVisibility(View.GONE);
	}

	/**
	 * The button is only made visible and wired when at least one campaign has this shop id.
	 * Otherwise its visibility stays as the layout sets it. When opened with FROM_CAMPAIGN it
	 * calls returnToCampaign; otherwise it opens the campaign list in "id_shop" mode for this id.
	 */
	private void showPromoButton(final int id) {
		ImageButton promoButton = (ImageButton) findViewById(R.id.but_promo_button);
		if (countCampaigns(id) > 0) {
			promoButton.setVisibility(View.VISIBLE);
			promoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getIntent().getBooleanExtra("FROM_CAMPAIGN", false)) returnToCampaign();
					else {
						Intent campaignList = new Intent(GCViewInfo.this, GCCampaignListActivity.class);
						campaignList.putExtra("mode", "id_shop");
						campaignList.putExtra("id_shop", id);
						campaignList.putExtra("EXTRA_INIT_FILTER_TITLE",
							getString(R.string.campaigns_received));
						startActivity(campaignList);
					}
				}
			});
		}
	}

	private void showSoundButton(MediaCollection data) {
		if (!data.audios.isEmpty()) setupButton(data.audios, (ImageButton) findViewById(R.id.but_sound_on));
	}

	/**
	 * Linear scan over every campaign. For example, campaigns with shop ids 3, 5 and 3 give 2 for
	 * id 3.
	 */
	private int countCampaigns(int id) {
		HashMap<Integer, Campaign> campaigns = infoClient.getCampaigns();
		int counter = 0;
		for (Integer key : campaigns.keySet()) {
			Campaign campaign = campaigns.get(key);
			if (campaign.getShopId() == id) 
				++counter;
		}
		return counter;
	}

	private void showLinkButton(MediaCollection data) {
		if (!data.links.isEmpty()) setupButton(data.links, (ImageButton) findViewById(R.id.but_link));
	}

	/**
	 * With the "documents" feature, the own button is used, and its image is fetched from the
	 * getOwnButton URL, with no_connection as the loader's fallback drawable. The button is wired
	 * at once, before the image arrives. Without the feature, the plain notepad button is used.
	 */
	private void showNotepadButton(MediaCollection data) {
		if (!data.documents.isEmpty()) {
			if (infoClient.hasFeature("documents")) {
				final ImageButton ownButton = (ImageButton) findViewById(R.id.but_own_button);
				String ownButtonUrl = infoClient.getOwnButton("documents");
				if (ownButtonUrl != null) {
					final ImageLoader imgLoader = new ImageLoader(infoClient.getImageCacheDir(),
						infoClient.getDrawable(R.drawable.no_connection), infoClient);
					
					imgLoader.load(ownButtonUrl, new DrawableCallback() {
						@Override
						public void onLoaded(final Drawable drawable) {
							// Sets the drawable through runOnUiThread, so the view is touched on
							// the UI thread whatever thread onLoaded runs on.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ownButton.setImageDrawable(drawable);
								}
							});
						}
					});
				}
				setupButton(data.documents, ownButton);
			} else setupButton(data.documents, (ImageButton) findViewById(R.id.but_notepad));
		}
	}

	/**
	 * Makes the button visible and captures the list in its click listener. Every caller passes a
	 * non-empty list; an empty one would fall into the chooser branch.
	 */
	protected void setupButton(final ArrayList<MediaItem> items, ImageButton button) {
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (items.size() == 1) {
					MediaItem action = items.get(0);
					launchAction(action);
				} else {
					// onCreateDialog builds the chooser from pendingActions, so it must be
					// assigned before showDialog. The chooser kept from another button is
					// removed so that it is built again from this list.
					pendingActions = items;
					removeDialog(42);
					//  Show dialogue
					showDialog(42);
				}
			}
		});
	}

	/**
	 * Swaps the profile panel for the description scroll view.
	 */
	private void hideProfile() {
		findViewById(R.id.view_profile).setVisibility(View.GONE);
		findViewById(R.id.scrollDescription).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The layout must be set before loadFromIntent, which looks up its views. A JSONException is
	 * only printed, and afterContentLoaded runs either way.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pointManager = new ProfileHistoryManager(getApplicationContext());
		setContentView(R.layout.gc_elem_info);
		try {
			loadFromIntent();
		} catch (JSONException error) {
			error.printStackTrace();
		}
		afterContentLoaded();
	}

	/**
	 * A missing id (-1) or type finishes the activity and binds nothing. The type must name both a
	 * SectionType and an AppUtils.MapFeature, because valueOf throws IllegalArgumentException for
	 * any other name.
	 */
	private void loadFromIntent() throws JSONException {
		Intent intent = getIntent();
		final int id = intent.getIntExtra("id", -1);
		final String type = intent.getStringExtra("type");
		if (id == -1 || type == null) finish();
		else {
			SectionType sectionType = SectionType.valueOf(type);
			Log.d("ScanService", "size:" + infoClient.getPoints().size());
			// Points are read from the database only when the points map is empty and a point is
			// being shown. This must happen before markPointLoaded and the lookup below.
			if (infoClient.getPoints().size() == 0 && sectionType.equals(SectionType.punts)) {
				infoClient.loadDatabasePoints();
			}
			markPointLoaded(id);
			int commentCount = 0;
			Location location = null;
			String title = "";
			MediaCollection data = null;
			String description = "";
			String copyright = null;
			boolean favorite = false;
			String info = null;
			// With a recommender and a user profile but useLocalUserProfile off, opening the item is
			// stored as a clicked_item action with weight 1; with useLocalUserProfile on it becomes a
			// user preference instead.
			if (infoClient.isRecommenderOn() && infoClient.getUserProfile() != null && !InfoClient.useLocalUserProfile) {
				UserAction action = new UserAction(id, AppUtils.MapFeature.valueOf(type).ordinal(),
					null, AppUtils.ItemInteraction.clicked_item.ordinal(), 1f, new Date());
				infoClient.saveUserAction(action);
			} else if (infoClient.isRecommenderOn() && InfoClient.useLocalUserProfile) {
				infoClient.addUserPreference(id, AppUtils.MapFeature.valueOf(type));
			}
			switch (sectionType) {
			case rutas:
				MapItem route = infoClient.getRouteLines().get(id);
				description = route.description;
				data = route.media;
				title = route.name;
				location = route.position.toLocation();
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				copyright = route.copyright;
				// Each category name is added with a leading ", " and the first two characters are
				// then cut. For example, A and B give ", A, B" and then "A, B", while no
				// categories give "".
				String entries = "";
				for (Category category : route.modalityCategories) {
					entries += ", " + category.name;
				}
				if (entries.length() > 2) entries = entries.substring(2);
				String themes = "";
				for (Category category : route.themeCategories) {
					themes += ", " + category.name;
				}
				if (themes.length() > 2) themes = themes.substring(2);
				String selected = "";
				selected = route.difficultyCategory == null ? "" : route.difficultyCategory.name;
				((TextView) findViewById(R.id.list_moda)).setText(Html.fromHtml("<b>" + getString(R.string.moda) + "</b> " + entries));
				((TextView) findViewById(R.id.list_tema)).setText(Html.fromHtml("<b>" + getString(R.string.tema) + "</b> " + themes));
				((TextView) findViewById(R.id.list_difi)).setText(Html.fromHtml("<b>" + getString(R.string.difi) + ":</b> " + selected));
				// Parsing cardTextColor "ff0000" gives 0xFF0000 - 0x1000000 = -65536, which is
				// 0xFFFF0000 as an int, so the colour is opaque red.
				if (infoClient.cardTextColor != null && !infoClient.cardTextColor.trim().isEmpty()) {
					// RRGGBB hex turned into an opaque ARGB color
					((TextView) findViewById(R.id.list_moda)).setTextColor(Integer.parseInt(infoClient.cardTextColor, 16) - 0x1000000);
					((TextView) findViewById(R.id.list_tema)).setTextColor(Integer.parseInt(infoClient.cardTextColor, 16) - 0x1000000);
					((TextView) findViewById(R.id.list_difi)).setTextColor(Integer.parseInt(infoClient.cardTextColor, 16) - 0x1000000);
				}
				// The route info block is made visible when any of modality, theme or difficulty
				// has text.
				boolean hasProperties = false;
				hasProperties = hasProperties || !entries.equals("");
				hasProperties = hasProperties || !themes.equals("");
				hasProperties = hasProperties || !selected.equals("");
				if (hasProperties) findViewById(R.id.info_routes).setVisibility(View.VISIBLE);
				// The format uses default-locale separators and two decimals, so 1234.5 becomes
				// "1,234.50" in an English locale.
				DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
				DecimalFormat distanceFormat = new DecimalFormat("#,###,###,##0.00", dfs);
				// durationMinutes holds the duration in minutes as an integer string; a non-numeric value
				// makes Integer.valueOf throw.
				if (route.durationMinutes != null && !route.durationMinutes.equals("")) {
					String distance = distanceFormat.format(route.distance);
					String duration = AppUtils.formatMinutes(Integer.valueOf(route.durationMinutes));
					// Gives, for example, "12.30Km (" followed by the formatMinutes text and ")".
					// Without a duration the info line stays null and is hidden.
					info = distance + "Km (" + duration + ")";
				}
				// The stats button is only made visible for routes.
				findViewById(R.id.but_stats).setVisibility(View.VISIBLE);
				favorite = route.favorite;
				rating = route.rating;
				commentCount = route.commentCount;
				break;
			case punts:
				Point point = infoClient.getPoints().get(id);
				description = point.description;
				data = point.media;
				title = point.name;
				info = point.shop.name;
				location = point.getLocation();
				latitude = point.latitude;
				longitude = point.longitude;
				copyright = point.copyright;
				favorite = point.favorite;
				rating = point.rating;
				commentCount = point.commentCount;
				// Records a view for the point's zone in the profile history each time a point is
				// opened.
				int profileId = point.getZone();
				pointManager.addView(profileId);
				break;
			case warnings:
				// Warnings are looked up in the point groups map.
				LocationItem group = infoClient.getPointGroups().get(id);
				title = group.name;
				info = group.startItem.name;
				description = group.description;
				data = group.media;
				location = group.getLocation();
				latitude = group.latitude;
				longitude = group.longitude;
				rating = group.rating;
				commentCount = group.commentCount;
				break;
			}
			showDistance(location);
			setHeaderName(title);
			setInfoText(info);
			setCopyright(copyright);
			bindElement(data, id, type);
			// Point Promo Button
			if (sectionType == SectionType.punts) showPromoButton(id);
			// Starts from dark gray and uses the card colour when one is set, or opaque black
			// otherwise ("000000" gives 0xFF000000). A hex string that fails to parse leaves dark
			// gray.
			int backgroundColor = getResources().getColor(R.color.darkgray);
			try {
				if (infoClient.cardBackgroundColor != null && !infoClient.cardBackgroundColor.trim().isEmpty())
					backgroundColor = Integer.parseInt(infoClient.cardBackgroundColor, 16) - 0x1000000;
				else backgroundColor = Integer.parseInt("000000", 16) - 0x1000000;
			} catch (NumberFormatException error) {
				error.printStackTrace();
			}
			findViewById(R.id.lyDescription).setBackgroundColor(backgroundColor);
			// Show description
			String textColor = infoClient.cardTextColor;
			// A set cardTextColor gets a "#" prefix for the CSS in the body style; with none, the
			// text is white.
			if (textColor == null || textColor.trim().isEmpty()) textColor = "#FFFFFF";
			else textColor = "#" + textColor;
			WebView htmlDescription = (WebView) findViewById(R.id.list_webdescription);
			String header = "<html><head><meta http-equiv='Content-Type' " + "content='text/html; charset=UTF-8'></head><body "
				+ "style='text-align:justify;color:" + textColor + "'>";
			// A description that is blank or the literal text "false" hides the WebView.
			if (description.trim().equals("") || description.trim().equals("false")) htmlDescription.setVisibility(View.GONE);
			else {
				htmlDescription.loadDataWithBaseURL(null, header + description + "</body></html>", "text/html", "utf-8", null);
				htmlDescription.setVisibility(View.VISIBLE);
				// Software layer rendering is applied only on API level 11 exactly.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) htmlDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			// The comments button is shown only when the section allows "comments_allowed"; it
			// opens the Comments activity with the same type and id.
			if (infoClient.isAvailable(sectionType, "comments_allowed")) {
				findViewById(R.id.but_comments).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent commentsActivity = new Intent(GCViewInfo.this, Comments.class);
						commentsActivity.putExtra("type", type);
						commentsActivity.putExtra("id", id);
						startActivity(commentsActivity);
					}
				});
				findViewById(R.id.but_comments).setVisibility(View.VISIBLE);
			} else findViewById(R.id.but_comments).setVisibility(View.GONE);
			findViewById(R.id.but_stats).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
			findViewById(R.id.btn_close_profile).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideProfile();
				}
			});
			// Test mode shows the comment count and, when rating is above -1, the rating.
			if (infoClient.isTestMode()) {
				findViewById(R.id.ly_comments_rating).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txt_comments)).setText(String.valueOf(commentCount));
				if (rating > -1) ((RatingBar) findViewById(R.id.rating)).setRating(rating);
			} else findViewById(R.id.ly_comments_rating).setVisibility(View.GONE);
			// Favorite buttons exist only with the recommender on; otherwise both are hidden.
			if (infoClient.isRecommenderOn()) {
				setFavoriteState(favorite);
				findViewById(R.id.add_favorite).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Favorites go through addFavorite when useLocalUserProfile is set; otherwise
						// a favorite_item action with weight 1 is saved. The button state flips at
						// once without waiting for either call.
						if (InfoClient.useLocalUserProfile) infoClient.addFavorite(id, AppUtils.MapFeature.valueOf(type));
						else {
							UserAction action = new UserAction(id, AppUtils.MapFeature.valueOf(type).ordinal(), null,
								AppUtils.ItemInteraction.favorite_item.ordinal(), 1f, new Date());
							infoClient.saveUserAction(action);
						}
						Toast.makeText(GCViewInfo.this, R.string.added_to_favorites_list, Toast.LENGTH_LONG).show();
						setFavoriteState(true);
					}
				});
				findViewById(R.id.delete_favorite).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Mirrors adding: removeFavorite in local mode, otherwise a favorite_item
						// action with weight -1. The state flips at once.
						if (InfoClient.useLocalUserProfile) infoClient.removeFavorite(id, AppUtils.MapFeature.valueOf(type));
						else {
							UserAction action = new UserAction(id, AppUtils.MapFeature.valueOf(type).ordinal(), null,
								AppUtils.ItemInteraction.favorite_item.ordinal(), -1f, new Date());
							infoClient.saveUserAction(action);
						}
						Toast.makeText(GCViewInfo.this, R.string.deleted_from_favorites_list, Toast.LENGTH_LONG).show();
						setFavoriteState(false);
					}
				});
			} else {
				findViewById(R.id.add_favorite).setVisibility(View.GONE);
				findViewById(R.id.delete_favorite).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds chooser 42 from pendingActions by item name, so a tapped index maps back to the same
	 * list. Any other id goes to the base class.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 42:
			// A screen made anew (after a rotation) has no list; the chooser is not restored.
			if (pendingActions == null) break;
			CharSequence[] array = new CharSequence[pendingActions.size()];
			int index = 0;
			for (MediaItem action : pendingActions) {
				array[index] = action.name;
				index += 1;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setItems(array, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					MediaItem action = pendingActions.get(item);
					launchAction(action);
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Shows a full-screen, focusable comment form. The empty BitmapDrawable background lets
	 * touches outside the popup dismiss it.
	 */
	protected void showAddCommentPopup() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View commentView = layoutInflater.inflate(R.layout.gc_type_comment, null, false);
		final PopupWindow popup = new PopupWindow(commentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		commentView.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comment, the score and the item's id and type are read when Accept is
				// tapped; the id and type come from the same intent extras as loadFromIntent. The
				// RatingBar's float score is widened to double.
				final String comment = ((EditText) commentView.findViewById(R.id.input_comment)).getText().toString();
				final double score = ((RatingBar) commentView.findViewById(R.id.rating)).getRating();
				final int itemId = getIntent().getIntExtra("id", -1);
				final String mapType = getIntent().getStringExtra("type");
				final ProgressDialog dialog = ProgressDialog.show(GCViewInfo.this, "", getString(R.string.sending), true, true);
				// saveComment runs off the UI thread in doInBackground, and both the progress
				// dialog and the form are dismissed in onPostExecute.
				new AsyncTask<Void, Integer, Void>() {
					protected Void sendComment(Void... params) {
						infoClient.saveComment(new UserComment(itemId,
							AppUtils.MapFeature.valueOf(mapType).ordinal(), null, score, comment, new Date()));
						return null;
					}
					protected void finishSending(Void result) {
						dialog.dismiss();
						popup.dismiss();
					}
					@Override
					protected Void doInBackground(Void... arg0) {
						return sendComment();
					}
					@Override
					protected void onPostExecute(Void result) {
						finishSending(result);
					}
				}.execute();
			}
		});
		commentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		commentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.showAtLocation((View) findViewById(R.id.mainlayout), Gravity.CENTER, 0, 0);
	}

	/**
	 * Starts fetching the comments and shows the popup at once. The list is filled, or the empty
	 * text is shown, in onPostExecute, which also dismisses the progress dialog.
	 */
	public void seeComments(View view) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View commentsView = layoutInflater.inflate(R.layout.gc_comments, null, false);
		if (rating > -1) ((RatingBar) commentsView.findViewById(R.id.rating)).setRating(rating);
		final int id = getIntent().getIntExtra("id", -1);
		final String type = getIntent().getStringExtra("type");
		final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
		new AsyncTask<Void, Integer, List<Comment>>() {
			protected List<Comment> loadComments(Void... args) {
				List<Comment> comments = new ArrayList<Comment>();
				// A network or JSON failure is only printed, so the empty list is returned and the
				// "no comments" text is shown.
				try {
					comments = infoClient.fetchElementComments(id, AppUtils.MapFeature.valueOf(type).ordinal());
				} catch (ClientProtocolException error) {
					error.printStackTrace();
				} catch (IOException error) {
					error.printStackTrace();
				} catch (JSONException error) {
					error.printStackTrace();
				}
				return comments;
			}
			protected void showComments(List<Comment> comments) {
				if (comments.size() > 0) {
					commentsView.findViewById(R.id.list).setVisibility(View.VISIBLE);
					commentsView.findViewById(R.id.txt_empty).setVisibility(View.GONE);
					ListView commentsList = (ListView) commentsView.findViewById(R.id.list);
					commentsList.setAdapter(new CommentAdapter(infoClient.getApplicationContext(), R.layout.gc_comments, comments));
				} else {
					commentsView.findViewById(R.id.list).setVisibility(View.GONE);
					commentsView.findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
				}
				progress.dismiss();
			}
			@Override
			protected List<Comment> doInBackground(Void... params) {
				return loadComments();
			}
			@Override
			protected void onPostExecute(List<Comment> result) {
				showComments(result);
			}
		}.execute();
		final PopupWindow window = new PopupWindow(commentsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		// Opens the comment form as a second popup on top of this one.
		commentsView.findViewById(R.id.ly_add_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddCommentPopup();
			}
		});
		commentsView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		window.showAtLocation((View) findViewById(R.id.mainlayout), Gravity.CENTER, 0, 0);
	}

	/**
	 * Shows the sort popup in the same full-screen, outside-dismissable way as the other popups;
	 * each of its three buttons dismisses it.
	 */
	public void showSortPopUp(View view) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View commentView = layoutInflater.inflate(R.layout.gc_sort_comments, null, false);
		final PopupWindow popup = new PopupWindow(commentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		commentView.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		commentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		commentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.showAtLocation((View) findViewById(R.id.mainlayout), Gravity.CENTER, 0, 0);
	}
}
