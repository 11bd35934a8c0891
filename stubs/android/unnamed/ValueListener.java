// Part of the stand-in for the fused-location updates library (Play services can't be had here):
// receives each value of a subscription (a location fix, or an error).
package unnamed;

public interface ValueListener<T> {
    void onValue(T value);
}
