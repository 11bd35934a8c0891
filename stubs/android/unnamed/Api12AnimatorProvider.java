// Stand-in for the support library's (up to 25.x) HoneycombMr1AnimatorCompatProvider, which
// unnamed.AnimatorCompat names Api12AnimatorProvider: animators on the platform ValueAnimator.
package unnamed;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.support.v4.animation.AnimatorProvider;
import android.support.v4.animation.ValueAnimatorCompat;
import android.view.View;

class Api12AnimatorProvider implements AnimatorProvider {
    private TimeInterpolator defaultInterpolator;

    /**
     * Only holds the animator, whereas the support library's wrapper forwards duration, listeners,
     * start, cancel and fraction to it.
     */
    static class PlatformAnimator implements ValueAnimatorCompat {
        final ValueAnimator animator;

        PlatformAnimator(ValueAnimator animator) {
            this.animator = animator;
        }
    }

    @Override
    public ValueAnimatorCompat emptyValueAnimator() {
        return new PlatformAnimator(ValueAnimator.ofFloat(0f, 1f));
    }

    @Override
    public void clearInterpolator(View view) {
        if (defaultInterpolator == null) defaultInterpolator = new ValueAnimator().getInterpolator();
        view.animate().setInterpolator(defaultInterpolator);
    }
}
