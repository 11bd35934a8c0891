/*
 * Forwards every argument to NotificationBuilder, so constructing one starts the image download
 * that then posts a notification.
 */
package unnamed;

import android.content.Intent;

import com.talritro.gtviewer.InfoClient;

public class SimpleNotification extends NotificationBuilder
{
    public SimpleNotification(InfoClient context, String title, String message, String imageUrl, Intent intent, int icon)
    {
        super(context, title, message, imageUrl, intent, icon);
    }
}
