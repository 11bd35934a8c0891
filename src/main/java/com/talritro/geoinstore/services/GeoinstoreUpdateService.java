/*
 * Runs its check in onPostExecute, on the main thread, after an empty background step. When both
 * notification flags of the InfoClient are on, a new GeoinstoreFenceService gets either the last
 * known location or a config request; otherwise the service only logs. The service stops itself in
 * both cases.
 */
package com.talritro.geoinstore.services;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.talritro.gtviewer.InfoClient;

import unnamed.AppUtils;
import unnamed.BaseIntentService;
import unnamed.GeoinstoreFenceService;

/**
 * Started every two minutes by ServiceManager: while notifications are on, asks Geoinstore for the
 * campaigns of the last known location, or for the general status when none is known.
 */
public class GeoinstoreUpdateService extends BaseIntentService
{
    public GeoinstoreUpdateService()
    {
        super("GeoinstoreUpdateService");
    }

    @Override
    protected AsyncTask<Void, Void, Void> createTask()
    {
        return new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // No background work is done; returning at once lets onPostExecute run right away.
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                InfoClient app = (InfoClient) getApplication();
                if (app.areNotificationsOn() && app.isNotificationsPreferenceOn())
                {
                    GeoinstoreFenceService fence = new GeoinstoreFenceService(app);
                    Location location = AppUtils.getLocation(app);
                    // getLocation also returns null without location permission, so that case asks
                    // for config too.
                    if (location != null)
                        fence.onLocation(location);
                    else
                        fence.requestConfig();
                }
                else
                {
                    Log.d("GeoinstoreUpdateService", "Notifications are off, nothing asked.");
                }
                stopSelf();
            }
        };
    }
}
