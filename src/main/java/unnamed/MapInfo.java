/*
 * Holds one map's metadata as public fields: its tile, zip and legend addresses, zoom limits,
 * bounding corners, subscriptions and status flags.
 */
package unnamed;

import java.util.List;

/**
 * An offline/subscription map of an editorial zone. Two maps are equal when their tokens match.
 */
public class MapInfo {

    public String name;
    public String urlName;
    public String token;
    public String tileUrl;
    public String zipUrl;
    public String legendUrl;
    public String updated;
    public Integer zoneId;
    public int minZoom;
    public int maxZoom;
    public int paidMaxZoom;
    public int zipSize;
    public double swLat;
    public double swLng;
    public double neLat;
    public double neLng;
    public List<FilterInfo> subscriptions;
    public boolean subscribed = false;
    public boolean purchased = false;
    public boolean outdated = false;
    public boolean downloaded = false;
    public boolean upToDate = false;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapInfo)) return false;
        MapInfo other = (MapInfo) o;
        // Only the token is compared, null-safely, so two maps whose tokens are both null are
        // equal whatever their other fields hold.
        return token == null ? other.token == null : token.equals(other.token);
    }

    @Override
    public int hashCode() {
        // Hashes the token alone, giving 0 for null, so maps that equals treats as equal share a
        // hash code.
        return token == null ? 0 : token.hashCode();
    }
}
