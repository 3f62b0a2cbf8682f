/*
 * Turns touch streams into four-way swipe callbacks. onTouch passes each event to a
 * GestureDetector, whose fling listener picks the dominant axis. It calls the subclass's onSwipe
 * only when both the travel and the speed on that axis pass fixed thresholds.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

abstract class SwipeGestureHandler implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public abstract void onSwipe(JalvilixVideoUI.SwipeDirection direction);
    
    public SwipeGestureHandler(Context context) {
        gestureDetector = new GestureDetector(context, new FlingListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance is in pixels; the velocity that GestureDetector reports is in pixels per
         * second.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here is what lets GestureDetector follow the rest of the gesture and
            // report a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Start minus end, so a positive dx means the finger moved left, and a positive dy
                // means it moved up, since screen y grows downward.
                float dx = e1.getX() - e2.getX();
                float dy = e1.getY() - e2.getY();

                // Ties go to the horizontal branch. Example: from (300,500) to (100,480) gives
                // dx=200 and dy=20, so the swipe is horizontal, and with velocityX -900 it is
                // reported as SWIPE_LEFT.
                if (Math.abs(dy) > Math.abs(dx) ) {
                    if (dy > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_UP);
                    } else if (-dy > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_DOWN);
                    }
                } else {
                    if (dx > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_LEFT);
                    } else if (-dx > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_RIGHT);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The fling is never reported as consumed, and onTouch returns this result.
            return false;
        }
    }
}
