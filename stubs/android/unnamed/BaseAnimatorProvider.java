// Stand-in for the support library's (up to 25.x) GingerbreadAnimatorCompatProvider, which
// unnamed.AnimatorCompat names BaseAnimatorProvider: before API 12 there is no animator to use.
package unnamed;

import android.support.v4.animation.AnimatorProvider;
import android.support.v4.animation.ValueAnimatorCompat;
import android.view.View;

class BaseAnimatorProvider implements AnimatorProvider {

    @Override
    public ValueAnimatorCompat emptyValueAnimator() {
        return new ValueAnimatorCompat() {
        };
    }

    @Override
    public void clearInterpolator(View view) {
    }
}
