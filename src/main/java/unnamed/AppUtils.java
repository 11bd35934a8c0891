package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.talritro.gtviewer.InfoClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {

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
    private static Location fallbackLocation = null;

    /**
     * Null dates become an empty string here, whereas formatDate returns null.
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
     * Any failure, not only ParseException, yields null silently.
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
     * Only ParseException is caught. It is logged and null is returned.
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

    public static String formatDate(Date date) {
        return date != null ? dateFormat.format(date) : null;
    }

    /**
     * Needs fine or coarse permission (0 is PERMISSION_GRANTED). Without either, it returns null,
     * not the fallback. GPS is tried first, then network, then the stored fallback, which may
     * itself be null.
     */
    public static Location getLocation(InfoClient infoClient) {
        if (ActivityCompat.checkSelfPermission(infoClient, "android.permission.ACCESS_FINE_LOCATION") == 0 || ActivityCompat.checkSelfPermission(infoClient, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            LocationManager locationManager = (LocationManager) infoClient.getSystemService(Context.LOCATION_SERVICE);
            android.location.Location location = locationManager.getLastKnownLocation("gps");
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

    /**
     * These patterns use the device's default locale and time zone.
     */
    public static final SimpleDateFormat dateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Two-digit year: "05/03/24" parses as 5 March. The century is chosen within 80 years before
     * and 20 years after the current date.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

    /**
     * Constant names are lowercase, so name() and valueOf() use exactly these spellings.
     */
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
}
