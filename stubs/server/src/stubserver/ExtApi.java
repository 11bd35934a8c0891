/*
 * Stand-in for the app's "ext" API server (can't be had here): comments on points and routes, the
 * user profile, and the upload of the user's comments and actions (favourites, clicks). Uploads
 * are kept, so later comment and profile answers show them.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

class ExtApi {
    static final String ROOT = "/gt.ext.v1/";

    // Map features of the app: 1 points, 2 routes. Interactions: 2 clicked, 3 favourite.
    private static final int POINTS = 1, ROUTES = 2, CLICKED = 2, FAVORITE = 3;

    private static final List<JsonObject> comments = new ArrayList<>();
    private static final List<JsonObject> actions = new ArrayList<>();

    static Response handle(String name, Request request) {
        String token = request.param("app_token");
        if (token == null || !token.equals(StubServer.data("config.json").get("app_token").getAsString())) {
            return Response.json(message("error", "Unknown app token"));
        }
        switch (name) {
            case "get_element_comments":
                return elementComments(request);
            case "get_user_profile":
                return userProfile(request);
            case "update_user_comments":
                return store(request, "comments", comments, "id_old", "type", "comment", "created_at");
            case "update_user_actions":
                return store(request, "actions", actions, "id_old", "type", "action", "value", "created_at");
            default:
                return Response.notFound(name);
        }
    }

    private static JsonObject message(String key, String text) {
        JsonObject result = new JsonObject();
        result.addProperty(key, text);
        return result;
    }

    private static List<JsonObject> allComments() {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement element : StubServer.data("comments.json").getAsJsonArray("element")) {
            all.add(element.getAsJsonObject());
        }
        synchronized (comments) {
            all.addAll(comments);
        }
        return all;
    }

    private static String date(JsonObject item) {
        String date = item.has("updated_at") ? item.get("updated_at").getAsString() : item.get("created_at").getAsString();
        // Uploads carry milliseconds; answers give whole seconds.
        return date.length() > 19 ? date.substring(0, 19) : date;
    }

    private static Response elementComments(Request request) {
        String id = request.param("id_old");
        String type = request.param("type");
        JsonArray list = new JsonArray();
        for (JsonObject comment : allComments()) {
            if (comment.get("id_old").getAsString().equals(id) && comment.get("type").getAsString().equals(type)) {
                JsonObject out = new JsonObject();
                out.add("comment", comment.get("comment"));
                if (comment.has("rating") && !comment.get("rating").isJsonNull()) {
                    out.add("rating", comment.get("rating"));
                }
                out.addProperty("updated_at", date(comment));
                list.add(out);
            }
        }
        return Response.json(list);
    }

    /**
     * Keeps the uploaded list (a JSON array in one form field) for the account; every entry needs
     * the named fields. Answers {"info": "true"} so the app clears its local copy.
     */
    private static Response store(Request request, String field, List<JsonObject> store, String... required) {
        String account = request.param("account");
        String raw = request.param(field);
        if (account == null || account.trim().isEmpty() || raw == null) {
            return Response.json(message("error", "account and " + field + " are required"));
        }
        JsonArray items;
        try {
            items = JsonParser.parseString(raw).getAsJsonArray();
        } catch (RuntimeException e) {
            return Response.json(message("error", field + " is not a JSON array"));
        }
        List<JsonObject> accepted = new ArrayList<>();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            for (String key : required) {
                if (!item.has(key) || item.get(key).isJsonNull()) {
                    return Response.json(message("error", "missing " + key));
                }
            }
            item.addProperty("account", account);
            accepted.add(item);
        }
        synchronized (store) {
            store.addAll(accepted);
        }
        return Response.json(message("info", "true"));
    }

    private static Response userProfile(Request request) {
        String account = request.param("account");
        if (account == null || account.trim().isEmpty()) {
            return Response.json(message("error", "account is required"));
        }
        JsonObject data = StubServer.data("profiles.json");
        JsonObject saved = null;
        for (JsonElement element : data.getAsJsonArray("profiles")) {
            if (element.getAsJsonObject().get("account").getAsString().equalsIgnoreCase(account)) {
                saved = element.getAsJsonObject();
            }
        }
        JsonObject profile = new JsonObject();
        for (String key : new String[]{"age", "travel_group", "travel_budget", "with_children", "updated_at"}) {
            profile.add(key, saved != null && saved.has(key) ? saved.get(key) : com.google.gson.JsonNull.INSTANCE);
        }
        profile.add("motivations", saved != null && saved.has("motivations") ? saved.get("motivations") : new JsonObject());
        JsonObject appMotivations = new JsonObject();
        for (Map.Entry<String, JsonElement> motivation : data.getAsJsonObject("motivations").entrySet()) {
            appMotivations.add(motivation.getKey(), motivation.getValue());
        }
        profile.add("app_motivations", appMotivations);

        // The latest value of each action decides: 1 sets the mark, anything else clears it.
        Map<String, Boolean> marks = new LinkedHashMap<>();
        if (saved != null) {
            mark(marks, saved, "favorite_points", POINTS, FAVORITE);
            mark(marks, saved, "favorite_lines", ROUTES, FAVORITE);
        }
        List<JsonObject> own = new ArrayList<>();
        synchronized (actions) {
            for (JsonObject action : actions) {
                if (action.get("account").getAsString().equalsIgnoreCase(account)) {
                    own.add(action);
                }
            }
        }
        own.sort((a, b) -> a.get("created_at").getAsString().compareTo(b.get("created_at").getAsString()));
        for (JsonObject action : own) {
            String key = action.get("type").getAsInt() + "/" + action.get("action").getAsInt() + "/" + action.get("id_old").getAsInt();
            marks.put(key, action.get("value").getAsFloat() == 1.0f);
        }
        profile.add("favorite_points", marked(marks, POINTS, FAVORITE));
        profile.add("clicked_points", marked(marks, POINTS, CLICKED));
        profile.add("favorite_lines", marked(marks, ROUTES, FAVORITE));
        profile.add("clicked_lines", marked(marks, ROUTES, CLICKED));

        JsonArray commented = new JsonArray();
        for (JsonObject comment : allComments()) {
            if (comment.has("account") && comment.get("account").getAsString().equalsIgnoreCase(account)) {
                JsonObject out = new JsonObject();
                out.add("id_element", comment.get("id_old"));
                out.add("rating", comment.get("rating"));
                out.add("comment", comment.get("comment"));
                out.addProperty("updated_at", date(comment));
                commented.add(out);
            }
        }
        profile.add("commented_elements", commented);

        JsonObject result = new JsonObject();
        result.addProperty("server_time_now", StubServer.dateTime(new Date()));
        result.add("user_profile", profile);
        return Response.json(result);
    }

    private static void mark(Map<String, Boolean> marks, JsonObject saved, String list, int type, int action) {
        if (saved.has(list)) {
            for (JsonElement id : saved.getAsJsonArray(list)) {
                marks.put(type + "/" + action + "/" + id.getAsInt(), true);
            }
        }
    }

    private static JsonArray marked(Map<String, Boolean> marks, int type, int action) {
        JsonArray ids = new JsonArray();
        String prefix = type + "/" + action + "/";
        for (Map.Entry<String, Boolean> entry : marks.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue()) {
                ids.add(Integer.parseInt(entry.getKey().substring(prefix.length())));
            }
        }
        return ids;
    }
}
