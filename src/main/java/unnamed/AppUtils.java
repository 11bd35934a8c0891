/*
 * Static helpers used across the app: date formatting and parsing with three fixed patterns,
 * location lookup with a settable fallback, row colors and bitmaps, hashing, stream reading,
 * embedded timeline HTML and link routing. openLink sends links that carry the app's host marker
 * to the GCViewInfo detail screen when it can pull out a known section and a positive id, and to
 * WebViewer otherwise. It sends all other links to the system viewer. The date helpers share
 * static SimpleDateFormat instances declared further down, which use the default locale and time
 * zone. getLocation can only return a non-null fallback after setFallbackLocation has stored one.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Patterns;

import com.talritro.Diba.R;
import com.talritro.gtviewer.GCViewInfo;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.WebViewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {

    /**
     * Only account names containing this text pass the filter in getEmailAccounts.
     */
    public static String emailDomain = "@gmail.com";
    public static String viewPreferencesAction = "VIEW_PREFERENCES";
    public static String picFolder = "pic/";
    public static int minSize = 8;
    public static int maxSize = 15;
    public static int defaultLimit = 20;
    public static String defaultAccountKey = "default_account";
    public static String userFormKey = "user_form";
    public static String notificationsActiveKey = "notifications_active";
    public static boolean sessionFlag = false;
    public static boolean loadingFlag = false;
    public static boolean syncFlag = false;
    /**
     * getLocation returns this when neither GPS nor network has a last known fix; it stays null
     * until setFallbackLocation stores one.
     */
    private static Location fallbackLocation = null;

    /**
     * A null date yields an empty string, as in formatDateTime, whereas formatDate yields null.
     */
    public static String formatWithMillis(Date date) {
        return date != null
                ? dateTimeMillisFormat.format(date)
                : "";
    }

    public static String formatDateTime(Date date) {
        return date != null
                ? dateTimeFormat.format(date)
                : "";
    }

    public static void setFallbackLocation(Location location) {
        fallbackLocation = location;
    }

    /**
     * Parses the two-digit day/month/year pattern; null input or any exception gives null, and the
     * error is swallowed silently.
     */
    public static Date parseDate(String str) {
        Date date = null;
        if (str != null) {
            try {
                date = dateFormat.parse(str);
            } catch (Exception e) {
            }
        }
        return date;
    }

    /**
     * Parses the date-and-seconds pattern; a parse failure prints a stack trace and gives null, as
     * null input does.
     */
    public static Date parseDateTime(String str) {
        Date date = null;
        if (str != null) {
            try {
                date = dateTimeFormat.parse(str);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Writes two-digit day, month and year separated by slashes, the format that CommentAdapter
     * shows.
     */
    public static String formatDate(Date date) {
        return date != null ? dateFormat.format(date) : null;
    }

    /**
     * Needs fine or coarse permission. Without either, it returns null,
     * not the fallback. GPS is tried first, then network, then the stored fallback, which may
     * itself be null.
     */
    public static Location getLocation(InfoClient infoClient) {
        if (ActivityCompat.checkSelfPermission(infoClient, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(infoClient, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) infoClient.getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation("gps");
            if (location == null) {
                location = locationManager.getLastKnownLocation("network");
            }
            if (location == null) {
                return fallbackLocation;
            }
            return location;
        }
        return null;
    }

    public static final SimpleDateFormat dateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

    public enum MapFeature {
        none,
        punts,
        rutas,
        areas,
        warnings,
        networks,
        virtual_tours,
        campaigns;

        private MapFeature() {
        }
    }

    public enum ItemInteraction {
        none,
        recommended_item,
        clicked_item,
        favorite_item,
        rated_item,
        received_discount_item;

        private ItemInteraction() {
        }
    }

    public enum SortMode {
        distance,
        profile,
        popularity,
        alphabetical;

        private SortMode() {
        }
    }

    public enum StartupAction {
        init_filter,
        discounts,
        pdfs,
        free_subscription_maps_online_preview;

        private StartupAction() {
        }
    }
	
	private static float defaultIconSize = 8;
	
	/**
	 * Truncates each time to whole minutes since the epoch before subtracting, so times at 125 s
	 * and 59 s give 2 - 0 = 2 though only 66 s apart. Positive when a is later than b.
	 */
	public static int minutesBetween(Date a, Date b) {
		return (int) ((a.getTime()/60000)-(b.getTime()/60000));
	}

	// Copies the initial filter extras from the calling activity's intent
	public static Intent buildDetailIntent(Intent intent, int id, InfoClient.SectionType type, Activity activity) {				
		// Fills and returns the very intent passed in, so the caller's intent object is changed
		// too.
		intent.setClass(activity, GCViewInfo.class);
		intent.putExtra("id", id);
		intent.putExtra("type", type.name());
		String filterTitle = activity.getIntent().getStringExtra("EXTRA_INIT_FILTER_TITLE");
		if( filterTitle != null ) {
			Log.d("Utils", "Filter title: "+filterTitle);
			intent.putExtra("EXTRA_INIT_FILTER_TITLE", filterTitle);
		}
		String filterUrl = activity.getIntent().getStringExtra("EXTRA_INIT_FILTER_IMG_URL");
		if( filterUrl != null ) {
			intent.putExtra("EXTRA_INIT_FILTER_IMG_URL", filterUrl);
		}
		return intent;
	}
	
	/**
	 * A null drawable gives null and a BitmapDrawable hands back its own bitmap; any other
	 * drawable is drawn once into a new ARGB bitmap of its intrinsic size.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
	    Bitmap bitmap = null;

	    if (drawable == null) {
	        bitmap = null;
	    }
	    else if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	        if(bitmapDrawable.getBitmap() != null) {
	            bitmap = bitmapDrawable.getBitmap();
	        }
	    }
	    else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        
	        Canvas canvas = new Canvas(bitmap);
	        // Bounds must cover the canvas because draw paints only within the drawable's bounds.
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);	        
	    }
	    return bitmap;
	}
	
	/**
	 * Pressed and focused share one background resource; every other state shows a top-to-bottom
	 * gradient from the given color to a darker shade of it.
	 */
	public static StateListDrawable createPressedSelector(String colorHex, Context context) {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.row_list_pressed_bg));
		sld.addState(new int[]{android.R.attr.state_focused}, context.getResources().getDrawable(R.drawable.row_list_pressed_bg));
		
		// For a six-digit hex such as 336699, 0x336699 - 0x1000000 wraps to 0xFF336699, the same
		// color fully opaque.
		int baseColor = Integer.parseInt(colorHex,16)-0x1000000;
		
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), hsv);
		// Lowering brightness to 70% gives the gradient's darker end while hue and saturation stay
		// the same.
		hsv[2] *= 0.7f; // value component
		int endColor = Color.HSVToColor(hsv);
		
		GradientDrawable gradientDrawable= new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { baseColor, endColor });
	    // The empty state set matches every state, so it must be added after the pressed and
	    // focused entries, which are checked first.
	    sld.addState(new int[]{}, gradientDrawable );
		
		return sld;		
	}
	
	public static Location createLocation(double latitude, double longitude, double altitude)
	{
		Location l = new Location("");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAltitude(altitude);
		return l;
	}
	
	/**
	 * Splits into hours and remaining minutes: 135 gives "2 h 15 min", 60 gives "1 h", 45 gives
	 * "45 min", and 0 or any negative gives an empty string.
	 */
	public static String formatMinutes(int minutes)
	{
		String text = "";
		if(minutes>=60)
			text += (minutes/60)+" h ";
		if((minutes%60)>0)
			text += (minutes%60)+" min ";
		return text.trim();
	}
	
	/**
	 * Converts the straight-line distance from metres to kilometres with two decimals and
	 * default-locale separators; 12500 m becomes "12.50" in an English locale.
	 */
	public static String formatDistance(Location point1, Location point2) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
         
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###,##0.00", symbols);
        float distance = point1.distanceTo(point2)/1000;
         
        return decimalFormat.format(distance);
    }
	
	/**
	 * Reads one character at a time until end of stream and leaves the reader open for the caller.
	 */
	public static String readAll(BufferedReader rd) throws IOException {
	    StringBuffer sb = new StringBuffer();
	    int cp;
	    while ((cp = rd.read()) != -1) {
	    	sb.append((char) cp);
	    }
	    return sb.toString();
	}
	
	/**
	 * Decodes as UTF-8; closing the buffered reader after a successful read also closes the
	 * underlying stream.
	 */
	public static String readStream(InputStream is) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));		      	
	    
	    String jsonText = readAll(rd);
	    rd.close();
		return jsonText;
	}
	
	/**
	 * Puts the delimiter only between elements: "a", "b", "c" with ", " give "a, b, c", and an
	 * empty iterable gives "".
	 */
	public static String join(Iterable<? extends CharSequence> elements, String delimiter) {
	    Iterator<? extends CharSequence> it = elements.iterator();
	    if(!it.hasNext()) {
	        return "";
	    }
	    StringBuilder toReturn = new StringBuilder(it.next());
	    while(it.hasNext()) {
	        toReturn.append(delimiter).append(it.next());
	    }
	    return toReturn.toString();
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the input's bytes in the default charset, or
	 * an empty string if MD5 is unavailable.
	 */
	final static public String md5(final String input) {
        String md5 = null;
        
        try {
	        //Create MessageDigest object for MD5
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        
	        //Update input string in message digest
	        digest.update(input.getBytes());

	        //Converts message digest value in base 16 (hex) 
	        byte[] bytes = digest.digest();

	        StringBuffer hex = new StringBuffer();

	        //Add number-string to hex
	        //And convert number to hex-string
	        for ( int i = 0; i < bytes.length; i++) {
	            String h = Integer.toHexString(bytes[i] & 0xFF);
	            // toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to "0a" to
	            // keep two digits per byte.
	            while (h.length() < 2) {
	                h = "0" + h;
	            }
	            hex.append(h);
	        }

	        //Convert message digest value in base 16 (hex) 
	        md5 = hex.toString();
        } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			md5 = "";
        }

        return md5;
   }
	
	/**
	 * Encodes key and text as US-ASCII and returns the HMAC-SHA256 as lowercase hex; on an
	 * exception it logs and returns the hex built so far, which is empty when the failure comes
	 * before the loop.
	 */
	public static String hmacSha256(String key, String text) {
		String hash = "";
	    try
	    {
	        final Charset asciiCs = Charset.forName("US-ASCII");
	        final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
	        final SecretKeySpec secret_key = 
	        	new javax.crypto.spec.SecretKeySpec(asciiCs.encode(key).array(), "HmacSHA256");
	        sha256_HMAC.init(secret_key);
	        
	        byte[] hashRaw = sha256_HMAC.doFinal(asciiCs.encode(text).array());
	        
	        for( byte b : hashRaw ) {
	        	// Adding 0x100 forces three hex digits so substring(1) keeps exactly two: byte
	        	// 0x0A gives 0x10A, "10a", then "0a".
	        	hash += Integer.toString( ( b & 0xff ) + 0x100, 16).substring( 1 );
	        }          
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    return hash;
	}
	
	/**
	 * Wraps a timeline anchor and the widget loader script in a UTF-8 page; the screen name
	 * appears as given in the link text but without "@" in the data-screen-name attribute.
	 */
	public static String buildScreenNameTimelineHtml( String screenname, String widgetId, Context context ) {
				
		String html = "<a class=\"twitter-timeline\" " +
				"href=\"https://twitter.com/ExampleAccount\" " +
				"data-widget-id=\""+widgetId+"\" " +
				"data-screen-name=\""+screenname.replace("@", "")+"\">Tweets "+screenname+" "+
				context.getString(R.string.wait)+"</a>"+
				"<script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0],p=/^http:/.test(d.location)?'http':'https';"+
				"if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=p+\"://platform.twitter.com/widgets.js\";"+
				"fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script>"
				;
		
		return "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></head><body>"
				+ html
				+ "</body></html>";
	}
	
	
	/**
	 * Builds the same page shape as buildScreenNameTimelineHtml, but the anchor carries only the
	 * widget id, and the search text appears only in the visible link text, quoted after the
	 * "about" string resource.
	 */
	public static String buildSearchTimelineHtml( String search, String widgetId, Context context ) {
		
		String html = "<a class=\"twitter-timeline\"  "+
				"data-widget-id=\""+widgetId+"\">Tweets "+context.getString(R.string.about)+": \""+search+"\" "+context.getString(R.string.wait)+"</a>"+
				"<script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0],p=/^http:/.test(d.location)?'http':'https';"+
				"if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=p+\"://platform.twitter.com/widgets.js\";"+
				"fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script>"
				;

		return "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></head><body>"
				+ html
				+ "</body></html>";
	}
	
	public static Date addMinutes(Date date, int minutes)
	{
		// Multiplying by 60000L makes the product a long, so large minute counts cannot overflow
		// int arithmetic; negative minutes move the date back.
		return new Date(date.getTime()+minutes*60000L);
	}
	
	public static void openLink(Activity activity, String href, boolean forceExternal)
	{
		Log.d("obreLink", href);
		// indexOf > 0 treats a marker at position 0 as absent, and the section markers below use
		// the same test.
		if(href.indexOf("app-host.example") > 0) {
			InfoClient infoClient = ((InfoClient)activity.getApplication());

			String section = null;
			int numstart = 0;
			int numend = 0;
			int id = 0;
			// "type_ref=<section>", ended by '&' or the end of the link, takes its id from "id=".
			// Otherwise punts=, rutas= and warnings= are tried in that order.
			int ref = href.indexOf("type_ref=");
			if(ref>0)
			{
				// For "...type_ref=rutas&id=42" the section is "rutas", and the id starts after
				// the first "id=" anywhere in the link.
				int slash = href.indexOf('&', ref + "type_ref=".length());
				if(slash<0)
					slash = href.length();
				section = href.substring(ref+"type_ref=".length(), slash);
				numstart = href.indexOf("id=")+"id=".length();
			}

			else
			{
				int pts = href.indexOf("punts=");
				if(pts>0)
				{
					numstart = pts+"punts=".length();
					section = "punts";
				}
				else
				{
					int rts = href.indexOf("rutas=");
					if(rts>0)
					{
						numstart = rts+"rutas=".length();
						section = "rutas";		
					}
					else
					{
						int wrns = href.indexOf("warnings=");
						if(wrns>0)
						{
							numstart = wrns+"warnings=".length();
							section = "warnings";
						}	
					}				
				}
			}

			// With no recognised section, the link opens unchanged in WebViewer.
			if( section == null ) {
				Log.e("obreLink", "type == null");
				WebViewer.openUrl(activity, href);
			}
			else {
				
				numend = numstart;
				try
				{
					// Collects the run of digits right after the marker; if there are none, the
					// substring is empty and parseInt throws, so the catch below sends the link to
					// WebViewer.
					while(numend<href.length() && href.charAt(numend)>='0' && href.charAt(numend)<='9')
						numend++;
					// Only points and routes are looked up in the client's maps; any other
					// section's id only has to be positive.
					id = Integer.parseInt(href.substring(numstart, numend));

					// Unknown ids are shown in the web viewer instead of the detail screen
					if(id<=0 || (section.equals("punts") && infoClient.getPoints().get(id) == null)
							|| (section.equals("rutas") && infoClient.getRouteLines().get(id) == null)) {
						WebViewer.openUrl(activity, href);
						return;
					}
				}
				catch(Exception e)
				{			
					Log.e("obreLinkError", "numstart: "+numstart+", numend: "+numend);
					WebViewer.openUrl(activity, href);
					return;
				}
				Intent intent = new Intent(activity, GCViewInfo.class);
				intent.putExtra("id", id);
				intent.putExtra("type", section);
				activity.startActivity(intent);	
			}
		}
		else {
			// Any link without the host marker goes to whatever app handles a VIEW intent for its
			// URI.
			Intent i = new Intent("android.intent.action.VIEW", Uri.parse(href));
			activity.startActivity(i);
		}
	}
	
	public static boolean isExternalStorageMounted()
	{
		return Environment.getExternalStorageState().equals(
		        Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		return isConnected;
	}
	
	/**
	 * Accepts "#RRGGBB" or "RRGGBB" and returns the opaque ARGB int: "#FF0000" gives 0xFF0000 -
	 * 0x1000000 = 0xFFFF0000.
	 */
	public static int parseColor(String c)
	{
		return Integer.parseInt(c.replaceAll("#", ""), 16)-0x1000000;
	}
	
	/**
	 * Returns an empty list when the device has no accounts or none match.
	 */
	public static List<String> getEmailAccounts(Context context) {
		List<String> accountList = new ArrayList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
		Account[] accounts = AccountManager.get(context).getAccounts();                
		for (Account account : accounts) {
		   // Keeps only account names that are email addresses containing
		   // AppUtils.emailDomain, each listed once.
		   if (emailPattern.matcher(account.name).matches() && (account.name.contains(AppUtils.emailDomain)) ) {                                
		   	if( !accountList.contains(account.name)) accountList.add(account.name);
		   }          
		}    
		return accountList;
	}
}
