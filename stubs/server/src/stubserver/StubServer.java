/*
 * Stand-in for the app's servers, which can't be had here: the main API (gt.api.v1), its "ext" twin
 * (gt.ext.v1), the signed Geoinstore API, and the hosts of images, files, tiles and map packages.
 * One small HTTP server on 127.0.0.1:8765; every answer is worked out from the JSON files in the
 * data folder (stubs/server/data) and from the request. What the app sends is kept in memory.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one HttpServer per JVM, started by main or by ensureStarted. ensureStarted checks /ping
 * first, so a server already started from another class loader is reused rather than bound twice.
 * Each exchange becomes a Request in which form fields win over query fields. It is then sent by
 * path prefix to MainApi, ExtApi, Geoinstore or Media. Any RuntimeException becomes a 500 text
 * answer, and a HEAD request gets only headers. The JSON data files are read again on every call,
 * so edits take effect without a restart. The paid flag lives in a system property so that every
 * class loader sees the same value.
 */
public class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8765;
    // Kept in a system property so that a test running in another class loader (each Robolectric
    // sandbox has its own) reaches the server that is already running.
    private static final String PAID_PROPERTY = "stubserver.paid";

    private static HttpServer server;
    private static ExecutorService executor;
    static File dataDir = new File("stubs/server/data");

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            dataDir = new File(args[0]);
        }
        start();
        System.out.println("Stub server on http://" + HOST + ":" + PORT + "/ serving " + dataDir.getAbsolutePath());
    }

    /**
     * Starts the server once per JVM. When the port is already taken by this stub server (started
     * from another class loader), that one is used.
     */
    public static synchronized void ensureStarted() {
        if (server != null || isAnswering()) {
            return;
        }
        try {
            start();
        } catch (BindException e) {
            if (!isAnswering()) {
                throw new IllegalStateException("Port " + PORT + " is taken by another program", e);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Only tests call this: makes every purchase and subscription answer "paid". */
    public static void setPaid(boolean paid) {
        System.setProperty(PAID_PROPERTY, String.valueOf(paid));
    }

    static boolean isPaid() {
        return Boolean.parseBoolean(System.getProperty(PAID_PROPERTY, "false"));
    }

    private static void start() throws IOException {
        String dir = System.getProperty("stubserver.data");
        if (dir != null) {
            dataDir = new File(dir);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", StubServer::handle);
        s.start();
        server = s;
    }

    private static boolean isAnswering() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + PORT + "/ping").openConnection();
            c.setConnectTimeout(500);
            c.setReadTimeout(1000);
            return c.getResponseCode() == 200 && "stubserver".equals(new String(readAll(c.getInputStream()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            String path = request.path;
            if (path.equals("/ping")) {
                response = Response.text(200, "stubserver");
            } else if (path.startsWith(MainApi.ROOT)) {
                response = MainApi.handle(path.substring(MainApi.ROOT.length()), request);
            } else if (path.startsWith(ExtApi.ROOT)) {
                response = ExtApi.handle(path.substring(ExtApi.ROOT.length()), request);
            } else if (path.startsWith(Geoinstore.ROOT)) {
                response = Geoinstore.handle(path.substring(Geoinstore.ROOT.length()), request);
            } else {
                response = Media.handle(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = Response.text(500, "error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(response.status, head || response.body.length == 0 ? -1 : response.body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(response.body);
            out.close();
        }
        exchange.close();
    }

    // ---- data folder ----

    static JsonObject data(String name) {
        File file = new File(dataDir, name);
        try (Reader reader = new InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8)) {
            // The files start with a comment line, which the lenient parser skips.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read data file " + file.getAbsolutePath(), e);
        }
    }

    static String modified(String name) {
        try {
            return dateTime(new Date(Files.getLastModifiedTime(new File(dataDir, name).toPath()).toMillis()));
        } catch (IOException e) {
            return dateTime(new Date());
        }
    }

    static String dateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * The text for a language: a plain value as it is, or from an object keyed by language,
     * trying "en_US", then "en", then the client's default language, then any.
     */
    static String text(JsonElement value, String language) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (!value.isJsonObject()) {
            return value.getAsString();
        }
        JsonObject texts = value.getAsJsonObject();
        String lang = language == null ? "" : language;
        String[] keys = {lang, lang.length() >= 2 ? lang.substring(0, 2) : lang, defaultLanguage(), defaultLanguage().substring(0, 2)};
        for (String key : keys) {
            if (texts.has(key)) {
                return texts.get(key).getAsString();
            }
        }
        for (Map.Entry<String, JsonElement> entry : texts.entrySet()) {
            return entry.getValue().getAsString();
        }
        return "";
    }

    static String defaultLanguage() {
        return data("config.json").get("default_language").getAsString();
    }

    /** Replaces "{base}" in every string of the answer with this server's address as asked. */
    static JsonElement withBase(JsonElement element, String base) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                copy.add(e.getKey(), withBase(e.getValue(), base));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            com.google.gson.JsonArray copy = new com.google.gson.JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                copy.add(withBase(e, base));
            }
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new com.google.gson.JsonPrimitive(element.getAsString().replace("{base}", base));
        }
        return element;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** One HTTP request: method, path, query and form fields, and the address it was sent to. */
    static class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final String base;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
                form = parseForm(new String(body, StandardCharsets.UTF_8));
            } else {
                form = new LinkedHashMap<>();
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : HOST + ":" + PORT) + "/";
        }

        String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        String param(String name, String fallback) {
            String value = param(name);
            return value != null ? value : fallback;
        }

        private static Map<String, String> parseForm(String raw) {
            Map<String, String> values = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return values;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                    values.put(key, value);
                }
            }
            return values;
        }
    }

    static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(JsonElement json) {
            return json(200, json);
        }

        static Response json(int status, JsonElement json) {
            return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response notFound(String what) {
            return text(404, "not found: " + what);
        }
    }
}
