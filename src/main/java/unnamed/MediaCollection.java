/*
 * Gathers a place's attachments into one list of MediaItem per media type, plus gallery image URLs
 * and a single thumbnail and large image URL pair. The data can come from a database cursor, a map
 * of Bundles keyed by index, or a JSON array. Each source gives unnamed items numbered labels and
 * turns partial paths into absolute http URLs. loadThumbnail, loadLargeImage and loadImage return
 * an already decoded Drawable, or else start one background thread that downloads the file to an
 * MD5-named cache file, decodes it and sends message 0 to the handler, so callers must ask again
 * after that message. All loader threads hold the static lock, and imageUrls, drawables and
 * imageThreads stay aligned by index.
 */
package unnamed;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TourDatabase.AttachmentColumns;
import unnamed.TourDatabase.AttachmentType;

/**
 * The public lists are filled only by the constructors; after that, only the loader threads write
 * the drawable fields.
 */
public class MediaCollection {
	/**
	 * Shared by every instance. Each loader thread holds it for its whole retry loop, so only one
	 * download and decode runs at a time across all collections.
	 */
	public static Object lock = new Object();

	/**
	 * Items are appended in the order the source yields them. Default names count the list's
	 * current size, so an unnamed video added after two others becomes "Video 3".
	 */
	public ArrayList<MediaItem> coupons = new ArrayList<MediaItem>();
	public ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
	public ArrayList<MediaItem> panoramas = new ArrayList<MediaItem>();
	public ArrayList<MediaItem> documents = new ArrayList<MediaItem>();
	public ArrayList<MediaItem> audios = new ArrayList<MediaItem>();
	public ArrayList<MediaItem> links = new ArrayList<MediaItem>();
	public ArrayList<MediaItem> webcams = new ArrayList<MediaItem>();

	/**
	 * Index-aligned with imageUrls. A null entry means the image at that position is not loaded
	 * yet; loadImage's thread fills it with the decoded image or the no-connection drawable.
	 */
	public ArrayList<Drawable> drawables = new ArrayList<Drawable>();
	public ArrayList<String> imageUrls = new ArrayList<String>();
	/**
	 * A non-null entry marks a loader running for that position, which stops a second thread from
	 * starting. The thread resets its entry to null when it ends.
	 */
	private ArrayList<Thread> imageThreads = new ArrayList<Thread>();

	/**
	 * Stays null until loadThumbnail's thread stores a result. Any constructor branch that changes
	 * thumbnailUrl resets it to null so the new URL gets loaded.
	 */
	public Drawable thumbnailDrawable = null;
	public String thumbnailUrl = null;
	private Thread thumbnailThread = null;

	/**
	 * Same lifecycle as the thumbnail fields, but filled by loadLargeImage. Every branch that sets
	 * thumbnailUrl also sets largeUrl.
	 */
	public Drawable largeDrawable = null;
	public String largeUrl = null;
	private Thread largeThread = null;

	/**
	 * Plain holder; type always matches the list the item was added to.
	 */
	public static class MediaItem {
		public String name;
		public AttachmentType type;
		public String description;
		public String url;
	}

	private String serverHost = "";

	/**
	 * Leaves every list empty and both URLs null, so hasThumbnail and hasLargeImage return false.
	 */
	public MediaCollection() {
	}

	// Built from a cursor over attachment rows
	public MediaCollection(Cursor targetAttachments, InfoClient client) {
		serverHost = client.getApiEnvPrefix();

		// On an empty cursor isAfterLast is already true here, so the loop body never runs.
		targetAttachments.moveToFirst();

		while (!targetAttachments.isAfterLast()) {
			// media_type is stored as the enum ordinal and used to index values(), so reordering
			// AttachmentType would remap stored rows.
			AttachmentType type = AttachmentType.values()[targetAttachments.getInt(targetAttachments.getColumnIndex(AttachmentColumns.media_type.name()))];

			MediaItem item = new MediaItem();

			String url = "";
			String name = targetAttachments.getString(targetAttachments.getColumnIndex(AttachmentColumns.name.name()));
			String desc = targetAttachments.getString(targetAttachments.getColumnIndex(AttachmentColumns.description.name()));
			url = targetAttachments.getString(targetAttachments.getColumnIndex(AttachmentColumns.url.name()));

			// A row whose url is null is skipped entirely, whatever its type, including thumbnail
			// rows.
			if (url != null) {
				switch (type) {
				case pan_360:
					// A null name, an empty name and the literal text "false" all count as
					// missing. Coupons are the only type left without this fallback.
					if (name == null || name.equals("") || name.equals("false"))
						name = "360 " + (this.panoramas.size() + 1);
					item.name = name;
					item.type = AttachmentType.pan_360;
					item.description = desc;
					item.url = url;
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;
					panoramas.add(item);
					break;
				case video:
					if (name == null || name.equals("") || name.equals("false"))
						name = "Video " + (this.videos.size() + 1);
					item.name = name;
					item.type = AttachmentType.video;
					item.description = desc;
					item.url = url;
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;
					videos.add(item);
					break;
				case webcam:
					if (name == null || name.equals("") || name.equals("false"))
						name = "Webcam " + (this.webcams.size() + 1);
					item.name = name;
					item.type = AttachmentType.webcam;
					item.description = desc;
					item.url = url;
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;
					webcams.add(item);
					break;
				case document:
					if (name == null || name.equals("") || name.equals("false"))
						name = "Document " + (this.documents.size() + 1);
					item.name = name;
					item.type = AttachmentType.document;
					item.description = desc;
					if (url.startsWith("/"))
						url = url.substring(1);
					if (url.startsWith("../"))
						url = url.substring(3);
					if (!url.startsWith("http"))
						item.url = "http://" + serverHost + client.getString(R.string.urlServerPhp) + url;
					else
						item.url = url;
					documents.add(item);
					break;
				case audio:
					if (name == null || name.equals("") || name.equals("false"))
						name = "Audio " + (this.audios.size() + 1);
					item.name = name;
					item.type = AttachmentType.audio;
					item.description = desc;
					if (url.startsWith("/"))
						url = url.substring(1);
					if (url.startsWith("../"))
						url = url.substring(3);
					if (!url.startsWith("http"))
						item.url = "http://" + serverHost + client.getString(R.string.urlServerPhp) + url;
					else
						item.url = url;
					audios.add(item);
					break;
				case link:
					if (name == null || name.equals("") || name.equals("false"))
						name = "Link " + (this.links.size() + 1);
					item.name = name;
					item.type = AttachmentType.link;
					item.description = desc;
					item.url = url;
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;
					links.add(item);
					break;
				case coupon:
					item.name = name;
					item.type = AttachmentType.coupon;
					item.description = desc;
					item.url = url;
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;
					coupons.add(item);
					break;
				case image:
					String imageUrl = null;
					// URLs containing "imagehost." are used exactly as given for every size, and so
					// are the full URLs insertAttachments stores. All others go through the phpImage
					// script with a requested size: 600x400 for the gallery and large image, 90x60
					// for the thumbnail.
					if (url.contains("imagehost.") || url.startsWith("http")) {
						imageUrls.add(url);
					} else {
						// imageUrl stays null on the direct-URL branch; the thumbnail code below
						// uses url itself in that case, so the null is never concatenated.
						imageUrl = "http://" + serverHost + client.getString(R.string.urlServerPhp) + client.getString(R.string.phpImage);
						imageUrls.add(imageUrl + "?x=600&y=400&foto=" + url);
					}

					// Null placeholders keep drawables and imageThreads the same length as
					// imageUrls, so a gallery position indexes all three lists.
					imageThreads.add(null);
					drawables.add(null);
					// Only the first image fills the thumbnail pair, and only if no thumbnail row
					// came before it. A later thumbnail row still overwrites the pair.
					if (thumbnailUrl == null) {
						if (url.contains("imagehost.") || url.startsWith("http")) {
							thumbnailUrl = url;
							largeUrl = url;
						} else {
							thumbnailUrl = imageUrl + "?x=90&y=60&foto=" + url;
							largeUrl = imageUrl + "?x=600&y=400&foto=" + url;
						}
						thumbnailThread = null;
						thumbnailDrawable = null;
						largeThread = null;
						largeDrawable = null;
					}
					break;
				case thumbnail:
					// A thumbnail row always replaces whatever pair an earlier image or thumbnail
					// row set.
					if (url.contains("imagehost.")) {
						thumbnailUrl = url;
						largeUrl = url;
					} else if (url.startsWith("http")) {
						// A stored thumbnail URL; the large image is the same picture at 600x400.
						thumbnailUrl = url;
						// If the stored URL lacks the exact text "?x=90&y=60&", replace changes
						// nothing and the large image uses the thumbnail URL.
						largeUrl = url.replace("?x=90&y=60&", "?x=600&y=400&");
					} else {
						String imgUrl = "http://" + serverHost + client.getString(R.string.urlServerPhp) + client.getString(R.string.phpImage);
						thumbnailUrl = imgUrl + "?x=90&y=60&foto=" + url;
						largeUrl = imgUrl + "?x=600&y=400&foto=" + url;
					}

					// Clearing the cached drawables and thread references makes the loaders fetch
					// the new URLs on their next call.
					thumbnailThread = null;
					thumbnailDrawable = null;

					largeThread = null;
					largeDrawable = null;
					break;
				default:
					break;
				}
			}

			// The cursor is left open and positioned after its last row; this constructor never
			// closes it.
			targetAttachments.moveToNext();
		}
	}

	// Built from bundles keyed by index
	public MediaCollection(InfoClient client, HashMap<Integer, Bundle> attachments) {
		this.serverHost = client.getApiEnvPrefix();
		// A null map only logs, and every list stays empty.
		if (attachments == null) {
			Log.e("Multimedia", "getItems == null");
		} else {
			// HashMap does not promise any key order, so list order and default numbering need not
			// follow the index keys.
			for (Integer key : attachments.keySet()) {
				Bundle media = attachments.get(key);

				String type = media.getString("media_type");
				String name = "";

				if ("video".equals(type)) {
					MediaItem item = new MediaItem();

					// Bundle.getString with a default returns "" when the key is absent or holds
					// null, so name is never null here.
					name = media.getString("name","");
					if (name == null || name.equals("") || name.equals("false"))
						name = "Video " + (this.videos.size() + 1);
					item.name = name;
					item.type = AttachmentType.video;
					item.description = media.getString("description","");
					// url is read without a default. A Bundle with no url makes startsWith throw a
					// NullPointerException, which ends the constructor.
					item.url = media.getString("url");
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					videos.add(item);
				} else if ("coupon".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.getString("name","");
					item.name = name;
					item.type = AttachmentType.coupon;
					item.description = media.getString("description","");
					// Coupons, documents, audio and images read file_path; videos, panoramas,
					// links and webcams read url.
					item.url = media.getString("file_path");
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					coupons.add(item);
				} else if ("pan_360".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.getString("name","");
					if (name == null || name.equals("") || name.equals("false"))
						name = "360 " + (this.panoramas.size() + 1);

					item.name = name;
					item.description = media.getString("description","");
					item.type = AttachmentType.pan_360;
					item.url = media.getString("url");

					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					panoramas.add(item);
				} else if ("link".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.getString("name","");
					if (name == null || name.equals("") || name.equals("false"))
						name = "Link " + (this.links.size() + 1);
					item.name = name;
					item.description = media.getString("description","");
					item.type = AttachmentType.link;
					item.url = media.getString("url");

					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					links.add(item);
				} else if ("document".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.getString("name","");
					if (name == null || name.equals("") || name.equals("false"))
						name = "Document " + (this.documents.size() + 1);
					item.name = name;
					item.description = media.getString("description","");
					item.type = AttachmentType.document;
					String url = media.getString("file_path");

					if (url.startsWith("/"))
						url = url.substring(1);
					if (url.startsWith("../"))
						url = url.substring(3);

					if (!url.startsWith("http"))
						item.url = client.getImageServerUrl() + url;
					else
						item.url = url;
					documents.add(item);
				} else if ("audio".equals(type)) {
					MediaItem item = new MediaItem();

					// the name is taken from the "description" field
					name = media.getString("description","");
					if (name == null || name.equals("") || name.equals("false"))
						name = "Audio " + (this.audios.size() + 1);

					item.name = name;
					item.description = media.getString("description","");
					item.type = AttachmentType.audio;
					String url = media.getString("file_path");

					if (url.startsWith("/"))
						url = url.substring(1);
					if (url.startsWith("../"))
						url = url.substring(3);

					if (!url.startsWith("http"))
						item.url = "http://" + serverHost + client.getString(R.string.urlServerPhp) + url;
					else
						item.url = url;
					audios.add(item);
				} else if ("image".equals(type)) {
					String url = media.getString("file_path");

					// An image with no file_path adds nothing, so no placeholder slots are created
					// for it.
					if (url != null) {
						String imageUrl = null;
						// Only "imagehost." URLs are used as given here. Any other path, even one
						// beginning with http, is sent as the foto parameter to the phpImage
						// script.
						if (url.contains("imagehost.")) {
							imageUrls.add(url);
						} else {
							imageUrl =  client.getImageServerUrl() + client.getString(R.string.phpImage);
							imageUrls.add(imageUrl + "?x=600&y=400&foto=" + url);
						}

						imageThreads.add(null);
						drawables.add(null);
						if (thumbnailUrl == null) {
							if (url.contains("imagehost.")) {
								thumbnailUrl = url;
								largeUrl = url;
							} else {
								thumbnailUrl = imageUrl + "?x=90&y=60&foto=" + url;
								largeUrl = imageUrl + "?x=600&y=400&foto=" + url;
							}
							thumbnailThread = null;
							thumbnailDrawable = null;
							largeThread = null;
							largeDrawable = null;
						}
					}
				} else if ("thumbnail".equals(type)) {
					String url = media.getString("file_path");

					if (url != null) {
						if (url.contains("imagehost.")) {
							thumbnailUrl = url;
							largeUrl = url;
						} else {
							String imgUrl = client.getImageServerUrl() + client.getString(R.string.phpImage);
							thumbnailUrl = imgUrl + "?x=90&y=60&foto=" + url;
							largeUrl = imgUrl + "?x=600&y=400&foto=" + url;
						}

						thumbnailThread = null;
						thumbnailDrawable = null;

						largeThread = null;
						largeDrawable = null;
					}
				}else if ("webcam".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.getString("name","");
					if (name == null || name.equals("") || name.equals("false"))
						name = "Webcam " + (this.webcams.size() + 1);
					item.name = name;
					item.type = AttachmentType.webcam;
					item.description = media.getString("description","");
					item.url = media.getString("url");
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;
					webcams.add(item);
				}
			}
		}
	}

	// Built from a JSON array of attachment objects
	public MediaCollection(InfoClient client, JSONArray attachments) throws JSONException {
		this.serverHost = client.getApiEnvPrefix();
		if (attachments == null) {
			Log.e("Multimedia", "getItems == null");
		} else {
			// Items are read in array order. A missing media_type makes getString throw
			// JSONException, which leaves this constructor.
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject media = attachments.getJSONObject(i);

				String type = media.getString("media_type");
				String name = "";

				if ("video".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.optString("name", null);
					if (name == null || name.equals("") || name.equals("false"))
						name = "Video " + (this.videos.size() + 1);
					item.name = name;
					item.type = AttachmentType.video;
					item.description = media.optString("description", "");
					item.url = media.optString("url");
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					videos.add(item);
				} else if ("coupon".equals(type)) {
					MediaItem item = new MediaItem();

					item.name = media.optString("name", "");
					item.type = AttachmentType.coupon;
					item.description = media.optString("description", "");
					// Coupons keep an empty name when none is given; they get no numbered label.
					item.url = media.optString("file_path");
					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					coupons.add(item);
				} else if ("pan_360".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.optString("name", null);
					if (name == null || name.equals("") || name.equals("false"))
						name = "360 " + (this.panoramas.size() + 1);

					item.name = name;
					item.description = media.optString("description", "");
					item.type = AttachmentType.pan_360;
					item.url = media.optString("url");

					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					panoramas.add(item);
				} else if ("link".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.optString("name", null);
					if (name == null || name.equals("") || name.equals("false"))
						name = "Link " + (this.links.size() + 1);
					item.name = name;
					item.description = media.optString("description", "");
					item.type = AttachmentType.link;
					item.url = media.optString("url");

					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					links.add(item);
				} else if ("document".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.optString("name", null);
					if (name == null || name.equals("") || name.equals("false"))
						name = "Document " + (this.documents.size() + 1);
					item.name = name;
					item.description = media.optString("description", "");
					item.type = AttachmentType.document;
					// Unlike the optString reads, getString throws JSONException when file_path is
					// missing, which ends the whole constructor.
					String url = media.getString("file_path");

					if (url.startsWith("/"))
						url = url.substring(1);
					if (url.startsWith("../"))
						url = url.substring(3);

					if (!url.startsWith("http"))
						item.url = "http://" + serverHost + client.getString(R.string.urlServerPhp) + url;
					else
						item.url = url;
					documents.add(item);
				} else if ("audio".equals(type)) {
					MediaItem item = new MediaItem();

					// As in the Bundle source, the label comes from description, and description
					// is also stored as the item's description.
					name = media.optString("description", null);
					if (name == null || name.equals("") || name.equals("false"))
						name = "Audio " + (this.audios.size() + 1);
					item.name = name;
					item.description = media.optString("description", "");
					item.type = AttachmentType.audio;
					String url = media.getString("file_path");

					if (url.startsWith("/"))
						url = url.substring(1);
					if (url.startsWith("../"))
						url = url.substring(3);

					if (!url.startsWith("http"))
						item.url = "http://" + serverHost + client.getString(R.string.urlServerPhp) + url;
					else
						item.url = url;
					audios.add(item);
				} else if ("image".equals(type)) {
					String url = media.getString("file_path");

					if (url != null) {
						String imageUrl = null;
						// The same rule as the Bundle source applies: only "imagehost." paths skip
						// the phpImage script.
						if (url.contains("imagehost.")) {
							imageUrls.add(url);
						} else {
							imageUrl = "http://" + serverHost + client.getString(R.string.urlServerPhp) + client.getString(R.string.phpImage);
							imageUrls.add(imageUrl + "?x=600&y=400&foto=" + url);
						}

						imageThreads.add(null);
						drawables.add(null);
						if (thumbnailUrl == null) {
							if (url.contains("imagehost.")) {
								thumbnailUrl = url;
								largeUrl = url;
							} else {
								thumbnailUrl = imageUrl + "?x=90&y=60&foto=" + url;
								largeUrl = imageUrl + "?x=600&y=400&foto=" + url;
							}
							thumbnailThread = null;
							thumbnailDrawable = null;
							largeThread = null;
							largeDrawable = null;
						}
					}
				} else if ("thumbnail".equals(type)) {
					String url = media.getString("file_path");

					if (url != null) {
						if (url.contains("imagehost.")) {
							thumbnailUrl = url;
							largeUrl = url;
						} else {
							String imgUrl = "http://" + serverHost + client.getString(R.string.urlServerPhp) + client.getString(R.string.phpImage);
							thumbnailUrl = imgUrl + "?x=90&y=60&foto=" + url;
							largeUrl = imgUrl + "?x=600&y=400&foto=" + url;
						}

						thumbnailThread = null;
						thumbnailDrawable = null;

						largeThread = null;
						largeDrawable = null;
					}
				}else if ("webcam".equals(type)) {
					MediaItem item = new MediaItem();

					name = media.optString("name", null);
					if (name == null || name.equals("") || name.equals("false"))
						name = "Webcam " + (this.webcams.size() + 1);

					item.name = name;
					item.type = AttachmentType.webcam;
					item.description = media.optString("description", "");
					item.url = media.optString("url","");

					if (!item.url.startsWith("http"))
						item.url = "http://" + item.url;

					webcams.add(item);
				}
			}
		}
	}

	/**
	 * Returns null until loadImage has finished for that position. A position outside imageUrls
	 * throws IndexOutOfBoundsException.
	 */
	public Drawable getDrawable(int position) {
		return drawables.get(position);
	}

	/**
	 * Returns the decoded image if there is one. Otherwise it starts a thread, at most one at a
	 * time, and returns null; the caller asks again after message 0. handler must not be null,
	 * because the thread calls it unconditionally.
	 */
	public Drawable loadLargeImage(final InfoClient client, final Handler handler) {
		if (largeDrawable != null) {
			return largeDrawable;
		} else {
			// While a thread is running, later calls only return null.
			if (largeThread == null) {
				largeThread = new Thread() {
					@Override
					public void run() {
						synchronized (lock) {
							// Up to nine attempts, then the no-connection image is used
							boolean success = false;
							int attempts = 0;
							// Each pass sets success to true. A pass that decodes the image
							// leaves through the plain break. A thrown exception or a file that
							// does not decode reaches the counter, so up to nine attempts are
							// made before falling back.
							MAIN: while (true) {
								// The URL is read when the thread runs, not when it is created.
								String url = largeUrl;
								// The cache file is named by the MD5 of the URL plus ".png" under
								// the storage path's "/multi/" folder. Any instance asking for the
								// same URL reuses the same file, and a file left on disk is not
								// downloaded again unless it fails to decode.
								String idString = AppUtils.md5(url);
								String name = idString;
								name += ".png";
								success = true;
								try {

									// The File uses the raw string, and the decode uses the path
									// component that Uri.parse extracts from the same string.
									String content = client.getCachePath() + "/multi/" + name;
									String imagePath = Uri.parse(content).getPath();
									File imageSD = new File(content);

									// Creates the /multi/ folder before the download writes there;
									// a folder that already exists is fine.
									imageSD.getParentFile().mkdirs();

									if (!imageSD.exists())
										client.downloadFile(url, "/multi/", name,true);

									Drawable newDrawable = null;

									newDrawable = Drawable.createFromPath(imagePath);
									if (newDrawable != null) {
										// Both the large image and the thumbnail get 50x50 bounds,
										// which apply whenever the drawable is drawn without
										// bounds of its own.
										newDrawable.setBounds(0, 0, 50, 50);
										largeDrawable = newDrawable;
										// Message 0 carries no payload; receivers call the loader
										// again to get the image.
										handler.sendEmptyMessage(0);
										break;
									}

									// A file that does not decode is removed and the attempt counts as
									// failed, so the next attempt downloads it again.
									imageSD.delete();
									success = false;
								} catch (Exception e) {
									success = false;
								}
								attempts++;
								if (success || attempts == 9)
									break MAIN;
							}

							if (!success) {
								// After nine failed passes (attempts reaches 9 with success
								// false), the no-connection resource is stored. Because it is
								// non-null, later calls return it and never retry.
								largeDrawable = client.getResources().getDrawable(R.drawable.no_connection);
								handler.sendEmptyMessage(0);
							}

							// Cleared last, once largeDrawable is set, so later calls take the
							// early return instead of starting a new thread.
							largeThread = null;
						}
					}
				};

				largeThread.start();
			}

			return null;
		}
	}

	/**
	 * Uses the same MD5 plus ".png" naming as the loaders, so it finds the file that loadImage
	 * wrote. If the file exists, it signals the handler at once and returns the file; otherwise it
	 * starts loadImage and returns null.
	 */
	public File getImageFile(final int position, InfoClient client, final Handler handler) {
		String url = imageUrls.get(position);
		String idString = AppUtils.md5(url);
		String name = idString;
		name += ".png";

		String content = client.getCachePath() + "/multi/" + name;

		File imageSD = new File(content);

		if (imageSD.exists()) {
			if (handler != null)
				handler.sendEmptyMessage(0);
			return imageSD;
		} else {
			loadImage(position, client, handler);
			return null;
		}
	}

	/**
	 * True once any image or thumbnail with a non-null URL has been read.
	 */
	public boolean hasThumbnail() {
		return thumbnailUrl != null;
	}

	/**
	 * Unlike the thumbnail and large-image loaders, this also sends message 0 when the image is
	 * already cached. position must lie within imageUrls. handler may be null, as for getImageFile.
	 */
	public Drawable loadImage(final int position, final InfoClient client, final Handler handler) {
		// position must lie within drawables, which has the same length as imageUrls.
		Drawable resultDrawable = drawables.get(position);
		if (resultDrawable != null) {
			if (handler != null)
				handler.sendEmptyMessage(0);
			return resultDrawable;
		} else {
			// Only one thread per position: a second call while that thread runs returns null
			// without starting another.
			Thread imageThread = imageThreads.get(position);

			if (imageThread == null) {
				imageThread = new Thread() {
					@Override
					public void run() {
						synchronized (lock) {
							// Up to nine attempts, then the no-connection image is used
							boolean success = false;
							int attempts = 0;
							MAIN: while (true) {
								// Reads the URL for its position when the thread runs, under the
								// lock.
								String url = imageUrls.get(position);
								String idString = AppUtils.md5(url);
								String name = idString;
								name += ".png";
								success = true;
								try {

									String content = client.getCachePath() + "/multi/" + name;
									String imagePath = Uri.parse(content).getPath();
									File imageSD = new File(content);

									imageSD.getParentFile().mkdirs();

									if (!imageSD.exists())
										client.downloadFile(url, "/multi/", name,true);

									Drawable newDrawable = null;

									newDrawable = Drawable.createFromPath(imagePath);

									if (newDrawable != null) {
										// Stored under the lock before signalling, so a caller
										// that reacts to message 0 finds the drawable.
										drawables.set(position, newDrawable);
										if (handler != null)
											handler.sendEmptyMessage(0);
										break;
									}

									imageSD.delete();
									success = false;
								} catch (Exception e) {
									success = false;
								}
								attempts++;
								if (success || attempts == 9)
									break MAIN;
							}

							if (!success) {
								// The fallback image is stored for this position only; other
								// positions load on their own.
								drawables.set(position, client.getResources().getDrawable(R.drawable.no_connection));
								if (handler != null)
									handler.sendEmptyMessage(0);
							}

							// Freeing the slot lets a later call start a new loader for this
							// position if its drawable is ever null again.
							imageThreads.set(position, null);
						}
					}
				};

				// The reference is stored before start(). If start() came first, a thread that
				// finished quickly could clear its slot and then have this line overwrite it with
				// a stale reference.
				imageThreads.set(position, imageThread);

				imageThreads.get(position).start();
			}

			return null;
		}
	}

	/**
	 * Works like loadLargeImage but reads thumbnailUrl and fills thumbnailDrawable. It needs a
	 * non-null handler and returns null until the thread finishes.
	 */
	public Drawable loadThumbnail(final InfoClient client, final Handler handler) {
		if (thumbnailDrawable != null) {
			return thumbnailDrawable;
		} else {
			if (thumbnailThread == null) {
				thumbnailThread = new Thread() {
					@Override
					public void run() {
						synchronized (lock) {
							// Up to nine attempts, then the no-connection image is used
							boolean success = false;
							int attempts = 0;
							MAIN: while (true) {
								// thumbnailUrl is read at run time; only the constructors ever
								// change it.
								String url = thumbnailUrl;
								String idString = AppUtils.md5(url);
								String name = idString;
								name += ".png";
								success = true;
								try {

									String content = client.getCachePath() + "/multi/" + name;
									String imagePath = Uri.parse(content).getPath();
									File imageSD = new File(content);

									imageSD.getParentFile().mkdirs();

									if (!imageSD.exists())
										client.downloadFile(url, "/multi/", name,true);

									Drawable newDrawable = null;

									newDrawable = Drawable.createFromPath(imagePath);
									if (newDrawable != null) {
										newDrawable.setBounds(0, 0, 50, 50);
										// The decoded thumbnail is kept for good; the
										// no-connection fallback below is also never retried.
										thumbnailDrawable = newDrawable;
										handler.sendEmptyMessage(0);
										break;
									}

									imageSD.delete();
									success = false;
								} catch (Exception e) {
									success = false;
								}
								attempts++;
								if (success || attempts == 9)
									break MAIN;
							}

							if (!success) {
								thumbnailDrawable = client.getResources().getDrawable(R.drawable.no_connection);
								handler.sendEmptyMessage(0);
							}

							// Cleared after thumbnailDrawable is set, so later calls return the
							// stored drawable.
							thumbnailThread = null;
						}
					}
				};

				thumbnailThread.start();
			}

			return null;
		}
	}

	/**
	 * Every branch that sets thumbnailUrl also sets largeUrl, so this always gives the same answer
	 * as hasThumbnail.
	 */
	public boolean hasLargeImage() {
		return largeUrl != null;
	}

}
