// Stand-in for the image library's central loader (Picasso's Picasso class, whose internals the
// app's ImageRequest copies): the queue of collected targets and where a bitmap came from.
package unnamed;

import java.lang.ref.ReferenceQueue;

public class ImageManager {

    public enum Origin {
        MEMORY, DISK, NETWORK
    }

    final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
}
