/*
 * Statistics and profile history are checked separately, and each store with new data is sent
 * through the shared GeoinstoreRestClient with its own SyncCallback. A store is marked synced only
 * from that callback, so data that was not accepted stays for the next run.
 */
package com.talritro.geoinstore.services;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseIntentService;
import unnamed.GeoinstoreCallback;
import unnamed.GeoinstoreRestClient;
import unnamed.GeoinstoreStatistics;
import unnamed.ProfileHistoryManager;

/**
 * Started every thirty minutes by ServiceManager: sends the statistics and the profile events
 * recorded since the last sync (sync_stats, sync_profile) and marks each store synced once the
 * server has taken it.
 */
public class ServerSyncService extends BaseIntentService
{
    public ServerSyncService()
    {
        super("ServerSyncService");
    }

    @Override
    protected AsyncTask<Void, Void, Void> createTask()
    {
        return new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                GeoinstoreRestClient client = GeoinstoreRestClient.getInstance(getApplicationContext());
                final GeoinstoreStatistics stats = new GeoinstoreStatistics(getApplicationContext());
                if (stats.hasNewData())
                    client.sendSyncStats(stats.buildFullPayload(), new SyncCallback(stats));

                final ProfileHistoryManager profile = new ProfileHistoryManager(getApplicationContext());
                // Profile sync sends only the current timestamp, not a built payload.
                if (profile.hasNewData())
                    client.sendSyncProfile(profile.currentTimestamp(), new SyncCallback(profile));
                // Called once both sends are issued; the callbacks keep their own references to
                // the stores.
                stopSelf();
            }
        };
    }

    /**
     * Exactly one of the two fields is set, by whichever constructor is used, and onSuccess marks
     * that store.
     */
    private static class SyncCallback implements GeoinstoreCallback
    {
        private GeoinstoreStatistics stats;
        private ProfileHistoryManager profile;

        SyncCallback(GeoinstoreStatistics stats)
        {
            this.stats = stats;
        }

        SyncCallback(ProfileHistoryManager profile)
        {
            this.profile = profile;
        }

        @Override
        public void onFailure(Throwable error, String responseText)
        {
            // Nothing is marked, so the same data is sent again on the next run.
            Log.d("ServerSyncService", "Sync failed, kept for the next run.");
        }

        @Override
        public void onSuccess(JSONObject data, String method) throws JSONException
        {
            Log.d("ServerSyncService", "Sync " + method + ": " + data.toString());
            // A reply carrying an error key counts as failed: the data stays unmarked, as in
            // onFailure.
            if (data.has("error"))
                return;
            if (stats != null)
                stats.markSynced();
            else
                profile.markSynced();
        }
    }
}
