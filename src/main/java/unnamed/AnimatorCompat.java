/*
 * Picks one animator provider when the class loads, Api12AnimatorProvider from HONEYCOMB_MR1 on
 * and BaseAnimatorProvider below it. Both static methods forward to that shared provider, so
 * callers do no version checks of their own.
 */
package unnamed;

import android.os.Build;
import android.support.annotation.RestrictTo;
import android.support.v4.animation.AnimatorProvider;
import android.support.v4.animation.ValueAnimatorCompat;
import android.view.View;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AnimatorCompat {
    private static AnimatorProvider provider;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            provider = new Api12AnimatorProvider();
        else
            provider = new BaseAnimatorProvider();
    }

    public static ValueAnimatorCompat createAnimator() {
        return provider.emptyValueAnimator();
    }

    public static void clearInterpolator(View view) {
        provider.clearInterpolator(view);
    }
}
