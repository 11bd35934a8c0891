// Stand-in for the image library's dispatcher (Picasso's Dispatcher), handed to every loader.
package unnamed;

public class BitmapDownloader {
}
