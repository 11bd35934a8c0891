/*
 * Stand-in for the hosts of images, documents, map tiles, offline map packages and web pages that
 * the app's data names (can't be had here). Files found under data/files are served as they are;
 * otherwise a small placeholder is drawn: a PNG of one colour worked out from its name, a one-page
 * PDF, a zip of tiles, or a plain HTML page.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Routes each request by its path. The image endpoint and tile paths get a generated PNG whose
 * colour comes from the name's hash, and tiles alternate between two shades by the parity of x +
 * y, so a layer shows as a checkerboard rather than a map. Image and Geoinstore paths look in
 * data/files and fall back to a placeholder chosen by extension. Map zips are built only for
 * tokens listed in maps.json. Viewer paths get a bare HTML page titled from config.json, so no
 * real content is ever returned.
 */
class Media {
    static final String IMAGE_ROOT = "/gt.img/";
    static final String GEOINSTORE_ROOT = "/geoinstore/";

    static Response handle(Request request) {
        String path = request.path;
        if (path.equals(IMAGE_ROOT + "image")) {
            String photo = request.param("foto", "");
            return png(photo, size(request.param("x"), 600), size(request.param("y"), 400), false);
        }
        if (path.startsWith(IMAGE_ROOT)) {
            return file(path.substring(IMAGE_ROOT.length()));
        }
        if (path.startsWith(GEOINSTORE_ROOT)) {
            return file(path.substring(GEOINSTORE_ROOT.length()));
        }
        if (path.startsWith("/tiles/")) {
            // /tiles/<layer>/<z>/<x>/<y>.png
            String[] parts = path.substring("/tiles/".length()).replace(".png", "").split("/");
            if (parts.length != 4) {
                return Response.notFound(path);
            }
            return png(parts[0] + "/" + ((Integer.parseInt(parts[2]) + Integer.parseInt(parts[3])) % 2), 256, 256, true);
        }
        if (path.startsWith("/maps/") && path.endsWith(".zip")) {
            String token = path.substring("/maps/".length(), path.length() - ".zip".length());
            byte[] zip = mapPackage(token);
            return zip.length == 0 ? Response.notFound(path) : new Response(200, "application/zip", zip);
        }
        if (path.startsWith("/viewer/")) {
            return page(path.substring("/viewer/".length()));
        }
        return Response.notFound(path);
    }

    private static int size(String value, int fallback) {
        try {
            return Math.max(1, Math.min(1024, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Response file(String name) {
        if (name.contains("..")) {
            return Response.notFound(name);
        }
        File stored = new File(StubServer.dataDir, "files/" + name);
        String lower = name.toLowerCase();
        try {
            if (stored.isFile()) {
                return new Response(200, type(lower), Files.readAllBytes(stored.toPath()));
            }
        } catch (IOException e) {
            return Response.text(500, e.toString());
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
            return png(name, 64, 64, false);
        }
        if (lower.endsWith(".pdf")) {
            return new Response(200, "application/pdf", pdf(name));
        }
        return Response.notFound(name);
    }

    private static String type(String name) {
        if (name.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    /** A PNG of one colour picked from the name (a lighter shade for map tiles). */
    static Response png(String name, int width, int height, boolean light) {
        int hash = name.hashCode();
        int r = 40 + (hash & 0x7f), g = 40 + ((hash >> 8) & 0x7f), b = 40 + ((hash >> 16) & 0x7f);
        if (light) {
            r += 80;
            g += 80;
            b += 80;
        }
        return new Response(200, "image/png", encodePng(width, height, r, g, b));
    }

    static byte[] encodePng(int width, int height, int r, int g, int b) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflate = new DeflaterOutputStream(pixels, new Deflater(9));
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) r;
                row[2 + x * 3] = (byte) g;
                row[3 + x * 3] = (byte) b;
            }
            for (int y = 0; y < height; y++) {
                deflate.write(row);
            }
            deflate.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /** A one-page PDF that shows the file's name. */
    static byte[] pdf(String title) {
        String text = title.replaceAll("[()\\\\]", "");
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The offline package of a subscription map: its tiles at the lowest zoom over the map's
     * bounds, as z/x/y.png. Empty when no map has this token.
     */
    static byte[] mapPackage(String token) {
        for (JsonElement editorial : StubServer.data("maps.json").getAsJsonArray("editorials")) {
            for (JsonElement m : editorial.getAsJsonObject().getAsJsonArray("maps")) {
                JsonObject map = m.getAsJsonObject();
                if (map.get("token").getAsString().equals(token)) {
                    return zipTiles(token, map.get("min_zoom").getAsInt(), map.getAsJsonObject("bounds"));
                }
            }
        }
        return new byte[0];
    }

    private static byte[] zipTiles(String token, int zoom, JsonObject bounds) {
        JsonObject sw = bounds.getAsJsonObject("southwest");
        JsonObject ne = bounds.getAsJsonObject("northeast");
        int x0 = tileX(sw.get("lng").getAsDouble(), zoom), x1 = tileX(ne.get("lng").getAsDouble(), zoom);
        int y0 = tileY(ne.get("lat").getAsDouble(), zoom), y1 = tileY(sw.get("lat").getAsDouble(), zoom);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    zip.putNextEntry(new ZipEntry(zoom + "/" + x + "/" + y + ".png"));
                    zip.write(png("map-" + token + "/" + ((x + y) % 2), 256, 256, true).body);
                    zip.closeEntry();
                }
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int tileX(double lng, int zoom) {
        return (int) Math.floor((lng + 180) / 360 * (1 << zoom));
    }

    private static int tileY(double lat, int zoom) {
        double rad = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * (1 << zoom));
    }

    /** The web pages that share links, banners and link filters open. */
    private static Response page(String path) {
        String title = StubServer.data("config.json").get("name").getAsString() + (path.isEmpty() ? "" : ": " + path);
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
        return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
