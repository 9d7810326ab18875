/*
 * Detects a one-finger swipe that starts at the left edge and moves right, and tells the caller
 * for each touch event whether to pass it on, open the menu or consume it. State lasts from
 * ACTION_DOWN through one gesture. After OPEN, every later event of that gesture is consumed until
 * UP or CANCEL.
 */
package ro.cymerel.fexdroid;

import android.view.MotionEvent;

final class EdgeMenuGesture {
    static final int PASS = 0;
    static final int OPEN = 1;
    static final int CONSUME = 2;

    private final float edge;
    private final float travel;
    private final float vertical;
    private float downX;
    private float downY;
    private boolean candidate;
    private boolean opened;

    /**
     * Density-scaled pixel thresholds: the start strip width, the rightward travel needed, and the
     * allowed vertical drift.
     */
    EdgeMenuGesture(float density) {
        edge = 24f * density;
        travel = 48f * density;
        vertical = 32f * density;
    }

    int onEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            opened = false;
            // Only a single-pointer touch that starts inside the edge strip can become a swipe.
            candidate = event.getPointerCount() == 1 && downX >= 0f && downX <= edge;
            return PASS;
        }
        if (opened) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                opened = false;
            return CONSUME;
        }
        // A second finger, a lift or a cancel ends any candidate without opening.
        if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            candidate = false;
            return PASS;
        }
        if (candidate && action == MotionEvent.ACTION_MOVE) {
            float x = event.getX() - downX;
            float y = Math.abs(event.getY() - downY);
            // Moving back left past the strip width, or drifting too far vertically, abandons the
            // swipe for the rest of the gesture.
            if (x < -edge || y > vertical) {
                candidate = false;
                return PASS;
            }
            // Example at density 2: at least 96 px right and more than 1.5 times the vertical
            // drift, so 96 px with 64 px drift fails.
            if (x >= travel && x > y * 1.5f) {
                candidate = false;
                opened = true;
                return OPEN;
            }
        }
        return PASS;
    }
}
