/*
 * Drives a TouchControllerOverlay laid out at 800x480 with synthetic touch events and reads back
 * the pad record that PadBridge writes to a temporary file, checking the left stick's motion, the
 * double-tap thumb button, release() and a touch that hits no control.
 */
package ro.cymerel.fexdroid;

import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TouchControllerOverlayTest {
    // Default centres on an 800x480 overlay: × at (0.88, 0.74), the left stick at (0.30, 0.78).
    private static final float CROSS_X = 704, CROSS_Y = 355.2f, STICK_X = 240, STICK_Y = 374.4f;
    /**
     * Each touch adds 50 ms, so two consecutive touches fall well inside the 300 ms double-tap
     * window.
     */
    private long time = 10_000;

    private TouchControllerOverlay overlay(PadBridge pad) {
        TouchControllerOverlay overlay = new TouchControllerOverlay(RuntimeEnvironment.getApplication(), pad, false);
        // Measuring and laying out fixes the pixel size, so the control centres land on the
        // constants above.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 800, 480);
        return overlay;
    }

    private boolean touch(View view, int action, float x, float y) {
        time += 50;
        return view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * The int at index 12 of the pad record is the button mask.
     */
    private static int buttons(File state) throws Exception { return Fixtures.padRecord(state).getInt(12); }

    @Test
    public void sticksFollowTheFingerAndADoubleTapHoldsTheThumbButton() throws Exception {
        File state = File.createTempFile("pad", ".state");
        TouchControllerOverlay overlay = overlay(new PadBridge(state));
        touch(overlay, MotionEvent.ACTION_DOWN, STICK_X, STICK_Y);
        touch(overlay, MotionEvent.ACTION_MOVE, STICK_X + 30, STICK_Y);
        // Moving the finger 30 px right must make the value at index 16 positive; lifting returns
        // it to 0.
        assertTrue(Fixtures.padRecord(state).getFloat(16) > 0);
        touch(overlay, MotionEvent.ACTION_UP, STICK_X + 30, STICK_Y);
        assertEquals(0f, Fixtures.padRecord(state).getFloat(16), 0f);
        assertEquals(0, buttons(state));
        // The second touch-down comes within 300 ms of the first, so it holds L3 until it lifts.
        touch(overlay, MotionEvent.ACTION_DOWN, STICK_X, STICK_Y);
        assertEquals(1 << 8, buttons(state));
        touch(overlay, MotionEvent.ACTION_UP, STICK_X, STICK_Y);
        assertEquals(0, buttons(state));

        touch(overlay, MotionEvent.ACTION_DOWN, CROSS_X, CROSS_Y);
        // release clears held buttons even while a finger is still down.
        overlay.release();
        assertEquals(0, buttons(state));
        // The centre of the screen holds no control, so the overlay does not take the touch.
        assertFalse(touch(overlay, MotionEvent.ACTION_DOWN, 400, 240));
    }
}
