/*
 * Lets a user swipe a view sideways to dismiss it. onTouch follows each gesture from down through
 * move to up or cancel, sliding and fading the view as it is dragged. Released past half its
 * width, or flung fast enough in the drag direction, the view slides out; resetAndDismiss then
 * shrinks its height to 1 px, calls onDismiss, and restores alpha, translation and height.
 * canDismiss is asked on every down, and when it returns false no velocity tracker is made and the
 * rest of the gesture is ignored.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallback {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animDuration;

    private View view;
    private DismissCallback callback;

    /**
     * Starts at 1 so the first onTouch reads the real width. Any value below 2 is read again.
     */
    private int viewWidth = 1;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Signed touch slop taken off the translation, so the view does not jump by the slop when
     * swiping begins.
     */
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private Object token;
    private float translationOffset;

    public SwipeDismissTouchListener(View v, Object token, DismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(v.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The system minimum fling speed is multiplied by 16, so only fast flicks count as flings.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = v.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = v;
        this.token = token;
        this.callback = callback;
    }

    private void resetAndDismiss() {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalHeight = view.getHeight();

        // Animates the layout height from its current value down to 1 px over the short animation
        // time. After onDismiss, the original height, alpha and translation come back.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animDuration);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onDismiss(view, token);

                view.setAlpha(1f);
                view.setTranslationX(0);

                lp.height = originalHeight;
                view.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer)valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });

        animator.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // offset because the view is translated during swipe
        event.offsetLocation(translationOffset, 0);

        if (viewWidth < 2) {
            viewWidth = view.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                if (callback.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                view.animate().translationX(0)
                        .alpha(1)
                        .setDuration(animDuration)
                        .setListener(null);

                velocityTracker.recycle();
                velocityTracker = null;
                translationOffset = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean dismissRight = false;

                // Example: for a 400 px wide view, a release 250 px right of the start while
                // swiping dismisses to the right. A release at 150 px goes on to the fling test.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= maxFlingVelocity
                        && Math.abs(velocityY) < Math.abs(velocityX)
                        && Math.abs(velocityY) < Math.abs(velocityX)
                        && swiping) {
                    // A fling dismisses only when it matches the drag direction, in px/s as
                    // computed above. For example, velocity -1500 with deltaX -40 dismisses to the
                    // left, but with deltaX +40 the view snaps back.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }

                if (dismiss) {
                    view.animate().translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    resetAndDismiss();
                                }
                            });
                } else if (swiping) {
                    view.animate().translationX(0).alpha(1).setDuration(animDuration).setListener(null);
                }

                velocityTracker.recycle();
                velocityTracker = null;
                translationOffset = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;

                // Swiping starts once horizontal travel passes the touch slop while vertical
                // travel stays under half of it. It then stays on until the gesture ends, and
                // ancestors may no longer intercept the events.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = (deltaX > 0 ? touchSlop : -touchSlop);
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    // cancel the view's own touch handling once a swipe starts
                    MotionEvent cancel = MotionEvent.obtain(event);

                    cancel.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));

                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }

                if (swiping) {
                    translationOffset = deltaX;
                    view.setTranslationX(deltaX - swipingSlop);
                    // Alpha falls linearly to 0 at half the width; for a 400 px view, a 100 px
                    // drag gives 1 - 2 * 100 / 400 = 0.5.
                    view.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Returns true to consume moves while swiping. Other events return false, so
                    // the view's own handling still runs.
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
