/*
 * Extends ViewPager so that swiping can be limited by direction. Both touch entry points pass each
 * event through isTouchAllowed and return false, without handing the event to ViewPager, when it
 * is rejected. The start x is recorded on each down event and compared on each move.
 */
package com.talritro.gtviewer.tabs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    public enum SwipeDirection {
        all, left, right, none
    }

    private float touchStartX;
    private SwipeDirection allowedSwipeDirection = SwipeDirection.all;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With none, every event is rejected, down included. With left or right, x is recorded on
     * ACTION_DOWN, and ACTION_MOVE is rejected by the sign of currX - touchStartX. For a down at
     * 100 and a move to 130 the difference is 30, which right rejects and left allows. A
     * difference of 0 and all other actions pass.
     */
    private boolean isTouchAllowed(MotionEvent ev) {
        boolean isTouchAllowed = true;
        if (allowedSwipeDirection != SwipeDirection.all) {
            if (allowedSwipeDirection == SwipeDirection.none) {
                isTouchAllowed = false;
            } else {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartX = ev.getX();
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    try {
                        float currX = ev.getX();

                        if(currX - touchStartX > 0
                                && allowedSwipeDirection==SwipeDirection.right) {
                            isTouchAllowed = false;
                        } else if(currX - touchStartX < 0
                                && allowedSwipeDirection==SwipeDirection.left) {
                            isTouchAllowed = false;
                        }
                    } catch(Exception e) { e.printStackTrace(); }
                }
            }
        }

        return isTouchAllowed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isTouchAllowed(ev)) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isTouchAllowed(ev)) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    // Restricts swiping of the pager to the given direction. Pass all to allow both directions.
    public void setAllowedSwipeDirection(SwipeDirection direction) {
        allowedSwipeDirection = direction;
    }
}
