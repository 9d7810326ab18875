/*
 * Checks the plain-Java helpers that find and parse GPU load files for the performance HUD, using
 * temp directories laid out like sysfs. No Android classes are involved, so plain JUnit runs it.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PerfHudMetricsTest {
    /**
     * Writes the text to dir/path, creating parent folders, and returns the path string.
     */
    private static String file(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    @Test
    public void discoversReadableDefaultsThenGpuEntriesOnce() throws Exception {
        File dir = Files.createTempDirectory("gpu").toFile();
        String devfreq = new File(dir, "devfreq").getPath(), mali = new File(dir, "mali0").getPath();
        String load = file(dir, "devfreq/3d00000.qcom,kgsl-3d0/load", " 37@585000000Hz\nnext");
        file(dir, "devfreq/ddr-cpu/load", "10");
        String percent = file(dir, "kgsl/gpu_busy_percentage", "12");
        String missing = new File(dir, "kgsl/gpubusy").getPath();
        String utilization = file(dir, "mali0/Mali-G610/utilization", "5");
        String busy = file(dir, "mali0/Mali-G610/gpu_busy", "6");
        // Readable defaults come first in their given order, skipping the missing one, followed by
        // entries found under the search roots. The devfreq load, already found as a default, is
        // not listed again, and devfreq/ddr-cpu/load is not picked up.
        assertArrayEquals(new String[]{load, percent, utilization, busy}, PerfHudMetrics.discoverGpuPaths(
                new String[]{missing, load, percent}, new String[]{devfreq, missing, mali}));
        // With nothing readable, the result is an empty array.
        assertEquals(0, PerfHudMetrics.discoverGpuPaths(new String[]{missing}, new String[]{missing}).length);
        // Leading whitespace is dropped and only the first line is returned; a missing file gives
        // null.
        assertEquals("37@585000000Hz", PerfHudMetrics.readFirstLine(load));
        assertNull(PerfHudMetrics.readFirstLine(missing));
    }

    @Test
    public void parsersGiveZeroToHundredOrMinusOne() {
        // gpuBusyRatio reads "busy total": 250 of 1000 is 25.
        assertEquals(25, PerfHudMetrics.gpuBusyRatio(" 250   1000"));
        // Anything above 100 is clamped to 100; a zero total, a single field, text or null give
        // -1.
        assertEquals(100, PerfHudMetrics.gpuBusyRatio("1500 1000"));
        assertEquals(-1, PerfHudMetrics.gpuBusyRatio("0 0"));
        assertEquals(-1, PerfHudMetrics.gpuBusyRatio("250"));
        assertEquals(-1, PerfHudMetrics.gpuBusyRatio("busy 1000"));
        assertEquals(-1, PerfHudMetrics.gpuBusyRatio(null));
        // mtkActive takes the ACTIVE= value and clamps it in the same way.
        assertEquals(45, PerfHudMetrics.mtkActive("ACTIVE=45 IDLE=55 PERIOD=100"));
        assertEquals(100, PerfHudMetrics.mtkActive("ACTIVE=180"));
        assertEquals(-1, PerfHudMetrics.mtkActive("IDLE=55"));
        assertEquals(-1, PerfHudMetrics.mtkActive(null));
        // parsePercent reads the leading number: "37@…" gives 37, 12.6 rounds to 13, 250 is
        // clamped, and negatives or text give -1.
        assertEquals(37, PerfHudMetrics.parsePercent("37@585000000Hz"));
        assertEquals(13, PerfHudMetrics.parsePercent(" 12.6 %"));
        assertEquals(100, PerfHudMetrics.parsePercent("250"));
        assertEquals(-1, PerfHudMetrics.parsePercent("-3"));
        assertEquals(-1, PerfHudMetrics.parsePercent("load"));
        assertEquals(-1, PerfHudMetrics.parsePercent(null));
    }
}
