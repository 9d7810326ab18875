/*
 * Samples CPU load, resident memory and GPU utilization for a runtime process and publishes them
 * in volatile fields for another thread to read. requestSample accepts at most one request per
 * second with at most one task outstanding, and runs it on a single daemon thread. That task
 * resolves the process id through runtimePid; sample then takes a CPU-tick delta against the
 * previous reading, reads VmRSS and polls GPU load files through sampleGpu. The tick baseline and
 * GPU path list change only inside sample, while reset and close act through flags.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class HudTelemetry {
    private final File pidFile;
    /**
     * Kernel clock ticks per second from sysconf, used to turn tick deltas into time; it is 100
     * when the call throws or returns zero or less.
     */
    private final long ticksPerSecond;
    private String cpuSourceState = "";
    private long previousTicks = -1;
    private long previousAt;
    private int sampledPid = -1;
    /**
     * Set by reset on any thread and consumed by the next sample, which then drops the tick
     * baseline.
     */
    private final AtomicBoolean resetPending = new AtomicBoolean();
    private volatile double cpuPercent = Double.NaN;
    private volatile double memoryGiB = Double.NaN;
    private volatile double deviceGiB = Double.NaN;
    /**
     * One daemon thread runs every sample in order, so the sampling state needs no locking and the
     * thread does not hold up JVM exit.
     */
    private final ExecutorService sampler = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "tlou-hud-sampler");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True while a sample task is queued or running, so slow sampling cannot pile up tasks in the
     * executor.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    private long requestedAt;
    private volatile boolean closed;
    /**
     * Last pid resolved by runtimePid, reused while its /proc stat entry stays readable.
     */
    private int runtimePid = -1;

    private String[] gpuPaths;
    /**
     * Counts consecutive GPU misses; at 5 the path list is rediscovered.
     */
    private int gpuRediscover;
    private volatile double gpuPercent = Double.NaN;
    private final Context context;

    HudTelemetry(Context context) {
        this(context, null);
    }

    HudTelemetry(Context context, File pidFile) {
        this.pidFile = pidFile;
        this.context = context.getApplicationContext();
        long ticks = 100;
        try {
            ticks = Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (Throwable ignored) {
        }
        ticksPerSecond = ticks > 0 ? ticks : 100;
    }

    /**
     * now is in nanoseconds, given the one-second threshold of 1_000_000_000. A call within a
     * second of the last accepted one, or while a task is still pending, is dropped.
     */
    void requestSample(Process runtime, long now) {
        if (closed
                || now - requestedAt < 1_000_000_000L
                || !pending.compareAndSet(false, true)) {
            return;
        }
        requestedAt = now;
        // closed is checked again inside the task because close can run after the task is queued.
        // pending is cleared in finally so that a throwing sample does not block every later
        // request.
        sampler.execute(() -> {
            try {
                if (!closed) {
                    sample(runtimePid(runtime), now);
                }
            } finally {
                pending.set(false);
            }
        });
    }

    void close() {
        closed = true;
        sampler.shutdownNow();
    }

    /**
     * Tries sources in this order: a positive pid from the pid file, the cached pid if /proc still
     * has it, Process.pid() found by reflection, and finally a scan of this process's child tasks
     * for one whose command line names a probe. Returns -1 when the process is gone or nothing
     * matches.
     */
    int runtimePid(Process runtime) {
        if (runtime == null || !runtime.isAlive()) {
            return -1;
        }
        int pid = RuntimeProcess.readPid(pidFile);
        if (pid > 0) {
            runtimePid = pid;
            return pid;
        }
        if (runtimePid > 0 && new File("/proc/" + runtimePid + "/stat").canRead()) {
            return runtimePid;
        }
        try {
            Object reported = runtime.getClass().getMethod("pid").invoke(runtime);
            if (reported instanceof Number && ((Number) reported).intValue() > 0) {
                return runtimePid = ((Number) reported).intValue();
            }
        } catch (Exception ignored) {
        }
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) {
            return -1;
        }
        for (File task : tasks) {
            try (BufferedReader children = new BufferedReader(
                    new FileReader(new File(task, "children")))) {
                String line = children.readLine();
                if (line == null) {
                    continue;
                }
                // A token that fails to parse throws to the outer catch, which skips the rest of
                // that task's children.
                for (String token : line.trim().split("\\s+")) {
                    if (token.isEmpty()) {
                        continue;
                    }
                    int child = Integer.parseInt(token);
                    if (child <= 0) {
                        continue;
                    }
                    try (BufferedReader cmdline = new BufferedReader(
                            new FileReader("/proc/" + child + "/cmdline"))) {
                        // Only the first 2048 characters of the NUL-separated command line are
                        // searched.
                        char[] cmd = new char[2048];
                        int read = cmdline.read(cmd);
                        if (read > 0
                                && (new String(cmd, 0, read).contains("tlou-probe")
                                || new String(cmd, 0, read).contains("gow3-probe"))) {
                            return runtimePid = child;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    private static long processTicks(int pid) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/stat"))) {
            String line = reader.readLine();
            if (line == null) {
                throw new IllegalStateException("Sem estatísticas de CPU");
            }
            // The command name sits in parentheses and can itself contain spaces or parentheses,
            // so parsing starts after the last closing one.
            int command = line.lastIndexOf(')');
            if (command < 0 || command + 2 >= line.length()) {
                throw new IllegalArgumentException("Formato de /proc/stat");
            }
            // utime + stime, counted from the field after the command name
            String[] fields = line.substring(command + 2).trim().split("\\s+");
            // Index 0 is the state field, so indexes 11 and 12 are the 14th and 15th fields of the
            // stat line.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        }
    }

    void sample(int pid, long now) {
        // The baseline is dropped on reset or when the pid changes, so a delta never spans two
        // processes. The next successful read only stores a new baseline.
        if (resetPending.getAndSet(false) || sampledPid != pid) {
            previousTicks = -1;
            previousAt = 0;
            sampledPid = pid;
        }
        sampleGpu();
        if (pid <= 0) {
            cpuPercent = Double.NaN;
            memoryGiB = Double.NaN;
            return;
        }
        try {
            long ticks = processTicks(pid);
            if (previousTicks >= 0 && now > previousAt && ticks >= previousTicks) {
                // Ticks used per second of wall time, as a percent of one core: at 100 ticks/s,
                // 150 ticks over 1e9 ns gives 150%, which cpuPercent() later divides by the core
                // count. This is skipped on the first reading, when the counter went backwards, or
                // when time did not advance.
                cpuPercent = (ticks - previousTicks)
                        * 100.0
                        * 1_000_000_000.0
                        / (ticksPerSecond * (now - previousAt));
            }
            previousTicks = ticks;
            previousAt = now;
            cpuSource(
                    "active:" + pid,
                    "HUD CPU: processo " + pid + ", contadores do kernel, " + ticksPerSecond + " ticks/s"
            );
        } catch (Exception exception) {
            cpuPercent = Double.NaN;
            previousTicks = -1;
            previousAt = 0;
            cpuSource("unavailable:" + pid, "HUD CPU indisponível: " + exception);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    // VmRSS is in kB, so dividing by 1024*1024 gives GiB: 2097152 kB is 2.0. If
                    // there is no VmRSS line, the previous value is kept.
                    String digits = line.substring(6).replaceAll("[^0-9]", "");
                    if (!digits.isEmpty()) {
                        memoryGiB = Long.parseLong(digits) / 1_048_576.0;
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            memoryGiB = Double.NaN;
        }
    }

    private void cpuSource(String state, String message) {
        // Logs only when the state string changes, so a steady process logs once, and a new pid or
        // a failure logs again.
        if (!state.equals(cpuSourceState)) {
            cpuSourceState = state;
            RunLog.write(context, message);
        }
    }

    private void sampleGpu() {
        // Paths are found on first use, and again after repeated misses while the list is empty.
        // With an empty list the counter advances here and again after the loop, so rediscovery
        // happens on the third such call.
        if (gpuPaths == null || (gpuPaths.length == 0 && ++gpuRediscover >= 5)) {
            gpuRediscover = 0;
            gpuPaths = PerfHudMetrics.discoverGpuPaths(
                    PerfHudMetrics.DEFAULT_GPU_PATHS,
                    PerfHudMetrics.SCAN_ROOTS
            );
        }
        gpuPercent = Double.NaN;
        // The first path whose parser returns zero or more wins; a negative value means that file
        // gave no reading.
        for (String path : gpuPaths) {
            String line = PerfHudMetrics.readFirstLine(path);
            int value;
            if (path.endsWith("/gpubusy")) {
                value = PerfHudMetrics.gpuBusyRatio(line);
            } else if (path.endsWith("/mtk_mali/utilization")) {
                value = PerfHudMetrics.mtkActive(line);
            } else {
                value = PerfHudMetrics.parsePercent(line);
            }
            if (value >= 0) {
                gpuPercent = value;
                return;
            }
        }
        // No readable source this time; rediscover after repeated misses
        if (++gpuRediscover >= 5) {
            gpuPaths = null;
            gpuRediscover = 0;
        }
    }

    double gpuPercent() {
        return gpuPercent;
    }

    double cpuPercent() {
        // Divides the per-core percentage by the processor count and caps it at 100, so 400% on 8
        // cores reads 50%.
        return Double.isNaN(cpuPercent)
                ? Double.NaN
                : Math.min(100.0, cpuPercent / Math.max(1, Runtime.getRuntime().availableProcessors()));
    }

    double ramGiB() {
        return memoryGiB;
    }

    double totalRamGiB() {
        return deviceGiB;
    }

    void reset() {
        // Clears the shown CPU value at once, while the baseline itself is only dropped on the
        // sampler thread at the next sample.
        resetPending.set(true);
        cpuPercent = Double.NaN;
    }
}
