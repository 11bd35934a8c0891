// Part of the stand-in for the fused-location updates library (Play services can't be had here): a
// running subscription to location updates; cancel stops them.
package unnamed;

public interface UpdatesSubscription {
    void cancel();
}
