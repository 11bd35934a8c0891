// Stand-in for the maps-utils PolyUtil (android-maps-utils, whose clustering and renderer need the
// Google Maps SDK and Google Play services on a device): the encoded-polyline format and line
// simplification.
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineCodec {
    private static final double EARTH_RADIUS = 6371009;

    private PolylineCodec() {
    }

    /** Decodes the encoded-polyline format (1e5 precision, zigzag deltas in 5-bit chunks). */
    public static List<LatLng> decode(String encoded) {
        ArrayList<LatLng> path = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        int len = encoded.length();
        while (index < len) {
            int[] result = {0, index};
            readValue(encoded, result);
            lat += result[0];
            readValue(encoded, result);
            lng += result[0];
            index = result[1];
            path.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }
        return path;
    }

    private static void readValue(String encoded, int[] state) {
        int index = state[1];
        int shift = 0;
        int value = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            value |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        state[0] = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
        state[1] = index;
    }

    public static String encode(List<LatLng> path) {
        long lastLat = 0;
        long lastLng = 0;
        StringBuilder result = new StringBuilder();
        for (LatLng point : path) {
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            writeValue(lat - lastLat, result);
            writeValue(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void writeValue(long v, StringBuilder result) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            result.append(Character.toChars((int) ((0x20 | (v & 0x1f)) + 63)));
            v >>= 5;
        }
        result.append(Character.toChars((int) (v + 63)));
    }

    /**
     * Douglas-Peucker simplification: drops the points that lie closer than tolerance metres to
     * the line kept between their neighbours. The first and last points always stay.
     */
    public static List<LatLng> simplify(List<LatLng> poly, double tolerance) {
        int n = poly.size();
        // A zero or negative tolerance just returns a copy here; PolyUtil.simplify throws
        // IllegalArgumentException for it, and also rejects an empty list.
        if (n < 3 || tolerance <= 0) return new ArrayList<LatLng>(poly);
        boolean[] keep = new boolean[n];
        keep[0] = true;
        // A closed line, whose first point equals its last, gets no special handling here;
        // PolyUtil nudges its last point so the ring can be simplified.
        keep[n - 1] = true;
        simplifyRange(poly, 0, n - 1, tolerance, keep);
        ArrayList<LatLng> simplified = new ArrayList<LatLng>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) simplified.add(poly.get(i));
        }
        return simplified;
    }

    private static void simplifyRange(List<LatLng> poly, int first, int last, double tolerance, boolean[] keep) {
        if (last <= first + 1) return;
        double maxDist = -1;
        int maxIdx = first;
        for (int i = first + 1; i < last; i++) {
            double d = distanceToSegment(poly.get(i), poly.get(first), poly.get(last));
            if (d > maxDist) {
                maxDist = d;
                maxIdx = i;
            }
        }
        if (maxDist > tolerance) {
            keep[maxIdx] = true;
            simplifyRange(poly, first, maxIdx, tolerance, keep);
            simplifyRange(poly, maxIdx, last, tolerance, keep);
        }
    }

    /** Distance in metres from p to the segment a-b, on a local flat projection around a. */
    private static double distanceToSegment(LatLng p, LatLng a, LatLng b) {
        double cosLat = Math.cos(Math.toRadians(a.latitude));
        double bx = Math.toRadians(b.longitude - a.longitude) * cosLat * EARTH_RADIUS;
        double by = Math.toRadians(b.latitude - a.latitude) * EARTH_RADIUS;
        double px = Math.toRadians(p.longitude - a.longitude) * cosLat * EARTH_RADIUS;
        double py = Math.toRadians(p.latitude - a.latitude) * EARTH_RADIUS;
        double lenSq = bx * bx + by * by;
        double t = lenSq == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / lenSq));
        double dx = px - t * bx;
        double dy = py - t * by;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
