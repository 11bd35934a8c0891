// Stand-in for android.support.v4.animation.AnimatorProvider of the support library up to 25.x
// (the package is gone from 28.0.0): makes the animators behind unnamed.AnimatorCompat.
package android.support.v4.animation;

import android.view.View;

public interface AnimatorProvider {
    ValueAnimatorCompat emptyValueAnimator();

    void clearInterpolator(View view);
}
