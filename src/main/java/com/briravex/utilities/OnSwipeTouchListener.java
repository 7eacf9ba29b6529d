/*
 * Turns fling gestures on a view into four directional callbacks that subclasses override. onTouch
 * feeds every event into a GestureDetector, and its listener classifies each fling by direction.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

public class OnSwipeTouchListener implements OnTouchListener {
    private final GestureDetector iGestureDetector;

    public OnSwipeTouchListener (Context context) { iGestureDetector = new GestureDetector(context, new GestureListener()); }

    public boolean onTouch(final View view, final MotionEvent motionEvent) { return iGestureDetector.onTouchEvent(motionEvent); }

    private final class GestureListener extends SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100, SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Consuming the down event makes onTouch return true, so the view keeps receiving the
         * events that complete the fling.
         */
        public boolean onDown(MotionEvent e) { 
            return true; 
        }
	        
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                // The larger displacement picks the axis, and equal sizes go to the vertical
                // branch. Example: dx 150, dy -40 and velocityX 500 clear both 100 thresholds and
                // count as a right swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if ((Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
                        result = true;
                        if (diffX > 0) {
                            OnSwipeTouchListener.this.onSwipeRight();
                        } else {
                            OnSwipeTouchListener.this.onSwipeLeft();
                        }
                    }
                } else {
                    if ((Math.abs(diffY) > SWIPE_THRESHOLD) && (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)) {
                        result = true;
                        // Screen y grows downward, so a positive diffY is a swipe toward the
                        // bottom.
                        if (diffY > 0) {
                            OnSwipeTouchListener.this.onSwipeBottom();
                        } else {
                            OnSwipeTouchListener.this.onSwipeTop();
                        }
                    }
                }
            } catch (Exception exception) {
            	// A failure is logged and the fling is reported as not handled.
            	LogUtilities.show(this, exception);
            }
            return result;
        }
    }

 	public void onSwipeRight() {}

    public void onSwipeLeft() {}

    public void onSwipeTop() {}

    public void onSwipeBottom() {}
}
