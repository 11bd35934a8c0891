/*
 * Stand-in for the Geoinstore campaign server (can't be had here): a signed API where each call
 * posts "request" (JSON), "signature" (HMAC-SHA256 of the request with the consumer's private key,
 * lower-case hex) and "public_token". Answers come from geoinstore.json, the points and beacons;
 * registrations, devices, statistics and profiles sent by the app are kept.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

class Geoinstore {
    static final String ROOT = "/geoinstore/api/";

    private static final List<JsonObject> consumers = new ArrayList<>();
    private static final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private static final Map<String, List<JsonObject>> stats = new LinkedHashMap<>();
    private static final Map<String, JsonObject> profiles = new LinkedHashMap<>();

    static Response handle(String path, Request request) {
        String method = path.replaceAll("^/+|/+$", "");
        method = method.substring(method.lastIndexOf('/') + 1);
        JsonObject data = StubServer.data("geoinstore.json");
        String body = request.form.get("request");
        String signature = request.form.get("signature");
        String privateKey = null;
        for (JsonElement consumer : data.getAsJsonArray("consumers")) {
            if (consumer.getAsJsonObject().get("public_token").getAsString().equals(request.form.get("public_token"))) {
                privateKey = consumer.getAsJsonObject().get("private_key").getAsString();
            }
        }
        if (body == null || signature == null || privateKey == null || !signature.equals(sign(privateKey, body))) {
            return Response.json(403, error("Invalid signature"));
        }
        JsonObject params;
        try {
            params = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return Response.json(400, error("request is not a JSON object"));
        }
        String language = params.has("language_code") ? params.get("language_code").getAsString() : StubServer.defaultLanguage();
        JsonElement answer;
        switch (method) {
            case "register_consumer":
                answer = registerConsumer(params, data, language);
                break;
            case "consumer_fields":
                answer = consumerFields(data, language);
                break;
            case "register_device":
                answer = registerDevice(params);
                break;
            case "categories":
            case "seasons":
            case "sectors":
                answer = localizedList(data.getAsJsonArray(method), language, method.equals("categories"));
                break;
            case "campaigns":
                answer = activeCampaigns(data, language, null);
                break;
            case "bounds":
                answer = bounds(data);
                break;
            case "status_check_beacon":
                answer = beaconStatus(params, data, language);
                break;
            case "status_check_latlon":
                answer = locationStatus(params, data, language);
                break;
            case "status_check_no_area":
                answer = generalStatus(data, language);
                break;
            case "sync_stats":
            case "sync_profile":
                return sync(method, params);
            default:
                return Response.json(404, error("Unknown method " + method));
        }
        JsonObject result = new JsonObject();
        result.add(method, StubServer.withBase(answer, request.base));
        return Response.json(result);
    }

    /** The app's signature: HMAC-SHA256 over the US-ASCII bytes, as lower-case hex. */
    static String sign(String key, String text) {
        try {
            Charset ascii = Charset.forName("US-ASCII");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ascii.encode(key).array(), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(ascii.encode(text).array())) {
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error", message);
        return result;
    }

    private static JsonObject registerConsumer(JsonObject params, JsonObject data, String language) {
        JsonArray errors = new JsonArray();
        String email = params.has("email") && !params.get("email").isJsonNull() ? params.get("email").getAsString() : "";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add(StubServer.text(data.getAsJsonObject("errors").get("email"), language));
        }
        JsonObject values = params.has("fields_values") ? params.getAsJsonObject("fields_values") : new JsonObject();
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            JsonObject field = null;
            for (JsonElement f : data.getAsJsonArray("consumer_fields")) {
                if (f.getAsJsonObject().get("id").getAsString().equals(value.getKey())) {
                    field = f.getAsJsonObject();
                }
            }
            if (field == null || !field.getAsJsonObject("options").has(value.getValue().getAsString())) {
                errors.add(StubServer.text(data.getAsJsonObject("errors").get("field"), language) + ": " + value.getKey());
            }
        }
        JsonObject answer = new JsonObject();
        if (errors.size() > 0) {
            answer.add("register_consumer_errors", errors);
            return answer;
        }
        JsonObject consumer = params.deepCopy();
        synchronized (consumers) {
            consumers.add(consumer);
            answer.addProperty("id_consumer", consumers.size());
        }
        if (params.has("device")) {
            synchronized (devices) {
                String device = params.get("device").getAsString();
                JsonObject known = devices.containsKey(device) ? devices.get(device) : new JsonObject();
                known.addProperty("user_email", email);
                devices.put(device, known);
            }
        }
        return answer;
    }

    private static JsonArray consumerFields(JsonObject data, String language) {
        JsonArray fields = new JsonArray();
        for (JsonElement f : data.getAsJsonArray("consumer_fields")) {
            JsonObject source = f.getAsJsonObject();
            JsonObject field = new JsonObject();
            field.add("id", source.get("id"));
            field.addProperty("name", StubServer.text(source.get("name"), language));
            field.add("function", source.get("function"));
            JsonObject options = new JsonObject();
            for (Map.Entry<String, JsonElement> option : source.getAsJsonObject("options").entrySet()) {
                options.addProperty(option.getKey(), StubServer.text(option.getValue(), language));
            }
            field.add("options", options);
            fields.add(field);
        }
        return fields;
    }

    /** Keeps the device; answers the e-mail this device was last known with, if any. */
    private static JsonElement registerDevice(JsonObject params) {
        JsonObject device = params.has("device_data") ? params.getAsJsonObject("device_data") : new JsonObject();
        JsonObject answer = new JsonObject();
        if (!device.has("unique_id")) {
            answer.addProperty("error", "device_data.unique_id is required");
            return answer;
        }
        String id = device.get("unique_id").getAsString();
        String email = device.has("user_email") && !device.get("user_email").isJsonNull() ? device.get("user_email").getAsString() : "";
        synchronized (devices) {
            JsonObject known = devices.get(id);
            String previous = known != null && known.has("user_email") ? known.get("user_email").getAsString() : "";
            JsonObject stored = device.deepCopy();
            if (email.isEmpty()) {
                stored.addProperty("user_email", previous);
            }
            devices.put(id, stored);
            answer.addProperty("id_device", new ArrayList<>(devices.keySet()).indexOf(id) + 1);
            answer.addProperty("previous_email", previous);
        }
        return answer;
    }

    private static JsonArray localizedList(JsonArray source, String language, boolean idsAsText) {
        JsonArray list = new JsonArray();
        for (JsonElement element : source) {
            JsonObject item = element.getAsJsonObject();
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : item.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    out.addProperty(entry.getKey(), StubServer.text(entry.getValue(), language));
                } else if (idsAsText && entry.getKey().endsWith("id")) {
                    out.addProperty(entry.getKey(), entry.getValue().getAsString());
                } else {
                    out.add(entry.getKey(), entry.getValue());
                }
            }
            list.add(out);
        }
        return list;
    }

    private static JsonObject campaign(JsonObject source, String language) {
        JsonObject campaign = new JsonObject();
        campaign.addProperty("id", source.get("id").getAsString());
        for (String key : new String[]{"id_shops", "id_areas", "id_campaigns_sectors", "id_campaigns_seasons", "type",
                "radius", "trigger", "image_public_url", "date_from", "date_until"}) {
            campaign.add(key, source.get(key));
        }
        for (String key : new String[]{"title", "text", "message"}) {
            if (source.has(key)) {
                campaign.addProperty(key, StubServer.text(source.get(key), language));
            }
        }
        return campaign;
    }

    /** Campaigns running today that pass the filter (all when it is null). */
    private static JsonArray activeCampaigns(JsonObject data, String language, java.util.function.Predicate<JsonObject> filter) {
        String today = StubServer.today();
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("campaigns")) {
            JsonObject source = element.getAsJsonObject();
            if (source.get("date_from").getAsString().compareTo(today) <= 0 && source.get("date_until").getAsString().compareTo(today) >= 0
                    && (filter == null || filter.test(source))) {
                list.add(campaign(source, language));
            }
        }
        return list;
    }

    private static JsonArray pushMessages(JsonObject data, String language, java.util.function.Predicate<JsonObject> filter) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("push_messages")) {
            JsonObject source = element.getAsJsonObject();
            if (filter.test(source)) {
                JsonObject message = new JsonObject();
                for (String key : new String[]{"id", "function", "function_params", "image_url"}) {
                    message.add(key, source.get(key));
                }
                message.addProperty("title", StubServer.text(source.get("title"), language));
                message.addProperty("text", StubServer.text(source.get("text"), language));
                list.add(message);
            }
        }
        return list;
    }

    private static JsonObject point(int id) {
        for (JsonElement element : StubServer.data("points.json").getAsJsonArray("elements")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The box around the shops that have campaigns and around every area. */
    private static JsonObject bounds(JsonObject data) {
        double[] box = {90, 180, -90, -180};
        for (JsonElement element : data.getAsJsonArray("campaigns")) {
            JsonObject shop = point(element.getAsJsonObject().get("id_shops").getAsInt());
            if (shop != null) {
                grow(box, shop.get("lat").getAsDouble(), shop.get("lng").getAsDouble(), 0);
            }
        }
        for (JsonElement element : data.getAsJsonArray("areas")) {
            JsonObject area = element.getAsJsonObject();
            grow(box, area.get("lat").getAsDouble(), area.get("lng").getAsDouble(), area.get("radius").getAsDouble());
        }
        JsonObject answer = MainApi.bounds(box[0], box[1], box[2], box[3]);
        return answer;
    }

    private static void grow(double[] box, double lat, double lng, double radiusMetres) {
        double dLat = radiusMetres / 111320.0;
        double dLng = radiusMetres / (111320.0 * Math.cos(Math.toRadians(lat)));
        box[0] = Math.min(box[0], lat - dLat);
        box[1] = Math.min(box[1], lng - dLng);
        box[2] = Math.max(box[2], lat + dLat);
        box[3] = Math.max(box[3], lng + dLng);
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        return MainApi.distanceKm(lat1, lng1, lat2, lng2) * 1000;
    }

    private static JsonArray areasAt(JsonObject data, double lat, double lng) {
        JsonArray areas = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("areas")) {
            JsonObject area = element.getAsJsonObject();
            if (metres(lat, lng, area.get("lat").getAsDouble(), area.get("lng").getAsDouble()) <= area.get("radius").getAsDouble()) {
                JsonObject out = new JsonObject();
                out.add("id", area.get("id"));
                areas.add(out);
            }
        }
        return areas;
    }

    /** The shop whose beacon has this uuid/major/minor, its campaigns and messages. */
    private static JsonObject beaconStatus(JsonObject params, JsonObject data, String language) {
        int shopId = 0;
        for (JsonElement element : StubServer.data("beacons.json").getAsJsonArray("beacons")) {
            JsonObject beacon = element.getAsJsonObject();
            if (params.has("uuid") && params.has("major") && params.has("minor")
                    && beacon.get("uuid").getAsString().equalsIgnoreCase(params.get("uuid").getAsString())
                    && beacon.get("major").getAsInt() == params.get("major").getAsInt()
                    && beacon.get("minor").getAsInt() == params.get("minor").getAsInt()) {
                shopId = beacon.get("point").getAsInt();
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id_shop", shopId);
        JsonObject campaigns = new JsonObject();
        JsonObject messages = new JsonObject();
        JsonObject shop = point(shopId);
        if (shop != null) {
            final int id = shopId;
            answer.add("areas", areasAt(data, shop.get("lat").getAsDouble(), shop.get("lng").getAsDouble()));
            addIfAny(campaigns, "shop_" + id, activeCampaigns(data, language, c -> c.get("id_shops").getAsInt() == id));
            addIfAny(messages, "shop_" + id, pushMessages(data, language, m -> m.get("id_shops").getAsInt() == id));
        } else {
            answer.add("areas", new JsonArray());
        }
        answer.add("campaigns", campaigns);
        answer.add("push_messages", messages);
        return answer;
    }

    private static void addIfAny(JsonObject groups, String key, JsonArray list) {
        if (list.size() > 0) {
            groups.add(key, list);
        }
    }

    /** The areas around the point, and the campaigns of shops within each campaign's radius. */
    private static JsonObject locationStatus(JsonObject params, JsonObject data, String language) {
        JsonObject answer = new JsonObject();
        JsonArray latlon = params.has("latlon") ? params.getAsJsonArray("latlon") : new JsonArray();
        if (latlon.size() < 2) {
            answer.addProperty("error", "latlon needs latitude and longitude");
            return answer;
        }
        final double lat = Double.parseDouble(latlon.get(0).getAsString());
        final double lng = Double.parseDouble(latlon.get(1).getAsString());
        JsonArray areas = areasAt(data, lat, lng);
        answer.add("areas", areas);
        JsonObject campaigns = new JsonObject();
        JsonObject messages = new JsonObject();
        for (JsonElement a : areas) {
            final int areaId = a.getAsJsonObject().get("id").getAsInt();
            addIfAny(campaigns, "area_" + areaId, activeCampaigns(data, language,
                    c -> c.get("id_shops").getAsInt() == 0 && c.get("id_areas").getAsInt() == areaId));
            addIfAny(messages, "area_" + areaId, pushMessages(data, language,
                    m -> m.get("id_shops").getAsInt() == 0 && m.get("id_areas").getAsInt() == areaId));
        }
        JsonArray near = activeCampaigns(data, language, c -> {
            JsonObject shop = point(c.get("id_shops").getAsInt());
            return shop != null && metres(lat, lng, shop.get("lat").getAsDouble(), shop.get("lng").getAsDouble()) <= c.get("radius").getAsDouble();
        });
        for (JsonElement c : near) {
            String key = "shop_" + c.getAsJsonObject().get("id_shops").getAsInt();
            if (!campaigns.has(key)) {
                campaigns.add(key, new JsonArray());
            }
            campaigns.getAsJsonArray(key).add(c);
        }
        answer.add("campaigns", campaigns);
        answer.add("push_messages", messages);
        return answer;
    }

    /** Without a place: the campaigns and messages tied to no shop and no area. */
    private static JsonObject generalStatus(JsonObject data, String language) {
        JsonObject answer = new JsonObject();
        answer.add("areas", new JsonArray());
        JsonObject campaigns = new JsonObject();
        addIfAny(campaigns, "general", activeCampaigns(data, language,
                c -> c.get("id_shops").getAsInt() == 0 && c.get("id_areas").getAsInt() == 0));
        answer.add("campaigns", campaigns);
        JsonObject messages = new JsonObject();
        addIfAny(messages, "general", pushMessages(data, language,
                m -> m.get("id_shops").getAsInt() == 0 && m.get("id_areas").getAsInt() == 0));
        answer.add("push_messages", messages);
        return answer;
    }

    /** Statistics (events by name) and profile events (a list) are kept per device. */
    private static Response sync(String method, JsonObject params) {
        boolean statistics = method.equals("sync_stats");
        if (!params.has("device") || !params.has("events")
                || (statistics ? !params.get("events").isJsonObject() : !params.get("events").isJsonArray())) {
            return Response.json(error("device and events are required"));
        }
        String device = params.get("device").getAsString();
        int count = 0;
        if (statistics) {
            for (Map.Entry<String, JsonElement> events : params.getAsJsonObject("events").entrySet()) {
                count += events.getValue().getAsJsonArray().size();
            }
            synchronized (stats) {
                if (!stats.containsKey(device)) {
                    stats.put(device, new ArrayList<>());
                }
                stats.get(device).add(params);
            }
        } else {
            count = params.getAsJsonArray("events").size();
            synchronized (profiles) {
                profiles.put(device, params);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("events_received", count);
        JsonObject result = new JsonObject();
        result.add(method, answer);
        return Response.json(result);
    }
}
