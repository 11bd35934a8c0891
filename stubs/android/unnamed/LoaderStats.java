// Stand-in for the image library's statistics holder (Picasso's Stats).
package unnamed;

public class LoaderStats {
}
