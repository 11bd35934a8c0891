/*
 * Base for intent services whose work runs in an AsyncTask that the subclass supplies through
 * createTask. Each start request, through onStart or onStartCommand, goes to handleIntent on the
 * calling thread. handleIntent takes one partial wake lock that lasts for the service's lifetime.
 * It stops the service when background data is disabled and otherwise executes a fresh task. The
 * lock is released in onDestroy.
 */
package unnamed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

public abstract class BaseIntentService extends IntentService
{

    public BaseIntentService(String name)
    {
        super(name);
    }

    protected abstract AsyncTask<Void, Void, Void> createTask();

    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        wakeLock.release();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        handleIntent(intent);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleIntent(intent);
        return 0;
    }

    private void handleIntent(final Intent intent)
    {
        PowerManager manager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        if (this.wakeLock == null)
        {
            this.wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseService");
        }

        // Wake locks count references by default, so this isHeld check keeps the count at one
        // across repeated starts, and the single release in onDestroy frees the lock.
        if (!this.wakeLock.isHeld())
        {
            this.wakeLock.acquire();
        }

        final ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!connectivity.getBackgroundDataSetting())
        {
            this.stopSelf();
            return;
        }

        createTask().execute();
    }
}
