/*
 * Turns cumulative frame counts and nanosecond timestamps into a frames-per-second value that is
 * refreshed only after each window of at least half a second. It keeps the lowest and highest
 * window values since the last restart.
 */
package ro.cymerel.fexdroid;

final class FpsMeter {
    private boolean initialized;
    private long frames;
    private long time;
    private double fps;
    private double minimum = Double.NaN;
    private double maximum = Double.NaN;
    private long presented;

    double sample(long nowFrames, long nowTime) {
        // A first call, a frame counter going backwards or a clock that does not advance restarts
        // measurement and returns 0.
        if (!initialized || nowFrames < frames || nowTime <= time) {
            initialized = true;
            frames = nowFrames;
            time = nowTime;
            fps = 0;
            minimum = Double.NaN;
            maximum = Double.NaN;
            presented = nowFrames;
            return 0;
        }
        long elapsed = nowTime - time;
        // Example: 30 frames over 500 ms gives 30 * 1e9 / 5e8 = 60. Shorter intervals return the
        // previous value.
        if (elapsed >= 500_000_000L) {
            fps = (nowFrames - frames) * 1_000_000_000.0 / elapsed;
            frames = nowFrames;
            time = nowTime;
            presented = frames;
            minimum = Double.isNaN(minimum) ? fps : Math.min(minimum, fps);
            maximum = Double.isNaN(maximum) ? fps : Math.max(maximum, fps);
        }
        return fps;
    }

    /**
     * Reads 0 until a first window completes.
     */
    double minimum() {
        return Double.isNaN(minimum) ? 0 : minimum;
    }

    double maximum() {
        return Double.isNaN(maximum) ? 0 : maximum;
    }

    long presented() {
        return presented;
    }

    void reset() {
        initialized = false;
        fps = 0;
        minimum = Double.NaN;
        maximum = Double.NaN;
        presented = 0;
    }
}
