/*
 * Checks that PadBridge turns gamepad input into a 40-byte record in a state file, read back
 * through Fixtures.padRecord, and that it declines the BACK key.
 */
package ro.cymerel.fexdroid;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PadBridgeTest {
    @Test
    public void joystickAxesReachTheStateFileRecord() throws Exception {
        File state = File.createTempFile("pad", ".state");
        PadBridge pad = new PadBridge(state);
        // A record already exists after construction; its sequence is read first so the change can
        // be checked as +1.
        int sequence = Fixtures.padRecord(state).getInt(8);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        axes.setAxisValue(MotionEvent.AXIS_Y, -0.25f);
        axes.setAxisValue(MotionEvent.AXIS_RZ, 1f);
        axes.setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.8f);
        axes.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        // motion returns true for a handled joystick event.
        assertTrue(pad.motion(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{axes},
                0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        ByteBuffer record = Fixtures.padRecord(state);
        // Expected layout: tag at offset 0, version 1 at 4, sequence at 8, button bits at 12, then
        // floats with X at 16, Y at 20, RZ at 28 and the left trigger at 32; offset 24 is not
        // checked.
        assertEquals(40, record.capacity());
        assertEquals(0x44415054, record.getInt(0));
        assertEquals(1, record.getInt(4));
        assertEquals(sequence + 1, record.getInt(8));
        assertEquals(0.5f, record.getFloat(16), 0f);
        assertEquals(-0.25f, record.getFloat(20), 0f);
        assertEquals(1f, record.getFloat(28), 0f);
        assertEquals(0.8f, record.getFloat(32), 0f);
        // The 0.8 trigger also sets bit 6, and hat X of -1 sets bit 14: 64 | 16384 = 16448.
        assertEquals(1 << 6 | 1 << 14, record.getInt(12)); // l2 and d-pad left
        // reset clears both the buttons and the axes to zero.
        pad.reset();
        assertEquals(0, Fixtures.padRecord(state).getInt(12));
        assertEquals(0f, Fixtures.padRecord(state).getFloat(16), 0f);
    }

    @Test
    public void backIsLeftToTheApp() throws Exception {
        PadBridge pad = new PadBridge(File.createTempFile("pad", ".state"));
        // false means PadBridge does not consume BACK, so Android's own back handling runs.
        assertFalse(pad.key(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD)));
    }
}
