/*
 * Turns raw touch events into left or right swipe callbacks. onTouch hands every event to a
 * GestureDetector, whose inner listener measures each fling and then calls onSwipeLeft or
 * onSwipeRight. Subclasses override those two methods to react.
 */
package de.cyrinor.zustellung.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports mainly horizontal flings: to the left as onSwipeLeft(), to the
 * right as onSwipeRight(). onTouch returns false, so the view under it keeps scrolling.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Both limits are in the units GestureDetector reports: pixels of travel here, and pixels per
     * second for the velocity below.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Empty hooks, so a subclass only needs to override the direction it cares about.
     */
    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector can pass a null start event when it never saw the matching down event;
            // such a fling is ignored.
            if (e1 == null) return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // A fling counts only if it is more horizontal than vertical, at least 100 px long and
            // at least 100 px/s fast. For example, x from 50 to 250 with y moving 30 and velocityX
            // 800 gives diffX 200, so onSwipeRight runs. A perfect diagonal fails the <= test.
            if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) < SWIPE_THRESHOLD
                    || Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) return false;
            if (diffX < 0) onSwipeLeft();
            else onSwipeRight();
            return true;
        }
    }
}
