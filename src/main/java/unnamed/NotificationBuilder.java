/*
 * Posts a system notification once an optional image has been fetched. The constructor resolves
 * the image URL against the Geoinstore base URL and starts an ImageDownloadTask with this object
 * as its callback. onLoaded then builds the notification, with a big picture when an image arrived
 * and big text otherwise. It posts the notification tagged with the target activity's class name
 * and the intent's id extra.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

public class NotificationBuilder implements ImageLoader.BitmapCallback
{
    private InfoClient context;
    private String title;

    private String message;
    private String imageUrl;

    private Intent intent;
    private int icon;


    public NotificationBuilder(InfoClient context, final String title, final String message, final String imageUrl, final Intent intent)
    {
        this(context, title, message, imageUrl, intent, R.drawable.icono);
    }

    public NotificationBuilder(InfoClient context, final String title, final String message, final String imageUrl, final Intent intent, int icon)
    {
        this.context = context;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.intent = intent;
        this.icon = icon;

        ImageDownloadTask task = new ImageDownloadTask(resolveUrl(this.imageUrl), this, this.context);

        // From Honeycomb on, execute runs tasks one after another, so the thread pool executor
        // lets several image downloads run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            task.executeOnExecutor(ImageDownloadTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            task.execute();
        }

    }

    /**
     * A path without a scheme is appended to the geoinstore_url string, so "img/a.png" becomes
     * that base followed by "img/a.png". A full URL such as one starting with https is returned
     * unchanged.
     */
    public String resolveUrl(String path)
    {
        Uri url = Uri.parse(path);
        if (!url.isAbsolute())
        {
            return this.context.getString(R.string.geoinstore_url) + path;
        }

        return path;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onLoaded(Bitmap image)
    {

        // Every notification uses request code 100, so two intents for the same activity resolve
        // to one PendingIntent, and FLAG_UPDATE_CURRENT gives it the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 100, this.intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = null;

        // The large icon is always the app icon, whatever small icon was passed in.
        BitmapDrawable dr = (BitmapDrawable)ContextCompat.getDrawable(this.context, R.drawable.icono);
        if (dr != null)
            largeIcon = dr.getBitmap();

        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);


        // From Android 8 a notification is only shown in a channel.
        Notification.Builder notificationBuilder = new Notification.Builder(this.context);
        // createNotificationChannel is repeated on each post, and an existing channel with the
        // same id is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager.createNotificationChannel(new NotificationChannel("geoinstore", this.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            notificationBuilder = new Notification.Builder(this.context, "geoinstore");
        }

        notificationBuilder
            .setContentIntent(pendingIntent)
            .setContentTitle(this.title)
            .setContentText(this.message)
            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        if (image != null)
            notificationBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(image).setSummaryText(this.message));
        else
            notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(this.message));

        notificationBuilder.setSmallIcon(this.icon);

        if (largeIcon != null)
            notificationBuilder.setLargeIcon(largeIcon);


        Notification notification;

        notification = notificationBuilder.build();

        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The "id" extra is the notification id, defaulting to 0; a second notification with the
        // same id for the same screen replaces the first.
        int id = intent.getIntExtra("id", 0);

        notificationManager.notify(intent.getComponent().getClassName(), id, notification);
    }
}
