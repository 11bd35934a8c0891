// Stand-in for the image library's memory cache interface (Picasso's Cache).
package unnamed;

public interface BitmapCache {
}
