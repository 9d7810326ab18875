package ro.cymerel.fexdroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and parses the GPU load files that Android devices expose, for the in-game HUD. Every
 * parser gives 0 to 100, or -1 when the text holds no value.
 */
final class PerfHudMetrics {
    /** Adreno's "busy total" counters and percent file, MediaTek's Mali utilisation, plain percent. */
    static final String[] DEFAULT_GPU_PATHS = {
            "/sys/class/kgsl/kgsl-3d0/gpubusy",
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
            "/proc/mtk_mali/utilization",
            "/sys/kernel/gpu/gpu_busy",
    };
    /** Folders whose GPU entries are searched for a load file, such as devfreq's "37@585000000Hz". */
    static final String[] SCAN_ROOTS = {"/sys/class/devfreq", "/sys/class/misc/mali0/device"};
    private static final String[] LOAD_FILES = {"load", "gpu_busy_percentage", "utilization", "gpu_busy"};
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(-?[0-9]+(?:\\.[0-9]+)?)");

    private PerfHudMetrics() {}

    /**
     * The readable defaults, then the load files under each root's GPU entries (a name holding
     * "gpu", "kgsl" or "mali"), without duplicates and in that order.
     */
    static String[] discoverGpuPaths(String[] defaults, String[] roots) {
        Set<String> found = new LinkedHashSet<>();
        for (String path : defaults) if (new File(path).canRead()) found.add(path);
        for (String root : roots) {
            File[] entries = new File(root).listFiles();
            if (entries == null) continue;
            for (File entry : entries) {
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("gpu") && !name.contains("kgsl") && !name.contains("mali")) continue;
                for (String load : LOAD_FILES) {
                    File file = new File(entry, load);
                    if (file.isFile() && file.canRead()) found.add(file.getPath());
                }
            }
        }
        return found.toArray(new String[0]);
    }

    static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (Exception missing) {
            return null;
        }
    }

    /** "busy total": busy as a percent of total; a zero total has no value. */
    static int gpuBusyRatio(String line) {
        if (line == null) return -1;
        String[] fields = line.trim().split("\\s+");
        if (fields.length < 2) return -1;
        try {
            long busy = Long.parseLong(fields[0]);
            long total = Long.parseLong(fields[1]);
            if (busy < 0 || total <= 0) return -1;
            return clamp(Math.round(busy * 100.0 / total));
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }

    /** "ACTIVE=n IDLE=n …": the ACTIVE value. */
    static int mtkActive(String line) {
        if (line == null) return -1;
        Matcher active = Pattern.compile("ACTIVE=(-?[0-9]+)").matcher(line);
        if (!active.find()) return -1;
        try {
            long value = Long.parseLong(active.group(1));
            return value < 0 ? -1 : clamp(value);
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }

    /** The leading number of a percent line, such as "37", "37 %" or "37@585000000Hz". */
    static int parsePercent(String line) {
        if (line == null) return -1;
        Matcher number = LEADING_NUMBER.matcher(line);
        if (!number.find()) return -1;
        double value = Double.parseDouble(number.group(1));
        return value < 0 ? -1 : clamp(Math.round(value));
    }

    private static int clamp(long value) {
        return (int) Math.max(0, Math.min(100, value));
    }
}
