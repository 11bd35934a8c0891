/*
 * Static helper that returns an accessibility service's description, loaded through the given
 * package manager; its annotations restrict the class to API 16 (Jelly Bean) and above.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class AccessibilityHelper {

    public static String getServiceDescription(AccessibilityServiceInfo info, PackageManager pm) {
        return info.loadDescription(pm);
    }
}
