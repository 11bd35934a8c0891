/*
 * Robolectric tests that drive the InfoClient application against the stub server. They cover a
 * first load from the network, a restart with no network that loads from the database, refreshing
 * points that are out of date, and a failed refresh that keeps the stored data and date. They also
 * cover a forced language that survives a restart, the one-time upload of user actions and
 * comments, paid-only access, and map download state. Most tests start with the load helper, which
 * logs in, runs the initial load and then waits for the app's queued work. The waitFor helper
 * pumps the main looper while it polls.
 */
package com.talritro.gtviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.AppUtils;
import unnamed.UserComment;
import unnamed.Comment;
import unnamed.UserAction;
import unnamed.MapInfo;
import unnamed.Route;
import unnamed.TourDatabase;

@RunWith(RobolectricTestRunner.class)
public class InfoClientTest {
    /**
     * The Robolectric application cast to InfoClient, so the test manifest must declare InfoClient
     * as its application class or setUp throws ClassCastException.
     */
    private InfoClient app;

    @Before
    public void setUp() {
        // Called before every test, because other tests stop and restart the stub server.
        StubServer.ensureStarted();
        app = (InfoClient) RuntimeEnvironment.getApplication();
    }

    /**
     * Polls at most 400 times, idling the main looper and then sleeping 50 ms, so it waits about
     * 20 seconds at most. Idling the looper runs callbacks posted to the main thread, which a
     * paused Robolectric looper would otherwise hold back. The last assertTrue fails the test if
     * the condition never became true.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Login, then the whole chain: load, save, route nodes; returns once queued actions ran. */
    private void load() throws Exception {
        // The test requires arg1 of the first message returned by loginReadonly to be 2 before it
        // starts loading.
        assertEquals(2, app.loginReadonly()[0].arg1);
        // One-element arrays let the anonymous listener and the lambdas set a flag, because
        // captured locals must be effectively final.
        boolean[] finished = {false};
        app.loadInitialData(new InfoClient.NoOpLoadListener() {
            @Override
            public void onFinished() {
                finished[0] = true;
            }
        });
        waitFor(() -> finished[0]);
        boolean[] ready = {false};
        // Registered only after onFinished, so the flag shows that actions queued for the ready
        // state have run.
        app.runWhenReady(() -> ready[0] = true);
        waitFor(() -> ready[0]);
        // Waits for updateTask to clear so later assertions do not race with a background update.
        waitFor(() -> app.updateTask == null);
    }

    @Test
    public void loadFillsPointsRoutesAndNodesAndStoresThem() throws Exception {
        load();
        assertFalse(app.getPoints().isEmpty());
        assertFalse(app.getRoutes().isEmpty());
        // Every loaded route must have a route line under the same id.
        assertEquals(app.getRoutes().keySet(), app.getRouteLines().keySet());
        int routeId = app.getRoutes().keySet().iterator().next();
        assertNotNull(app.getRouteEncodedPaths().get(routeId));
        TourDatabase db = app.getDatabase();
        db.open();
        assertTrue(db.hasPoints() && db.hasRoutes() && db.hasRouteNodes());
        assertFalse(db.loadRouteHeights(routeId).isEmpty());
    }

    @Test
    public void withoutNetworkTheStartComesFromTheDatabase() throws Exception {
        load();
        int points = app.getPoints().size();
        // Session and in-memory maps are cleared and the active network is removed. This forces
        // the second load to rebuild everything from the database, which the offlineMode check
        // confirms.
        app.resetSession();
        app.clearMaps();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        load();
        assertTrue(app.offlineMode);
        assertEquals(points, app.getPoints().size());
        assertEquals(app.getRoutes().keySet(), app.getRouteLines().keySet());
        Route route = app.getRoutes().values().iterator().next();
        assertNotNull(route.getEncodedPath());
        assertFalse(app.getRouteHeights(route.getId()).isEmpty());
    }

    @Test
    public void pointsUpdatedOnTheServerReplaceTheStoredOnes() throws Exception {
        load();
        int points = app.getPoints().size();
        TourDatabase db = app.getDatabase();
        db.open();
        // Only one point is left in the database and the points date is set far in the past. The
        // following load therefore has to bring every point back, and the stored count must match
        // the first load.
        db.deletePoints();
        db.savePoint(app.getPoints().values().iterator().next());
        app.getSharedPreferences("INFO_CLIENT_PREFERENCES", 0).edit().putString("LAST_UPDATE_POINTS", "2000-01-01 00:00:00").commit();
        app.resetSession();
        load();
        db.open();
        assertEquals(points, db.loadPoints(app).size());
    }

    @Test
    public void aLoadThatFailsKeepsTheStoredPointsRoutesAndDate() throws Exception {
        load();
        SharedPreferences pref = app.getSharedPreferences("INFO_CLIENT_PREFERENCES", 0);
        pref.edit().putString("LAST_UPDATE_POINTS", "2000-01-01 00:00:00").putString("LAST_UPDATE_ROUTES", "2000-01-01 00:00:00").commit();
        app.resetSession();
        app.clearMaps();
        assertEquals(2, app.loginReadonly()[0].arg1);
        // the server then answers the points and routes requests with an error
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("developer_api_selected", "127.0.0.1:8765/gt.down/").commit();
        app.loadInitialData(new InfoClient.NoOpLoadListener());
        boolean[] ready = {false};
        app.runWhenReady(() -> ready[0] = true);
        // The listener ignores onFinished here, so the test waits for the ready callback and for
        // the update task to end.
        waitFor(() -> ready[0] && app.updateTask == null);
        TourDatabase db = app.getDatabase();
        db.open();
        assertTrue(db.hasPoints() && db.hasRoutes());
        // The old date must be left in place so that a later load asks for the same range again.
        assertEquals("2000-01-01 00:00:00", pref.getString("LAST_UPDATE_POINTS", null));
    }

    @Test
    public void forcedLanguageOutlivesARestart() throws Exception {
        // The forced language is stored first, then the default locale is set to US. After that,
        // only the stored setting can make the recreated app Spanish.
        app.setLanguage("es_ES");
        Locale.setDefault(Locale.US);
        try {
            // Calling onCreate again stands in for an app restart.
            app.onCreate();
            assertEquals("es_ES", app.getLanguage());
            assertEquals(new Locale("es", "ES"), app.getCurrentLocale());
            assertEquals(2, app.loginReadonly()[0].arg1);
            assertTrue(app.getAboutText().startsWith("Guía"));
        } finally {
            // Resets the default locale even if an assertion fails, so later tests start from the
            // same locale.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void userActionsAndCommentsReachTheServerOnce() throws Exception {
        load();
        // The nanoTime suffix makes the account unique, so actions stored by earlier runs are not
        // counted in the export.
        String account = "walker" + System.nanoTime() + "@gmail.com";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppUtils.defaultAccountKey, account).commit();
        int pointId = app.getPoints().keySet().iterator().next();
        int punts = AppUtils.MapFeature.punts.ordinal();
        app.saveComment(new UserComment(pointId, punts, null, 4.0, "Molt bonic", new Date()));
        // The test expects false from uploadUserComments, and still expects the comment to appear
        // in the element's comments fetched from the server.
        assertFalse(app.uploadUserComments());
        boolean found = false;
        for (Comment c : app.fetchElementComments(pointId, punts)) {
            found |= "Molt bonic".equals(c.text);
        }
        assertTrue(found);

        app.saveUserAction(new UserAction(pointId, punts, null, AppUtils.ItemInteraction.favorite_item.ordinal(), 1f, new Date()));
        // The test waits, holding dbLock, until exactly one action is exported for the account,
        // because the save is not complete when saveUserAction returns.
        waitFor(() -> {
            synchronized (app.dbLock) {
                return app.getDatabase().exportUserActions(account).length() == 1;
            }
        });
        // The first upload returns true and the second returns false, so the same action is not
        // sent twice.
        assertTrue(app.uploadUserActions());
        assertFalse(app.uploadUserActions());
        // The favourite flag is cleared locally, so only the profile fetched from the server can
        // set it back to true.
        app.getPoints().get(pointId).favorite = false;
        app.fetchUserProfile();
        assertTrue(app.getPoints().get(pointId).favorite);
    }

    @Test
    public void restrictedFeatureOpensOnlyWhenTheServerSaysPaid() throws Exception {
        // The account is set before loading, so the subscription check runs for this user.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppUtils.defaultAccountKey, "reader@gmail.com").commit();
        load();
        assertFalse(app.isSubscriptor());
        assertFalse(app.hasAccess(AppUtils.StartupAction.pdfs));
        // The stub server reports the user as paid only inside the try block. The finally block
        // turns it back off for other tests.
        StubServer.setPaid(true);
        try {
            app.performLoginRestriction();
            assertTrue(app.hasAccess(AppUtils.StartupAction.pdfs));
        } finally {
            StubServer.setPaid(false);
        }
    }

    @Test
    public void unpaidSubscriptionMapIsListedAndItsFolderTellsDownloadedAndUpToDate() throws Exception {
        // A Google account is added to the shadow AccountManager before loading.
        shadowOf(AccountManager.get(app)).addAccount(new Account("walker@gmail.com", "com.google"));
        load();
        MapInfo map = new MapInfo();
        // Only the token is set here. findMapByToken returns the listed map with its URLs, size
        // and date.
        map.token = "mnt-0001";
        map = app.findMapByToken(map);
        assertFalse(map.purchased || map.subscribed || map.downloaded || app.isMapDownloaded(map));
        // After a forced download, the zip in the cache must be exactly the size the map listing
        // gives.
        app.downloadFile(map.zipUrl, "/maps/", map.token + ".zip", true);
        assertEquals(map.zipSize, new File(app.getCachePath() + "/maps/" + map.token + ".zip").length());
        // a forced download that fails keeps the copy there is
        app.downloadFile(map.zipUrl.replace(".zip", "-gone.zip"), "/maps/", map.token + ".zip", true);
        assertEquals(map.zipSize, new File(app.getCachePath() + "/maps/" + map.token + ".zip").length());
        File params = new File(app.getMapFolder(map) + "params.txt");
        params.getParentFile().mkdirs();
        // A params.txt saying the map is downloaded, with the same updated date as the listing, is
        // what makes the map count as downloaded and up to date.
        Files.write(params.toPath(), ("{\"downloaded\":true,\"updated\":\"" + map.updated + "\"}").getBytes());
        assertTrue(app.isMapDownloaded(map) && app.isMapUpToDate(map));
        // A later server date must make the stored copy out of date.
        map.updated = "2099-01-01 00:00:00";
        assertFalse(app.isMapUpToDate(map));
    }
}
