/*
 * Base for one pending image load bound to a target it must not keep alive. It holds the load
 * request, the cache flags, the cache key and the error fallback, and it tracks completion and
 * cancellation; subclasses deliver the bitmap or the error.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class ImageRequest<T> {

    final ImageManager dispatcher;
    final LoadRequest request;
    final WeakReference<T> target;
    final boolean memoryCacheAllowed;
    final boolean diskCacheAllowed;

    final String key;
    final int errorResId;
    final Drawable errorDrawable;

    boolean complete;
    boolean cancelled;

    ImageRequest(ImageManager dispatcher, T target, LoadRequest data, boolean memoryCacheAllowed, boolean diskCacheAllowed, int errorResId, Drawable errorDrawable, String key) {
        this.dispatcher = dispatcher;
        this.request = data;
        // The target is held weakly and registered with the dispatcher's reference queue, so a
        // collected target can be traced back to this request through TargetReference.
        this.target = new TargetReference<>(this, target, dispatcher.referenceQueue);
        this.memoryCacheAllowed = memoryCacheAllowed;
        this.diskCacheAllowed = diskCacheAllowed;
        this.errorResId = errorResId;
        this.errorDrawable = errorDrawable;
        this.key = key;
    }

    abstract void complete(Bitmap result, ImageManager.Origin loadedFrom);

    abstract void onError();

    void cancel() {
        cancelled = true;
    }

    LoadRequest getRequest() {
        return request;
    }

    T getTarget() {
        // Returns null once the target has been garbage collected.
        return target.get();
    }

    String getKey() {
        return key;
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isComplete() {
        return complete;
    }

    ImageManager getDispatcher() {
        return dispatcher;
    }

    static class TargetReference<T> extends WeakReference<T> {
        /**
         * Link back from the queued reference to its request.
         */
        final ImageRequest request;

        public TargetReference(ImageRequest request, T target, ReferenceQueue<? super T> queue) {
            super(target, queue);
            this.request = request;
        }
    }
}
