/*
 * Defines the local SQLite schema and builds or rebuilds it. Each static CREATE string is
 * assembled once from table and column names held in TourDatabase, and each DROP string names the
 * same table. The framework calls onCreate when the file has no schema and onUpgrade when the
 * stored version is lower than 50. onUpgrade drops all sixteen tables and then calls onCreate, so
 * an upgrade keeps no rows. No table declares a key or constraint, so the create and drop orders
 * carry no dependency and duplicate rows are accepted.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class is used to implement the Android Database.
 */

public class GcDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Profile rows hold an id, an e-mail and numeric group, age and budget values; updatet_at and
     * synched_at are TEXT, so SQLite compares any value stored there as text unless a query
     * converts it.
     */
    private static String createUserProfileTable = "CREATE TABLE "+ TourDatabase.userProfileTable+" ("+ TourDatabase.ProfileColumns.id +" INTEGER, "
            + TourDatabase.ProfileColumns.e_mail +" TEXT, "
            + TourDatabase.ProfileColumns.travel_group +" INTEGER, "
            + TourDatabase.ProfileColumns.age +" INTEGER, "
            + TourDatabase.ProfileColumns.travel_budget +" INTEGER, "
            + TourDatabase.ProfileColumns.updatet_at +" TEXT, "
            + TourDatabase.ProfileColumns.synched_at +" TEXT, "
            + TourDatabase.ProfileColumns.motivations +" TEXT, "
            + TourDatabase.ProfileColumns.app_motivations +" TEXT )";

    /**
     * Comment rows link to a profile through id_user_profile and to an element through type plus
     * id_element; rating is REAL, so fractional values such as 3.5 are kept as written.
     */
    private static String createReviewTable = "CREATE TABLE "+ TourDatabase.userCommentsTable+" ("+ TourDatabase.CommentColumns.id_user_profile +" INTEGER, "
            + TourDatabase.CommentColumns.id_old +" INTEGER, "
            + TourDatabase.CommentColumns.type +" INTEGER, "
            + TourDatabase.CommentColumns.id_element +" INTEGER, "
            + TourDatabase.CommentColumns.comment +" TEXT, "
            + TourDatabase.CommentColumns.rating +" REAL, "
            + TourDatabase.CommentColumns.synched_at +" TEXT,"
            + TourDatabase.CommentColumns.created_at +" TEXT)";

    /**
     * Action rows share the profile, id_old, type and id_element columns of the comment table, but
     * store an INTEGER action code and a REAL value instead of text, and have no synched_at
     * column.
     */
    private static String createStatisticTable = "CREATE TABLE "+ TourDatabase.userActionsTable+" ("+ TourDatabase.ActionColumns.id_user_profile +" INTEGER, "
            + TourDatabase.ActionColumns.id_old +" INTEGER, "
            + TourDatabase.ActionColumns.type +" INTEGER, "
            + TourDatabase.ActionColumns.id_element +" INTEGER, "
            + TourDatabase.ActionColumns.action +" INTEGER, "
            + TourDatabase.ActionColumns.value +" REAL, "
            + TourDatabase.ActionColumns.created_at +" TEXT)";

    /**
     * Cache of JSON text keyed by an INTEGER id; nothing enforces one row per id, so a writer that
     * wants to replace a row must delete or update rather than insert.
     */
    private static String createJsonCacheTable = "CREATE TABLE "+ TourDatabase.genericTable+" ("+ TourDatabase.GenericColumns.id +" INTEGER, "
            + TourDatabase.GenericColumns.json_text +" TEXT )";

    /**
     * Builds editorialTable with a single json_text column.
     */
    private static String createEditorialTable = "CREATE TABLE "+ TourDatabase.editorialTable+" ("+ TourDatabase.JsonTextColumns.json_text+" TEXT )";

    /**
     * Two-column table pairing a client_id with a name.
     */
    private static String createClientTable = "CREATE TABLE "+ TourDatabase.childViewTable+" ("+ TourDatabase.ClientColumns.client_id+" INTEGER, " + TourDatabase.ClientColumns.name +" TEXT )";

    /**
     * Point rows carry a client id, an INTEGER type, descriptive TEXT fields and REAL lat, lng and
     * z, so their coordinates keep their fractional part, unlike the INTEGER coordinate columns of
     * the route tables.
     */
    private static String createPoiTable = "CREATE TABLE "+ TourDatabase.pointsTable+" ("+ TourDatabase.PointColumns.id+" INTEGER, "
                                                                                       + TourDatabase.PointColumns.id_client +" INTEGER, "
                                                                                       + TourDatabase.PointColumns.name +" TEXT, "
                                                                                       + TourDatabase.PointColumns.type +" INTEGER, "
                                                                                       + TourDatabase.PointColumns.description +" TEXT, "
                                                                                       + TourDatabase.PointColumns.copyright +" TEXT, "
                                                                                       + TourDatabase.PointColumns.discount +" TEXT, "
                                                                                       + TourDatabase.PointColumns.gift +" TEXT, "
                                                                                       + TourDatabase.PointColumns.lat +" REAL, "
                                                                                       + TourDatabase.PointColumns.lng +" REAL, "
                                                                                       + TourDatabase.PointColumns.z +" REAL, "
                                                                                       + TourDatabase.PointColumns.url +" TEXT )";

    /**
     * Builds profileFieldsTable, which dropPointAttributeTable removes on upgrade.
     */
    private static String createPointAttributeTable = "CREATE TABLE "+ TourDatabase.profileFieldsTable+" ("+ TourDatabase.PointPropertyColumns.id+" INTEGER, "
                                                                                       + TourDatabase.PointPropertyColumns.id_point+" INTEGER, "
                                                                                       + TourDatabase.PointPropertyColumns.name +" TEXT, "
                                                                                       + TourDatabase.PointPropertyColumns.value +" TEXT, "
                                                                                       + TourDatabase.PointPropertyColumns.function +" TEXT )";

    /**
     * Attachment rows point to their owner through the pair id_relation and geo_type; a query on
     * id_relation alone can also match rows with a different geo_type.
     */
    private static String createMediaTable = "CREATE TABLE "+ TourDatabase.attachmentsTable+" ("+ TourDatabase.AttachmentColumns.id_relation+" INTEGER, "
                                                                                       + TourDatabase.AttachmentColumns.geo_type +" INTEGER, "
                                                                                       + TourDatabase.AttachmentColumns.media_type +" INTEGER, "
                                                                                       + TourDatabase.AttachmentColumns.url +" TEXT, "
                                                                                       + TourDatabase.AttachmentColumns.name +" TEXT, "
                                                                                       + TourDatabase.AttachmentColumns.description +" TEXT )";

    /**
     * Route rows keep route_nodes as TEXT next to a bounding box (sw and ne corners) and
     * first-node coordinates declared INTEGER; SQLite applies only INTEGER affinity, so a value
     * such as 41.38 written there is stored as REAL, not truncated.
     */
    private static String createRouteTable = "CREATE TABLE "+ TourDatabase.routesTable+" ("+ TourDatabase.RouteColumns.id+" INTEGER, "
            + TourDatabase.RouteColumns.id_client +" INTEGER, "
            + TourDatabase.RouteColumns.name +" TEXT, "
            + TourDatabase.RouteColumns.description +" TEXT, "
            + TourDatabase.RouteColumns.copyright +" TEXT, "
            + TourDatabase.RouteColumns.route_nodes +" TEXT, "
            + TourDatabase.RouteColumns. stroke_color +" TEXT, "
            + TourDatabase.RouteColumns.stroke_width +" REAL, "
            + TourDatabase.RouteColumns.difficulty +" INTEGER, "
            + TourDatabase.RouteColumns.duration +" INTEGER, "
            + TourDatabase.RouteColumns.distance +" REAL, "
            + TourDatabase.RouteColumns.sw_lat +" INTEGER, "
            + TourDatabase.RouteColumns.sw_lng +" INTEGER, "
            + TourDatabase.RouteColumns.ne_lat +" INTEGER, "
            + TourDatabase.RouteColumns.ne_lng +" INTEGER, "
            + TourDatabase.RouteColumns.first_node_lat +" INTEGER, "
            + TourDatabase.RouteColumns.first_node_lng +" INTEGER, "
            + TourDatabase.RouteColumns.first_node_z +" INTEGER )";

    /**
     * Track node rows belong to a route through id_route, and ordre gives their sequence; nothing
     * orders rows on disk, so readers need ORDER BY ordre to get the path in sequence.
     */
    private static String createRouteNodeTable = "CREATE TABLE "+ TourDatabase.routeTrackNodesTable +" ("+ TourDatabase.RouteNodeColumns.id_route+" INTEGER, "
            + TourDatabase.RouteNodeColumns.ordre +" INTEGER, "
            + TourDatabase.RouteNodeColumns.lat +" INTEGER, "
            + TourDatabase.RouteNodeColumns.lng +" INTEGER, "
            + TourDatabase.RouteNodeColumns.z +" REAL )";

    /**
     * Per-route TEXT rows in route_nodes, sequenced by ordre; its column names come from
     * RouteHeightColumns, as do those of the next table.
     */
    private static String createRouteSummaryTable = "CREATE TABLE "+ TourDatabase.routeNodesTable +" ("+ TourDatabase.RouteHeightColumns.id_route +" INTEGER, "
            + TourDatabase.RouteHeightColumns.ordre +" INTEGER, "
            + TourDatabase.RouteHeightColumns.route_nodes +" TEXT )";

    /**
     * Pairs a route_distance with a route_height for each route, both INTEGER and sequenced by
     * ordre, so the pairs are read back in sequence by sorting on ordre.
     */
    private static String createRouteStatsTable = "CREATE TABLE "+ TourDatabase.routeHeightsTable +" ("+ TourDatabase.RouteHeightColumns.id_route +" INTEGER, "
            + TourDatabase.RouteHeightColumns.route_distance +" INTEGER, "
            + TourDatabase.RouteHeightColumns. route_height +" INTEGER, "
            + TourDatabase.RouteHeightColumns. ordre +" INTEGER )";

    /**
     * Besides id and name, type rows carry an INTEGER type, id_client, id_category, an image URL
     * and an ordre value.
     */
    private static String createCategoryTable = "CREATE TABLE "+ TourDatabase.typesTable+" ("+ TourDatabase.TypeColumns.id +" INTEGER, "
                                                                                    + TourDatabase.TypeColumns.type +" INTEGER, "
                                                                                    + TourDatabase.TypeColumns.name +" TEXT, "
                                                                                    + TourDatabase.TypeColumns.id_client +" INTEGER, "
                                                                                    + TourDatabase.TypeColumns.id_category +" INTEGER, "
                                                                                    + TourDatabase.TypeColumns.img_url +" TEXT, "
                                                                                    + TourDatabase.TypeColumns.ordre +" INTEGER )";

    /**
     * Links a type id to an element given by id_relation and geo_type, the same owner pair used by
     * the attachment table.
     */
    private static String createTypeTable = "CREATE TABLE "+ TourDatabase.relationTypesTable+" ("+ TourDatabase.RelationColumns.id_type +" INTEGER, "
                                                                                    + TourDatabase.RelationColumns.type +" INTEGER, "
                                                                                    + TourDatabase.RelationColumns.id_relation +" INTEGER, "
                                                                                    + TourDatabase.RelationColumns.geo_type +" INTEGER )";

    /**
     * Maps an id to an id_beacon; with no unique constraint, one id can map to several beacons.
     */
    private static String createBeaconTable = "CREATE TABLE "+ TourDatabase.pointBeaconsTable+" ("+ TourDatabase.BeaconColumns.id +" INTEGER, "
            + TourDatabase.BeaconColumns.id_beacon +" INTEGER )";


    /**
     * IF EXISTS makes each drop a no-op when that table is absent from the stored file, so
     * onUpgrade does not fail on a missing table.
     */
    private static String dropJsonCacheTable = "DROP TABLE IF EXISTS "+ TourDatabase.genericTable;
    private static String dropClientTable = "DROP TABLE IF EXISTS "+ TourDatabase.childViewTable;
    private static String dropPoiTable = "DROP TABLE IF EXISTS "+ TourDatabase.pointsTable;
    private static String dropPointAttributeTable = "DROP TABLE IF EXISTS "+ TourDatabase.profileFieldsTable;
    private static String dropMediaTable = "DROP TABLE IF EXISTS "+ TourDatabase.attachmentsTable;
    private static String dropRouteTable = "DROP TABLE IF EXISTS "+ TourDatabase.routesTable;
    private static String dropRouteNodeTable = "DROP TABLE IF EXISTS "+ TourDatabase.routeTrackNodesTable;
    private static String dropCategoryTable = "DROP TABLE IF EXISTS "+ TourDatabase.typesTable;
    private static String dropTypeTable = "DROP TABLE IF EXISTS "+ TourDatabase.relationTypesTable;
    private static String dropRouteSummaryTable = "DROP TABLE IF EXISTS "+ TourDatabase.routeNodesTable;
    private static String dropRouteStatsTable = "DROP TABLE IF EXISTS "+ TourDatabase.routeHeightsTable;
    private static String dropReviewTable = "DROP TABLE IF EXISTS "+ TourDatabase.userCommentsTable;
    private static String dropUserProfileTable = "DROP TABLE IF EXISTS "+ TourDatabase.userProfileTable;
    private static String dropStatisticTable = "DROP TABLE IF EXISTS "+ TourDatabase.userActionsTable;
    private static String dropEditorialTable = "DROP TABLE IF EXISTS "+ TourDatabase.editorialTable;
    private static String dropBeaconTable = "DROP TABLE IF EXISTS "+ TourDatabase.pointBeaconsTable;

    /**
     * Public and not final; the constructor reads it when called, so a change made before
     * construction opens a different file, and a change made later has no effect on an existing
     * helper.
     */
    public static String databaseName = "GC_DATABASE.db";

    public GcDatabaseHelper(Context context)
    {
        // Version 50 is compared with the version stored in the file. A new file triggers
        // onCreate, and a file at 49 or any lower number triggers onUpgrade(db, 49, 50). A higher
        // stored version reaches SQLiteOpenHelper's default onDowngrade, which throws. Raising
        // this number therefore wipes all local tables on the next open.
        super(context, databaseName, null, 50);
    }



    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any CREATE fails, none of the
        // tables remain and the version is not recorded.
        Log.i("DataBase", "Create database");
        db.execSQL(createUserProfileTable);
        db.execSQL(createStatisticTable);
        db.execSQL(createReviewTable);
        db.execSQL(createJsonCacheTable);
        db.execSQL(createClientTable);
        db.execSQL(createPoiTable);
        db.execSQL(createPointAttributeTable);
        db.execSQL(createMediaTable);
        db.execSQL(createRouteTable);
        db.execSQL(createRouteNodeTable);
        db.execSQL(createCategoryTable);
        db.execSQL(createTypeTable);
        db.execSQL(createRouteSummaryTable);
        db.execSQL(createRouteStatsTable);
        db.execSQL(createEditorialTable);
        db.execSQL(createBeaconTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.i("DataBase", "Upgrade database");

        // oldVersion and newVersion are ignored: every upgrade path drops the same sixteen tables,
        // losing all rows, including those of the profile, comment and action tables.
        db.execSQL(dropUserProfileTable);
        db.execSQL(dropStatisticTable);
        db.execSQL(dropReviewTable);
        db.execSQL(dropJsonCacheTable);
        db.execSQL(dropClientTable);
        db.execSQL(dropPoiTable);
        db.execSQL(dropPointAttributeTable);
        db.execSQL(dropMediaTable);
        db.execSQL(dropRouteTable);
        db.execSQL(dropRouteNodeTable);
        db.execSQL(dropCategoryTable);
        db.execSQL(dropTypeTable);
        db.execSQL(dropRouteSummaryTable);
        db.execSQL(dropRouteStatsTable);
        db.execSQL(dropEditorialTable);
        db.execSQL(dropBeaconTable);
        // Recreates the schema on the same db within the upgrade transaction; without this call
        // the file would be left at version 50 with no tables.
        onCreate(db);
    }
}
