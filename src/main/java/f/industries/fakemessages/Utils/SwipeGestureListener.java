/*
 * Turns touch events into four swipe callbacks. onTouch feeds every event to a GestureDetector,
 * whose fling handler compares the start and end points and calls one of the onSwipe methods.
 * Those methods do nothing by default, so subclasses override only the directions they need.
 */
package f.industries.fakemessages.Utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public SwipeGestureListener(Context context) {
        detector = new GestureDetector(context, new FlingGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The return value tells the view whether the event was consumed, which is what makes
        // onDown below matter.
        return detector.onTouchEvent(event);
    }

    /*
    * Public Methods that its can be override outside.
     */
    public void onSwipeRight() {

    }

    public void onSwipeLeft() {

    }

    public void onSwipeUp() {

    }

    public void onSwipeDown() {

    }

    private final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Consuming ACTION_DOWN makes the view keep sending the rest of this gesture here;
            // without it, onFling is never reached.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                /* e1 start position of motion event or ACTION_DOWN.
                   e2 end position of the motion event or ACTION_UP.
                 */
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis decides, so a mostly horizontal fling can never fire up or down.
                // Example: diffX = 150, diffY = 40 and velocityX = 300 pass both 100 thresholds,
                // and diffX > 0, so onSwipeRight runs.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    // Distances are in pixels and velocities in pixels per second.
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                // True even when neither threshold was met; only an exception leaves the result
                // false.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
