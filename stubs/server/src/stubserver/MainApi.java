/*
 * Stand-in for the app's main API server (can't be had here): login with the "view" set-up, points,
 * routes and their nodes, restrictions and subscriber login, tile layers, subscription maps, the
 * user's subscribed maps and the old comments script. Answers are built from the data folder.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

class MainApi {
    static final String ROOT = "/gt.api.v1/";

    private static final List<JsonObject> postedComments = new ArrayList<>();

    static Response handle(String name, Request request) {
        if (name.equals("comments")) {
            return comments(request);
        }
        String token = request.param("app_token");
        if (token == null || !token.equals(StubServer.data("config.json").get("app_token").getAsString())) {
            return Response.json(error("app_token", "Unknown app token", "401"));
        }
        String language = request.param("language", StubServer.defaultLanguage());
        switch (name) {
            case "login":
                return Response.json(StubServer.withBase(login(language), request.base));
            case "points":
                return Response.json(StubServer.withBase(points(language), request.base));
            case "routes":
                return Response.json(StubServer.withBase(routes(language), request.base));
            case "routes_nodes":
                return Response.json(routeNodes());
            case "restrictions":
                return restrictions(request);
            case "subscriber_login":
                return subscriberLogin(request);
            case "tile_layers":
                return Response.json(tileLayers(request.base));
            case "subscription_maps":
                return Response.json(subscriptionMaps(request.base));
            case "android_user_subscription_map":
                return userSubscriptions(request);
            default:
                return Response.notFound(name);
        }
    }

    static JsonObject error(String key, String message, String code) {
        JsonObject detail = new JsonObject();
        detail.addProperty("msg", message);
        detail.addProperty("code", code);
        detail.addProperty("action", "");
        JsonObject errors = new JsonObject();
        errors.add(key, detail);
        JsonObject result = new JsonObject();
        result.add("error", errors);
        return result;
    }

    /** A text per allowed language code (and the asked one), e.g. {"ca_ES": .., "en_US": ..}. */
    static JsonObject perLanguage(JsonElement value, String language) {
        JsonObject texts = new JsonObject();
        for (JsonElement lang : StubServer.data("config.json").getAsJsonArray("allowed_languages")) {
            String code = lang.getAsJsonObject().get("code").getAsString();
            texts.addProperty(code, StubServer.text(value, code));
        }
        if (language != null && !texts.has(language)) {
            texts.addProperty(language, StubServer.text(value, language));
        }
        return texts;
    }

    private static JsonObject login(String language) {
        JsonObject config = StubServer.data("config.json");
        JsonObject menu = StubServer.data("start_menu.json");
        JsonObject view = new JsonObject();
        view.addProperty("client_id", config.get("client_id").getAsString());
        view.addProperty("name", config.get("name").getAsString());
        view.add("bounds", contentBounds());
        view.add("route_style", config.get("route_style"));
        view.addProperty("url_name", config.get("url_name").getAsString());
        view.addProperty("color", config.get("color").getAsString());
        view.addProperty("default_language", config.get("default_language").getAsString());
        view.add("allowed_languages", config.get("allowed_languages"));
        JsonObject sections = config.getAsJsonObject("sections");
        for (String section : new String[]{"points", "routes", "areas", "incidences"}) {
            view.add(section, sections.get(section));
        }
        view.addProperty("today", StubServer.dateTime(new Date()));
        view.addProperty("twitter_widget_id", config.get("twitter_widget_id").getAsString());
        JsonObject lastUpdate = new JsonObject();
        lastUpdate.addProperty("points", StubServer.modified("points.json"));
        lastUpdate.addProperty("routes", StubServer.modified("routes.json"));
        view.add("last_update", lastUpdate);
        view.addProperty("debug_mode", false);
        view.addProperty("public_key", config.get("public_key").getAsString());
        view.add("card_colors", config.get("card_colors"));
        view.add("own_buttons", config.get("own_buttons"));

        JsonArray filters = new JsonArray();
        for (JsonElement element : menu.getAsJsonArray("filters")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject filter = new JsonObject();
            filter.add("id_filter", source.get("id_filter"));
            filter.add("position", source.get("position"));
            if (source.has("default_order")) {
                filter.add("default_order", source.get("default_order"));
            }
            filter.add("name", perLanguage(source.get("name"), language));
            filter.add("img_url", source.get("img_url"));
            JsonObject banner = new JsonObject();
            banner.addProperty("available", false);
            filter.add("banner_img", source.has("banner_img") ? source.get("banner_img") : banner);
            filter.add("default_tab", source.get("type"));
            filter.add("definition", source.get("definition"));
            filters.add(filter);
        }
        view.add("init_filter", filters);

        JsonArray groups = new JsonArray();
        for (JsonElement element : menu.getAsJsonArray("groups")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject group = new JsonObject();
            group.add("name", perLanguage(source.get("name"), language));
            for (String key : new String[]{"position", "img_url", "tabcolor", "visual_img", "filters"}) {
                if (source.has(key)) {
                    group.add(key, source.get(key));
                }
            }
            groups.add(group);
        }
        view.add("init_filter_groups", groups);

        view.add("help_files", perLanguage(config.get("help_files"), language));
        view.add("banner_img", config.get("banner_img"));
        view.add("app_features", config.get("app_features"));
        view.add("subscription_maps", config.get("subscription_maps"));
        view.add("about", perLanguage(config.get("about"), language));

        JsonObject result = new JsonObject();
        result.add("view", view);
        return result;
    }

    /** The box around every point and route node, a little wider. */
    private static JsonObject contentBounds() {
        double[] box = {90, 180, -90, -180};
        for (JsonElement p : StubServer.data("points.json").getAsJsonArray("elements")) {
            extend(box, p.getAsJsonObject());
        }
        for (JsonElement r : StubServer.data("routes.json").getAsJsonArray("elements")) {
            for (JsonElement node : r.getAsJsonObject().getAsJsonArray("nodes")) {
                extend(box, node.getAsJsonObject());
            }
        }
        return bounds(box[0] - 0.01, box[1] - 0.01, box[2] + 0.01, box[3] + 0.01);
    }

    private static void extend(double[] box, JsonObject position) {
        double lat = position.get("lat").getAsDouble();
        double lng = position.get("lng").getAsDouble();
        box[0] = Math.min(box[0], lat);
        box[1] = Math.min(box[1], lng);
        box[2] = Math.max(box[2], lat);
        box[3] = Math.max(box[3], lng);
    }

    static JsonObject bounds(double swLat, double swLng, double neLat, double neLng) {
        JsonObject bounds = new JsonObject();
        bounds.add("southwest", latLng(swLat, swLng));
        bounds.add("northeast", latLng(neLat, neLng));
        return bounds;
    }

    static JsonObject latLng(double lat, double lng) {
        JsonObject position = new JsonObject();
        position.addProperty("lat", round(lat, 6));
        position.addProperty("lng", round(lng, 6));
        return position;
    }

    static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    private static JsonObject points(String language) {
        JsonObject data = StubServer.data("points.json");
        JsonArray beacons = StubServer.data("beacons.json").getAsJsonArray("beacons");
        JsonArray types = new JsonArray();
        int order = 0;
        for (JsonElement element : data.getAsJsonArray("types")) {
            JsonObject type = copyExcept(element.getAsJsonObject(), "name");
            type.addProperty("name", StubServer.text(element.getAsJsonObject().get("name"), language));
            type.addProperty("order", order++);
            types.add(type);
        }
        JsonArray elements = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("elements")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject point = copyExcept(source, "name", "description", "profile", "attachments");
            point.addProperty("name", StubServer.text(source.get("name"), language));
            point.addProperty("description", StubServer.text(source.get("description"), language));
            JsonArray profile = new JsonArray();
            if (source.has("profile")) {
                for (JsonElement a : source.getAsJsonArray("profile")) {
                    JsonObject attribute = copyExcept(a.getAsJsonObject(), "name");
                    attribute.addProperty("name", StubServer.text(a.getAsJsonObject().get("name"), language));
                    profile.add(attribute);
                }
            }
            point.add("profile", profile);
            point.add("attachments", source.has("attachments") ? source.get("attachments") : new JsonArray());
            JsonArray beaconIds = new JsonArray();
            for (JsonElement b : beacons) {
                if (b.getAsJsonObject().get("point").getAsInt() == source.get("id").getAsInt()) {
                    beaconIds.add(b.getAsJsonObject().get("id"));
                }
            }
            point.add("beacons", beaconIds);
            elements.add(point);
        }
        JsonObject values = new JsonObject();
        values.add("types", types);
        values.add("elements", elements);
        JsonObject result = new JsonObject();
        result.add("points", values);
        return result;
    }

    static JsonObject copyExcept(JsonObject source, String... skipped) {
        JsonObject copy = new JsonObject();
        outer:
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            for (String skip : skipped) {
                if (skip.equals(entry.getKey())) {
                    continue outer;
                }
            }
            copy.add(entry.getKey(), entry.getValue());
        }
        return copy;
    }

    /** The app reads this answer as a stream: "elements" must come before the three type lists. */
    private static JsonObject routes(String language) {
        JsonObject data = StubServer.data("routes.json");
        JsonArray elements = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("elements")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject route = new JsonObject();
            route.add("id", source.get("id"));
            route.add("id_client", source.get("id_client"));
            route.addProperty("name", StubServer.text(source.get("name"), language));
            route.addProperty("description", StubServer.text(source.get("description"), language));
            route.addProperty("copyright", StubServer.text(source.get("copyright"), language));
            route.add("duration", source.get("duration"));
            JsonArray nodes = source.getAsJsonArray("nodes");
            double[] box = {90, 180, -90, -180};
            double distance = 0;
            JsonObject previous = null;
            for (JsonElement n : nodes) {
                JsonObject node = n.getAsJsonObject();
                extend(box, node);
                if (previous != null) {
                    distance += distanceKm(previous, node);
                }
                previous = node;
            }
            route.addProperty("distance", round(distance, 2));
            route.add("difficulty", source.get("difficulty"));
            route.add("types", source.get("types"));
            route.add("themes", source.get("themes"));
            route.add("bounds", bounds(box[0], box[1], box[2], box[3]));
            JsonObject first = nodes.get(0).getAsJsonObject();
            route.add("first_node", latLng(first.get("lat").getAsDouble(), first.get("lng").getAsDouble()));
            route.add("stroke", source.get("stroke"));
            route.add("attachments", source.has("attachments") ? source.get("attachments") : new JsonArray());
            elements.add(route);
        }
        JsonObject result = new JsonObject();
        result.add("elements", elements);
        for (String list : new String[]{"types", "themes", "difficulties"}) {
            JsonArray types = new JsonArray();
            for (JsonElement element : data.getAsJsonArray(list)) {
                JsonObject type = copyExcept(element.getAsJsonObject(), "name");
                type.addProperty("name", StubServer.text(element.getAsJsonObject().get("name"), language));
                types.add(type);
            }
            result.add(list, types);
        }
        return result;
    }

    static double distanceKm(JsonObject a, JsonObject b) {
        return distanceKm(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(), b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static JsonObject routeNodes() {
        JsonArray list = new JsonArray();
        for (JsonElement element : StubServer.data("routes.json").getAsJsonArray("elements")) {
            JsonObject route = new JsonObject();
            route.add("id", element.getAsJsonObject().get("id"));
            route.add("nodes", element.getAsJsonObject().get("nodes"));
            list.add(route);
        }
        JsonObject result = new JsonObject();
        result.add("routes_nodes", list);
        return result;
    }

    private static Response restrictions(Request request) {
        JsonObject data = StubServer.data("restrictions.json");
        JsonObject restrictions = new JsonObject();
        restrictions.add("features", data.get("features"));
        JsonObject login = new JsonObject();
        login.add("android", data.get("login"));
        restrictions.add("login", login);
        JsonObject register = new JsonObject();
        register.add("android", data.get("register"));
        restrictions.add("register", register);
        JsonObject result = new JsonObject();
        result.add("restrictions", restrictions);
        return Response.json(StubServer.withBase(result, request.base));
    }

    /** The login URL named by the restrictions: is this account a paying subscriber? */
    private static Response subscriberLogin(Request request) {
        JsonObject subscriptor = new JsonObject();
        String account = request.param("account", "");
        subscriptor.addProperty("account", account);
        subscriptor.addProperty("is_subscriptor", !account.isEmpty() && StubServer.isPaid());
        JsonObject result = new JsonObject();
        result.add("subscriptor", subscriptor);
        return Response.json(result);
    }

    private static JsonObject tileLayers(String base) {
        String language = StubServer.defaultLanguage();
        JsonArray tiles = new JsonArray();
        for (JsonElement element : StubServer.data("maps.json").getAsJsonArray("tile_layers")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject tile = copyExcept(source, "name");
            tile.addProperty("name", StubServer.text(source.get("name"), language));
            tile.addProperty("tile_url", tileUrl(base, source.get("url_name").getAsString()));
            tiles.add(tile);
        }
        JsonObject result = new JsonObject();
        result.add("tiles", tiles);
        return result;
    }

    static String tileUrl(String base, String layer) {
        return base + "tiles/" + layer + "/${z}/${x}/${y}.png";
    }

    private static JsonObject subscriptionMaps(String base) {
        String language = StubServer.defaultLanguage();
        JsonArray editorials = new JsonArray();
        for (JsonElement element : StubServer.data("maps.json").getAsJsonArray("editorials")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject editorial = new JsonObject();
            String code = source.get("url_name").getAsString();
            editorial.addProperty("url_name", code);
            editorial.addProperty("name", StubServer.text(source.get("name"), language));
            editorial.add("img_url", source.get("img_url"));
            JsonObject preview = source.getAsJsonObject("preview").deepCopy();
            preview.addProperty("tile_url", tileUrl(base, code + "-preview"));
            editorial.add("preview", preview);
            JsonArray zones = new JsonArray();
            for (JsonElement z : source.getAsJsonArray("zones")) {
                JsonObject zone = copyExcept(z.getAsJsonObject(), "name");
                zone.add("name", perLanguage(z.getAsJsonObject().get("name"), null));
                zones.add(zone);
            }
            editorial.add("zones", zones);
            JsonArray maps = new JsonArray();
            for (JsonElement m : source.getAsJsonArray("maps")) {
                JsonObject map = m.getAsJsonObject();
                String token = map.get("token").getAsString();
                JsonObject out = new JsonObject();
                out.addProperty("name", StubServer.text(map.get("name"), language));
                out.add("url_name", map.get("url_name"));
                out.addProperty("token", token);
                out.add("zone_id", map.get("zone_id"));
                JsonObject mapPreview = new JsonObject();
                mapPreview.addProperty("tile_url", tileUrl(base, "map-" + token + "-preview"));
                mapPreview.add("min_zoom", map.get("min_zoom"));
                mapPreview.add("max_zoom", map.get("max_zoom"));
                out.add("preview", mapPreview);
                JsonObject payment = new JsonObject();
                payment.add("max_zoom", map.get("paid_max_zoom"));
                out.add("payment_version", payment);
                out.addProperty("zip_url", base + "maps/" + token + ".zip");
                out.addProperty("zip_size", Media.mapPackage(token).length);
                out.add("bounds", map.get("bounds"));
                out.addProperty("legend_url", base + "gt.img/legends/" + map.get("url_name").getAsString() + ".png");
                out.add("updated", map.get("updated"));
                out.add("android_subscriptions", map.get("android_subscriptions"));
                maps.add(out);
            }
            editorial.add("maps", maps);
            editorials.add(editorial);
        }
        JsonObject result = new JsonObject();
        result.add("editorials", editorials);
        return result;
    }

    /** The maps the device's accounts paid for: none, unless a test set "paid". */
    private static Response userSubscriptions(Request request) {
        String accounts = request.param("account", "");
        JsonArray subscribed = new JsonArray();
        if (!accounts.trim().isEmpty() && StubServer.isPaid()) {
            for (JsonElement element : StubServer.data("maps.json").getAsJsonArray("editorials")) {
                for (JsonElement m : element.getAsJsonObject().getAsJsonArray("maps")) {
                    JsonObject map = m.getAsJsonObject();
                    String token = map.get("token").getAsString();
                    JsonObject out = new JsonObject();
                    out.addProperty("token", token);
                    out.addProperty("tile_url", tileUrl(request.base, "map-" + token));
                    out.addProperty("zip_url", request.base + "maps/" + token + ".zip");
                    out.add("min_zoom", map.get("min_zoom"));
                    out.add("max_zoom", map.get("paid_max_zoom"));
                    out.addProperty("zip_size", Media.mapPackage(token).length);
                    subscribed.add(out);
                }
            }
        }
        JsonObject subscriptor = new JsonObject();
        subscriptor.add("subscripted_maps", subscribed);
        subscriptor.add("outdated_maps", new JsonArray());
        JsonObject result = new JsonObject();
        result.add("subscriptor", subscriptor);
        return Response.json(result);
    }

    /**
     * The old comments script: GET lists the comments of one item, POST adds one and answers the
     * new comment's number on the first line (0 when it is refused).
     */
    private static Response comments(Request request) {
        String client = request.query.get("client");
        String type = request.query.get("type");
        String id = request.query.get("id");
        if (request.method.equals("POST")) {
            String text = request.form.get("text");
            if (client == null || type == null || id == null || text == null || text.trim().isEmpty()
                    || !client.equals(StubServer.data("config.json").get("client_id").getAsString())) {
                return Response.text(200, "0\n");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("client", client);
            comment.addProperty("type", type);
            comment.addProperty("id", id);
            String author = request.form.get("author");
            comment.addProperty("usuari", author == null || author.trim().isEmpty() ? "Anònim" : author.trim());
            comment.addProperty("email", request.form.get("email"));
            comment.addProperty("date", StubServer.dateTime(new Date()));
            comment.addProperty("text", text.trim());
            int number;
            synchronized (postedComments) {
                postedComments.add(comment);
                number = StubServer.data("comments.json").getAsJsonArray("legacy").size() + postedComments.size();
            }
            return Response.text(200, number + "\n");
        }
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement element : StubServer.data("comments.json").getAsJsonArray("legacy")) {
            all.add(element.getAsJsonObject());
        }
        synchronized (postedComments) {
            all.addAll(postedComments);
        }
        JsonArray list = new JsonArray();
        for (JsonObject comment : all) {
            if (comment.get("client").getAsString().equals(client) && comment.get("type").getAsString().equals(type)
                    && comment.get("id").getAsString().equals(id)) {
                JsonObject out = new JsonObject();
                out.add("usuari", comment.get("usuari"));
                out.add("text_date", comment.get("date"));
                out.add("text", comment.get("text"));
                list.add(out);
            }
        }
        return new Response(200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }
}
