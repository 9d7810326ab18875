/*
 * Keeps launch settings in a private preferences store named "tlou" and turns them into three
 * outputs: a JSON patch-options file, a map of environment variables for the runtime, and readable
 * summary strings. retireTestPreferences clears obsolete keys and normalizes fps_limit, so later
 * reads see only "30" or "60". environment and experimentReport work on the same map: the report
 * only reads keys that environment sets or removes, so it describes the launch correctly only
 * after environment has filled that map. conservativeJobWorkers feeds both the JSON job_sleep flag
 * and the report's worker-wake label, which keeps the two in agreement.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class PortSettings {
    /**
     * Each name is both a boolean preference key and a JSON field written by patchOptions, so
     * adding a name here adds it to the file with a default of false.
     */
    static final String[] EFFECTS = {
            "ssao", "motion_blur", "depth_of_field", "bloom", "sunlight_shadows", "subsurface"
    };

    /**
     * Every method in this class reads through this one store, and MODE_PRIVATE limits it to this
     * app.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tlou", Context.MODE_PRIVATE);
    }

    // Drops preference keys that are no longer used and resets an unsupported FPS limit to 60.
    static void retireTestPreferences(Context context) {
        // One editor collects all removals and the FPS correction, and they are committed together
        // by the single apply at the end.
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : new String[]{"sotc_precise_narrow", "hud_gpu", "hud_cpu", "compute_wait_fast", "relaxed_skinning_fp", "memory_walk_once", "ring_binding_cursor", "draw_counter_trim", "compute_perm_memo", "host_copy_batch", "srt_hot_readbacks", "fetch_no_block", "land_on_guest", "static_min_512", "stack_mapped_readback", "inline_single_copy", "split_cs64", "mapped_fault_readbacks", "mapped_readbacks", "gpu_profile", "prep_pool", "cpu_trims", "prefetch_pipelines", "parallel_pipelines", "prep_workers", "frames_ahead", "descriptor_bulk", "readback"}) {
            editor.remove(key);
        }
        // Reads the saved value, not the editor's pending changes. A stored "45" is rewritten to
        // "60". A missing key reads as the default "60", so nothing is written for it.
        String fps = prefs(context).getString("fps_limit", "60");
        if (!"30".equals(fps) && !"60".equals(fps)) editor.putString("fps_limit", "60");
        editor.remove("render_path");
        editor.apply();
    }

    // Writes the patch options as JSON into the app's files directory.
    static File patchOptions(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        JSONObject options = new JSONObject();
        options.put("resolution", prefs.getString("resolution", "original"));
        // job_sleep is the inverse of conservativeJobWorkers, so it is true on every device except
        // those that match.
        options.put("job_sleep", !conservativeJobWorkers());
        for (String effect : EFFECTS) {
            options.put(effect, prefs.getBoolean(effect, false));
        }
        // Files.write with no open options creates or truncates the file, so each call replaces
        // the previous options.
        File file = new File(context.getFilesDir(), "patch-options.json");
        Files.write(file.toPath(), options.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static boolean conservativeJobWorkers() {
        // A null model becomes an empty string, so the exact-match check returns false instead of
        // throwing. Upper-casing with Locale.ROOT keeps the comparison independent of the device
        // language.
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.ROOT);
        // SOC_MODEL exists only from API level S. On older devices soc stays empty, and only the
        // model match can apply.
        String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != null
                ? Build.SOC_MODEL.toUpperCase(Locale.ROOT) : "";
        // The SoC test is a substring match, while the model must match exactly.
        return soc.contains("SM7475") || model.equals("23049PCD8G");
    }

    // Fills the runtime environment variables from the saved preferences.
    static void environment(Context context, Map<String, String> environment) {
        SharedPreferences prefs = prefs(context);
        String resolution = prefs.getString("resolution", "original");
        // Only "720", "540" and "360" give a non-null movieSize. Any other value, including the
        // default "original", selects the native branch below.
        String movieSize = resolution.equals("720") ? "1" : resolution.equals("540") ? "3" : resolution.equals("360") ? "4" : null;
        // The native defaults are written first so the scaled branch can override them, and the
        // removals clear keys that a caller's map may still carry from an earlier launch.
        environment.put("TLOU_EXPECT_SCENE_SIZE", "1920x1080");
        environment.put("GOW3_UPSCALER", "off");
        environment.put("GOW3_OUTPUT_RES", "1920x1080");
        environment.remove("GOW3_RENDER_RES");
        environment.remove("GOW3_UPSCALE_PRESET");
        environment.remove("TLOU_SPATIAL_SCENE");
        environment.remove("TLOU_HOST_SCENE_MODE");
        if (movieSize != null) {
            // For example, "540" gives "960x540". The last fallback "640x360" is reached only for
            // "360", because only three values get this far.
            String expected = resolution.equals("720") ? "1280x720"
                    : resolution.equals("540") ? "960x540" : "640x360";
            environment.put("TLOU_UNIFIED_GUEST_UI", "1");
            environment.put("TLOU_EXPECT_SCENE_SIZE", expected);
            environment.put("TLOU_EXPECT_HOST_SCENE", expected);
            environment.put("GOW3_MOVIE_SIZE", expected);
        } else {
            // These removals return a reused map to native output after a scaled launch.
            environment.remove("TLOU_UNIFIED_GUEST_UI");
            environment.remove("GOW3_MOVIE_SIZE");
            environment.remove("TLOU_EXPECT_HOST_SCENE");
        }
        environment.put("TLOU_MEMORY_WALK_ONCE", "1");
        environment.put("TLOU_RING_BINDING_CURSOR", "1");
        environment.put("TLOU_DRAW_COUNTER_TRIM", "1");
        environment.put("GOW3_TLOU_COMPUTE_MEMO", "0");
        environment.put("GOW3_TLOU_HOST_COPY_BATCH", "0");
        environment.put("TLOU_SRT_HOT_READBACKS", "1");
        environment.put("TLOU_SRT_DEP_BATCH", "0");
        environment.put("GOW3_FETCH_NO_BLOCK", "1");
        environment.put("GOW3_LAND_ON_GUEST", "1");
        environment.put("GOW3_STATIC_MIN_BYTES", "512");
        environment.put("TLOU_STACK_MAPPED_READBACK", "1");
        environment.put("TLOU_INLINE_SINGLE_COPY", "1");
        environment.put("TLOU_SPLIT_CS64", "1");
        environment.put("TLOU_MAPPED_FAULT_READBACKS", "1");
        environment.put("TLOU_MAPPED_READBACKS", "1");
        environment.put("TLOU_CPU_PHASE_SAMPLES", "1");
        // Diagnostic keys are always cleared, whatever the map held before.
        for (String key : new String[]{"GOW3_GPU_PROFILE", "GOW3_FRAME_STATS", "GOW3_PERF_DIAG"}) {
            environment.remove(key);
        }
        environment.put("GOW3_READBACKS", "1");
        environment.put("GOW3_EOP_READBACK", "1");
        environment.put("TLOU_AUTO_SMALL_CS_READBACK", "2");
        environment.remove("GOW3_ASYNC_READBACK");
        environment.remove("TLOU_PHYSICS_COVERAGE");
        environment.put("GOW3_ASYNC_SHADERS", "1");
        environment.put("GOW3_FRAMES_AHEAD", "0");
        environment.put("TLOU_DESCRIPTOR_BULK", "0");
        environment.put("GOW3_PREP_POOL", "1");
        environment.put("GOW3_CPU_TRIMS", "1");
        environment.put("GOW3_PREFETCH_PIPELINES", "1");
        environment.put("GOW3_PARALLEL_PIPELINES", "1");
        environment.put("GOW3_PREP_WORKERS", "0");
        environment.remove("TLOU_PREP_NORMAL_PRIORITY");
        environment.remove("TLOU_PREP_HIT_STATS");
        environment.put("GOW3_DEFERRED_READBACK", "0");
        environment.put("GOW3_STALE_READBACK", "0");
        // VSync counts as on when the preference has never been saved.
        environment.put("GOW3_VSYNC", prefs.getBoolean("vsync", true) ? "1" : "0");
        environment.put("GOW3_FPS_LIMIT", fpsLimit(context));
    }

    /**
     * Builds a single status line from the preferences and the given map. For example, after
     * environment with resolution "720", it shows game-raster=1280x720, game-ui=1280x720 and
     * scene-composite=unified-direct-no-ui-blit. Because environment removes GOW3_ASYNC_READBACK,
     * async-global-protect reads "off".
     */
    static String experimentReport(Context context, Map<String, String> environment) {
        return "TLOU launch settings: resolution=" + prefs(context).getString("resolution", "original")
                + "; renderer=Vulkan; CPU=FEX ARM64; game-raster="
                + environment.getOrDefault("TLOU_EXPECT_SCENE_SIZE", "1920x1080")
                + "; game-ui=" + (environment.containsKey("TLOU_UNIFIED_GUEST_UI")
                ? environment.getOrDefault("TLOU_EXPECT_SCENE_SIZE", "1920x1080") : "1920x1080")
                + "; video-decoding=original; movie-plane-layout="
                + environment.getOrDefault("GOW3_MOVIE_SIZE", "native")
                + "; host-scene=" + environment.getOrDefault("TLOU_EXPECT_HOST_SCENE", "native")
                + "; scene-composite=" + (environment.containsKey("TLOU_UNIFIED_GUEST_UI") ? "unified-direct-no-ui-blit"
                : environment.containsKey("TLOU_SPATIAL_SCENE") ? "proxy-spatial-compat" : "native")
                + "; temporal-fsr=off; frames-in-flight=" + environment.getOrDefault("GOW3_FRAMES_IN_FLIGHT", "0")
                + "; geometry-sync=full; async-global-protect=" + (environment.containsKey("GOW3_ASYNC_READBACK") ? "on" : "off")
                + "; geometry-sync policy=2 full only; guest-job-worker-wake=" + (!conservativeJobWorkers() ? "patched-sleep" : "original");
    }

    static String fpsLimit(Context context) {
        // Returns only "30" or "60". Any other stored value, or a missing one, yields "60".
        return "30".equals(prefs(context).getString("fps_limit", "60")) ? "30" : "60";
    }

    // Kept for the main-screen summary.
    static String summary(Context context) {
        SharedPreferences prefs = prefs(context);
        String resolution = prefs.getString("resolution", "original");
        String fps = fpsLimit(context);
        // For example, "720" at 30 FPS with VSync off gives "720p  ·  30 FPS  ·  VSync OFF".
        return (resolution.equals("original") ? "Original" : resolution + "p")
                + "  ·  " + fps + " FPS"
                + "  ·  " + (prefs.getBoolean("vsync", true) ? "VSync ON" : "VSync OFF");
    }
}
