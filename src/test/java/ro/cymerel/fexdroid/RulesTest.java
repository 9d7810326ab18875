/*
 * Feeds fixed inputs to the session rules and compares exact outputs. Robolectric is used so that
 * MotionEvent.obtain works in the gesture test.
 */
package ro.cymerel.fexdroid;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The pure rules under the game session: failure codes, HUD placement and texts, FPS, edge swipe. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Keeps only the code from classifying a message together with a log tail.
     */
    private static String code(String message, String tail) { return GameFailureMessage.classify(message, tail).code; }

    @Test
    public void failureRulesFirstMatchWins() {
        // Device loss outranks the job-system text in the same tail, and either argument may carry
        // it.
        assertEquals("TLOU-GPU-01", code("VK_ERROR_DEVICE_LOST", "job system has been inactive"));
        assertEquals("TLOU-GPU-01", code(null, "Device lost during submit"));
        // A null message or a null tail is accepted.
        assertEquals("TLOU-JOB-02", code("JobArray waiting on counter 3", null));
        // The driver library name gives TLOU-DRV-03 only when paired with a crash sign in the
        // other argument. Alone, or with crash signs but no library name, the result is the
        // generic TLOU-RUN-00.
        assertEquals("TLOU-DRV-03", code("libvulkan_freedreno.so", "Signal 11 in boot-linked.bin"));
        assertEquals("TLOU-DRV-03", code("host fault", "at libvulkan_freedreno.so"));
        assertEquals("TLOU-RUN-00", code("libvulkan_freedreno.so loaded", null));
        assertEquals("TLOU-RUN-00", code("signal 11", "host fault"));
        // Missing prepared data gives TLOU-DATA-04, even beside the driver library name.
        assertEquals("TLOU-DATA-04", code("Imagem preparada ausente", null));
        assertEquals("TLOU-DATA-04", code("libvulkan_freedreno.so", "missing boot-linked.bin"));
    }

    @Test
    public void hudPlacementAnchorsAndClampedFractions() {
        String[] modes = {"1", "2", "3", "4", "5", "6", "7", "8", "0"};
        // Screen 1000x500, HUD 200x100, margin 16: right x = 1000-200-16 = 784, bottom y =
        // 500-100-16 = 384, centre x = (1000-200)/2 = 400 and middle y = 200. Modes 1 to 8 and 0
        // map to the listed corners, edge midpoints and centre.
        int[][] expected = {{784, 16}, {16, 384}, {784, 384}, {400, 16}, {400, 200}, {400, 384},
                {16, 200}, {784, 200}, {16, 16}};
        for (int index = 0; index < modes.length; index++)
            assertArrayEquals(modes[index], expected[index], HudPlacement.position(1000, 500, 200, 100, 16, modes[index], 0, 0));
        // Mode "-1" places the HUD by fractions of the free space: 0.5 × 800 = 400 and 0.25 × 400
        // = 100.
        assertArrayEquals(new int[]{400, 100}, HudPlacement.position(1000, 500, 200, 100, 16, "-1", .5f, .25f));
        // Fractions are clamped to 0..1, so 1.5 gives 800 and -0.2 gives 0.
        assertArrayEquals(new int[]{800, 0}, HudPlacement.position(1000, 500, 200, 100, 16, "-1", 1.5f, -.2f));
        // On a 210x50 screen the expected spot is (10, 0): at the right with no margin, and at the
        // top because the HUD is taller than the screen.
        assertArrayEquals(new int[]{10, 0}, HudPlacement.position(210, 50, 200, 100, 16, "3", 0, 0));
    }

    @Test
    public void fpsMeterWindowAndRestart() {
        FpsMeter meter = new FpsMeter();
        // sample takes a frame count and a time in nanoseconds; the first call only starts the
        // window and reports 0.
        assertEquals(0, meter.sample(100, 1_000_000_000L), 0);
        // 0.499 s is still short of the half-second window, so 0 is kept.
        assertEquals(0, meter.sample(120, 1_499_000_000L), 0);
        // (130-100) frames / 0.5 s = 60.
        assertEquals(60, meter.sample(130, 1_500_000_000L), 1e-9);
        // 0.4 s into the new window, the last rate is kept.
        assertEquals(60, meter.sample(135, 1_900_000_000L), 1e-9);
        // (140-130) / 0.5 = 20.
        assertEquals(20, meter.sample(140, 2_000_000_000L), 1e-9);
        // A falling frame count restarts the meter at 0.
        assertEquals(0, meter.sample(10, 2_600_000_000L), 0);
        assertEquals(0, meter.sample(40, 2_600_000_000L), 0);
        // 30 equals (55-40) / 0.5 s, so after a restart the window counts from the 40-frame sample
        // taken at the same instant.
        assertEquals(30, meter.sample(55, 3_100_000_000L), 1e-9);
    }

    @Test
    public void hudTextModes() {
        // "full" rounds FPS and GPU, shows N/A for a NaN CPU, and clamps 150 to 100 and -5 to 0.
        assertEquals("FPS 60 · GPU 42% · CPU N/A", HudPresentation.text("full", 59.6, 42.4, Double.NaN, true, true).toString());
        assertEquals("FPS 30 · GPU 100% · CPU 0%", HudPresentation.text("full", 30, 150, -5, true, true).toString());
        // "compact" shows the frame time, 1000/60 = 16.7 ms, and a dash when FPS is 0.
        assertEquals("FPS 60 · 16.7 ms", HudPresentation.text("compact", 60, 50, 50, true, true).toString());
        assertEquals("FPS 0 · — ms", HudPresentation.text("compact", 0, 50, 50, true, true).toString());
        assertEquals("FPS 60", HudPresentation.text("minimal", 60, 50, 50, true, true).toString());
    }

    /**
     * Builds a one-pointer event, passes it on, and recycles it even if onEvent throws.
     */
    private static int swipe(EdgeMenuGesture gesture, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        try { return gesture.onEvent(event); } finally { event.recycle(); }
    }

    @Test
    public void edgeSwipeTravelDriftAndEdge() {
        // With 2f, the numbers below fit an edge zone of 48 px, an opening travel of 96 px and a
        // vertical drift limit below 64 px.
        EdgeMenuGesture gesture = new EdgeMenuGesture(2f);
        assertEquals(EdgeMenuGesture.PASS, swipe(gesture, MotionEvent.ACTION_DOWN, 48, 100));
        // Starting from x 48, 95 px of travel still passes; 96 px opens the menu despite 60 px of
        // drift.
        assertEquals(EdgeMenuGesture.PASS, swipe(gesture, MotionEvent.ACTION_MOVE, 143, 100));
        assertEquals(EdgeMenuGesture.OPEN, swipe(gesture, MotionEvent.ACTION_MOVE, 144, 160));
        // Once the menu is open, the rest of the gesture is consumed, including the lift.
        assertEquals(EdgeMenuGesture.CONSUME, swipe(gesture, MotionEvent.ACTION_MOVE, 300, 160));
        assertEquals(EdgeMenuGesture.CONSUME, swipe(gesture, MotionEvent.ACTION_UP, 300, 160));
        swipe(gesture, MotionEvent.ACTION_DOWN, 49, 100);
        // A start at x 49 is outside the zone, so no amount of travel opens the menu.
        assertEquals(EdgeMenuGesture.PASS, swipe(gesture, MotionEvent.ACTION_MOVE, 400, 100));
        swipe(gesture, MotionEvent.ACTION_DOWN, 10, 100);
        // 65 px of drift cancels the swipe, and a later move back with enough travel still passes.
        assertEquals(EdgeMenuGesture.PASS, swipe(gesture, MotionEvent.ACTION_MOVE, 40, 165));
        assertEquals(EdgeMenuGesture.PASS, swipe(gesture, MotionEvent.ACTION_MOVE, 300, 100));
        swipe(gesture, MotionEvent.ACTION_DOWN, 10, 100);
        // 64 px of drift also cancels, even with exactly 96 px of travel.
        assertEquals(EdgeMenuGesture.PASS, swipe(gesture, MotionEvent.ACTION_MOVE, 106, 164));
    }
}
