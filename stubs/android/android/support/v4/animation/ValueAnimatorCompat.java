// Stand-in for android.support.v4.animation.ValueAnimatorCompat of the support library up to 25.x
// (the package is gone from 28.0.0): a handle on an animator. No caller uses its members.
package android.support.v4.animation;

public interface ValueAnimatorCompat {
}
