/*
 * Robolectric tests that fetch route, node and point data from the stub server's API, parse them
 * with the app's readers and save them in `TourDatabase`. They check that the data read back
 * matches, and that user actions such as favourites are kept per user. Each test opens a new
 * database over the app in `setUp`, and `post` sends the form that each API call needs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.talritro.gtviewer.InfoClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

/** The app's data as the main API sends it, kept in and read back from the local database. */
@RunWith(RobolectricTestRunner.class)
public class TourDatabaseTest {
    private InfoClient app;
    private TourDatabase db;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = (InfoClient) RuntimeEnvironment.getApplication();
        // `open` returns the database itself, so the opened instance is stored directly.
        db = new TourDatabase(app).open();
    }

    /**
     * `setDoOutput` makes the request a POST. The form body holds the app token and the language.
     * Closing the output stream first finishes the body before the response stream is fetched and
     * handed to the caller.
     */
    private InputStream post(String endpoint) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/gt.api.v1/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("app_token=gt-stub-app-token-4f2a&language=ca".getBytes("UTF-8"));
        }
        return c.getInputStream();
    }

    @Test
    public void routesAndTheirNodesSurviveTheDatabase() throws Exception {
        // The parse result maps `"elements"` to route `Bundle`s and `"difficulties"` to the
        // difficulty categories. The reader must report no errors.
        RouteJsonReader reader = new RouteJsonReader(post("routes"), app);
        HashMap<?, ?> parsed = reader.parse();
        assertTrue(reader.getErrors().isEmpty());
        HashMap<Integer, Route> routes = new HashMap<>();
        for (Object bundle : ((HashMap<?, ?>) parsed.get("elements")).values()) {
            Route route = new Route((android.os.Bundle) bundle, app);
            routes.put(route.getId(), route);
        }
        assertEquals(3, ((HashMap<?, ?>) parsed.get("difficulties")).size());

        HashMap<Integer, String> paths = new HashMap<>();
        HashMap<Integer, ArrayList<Coordinates>> heights = new HashMap<>();
        // Fills `paths` with each route's encoded track and `heights` with its elevation steps,
        // both keyed by route id.
        new RouteNodeJsonReader(post("routes_nodes"), app).parseInto(paths, heights);
        // Route 201's track decodes to 12 points, and the last one is checked to five decimal
        // places.
        List<LatLng> track = PolylineCodec.decode(paths.get(201));
        assertEquals(12, track.size());
        assertEquals(41.7747, track.get(11).latitude, 1e-5);
        // Heights keep the step distance in latitude and the altitude in longitude.
        assertEquals(1130, heights.get(201).get(0).longitude, 0);
        assertEquals(0, heights.get(201).get(0).latitude, 0);
        assertTrue(heights.get(201).get(1).latitude > 200);

        // Routes, nodes and heights are saved separately and then loaded back. Each field compared
        // must survive the round trip.
        db.saveRoutes(routes);
        db.saveRouteNodes(paths);
        db.saveRouteHeights(heights);
        HashMap<Integer, Route> stored = db.loadRoutes(app);
        Route route = routes.get(201), back = stored.get(201);
        assertEquals(route.getName(), back.getName());
        assertEquals(route.getDistance(), back.getDistance(), 1e-9);
        assertEquals(route.getTypes(), back.getTypes());
        assertEquals(route.getBounds().northeast, back.getBounds().northeast);
        assertEquals(route.media.imageUrls, back.media.imageUrls);
        assertEquals(route.media.largeUrl, back.media.largeUrl);
        assertEquals(route.media.documents.get(0).url, back.media.documents.get(0).url);
        // The encoded path string comes back unchanged. Height entry 11, the twelfth, keeps its
        // altitude of 1706.
        assertEquals(paths.get(201), db.loadRouteNodes(201));
        assertEquals(1706, db.loadRouteHeights(201).get(11).longitude, 0);
    }

    @Test
    public void pointsSurviveARefreshOfTheDatabase() throws Exception {
        // The `\A` delimiter makes the scanner return the whole response as one token, which is
        // then parsed as JSON.
        JSONObject json = new JSONObject(new Scanner(post("points"), "UTF-8").useDelimiter("\\A").next()).getJSONObject("points");
        Category type = new Category(json.getJSONArray("types").getJSONObject(0), "punts");
        JSONArray elements = json.getJSONArray("elements");
        Point point = null;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);
            if (element.getInt("id") != 101) continue;
            // a coupon sent without a name
            element.getJSONArray("attachments").put(new JSONObject().put("media_type", "coupon").put("file_path", "img/coupon.jpg"));
            point = new Point(element, type, app);
        }
        point.setBeaconIds(new ArrayList<>(java.util.Arrays.asList(7, 8)));
        // The point's type is registered in the app before loading, so `loadPoints` can resolve
        // it.
        app.getPointTypes().put(type.id, type);

        // Deleting and saving twice checks that a refresh stores the point once more rather than
        // failing. The load afterwards must return the same field values.
        for (int refresh = 0; refresh < 2; refresh++) {
            db.deletePoints();
            db.savePoint(point);
        }
        Point back = db.loadPoints(app).get(101);
        assertEquals(point.name, back.name);
        assertEquals(point.media.imageUrls, back.media.imageUrls);
        assertEquals(point.media.thumbnailUrl, back.media.thumbnailUrl);
        assertEquals(point.media.largeUrl, back.media.largeUrl);
        assertEquals(point.contacts.get("phone_number").getValue(), back.contacts.get("phone_number").getValue());
        assertEquals(point.getBeaconIds(), back.getBeaconIds());
        assertEquals("http://img/coupon.jpg", back.media.coupons.get(0).url);
    }

    @Test
    public void aRemovedFavouriteIsNoLongerAFavourite() {
        // The enum ordinals serve as the feature and interaction codes of each `UserAction`.
        int punts = AppUtils.MapFeature.punts.ordinal(), fav = AppUtils.ItemInteraction.favorite_item.ordinal();
        // A favourite action with value 1 marks the point as a favourite. Value -1 removes it from
        // both the check and the favourite id list, and value 1 again restores it.
        db.saveUserAction(new UserAction(101, punts, null, fav, 1f, new Date()), "a@gmail.com");
        assertTrue(db.hasFavoriteAction(punts, 101));
        db.saveUserAction(new UserAction(101, punts, null, fav, -1f, new Date()), "a@gmail.com");
        assertFalse(db.hasFavoriteAction(punts, 101));
        assertFalse(db.getPointFavoriteIds().contains(101));
        db.saveUserAction(new UserAction(101, punts, null, fav, 1f, new Date()), "a@gmail.com");
        assertTrue(db.getPointFavoriteIds().contains(101));
    }

    @Test
    public void eachUserExportsAndDeletesOnlyTheirOwnActions() throws Exception {
        int punts = AppUtils.MapFeature.punts.ordinal(), fav = AppUtils.ItemInteraction.favorite_item.ordinal();
        // The first user has a saved profile, while the action is saved only under the second
        // user.
        db.saveUserProfile(new UserProfile(), "a@gmail.com", false);
        db.saveUserAction(new UserAction(101, punts, null, fav, 1f, new Date()), "b@gmail.com");
        // Exporting for the first user yields no actions. The second user's export carries the
        // point id as `"id_old"`.
        assertEquals(0, db.exportUserActions("a@gmail.com").length());
        assertEquals(101, db.exportUserActions("b@gmail.com").getJSONObject(0).getInt("id_old"));
        // Deleting the second user's actions also removes the favourite it recorded.
        db.deleteUserActions("b@gmail.com");
        assertFalse(db.hasFavoriteAction(punts, 101));
    }
}
