package unnamed;

/**
 * A base map tile layer offered by the server. Sorted by order like every FilterOption.
 */
public class TileSource extends FilterOption {

    public int defaultZoom;
    public double swLat;
    public double swLng;
    public double neLat;
    public double neLng;

    public TileSource(String code, String name, String imgUrl, boolean selected, int order) {
        super(code, name, imgUrl, selected, order);
    }
}
