/*
 * Keeps a tour app's offline data in SQLite: points, routes with their node text and height
 * profiles, type categories, attachments, text blobs stored by key, and the user's local actions,
 * comments and profile. open must run first, because it creates the helper and the writable
 * database that every query here uses. Save methods write a parent row and then child rows
 * (relations, properties, beacons, attachments) keyed by the parent id, with a section ordinal
 * where two kinds of element share a table. Load methods read parent rows into maps keyed by id,
 * close that cursor, and then fill each element with one query per child table. Enum ordinals are
 * stored as plain numbers for categories, media kinds, sections and content keys, so the order of
 * those constants is part of the stored format. User actions and comments hang off a profile row
 * that is found by e-mail.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.InfoClient.SectionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourDatabase {
    /**
     * Column enums are turned into SQL through name() or string concatenation, so each constant
     * must be spelled exactly like its column in the schema, and renaming a constant changes the
     * SQL that is sent.
     */
    public enum PointColumns {
        id, id_client, name, type, description, lat, lng, z, copyright, discount, gift, url
    }
    public enum PointPropertyColumns {
        id, id_point, name, value, function
    }
    public enum ProfileColumns {
        id, e_mail, travel_group, age, travel_budget, updatet_at, synched_at, motivations, app_motivations
    }
    public enum ActionColumns {
        id_user_profile, id_old, type, id_element, action, value, created_at
    }
    public enum CommentColumns {
        id_user_profile, id_old, type, id_element, rating, comment, created_at, synched_at
    }
    public enum AttachmentColumns {
        id_relation, geo_type, media_type, name, url, description
    }
    public enum RouteColumns {
        id, id_client, name, description, stroke_color, stroke_width, difficulty, duration,
        distance, sw_lat, sw_lng, ne_lat, ne_lng, first_node_lat, first_node_lng, first_node_z,
        route_nodes, copyright
    }
    public enum RouteNodeColumns {
        id_route, ordre, lat, lng, z
    }
    public enum RouteHeightColumns {
        id_route, ordre, route_nodes, route_height, route_distance
    }
    /**
     * The type column holds a TypeCategory ordinal. That number is how loadTypes and the delete
     * methods for each kind of type tell point, warning and route categories apart inside one
     * table.
     */
    public enum TypeColumns {
        id, type, name, img_url, ordre, id_client, id_category
    }
    /**
     * Each row links a type id to an element. type holds a TypeCategory ordinal, geo_type holds a
     * SectionType ordinal and id_relation holds the element's id.
     */
    public enum RelationColumns {
        id_type, type, id_relation, geo_type
    }
    /**
     * id stores the point id, not a row id of its own; insertPointBeacons and loadBeaconIds both
     * use it that way.
     */
    public enum BeaconColumns {
        id, id_beacon
    }

    /**
     * These names are joined straight into SQL text and query calls, so they must match the tables
     * the helper creates, including their spelling.
     */
    public static String
        viewTable = "view", genericTable = "generic", editorialTable = "editorial",
        childViewTable = "child_view", pointsTable = "points", profileFieldsTable = "profile_fields",
        userProfileTable="user_profile", userActionsTable="user_actions_local", userCommentsTable="user_comments_local",
        attachmentsTable="attachments", routesTable="routes", routeTrackNodesTable="route_track_nodes",
        routeNodesTable="route_nodes", routeHeightsTable="route_heights", typesTable = "types",
        relationTypesTable="realation_types", pointBeaconsTable="point_beacons";

    /**
     * These ordinals are written to the type column of the types table and of the relation table.
     * Inserting or reordering constants would make stored rows read as another category, and the
     * relation loaders index values() with the stored number.
     */
    public enum TypeCategory {
        typePoints, typeWarnings, statusWarnings, modalityRoutes, themeRoutes, difficultyRoutes
    }
    /**
     * media_type in the attachments table stores these ordinals, so the order of constants is part
     * of the stored data.
     */
    public enum AttachmentType {
        video, link, document, audio, image, thumbnail, pan_360, coupon, webcam
    }
    /**
     * A key's ordinal is the id of its one row in the generic table.
     */
    public enum ContentKey {
        view, editorial, login_restrictions, restrictions, tile_layer, subscripted_maps
    }

    /**
     * Kept only so that open can build the helper.
     */
    private Context context;
    private GcDatabaseHelper helper;
    /**
     * Null until open runs. Most methods use it without a check; only saveUserProfile and
     * markCommentSynced test it first and return quietly.
     */
    private SQLiteDatabase database;

    /**
     * Touches no database; open must be called before any query.
     */
    public TourDatabase(Context context) {
        this.context = context;
    }

    /**
     * Filters by element id and the SectionType ordinal, so a point and a route that share an id
     * keep separate attachments. The cursor is closed as soon as MediaCollection is built, so the
     * collection has to take what it needs from the cursor in its constructor.
     */
    private MediaCollection loadAttachments(int resultId, SectionType geoType, InfoClient client) {
        String whereClause = AttachmentColumns.id_relation +
                " = " + String.valueOf(resultId) + " AND " +
                RelationColumns.geo_type + " = " + geoType.ordinal();
        Cursor cursor = database.query(attachmentsTable,
            new String[]{AttachmentColumns.media_type.name(), AttachmentColumns.name.name(),
                AttachmentColumns.description.name(), AttachmentColumns.url.name()},
            whereClause, null, null, null, null);

        MediaCollection collection = new MediaCollection(cursor, client);

        cursor.close();
        return collection;
    }

    /**
     * Reuses one compiled INSERT for every item, and clearBindings drops the previous item's
     * values before the new ones are bound. The SQL has no column list, so the order id, geo type,
     * media type, url, name, description must follow the attachments table's column order.
     * Android's bindString rejects null, so an item with a null url, name or description throws,
     * and insertAttachments then never marks its transaction successful, which means nothing from
     * that batch is kept.
     */
    private void bindAttachments(SQLiteStatement statement, int resultId, int geoType, int mediaType, ArrayList<MediaCollection.MediaItem> items) {
        for (MediaCollection.MediaItem item : items) {
            statement.clearBindings();
            statement.bindLong(1, resultId);
            statement.bindLong(2, geoType);
            statement.bindLong(3, mediaType);
            statement.bindString(4, item.url);
            statement.bindString(5, item.name);
            statement.bindString(6, item.description);
            statement.execute();
        }
    }

    /**
     * Writes all media lists of one element under a single transaction, so the element's
     * attachments are stored all together or not at all. The statement is compiled before the
     * transaction starts, and it is closed in finally alongside endTransaction, so it is released
     * even when a bind throws.
     */
    private void insertAttachments(MediaCollection media, SectionType geoType, int resultId) {
        String sql = "INSERT INTO " + attachmentsTable + " VALUES (?,?,?,?,?,?);";
        SQLiteStatement statement = database.compileStatement(sql);
        database.beginTransaction();

        try {
            bindAttachments(statement, resultId, geoType.ordinal(), AttachmentType.video.ordinal(), media.videos);
            bindAttachments(statement, resultId, geoType.ordinal(), AttachmentType.pan_360.ordinal(), media.panoramas);
            bindAttachments(statement, resultId, geoType.ordinal(), AttachmentType.link.ordinal(), media.links);
            bindAttachments(statement, resultId, geoType.ordinal(), AttachmentType.document.ordinal(), media.documents);
            bindAttachments(statement, resultId, geoType.ordinal(), AttachmentType.audio.ordinal(), media.audios);
            bindAttachments(statement, resultId, geoType.ordinal(), AttachmentType.coupon.ordinal(), media.coupons);
            bindAttachments(statement, resultId, geoType.ordinal(), AttachmentType.webcam.ordinal(), media.webcams);
            // Image URLs carry no name or description, so they go through bindThumbnails, which
            // binds empty strings for those two columns.
            bindThumbnails(statement, resultId, geoType.ordinal(), AttachmentType.image.ordinal(), media.imageUrls);
            // The single thumbnail is wrapped in a one-element list so that bindThumbnails can be
            // reused. A null thumbnail writes no row.
            if (media.thumbnailUrl != null)
                bindThumbnails(statement, resultId, geoType.ordinal(), AttachmentType.thumbnail.ordinal(),
                        new ArrayList<String>(Arrays.asList(media.thumbnailUrl)));

            // Reached only after every execute has succeeded. Without this call, endTransaction
            // rolls back all the inserts above.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statement.close();
        }
    }

    /**
     * Writes one relation row for each modality id and one for each theme id, every row tagged
     * with the rutas section. deleteRoutes removes them by that tag, and the two route loaders
     * find them by route id. For example, types {2,5} and themes {7} give three rows, whose type
     * ordinals are modalityRoutes, modalityRoutes and themeRoutes. Each insert is a separate
     * statement; no transaction is opened here.
     */
    private void insertRouteRelations(Route route) {
        for (int modalityId : route.getTypes()) {
            ContentValues values = new ContentValues();
            values.put(RelationColumns.id_type.name(), modalityId);
            values.put(RelationColumns.type.name(), TypeCategory.modalityRoutes.ordinal());
            values.put(RelationColumns.id_relation.name(), route.id);
            values.put(RelationColumns.geo_type.name(), SectionType.rutas.ordinal());
            database.insert(relationTypesTable, null, values);
        }

        for (int themeId : route.getThemes()) {
            ContentValues values = new ContentValues();
            values.put(RelationColumns.id_type.name(), themeId);
            values.put(RelationColumns.type.name(), TypeCategory.themeRoutes.ordinal());
            values.put(RelationColumns.id_relation.name(), route.id);
            values.put(RelationColumns.geo_type.name(), SectionType.rutas.ordinal());
            database.insert(relationTypesTable, null, values);
        }
    }

    /**
     * Stores each attribute as a profile_fields row keyed by the point id. savePoint calls this
     * twice, once for attributes and once for contacts, so both share the table and
     * loadPointProperties returns them mixed in one list.
     */
    private void insertPointProperties(ArrayList<PointAttribute> attributes, int pointId) {
        for (PointAttribute attribute : attributes) {
            ContentValues values = new ContentValues();
            values.put(PointPropertyColumns.id.name(), attribute.getId());
            values.put(PointPropertyColumns.id_point.name(), pointId);
            values.put(PointPropertyColumns.name.name(), attribute.getName());
            values.put(PointPropertyColumns.value.name(), attribute.getValue());
            values.put(PointPropertyColumns.function.name(), attribute.getFunction());
            database.insert(profileFieldsTable, null, values);
        }
    }

    /**
     * Uses the same binding pattern as bindAttachments, but for lists of bare URLs. Name and
     * description are bound as empty strings because bindString does not accept null.
     */
    private void bindThumbnails(SQLiteStatement statement, int resultId, int geoType, int mediaType, ArrayList<String> thumbnails) {
        for (String imageUrl : thumbnails) {
            statement.clearBindings();
            statement.bindLong(1, resultId);
            statement.bindLong(2, geoType);
            statement.bindLong(3, mediaType);
            statement.bindString(4, imageUrl);
            statement.bindString(5, ""); // name
            statement.bindString(6, ""); // description
            statement.execute();
        }
    }

    /**
     * Writes one row per beacon with the point id in the id column, so a point with three beacons
     * gets three rows sharing that id.
     */
    private void insertPointBeacons(ArrayList<Integer> beaconIds, int pointId) {
        for (int beaconId : beaconIds) {
            ContentValues values = new ContentValues();
            values.put(BeaconColumns.id.name(), pointId);
            values.put(BeaconColumns.id_beacon.name(), beaconId);
            database.insert(pointBeaconsTable, null, values);
        }
    }

    /**
     * Reads every relation of the route in the rutas section and keeps only the modality rows,
     * filtering in Java rather than in SQL. The stored type number is used as an index into
     * TypeCategory.values(), so a number outside the enum's range throws, and the catch in
     * loadRoutes then ends its whole loop.
     */
    private ArrayList<Integer> loadModalityRouteIds(int routeId) {
        String whereClause = RelationColumns.id_relation +
                " = " + routeId + " AND " +
                RelationColumns.geo_type + " = " + SectionType.rutas.ordinal();
        Cursor cursor = database.query(relationTypesTable,
                new String[]{RelationColumns.id_type.name(), RelationColumns.type.name()},
                whereClause, null, null, null, null);
        ArrayList<Integer> items = new ArrayList<Integer>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int idType = cursor.getInt(cursor.getColumnIndex(RelationColumns.id_type.name()));
                TypeCategory type = TypeCategory.values()[cursor.getInt(cursor.getColumnIndex(RelationColumns.type.name()))];
                if (type == TypeCategory.modalityRoutes)
                    items.add(idType);

                cursor.moveToNext();
            }
        }

        cursor.close();
        return items;
    }

    /**
     * Runs the same query as loadModalityRouteIds but keeps only rows whose category is
     * themeRoutes, so loadRoutes reads each route's relations twice.
     */
    private ArrayList<Integer> loadThemeRouteIds(int routeId) {
        String whereClause = RelationColumns.id_relation +
                " = " + routeId + " AND " +
                RelationColumns.geo_type + " = " + SectionType.rutas.ordinal();
        Cursor cursor = database.query(relationTypesTable,
                new String[]{RelationColumns.id_type.name(), RelationColumns.type.name()},
                whereClause, null, null, null, null);
        ArrayList<Integer> items = new ArrayList<Integer>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int idType = cursor.getInt(cursor.getColumnIndex(RelationColumns.id_type.name()));
                TypeCategory type = TypeCategory.values()[cursor.getInt(cursor.getColumnIndex(RelationColumns.type.name()))];
                if (type == TypeCategory.themeRoutes)
                    items.add(idType);

                cursor.moveToNext();
            }
        }

        cursor.close();
        return items;
    }

    /**
     * Rebuilds the PointAttribute objects stored for one point. A point with no rows yields an
     * empty list, never null. Without ORDER BY, the order of the list is whatever order the cursor
     * returns.
     */
    private ArrayList<PointAttribute> loadPointProperties(int pointId) {
        ArrayList<PointAttribute> result = new ArrayList<>();

        String whereClause = PointPropertyColumns.id_point.name() + " = " +
                pointId;
        Cursor cursor = database.query(profileFieldsTable,
                new String[]{PointPropertyColumns.id.name(), PointPropertyColumns.name.name(),
                        PointPropertyColumns.value.name(), PointPropertyColumns.function.name()},
                whereClause, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PointAttribute attribute = new PointAttribute();
                attribute.setId(cursor.getInt(cursor.getColumnIndex(PointPropertyColumns.id.name())));
                attribute.setName(cursor.getString(cursor.getColumnIndex(PointPropertyColumns.name.name())));
                attribute.setValue(cursor.getString(cursor.getColumnIndex(PointPropertyColumns.value.name())));
                attribute.setFunction(cursor.getString(cursor.getColumnIndex(PointPropertyColumns.function.name())));
                result.add(attribute);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Binds the e-mail as a parameter. String.valueOf turns a null e-mail into the text "null",
     * which is then matched like any other address. Returns the id of the first matching row, or
     * null when none exists; callers take null to mean the user has no profile row.
     */
    private Integer getUserId(String email) {
        Integer id = null;
        String whereClause = ProfileColumns.e_mail.name() + " = ?";
        Cursor cursor = database.query(userProfileTable, new String[] {ProfileColumns.id.name()},
                whereClause, new String[] {String.valueOf(email)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
        }

        cursor.close();
        return id;
    }

    /**
     * Collects the beacon ids that insertPointBeacons stored for one point, and returns an empty
     * list when there are none.
     */
    private ArrayList<Integer> loadBeaconIds(int pointId) {
        ArrayList<Integer> result = new ArrayList<>();

        String whereClause = BeaconColumns.id.name() + " = " +
                pointId;
        Cursor cursor = database.query(pointBeaconsTable,
                new String[]{BeaconColumns.id_beacon.name()},
                whereClause, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(cursor.getInt(cursor.getColumnIndex(BeaconColumns.id_beacon.name())));
                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Takes MAX(id) plus one, so existing ids 1, 2 and 5 give 6. If the cursor has no row the
     * result is 1. Gaps below the maximum are never reused.
     */
    private int nextUserId() {
        Cursor cursor = database.query(userProfileTable, new String[] {"MAX(" + ProfileColumns.id.name() +
            ") AS MAX_ID "}, null, null, null, null, null);
        int result = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        return result + 1;
    }

    /**
     * Lazy and repeatable. The helper and the writable database are created on the first call
     * only; later calls keep them and return the same object, which lets construction and open be
     * chained.
     */
    public TourDatabase open() {
        if (database == null) {
            helper = new GcDatabaseHelper(context);
            database = helper.getWritableDatabase();
        }

        return this;
    }

    /**
     * Looks up the route_nodes text stored for one route id, passing the id as a bound parameter.
     * If several rows match, the loop keeps the last one read. Returns null when no row exists,
     * and also when the query throws, because the exception is only printed.
     */
    public String loadRouteNodes(int id) {
        String result = null;
        Cursor cursor = null;

        try {
            cursor = database.query(routeNodesTable,
                new String[] {RouteHeightColumns.route_nodes.name()},
                RouteHeightColumns.id_route.name() + "=?",
                new String[] {Integer.toString(id)}, null, null, null);
            if (cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result = cursor.getString(cursor.getColumnIndex(RouteHeightColumns.route_nodes.name()));
                cursor.moveToNext();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Routes' difficulty, modality and theme map to rutas, point types to punts and warning types
     * to warnings. statusWarnings leaves section unset. The map is keyed by id, so a duplicate
     * id keeps the last row.
     */
    public HashMap<Integer,Category> loadTypes(TypeCategory category)  {
        HashMap<Integer,Category> items = new HashMap<Integer,Category>();
        try {
            // Matches the category's ordinal, which is the same number saveType writes into the
            // type column.
            String whereClause = TypeColumns.type + " = " + category.ordinal();
            Cursor cursor = database.query(typesTable, new String[] {TypeColumns.id.name(), TypeColumns.name.name()
                , TypeColumns.img_url.name(), TypeColumns.id_client.name(), TypeColumns.ordre.name(), TypeColumns.id_category.name()},
                    whereClause, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex(TypeColumns.id.name()));
                    String name = cursor.getString(cursor.getColumnIndex(TypeColumns.name.name()));
                    String imgUrl = cursor.getString(cursor.getColumnIndex(TypeColumns.img_url.name()));
                    int order = cursor.getInt(cursor.getColumnIndex(TypeColumns.ordre.name()));
                    int clientId = cursor.getInt(cursor.getColumnIndex(TypeColumns.id_client.name()));
                    int categoryId = cursor.getInt(cursor.getColumnIndex(TypeColumns.id_category.name()));
                    Category type = new Category(id, name);
                    type.imgUrl = imgUrl;
                    type.order = order;
                    type.clientId = clientId;
                    type.categoryId = categoryId;
                    if (category == TypeCategory.difficultyRoutes || category == TypeCategory.modalityRoutes || category == TypeCategory.themeRoutes) {
                        type.section = SectionType.rutas.name();
                    } else if (category == TypeCategory.typePoints) {
                        type.section = SectionType.punts.name();
                    } else if (category == TypeCategory.typeWarnings) {
                        type.section = SectionType.warnings.name();
                    }
                    items.put(id,type);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception err) {
            err.printStackTrace();
        }

        return items;
    }

    /**
     * Reads every stored route into a map keyed by route id. It then fills each route's modality
     * ids, theme ids and media with separate queries per route, after the first cursor has been
     * closed. An exception at any point is printed, and the map is returned with whatever it holds
     * by then.
     */
    public HashMap<Integer, Route> loadRoutes(InfoClient client)  {
        HashMap<Integer, Route> items = new HashMap<Integer, Route>();

        try {
            // Node text is not part of this query; loadRouteNodes reads it on its own.
            Cursor cursor = database.query(routesTable, new String[] {RouteColumns.id.name(), RouteColumns.id_client.name()
                , RouteColumns.name.name(), RouteColumns.description.name(), RouteColumns.copyright.name(), RouteColumns.stroke_color.name()
                , RouteColumns.stroke_width.name(), RouteColumns.difficulty.name(), RouteColumns.duration.name(), RouteColumns.distance.name()
                , RouteColumns.sw_lat.name(), RouteColumns.sw_lng.name(), RouteColumns.ne_lat.name(), RouteColumns.ne_lng.name()
                , RouteColumns.first_node_lat.name(), RouteColumns.first_node_lng.name(), RouteColumns.first_node_z.name()}, null, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Route item = new Route(cursor, client);
                    items.put(item.getId(), item);
                    cursor.moveToNext();
                }
            }

            cursor.close();

            // add relation types and attachments
            for (int id : items.keySet()) {
                Route route = items.get(id);
                route.setTypes(loadModalityRouteIds(route.getId()));
                route.setThemes(loadThemeRouteIds(route.getId()));
                route.setMedia(loadAttachments(route.getId(), SectionType.rutas, client));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return items;
    }

    /**
     * Returns ids of one feature type whose values for one action add up above zero. For example,
     * rows for id_old 4 with values 1, -1 and 1 sum to 1, so 4 is returned. Rows with values 1 and
     * -1 sum to 0, so that id is left out. The four get…Ids wrappers below all rely on this
     * method.
     */
    public List<Integer> loadActionIds(int featureType, int actionType) {
        List<Integer> result = new ArrayList<Integer>();

        try {
            String whereClause = ActionColumns.type.name() + " = " + featureType + " AND " +
                    ActionColumns.action.name() + " = " + actionType;
            // Grouped, so each id_old appears once even when the same action was recorded several
            // times. A removal is stored as value -1, so only ids whose values add up above 0 count.
            Cursor cursor = database.query(userActionsTable, new String[]{ActionColumns.id_old.name()},
                    whereClause, null, ActionColumns.id_old.name(), "SUM(" + ActionColumns.value.name() + ") > 0", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result.add(cursor.getInt(cursor.getColumnIndex(ActionColumns.id_old.name())));
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Resolves the e-mail to a profile id first and returns an empty list when there is none. Each
     * row is converted inside its own try, so a row that throws during conversion, for example
     * while its date is parsed, is printed and skipped, and the remaining rows are still returned.
     */
    public List<UserAction> loadUserActions(String email) {
        List<UserAction> result = new ArrayList<>();

        try {
            Integer userId = getUserId(email);
            if (userId == null)
                return result;
            String whereClause = ActionColumns.id_user_profile.name() + " = " + userId;
            Cursor cursor = database.query(userActionsTable,
                    new String[]{ActionColumns.id_old.name(), ActionColumns.id_element.name(),
                            ActionColumns.type.name(), ActionColumns.action.name(), ActionColumns.value.name(),
                            ActionColumns.created_at.name()},
                    whereClause, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        UserAction action = new UserAction();
                        action.idOld = cursor.getInt(cursor.getColumnIndex(ActionColumns.id_old.name()));
                        action.idElement = cursor.getInt(cursor.getColumnIndex(ActionColumns.id_element.name()));
                        action.type = cursor.getInt(cursor.getColumnIndex(ActionColumns.type.name()));
                        action.action = cursor.getInt(cursor.getColumnIndex(ActionColumns.action.name()));
                        action.value = cursor.getFloat(cursor.getColumnIndex(ActionColumns.value.name()));
                        action.createdAt = AppUtils.parseDateTime(
                            cursor.getString(cursor.getColumnIndex(ActionColumns.created_at.name())));
                        result.add(action);
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * A plain insert with the category ordinal in the type column. Android's insert reports a
     * failed insert by returning -1 instead of throwing, so the logged id is -1 when the row was
     * not stored.
     */
    public void saveType(Category type, TypeCategory category) {
        try {
            ContentValues values = new ContentValues();
            values.put(TypeColumns.id.name(), type.id);
            values.put(TypeColumns.name.name(), type.name);
            values.put(TypeColumns.type.name(), category.ordinal());
            values.put(TypeColumns.img_url.name(), type.imgUrl);
            values.put(TypeColumns.ordre.name(), type.order);
            values.put(TypeColumns.id_client.name(), type.clientId);
            values.put(TypeColumns.id_category.name(), type.categoryId);
            long id = database.insert(typesTable, null, values);
            Log.d("Inserted type", "ID: " + id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveUserAction(UserAction action, String email) {
        try {
            // Stored under the profile row of this e-mail, so loadUserActions, exportUserActions
            // and deleteUserActions find it. An e-mail without a row gets one here, with the next
            // id, keyed the way getUserId looks it up.
            Integer userId = getUserId(email);
            if (userId == null) {
                userId = nextUserId();
                ContentValues profile = new ContentValues();
                profile.put(ProfileColumns.id.name(), userId);
                profile.put(ProfileColumns.e_mail.name(), String.valueOf(email));
                database.insert(userProfileTable, null, profile);
            }
            ContentValues values = new ContentValues();
            values.put(ActionColumns.id_user_profile.name(), userId);
            values.put(ActionColumns.id_old.name(), action.idOld);
            values.put(ActionColumns.id_element.name(), action.idElement);
            values.put(ActionColumns.type.name(), action.type);
            values.put(ActionColumns.action.name(), action.action);
            values.put(ActionColumns.value.name(), action.value);
            values.put(ActionColumns.created_at.name(),
                    AppUtils.formatDateTime(action.createdAt));
            // created_at is written as text by AppUtils.formatDateTime, and loadUserActions reads
            // it back with AppUtils.parseDateTime, so the two must agree on the format.
            database.insert(userActionsTable, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike saveUserAction, this drops the comment without a word when the e-mail has no profile
     * row, instead of creating one. synched_at is not written here; markCommentSynced fills it in
     * later.
     */
    public void saveUserComment(UserComment userComment, String email) {
        try {
            Integer userId = getUserId(email);
            if (userId == null)
                return;
            ContentValues values = new ContentValues();
            values.put(CommentColumns.id_user_profile.name(), userId);
            values.put(CommentColumns.id_old.name(), userComment.idOld);
            values.put(CommentColumns.id_element.name(), userComment.idElement);
            values.put(CommentColumns.type.name(), userComment.type);
            values.put(CommentColumns.comment.name(), userComment.comment);
            values.put(CommentColumns.rating.name(), userComment.rating);
            values.put(CommentColumns.created_at.name(), AppUtils.formatDateTime(userComment.createdAt));
            database.insert(userCommentsTable, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upserts by e-mail: it tries an update first and inserts with the next id only when no row
     * matched. When updateDate is true, the passed profile's date is replaced with now, so the
     * caller's object changes as well. updatet_at is written, with milliseconds, only when a date
     * is present; otherwise an update leaves that column's old value in place.
     */
    public void saveUserProfile(UserProfile profile, String email, boolean updateDate) {
        // Returns quietly if open has not run or the database has been closed.
        if (database == null || !database.isOpen())
            return;
        ContentValues values = new ContentValues();
        values.put(ProfileColumns.e_mail.name(), email);
        values.put(ProfileColumns.age.name(), profile.age);
        values.put(ProfileColumns.app_motivations.name(), profile.stringValuesToJson());
        values.put(ProfileColumns.motivations.name(), profile.doubleValuesToJson());
        values.put(ProfileColumns.travel_budget.name(), profile.travelBudget);
        values.put(ProfileColumns.travel_group.name(), profile.travelGroup);
        if (updateDate) {
            profile.date = new Date();
        }
        if (profile.date != null && !profile.date.equals(""))
            values.put(ProfileColumns.updatet_at.name(), AppUtils.formatWithMillis(profile.date));
        String whereClause = ProfileColumns.e_mail.name() + " = ?";
        // if row not exist udpate will not do anything
        int rows = database.update(userProfileTable, values, whereClause, new String[] {String.valueOf(email)});
        if (rows == 0) {
            // id is added only in the insert branch, so an update never changes the id of an
            // existing profile.
            values.put(ProfileColumns.id.name(), nextUserId());
            database.insert(userProfileTable, null, values);
        }
    }

    /**
     * A null key leaves the where clause null, which deletes every row of the generic table.
     */
    public void deleteGeneric(ContentKey key) {
        String whereClause = null;
        if (key != null)
            whereClause = GenericColumns.id.name() + " = " +
                key.ordinal();
        database.delete(genericTable, whereClause, null);
    }

    /**
     * Deleting first keeps at most one row per key. The delete and the insert are two separate
     * statements, so if the insert fails the key is left with no row at all.
     */
    public void saveGeneric(ContentKey key, String contents) {
        try {
            deleteGeneric(key); // remove the previous entry for this key
            ContentValues values = new ContentValues();
            values.put(GenericColumns.id.name(), key.ordinal());
            values.put(GenericColumns.json_text.name(), contents);
            database.insert(genericTable, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the point row, then its attachments, attributes, contacts and beacons, all keyed by
     * point.id. Only the attachments run inside a transaction opened here; the other inserts are
     * separate statements. The type column gets the id of point.shop, which is the id loadPoints
     * later looks up among the client's point types. discount and gift are not written by this
     * method.
     */
    public void savePoint(Point point) {
        ContentValues values = new ContentValues();
        values.put(PointColumns.id.name(), point.id);
        values.put(PointColumns.name.name(), point.name);
        values.put(PointColumns.id_client.name(), point.clientId);
        values.put(PointColumns.type.name(), point.shop.id);
        values.put(PointColumns.description.name(), point.description);
        values.put(PointColumns.copyright.name(), point.copyright);
        values.put(PointColumns.lat.name(), point.latitude);
        values.put(PointColumns.lng.name(), point.longitude);
        values.put(PointColumns.z.name(), point.altitude);
        values.put(PointColumns.url.name(), point.getUrl());

        database.insert(pointsTable, null, values);

        // attachments
        insertAttachments(point.media, SectionType.punts, point.id);
        // attribute values
        insertPointProperties(point.attributes, point.id);
        insertPointProperties(new ArrayList<PointAttribute>(point.contacts.values()), point.id);
        insertPointBeacons(point.getBeaconIds(), point.id);
    }

    /**
     * Sets the same synched_at text on every comment of the user, not only on the ones just sent.
     * The value is stored as given, so it must be in a form AppUtils.parseDateTime can read back
     * in loadUserComments.
     */
    public void markCommentSynced(String email, String synchedAt) {
        if (database == null || !database.isOpen())
            return;
        Integer userId = getUserId(email);
        if (userId == null)
            return;
        String whereClause = CommentColumns.id_user_profile.name() + " = " + userId;
        ContentValues values = new ContentValues();
        values.put(CommentColumns.synched_at.name(), synchedAt);
        database.update(userCommentsTable, values, whereClause, null);
    }

    public void saveRoutes(HashMap<Integer, Route> routes) {
        String sql = "INSERT INTO " + routesTable + " (" +
                RouteColumns.id.name() + "," + RouteColumns.id_client.name() +
                "," + RouteColumns.name.name() + "," + RouteColumns.description.name()
                + "," + RouteColumns.copyright.name()
                + "," + RouteColumns.stroke_color.name() + "," + RouteColumns.stroke_width.name()
                + "," + RouteColumns.difficulty.name() + "," + RouteColumns.duration.name()
                + "," + RouteColumns.distance.name() + "," + RouteColumns.sw_lat.name()
                + "," + RouteColumns.sw_lng.name() + "," + RouteColumns.ne_lat.name()
                + "," + RouteColumns.ne_lng.name() + "," + RouteColumns.first_node_lat.name()
                + "," + RouteColumns.first_node_lng.name() + ")" +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement statement = database.compileStatement(sql);
        database.beginTransaction();

        Set<Integer> set = routes.keySet();
        try {
            for (Integer id : set) {
                Route route = routes.get(id);
                // The bounds are used without a null check, so every route passed in must return
                // bounds. Their corners fill the sw and ne columns that loadRoutes reads back.
                LatLngBounds bounds = route.getBounds();
                statement.clearBindings();
                statement.bindLong(1, route.getId());
                statement.bindLong(2, route.getClientId());
                statement.bindString(3, route.getName());
                statement.bindString(4, route.description);
                statement.bindString(5, route.copyright);
                statement.bindString(6, route.getColorString());
                statement.bindDouble(7, route.getStrokeWidth());
                statement.bindLong(8, route.getDifficulty());
                statement.bindLong(9, route.getDuration());
                statement.bindDouble(10, route.getDistance());
                statement.bindDouble(11, bounds.southwest.latitude); // swLat
                statement.bindDouble(12, bounds.southwest.longitude); // swLng
                statement.bindDouble(13, bounds.northeast.latitude); // neLat
                statement.bindDouble(14, bounds.northeast.longitude); // neLng
                statement.bindDouble(15, route.getStartLatLng().latitude); // nodeLat
                statement.bindDouble(16, route.getStartLatLng().longitude); // nodeLng
                statement.execute();
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statement.close();
        }

        for (Integer id : set) {
            Route route = routes.get(id);
            insertRouteRelations(route);
            insertAttachments(route.media, SectionType.rutas, route.id);
        }
    }

    /**
     * Returns json_text from the first row for the key, or null when there is none. This method
     * has no catch, so a null key throws at ordinal() and the exception reaches the caller.
     */
    public String loadGeneric(ContentKey key) {
        String result = null;
        String whereClause = GenericColumns.id.name() + " = " + key.ordinal();
        Cursor cursor = database.query(genericTable, new String[] {GenericColumns.json_text.name()}, whereClause, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getString(cursor.getColumnIndex(GenericColumns.json_text.name()));
        }
        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Reads one route's height profile sorted by ordre, which saveRouteHeights numbers from 1. The
     * height column goes into longitude and the distance column into latitude, both read with
     * getInt, so the values come back as whole numbers. Returns an empty list when the route has
     * no rows or when the query throws.
     */
    public ArrayList<Coordinates> loadRouteHeights(int id) {
        ArrayList<Coordinates> heights = new ArrayList<Coordinates>();
        Cursor cursor = null;

        try {
            cursor = database.query(routeHeightsTable,
                new String[] {RouteHeightColumns.id_route.name(),
                        RouteHeightColumns.route_height.name(),
                        RouteHeightColumns.route_distance.name()},
                        RouteHeightColumns.id_route.name() + "=?",
                        new String[]{Integer.toString(id)}, null, null,
                        RouteHeightColumns.ordre.name() + " ASC");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int colRouteId = cursor.getColumnIndex(RouteHeightColumns.id_route.name());
                    int colHeight = cursor.getColumnIndex(RouteHeightColumns.route_height.name());
                    int colDistance = cursor.getColumnIndex(RouteHeightColumns.route_distance.name());

                    Coordinates height = new Coordinates();
                    height.longitude = cursor.getInt(colHeight);
                    height.latitude = cursor.getInt(colDistance);
                    heights.add(height);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return heights;
    }

    /**
     * Builds each point from the cursor together with the category found in client.getPointTypes()
     * under the row's type id. Rows whose type is missing from that map are logged and left out,
     * and a row that throws is skipped without ending the loop. Properties, beacons and media are
     * added afterwards with one query each per point, after the main cursor has been closed.
     */
    public HashMap<Integer,Point> loadPoints(InfoClient client) {
        HashMap<Integer,Point> points = new HashMap<Integer,Point>();
        try {
            Cursor cursor = database.query(pointsTable, new String[] {PointColumns.id.name(), PointColumns.name.name()
                    , PointColumns.id_client.name(), PointColumns.type.name(), PointColumns.description.name()
                    , PointColumns.copyright.name(), PointColumns.discount.name(), PointColumns.gift.name()
                    , PointColumns.lat.name(), PointColumns.lng.name(), PointColumns.z.name(), PointColumns.url.name()}, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        // The client's point types must already be loaded when this runs, because
                        // a point whose type is absent from that map is dropped.
                        Category category = client.getPointTypes().get(cursor.getInt(cursor.getColumnIndex(PointColumns.type.name())));
                        if (category == null) {
                            Log.e("getPoints", "No hi ha tipus de punt " + cursor.getInt(cursor.getColumnIndex(PointColumns.type.name())));
                        } else {
                            Point item = new Point(cursor, category);
                            points.put(item.id, item);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();

            // add attribute values, beacons and attachments
            for (int id : points.keySet()) {
                Point item = points.get(id);
                item.addAttributes(loadPointProperties(item.getId()));
                item.setBeaconIds(loadBeaconIds(item.id));
                item.setMedia(loadAttachments(item.getId(), SectionType.punts, client));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return points;
    }

    public void doNothing() {
    }

    /**
     * Removes every stored action of the user, and does nothing when the e-mail has no profile
     * row.
     */
    public void deleteUserActions(String email) {
        Integer userId = getUserId(email);
        if (userId == null)
            return;
        String whereClause = ActionColumns.id_user_profile.name() + " = " + userId;
        database.delete(userActionsTable, whereClause, null);
    }

    /**
     * Writes one row per route holding the route id, a sequence number and the node text. The
     * number counts across the whole map, so three routes get 0, 1 and 2 in the map's iteration
     * order. The INSERT has no column list, so the three values must follow the table's column
     * order.
     */
    public void saveRouteNodes(HashMap<Integer, String> nodes) {
        String sql = "INSERT INTO " + routeNodesTable + " VALUES (?,?,?);";
        SQLiteStatement statement = database.compileStatement(sql);
        database.beginTransaction();
        int count = 0;

        try {
            for (int routeId : nodes.keySet()) {
                statement.clearBindings();
                statement.bindLong(1, routeId);
                statement.bindLong(2, count);
                statement.bindString(3, nodes.get(routeId));
                statement.execute();
                count++;
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statement.close();
        }
    }

    /**
     * The where clause already matches id_old, so any returned row means the item is a favourite.
     * A removal is stored as value -1, so the values must add up above 0.
     */
    public boolean hasFavoriteAction(int type, int idOld) {
        boolean result = false;
        try {
            String whereClause = ActionColumns.type.name() + " = " + type + " AND " +
                ActionColumns.action.name() + " = " + AppUtils.ItemInteraction.favorite_item.ordinal() + " AND " +
                    ActionColumns.id_old.name() + " = " + idOld;
            Cursor cursor = database.query(userActionsTable, new String[]{ActionColumns.id_old.name()},
                whereClause, null, ActionColumns.id_old.name(), "SUM(" + ActionColumns.value.name() + ") > 0", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (idOld == cursor.getInt(cursor.getColumnIndex(ActionColumns.id_old.name()))) {
                        result = true;
                        break;
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    // JSON array of the user's stored actions
    public JSONArray exportUserActions(String email) throws JSONException {
        // Includes every stored action whatever its sync state, and writes created_at with
        // milliseconds through formatWithMillis.
        JSONArray array = new JSONArray();
        List<UserAction> listUserActions = loadUserActions(email);
        for (UserAction action : listUserActions) {
            JSONObject item = new JSONObject();
            item.put("element", action.idElement);
            item.put("id_old", action.idOld);
            item.put("type", action.type);
            item.put("action", action.action);
            item.put("value", action.value);
            item.put("created_at", AppUtils.formatWithMillis(action.createdAt));
            array.put(item);
        }

        return array;
    }

    /**
     * Numbers each route's points starting from 1, because order is incremented before it is
     * bound; a route with three points gets 1, 2 and 3, and loadRouteHeights sorts on that column.
     * Latitude and longitude take the second and third positions of an INSERT with no column list,
     * so their meaning depends on the table's column order. All routes are written in one
     * transaction.
     */
    public void saveRouteHeights(HashMap<Integer, ArrayList<Coordinates>> routeHeights) {
        String sql = "INSERT INTO " + routeHeightsTable + " VALUES (?,?,?,?);";
        SQLiteStatement statement = database.compileStatement(sql);
        database.beginTransaction();

        try {
            for (int routeId : routeHeights.keySet()) {
                ArrayList<Coordinates> heights = routeHeights.get(routeId);
                int order = 0;
                for (Coordinates item : heights) {
                    order++;
                    statement.clearBindings();
                    statement.bindLong(1, routeId);
                    statement.bindDouble(2, item.latitude);
                    statement.bindDouble(3, item.longitude);
                    statement.bindLong(4, order);
                    statement.execute();
                }
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statement.close();
        }
    }

    /**
     * Selects a constant with LIMIT 1, so the check stops at the first row; it returns true as
     * soon as any route row exists.
     */
    public boolean hasRoutes() {
        boolean result = false;
        Cursor cursor = database.query(routesTable, new String[]{"1"},
                null, null, null, null, null, "1");
        if (cursor.getCount() > 0)
            result = true;
        cursor.close();
        return result;
    }

    /**
     * Like loadUserActions, this converts each row inside its own try, so one failing row does not
     * stop the rest. synchedAt is parsed by the same helper as createdAt.
     */
    public List<UserComment> loadUserComments(String email) {
        List<UserComment> result = new ArrayList<>();
        try {
            Integer userId = getUserId(email);
            if (userId == null)
                return result;
            String whereClause = CommentColumns.id_user_profile.name() + " = " + userId;
            Cursor cursor = database.query(userCommentsTable,
                    new String[]{CommentColumns.id_old.name(), CommentColumns.id_element.name(),
                            CommentColumns.type.name(), CommentColumns.comment.name(),
                            CommentColumns.rating.name(), CommentColumns.created_at.name(),
                            CommentColumns.synched_at.name()}, whereClause, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        UserComment userComment = new UserComment();
                        userComment.idOld = cursor.getInt(cursor.getColumnIndex(CommentColumns.id_old.name()));
                        userComment.idElement = cursor.getInt(cursor.getColumnIndex(CommentColumns.id_element.name()));
                        userComment.type = cursor.getInt(cursor.getColumnIndex(CommentColumns.type.name()));
                        userComment.comment = cursor.getString(cursor.getColumnIndex(CommentColumns.comment.name()));
                        userComment.rating = cursor.getDouble(cursor.getColumnIndex(CommentColumns.rating.name()));
                        userComment.createdAt = AppUtils.parseDateTime(
                                cursor.getString(cursor.getColumnIndex(CommentColumns.created_at.name())));
                        userComment.synchedAt = AppUtils.parseDateTime(
                                cursor.getString(cursor.getColumnIndex(CommentColumns.synched_at.name())));
                        result.add(userComment);
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public boolean hasRouteNodes() {
        boolean result = false;
        Cursor cursor = database.query(routeNodesTable, new String[]{"1"},
                null, null, null, null, null, "1");
        if (cursor.getCount() > 0)
            result = true;
        cursor.close();
        return result;
    }

    /**
     * Exports only comments that still need sending. Rows without a created date are skipped, and
     * so are rows whose synced date is equal to or later than their created date. For example, a
     * comment created at 10:00 and synced at 10:05 is skipped, while one created at 10:00 and
     * synced at 09:00 is exported.
     */
    public JSONArray exportUserComments(String email) throws JSONException {
        JSONArray array = new JSONArray();
        List<UserComment> listUserComments = loadUserComments(email);
        for (UserComment item : listUserComments) {
            if (item.createdAt == null)
                continue;
            if (item.synchedAt != null && !item.synchedAt.before(item.createdAt))
                continue;
            JSONObject obj = new JSONObject();
            obj.put("id_old", item.idOld);
            obj.put("type", item.type);
            obj.put("element", item.idElement);
            obj.put("rating", item.rating);
            obj.put("comment", item.comment);
            obj.put("created_at", AppUtils.formatWithMillis(item.createdAt));
            array.put(obj);
        }

        return array;
    }

    /**
     * Same single-row probe as hasRoutes, applied to the points table.
     */
    public boolean hasPoints() {
        boolean result = false;
        Cursor cursor = database.query(pointsTable, new String[]{"1"},
                null, null, null, null, null, "1");
        if (cursor.getCount() > 0)
            result = true;
        cursor.close();
        return result;
    }

    /**
     * Empties every route table, and removes only those relation and attachment rows tagged with
     * the rutas section, so point attachments survive. saveRoutes, saveRouteNodes and
     * saveRouteHeights only insert, so clearing here first is what replaces old route data.
     */
    public void deleteRoutes() {
        database.delete(routesTable, null, null);
        database.delete(routeTrackNodesTable, null, null);
        database.delete(routeNodesTable, null, null);
        database.delete(routeHeightsTable, null, null);
        String whereClause = RelationColumns.geo_type.name() + " = " + SectionType.rutas.ordinal();
        database.delete(relationTypesTable, whereClause, null);
        whereClause = AttachmentColumns.geo_type.name() + " = " + SectionType.rutas.ordinal();
        database.delete(attachmentsTable, whereClause, null);
    }

    /**
     * Clears points together with their properties and beacons, plus the attachments tagged punts.
     * profile_fields is emptied completely, since in this class it holds only point attributes and
     * contacts.
     */
    public void deletePoints() {
        database.delete(pointsTable, null, null);
        database.delete(profileFieldsTable, null, null);
        database.delete(pointBeaconsTable, null, null);
        String whereClause = AttachmentColumns.geo_type.name() + " = " + SectionType.punts.ordinal();
        database.delete(attachmentsTable, whereClause, null);
    }

    /**
     * Removes only rows of the typePoints category; other categories in the types table are kept.
     */
    public void deletePointTypes() {
        String whereClause = TypeColumns.type.name() + " = " + TypeCategory.typePoints.ordinal();
        database.delete(typesTable, whereClause, null);
    }

    public void deleteWarningTypes() {
        String whereClause = TypeColumns.type.name() + " = " + TypeCategory.typeWarnings.ordinal();
        database.delete(typesTable, whereClause, null);
    }


    /**
     * Route categories span three ordinals, so all three are matched here; rows of every other
     * category stay.
     */
    public void deleteRouteTypes() {
        String whereClause = TypeColumns.type.name() + " = " + TypeCategory.difficultyRoutes.ordinal()
                + " OR " + TypeColumns.type.name() + " = " + TypeCategory.modalityRoutes.ordinal()
                + " OR " + TypeColumns.type.name() + " = " + TypeCategory.themeRoutes.ordinal();
        database.delete(typesTable, whereClause, null);
    }

    /**
     * Route ids with a net positive click total, taken from loadActionIds.
     */
    public List<Integer> getRouteClickedIds() {
        return loadActionIds(AppUtils.MapFeature.rutas.ordinal(),
                AppUtils.ItemInteraction.clicked_item.ordinal());
    }

    public List<Integer> getRouteFavoriteIds() {
        return loadActionIds(AppUtils.MapFeature.rutas.ordinal(),
                AppUtils.ItemInteraction.favorite_item.ordinal());
    }

    public List<Integer> getPointClickedIds() {
        return loadActionIds(AppUtils.MapFeature.punts.ordinal(),
                AppUtils.ItemInteraction.clicked_item.ordinal());
    }

    public List<Integer> getPointFavoriteIds() {
        return loadActionIds(AppUtils.MapFeature.punts.ordinal(),
                AppUtils.ItemInteraction.favorite_item.ordinal());
    }

    /**
     * Lets a caller group several saves into one transaction. Android nests transactions, so the
     * ones opened by insertAttachments, saveRoutes and the other batch methods join this outer
     * one. Each call must be paired with endTransaction, and markTransactionSuccessful must run
     * before it for the work to be kept.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public enum JsonTextColumns {
        json_text
    }

    /**
     * id holds a ContentKey ordinal, and json_text holds the text saved for that key.
     */
    public enum GenericColumns {
        id,
        json_text
    }

    public enum ClientColumns {
        client_id,
        name
    }
}
