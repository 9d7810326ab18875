/*
 * Picks and installs a bundled driver archive matched to the GPU. ensureDefault first reads the GL
 * renderer string through a throwaway offscreen EGL context and keeps only renderer strings
 * mentioning adreno with a standalone three-digit 6xx, 7xx or 8xx model. It then reuses the
 * extracted store for that archive id or installs it from the app assets through DriverArchive.
 * The driver_path and driver_name preferences change only when no driver was selected yet or the
 * current choice is a previous bundled default, as isPreviousBundledDefault decides.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

final class BuiltinDrivers {
    private static final String ASSET = "drivers/turnip-v27-r2-a6xx-a7xx.zip";
    private static final String SHA = "8d30be022582d0c03b1918c019540491d00439e14e9e5e1359fe0bb19004f781";
    private static final String ASSET_8XX = "drivers/turnip-gen8-v39-patched-a8xx.zip";
    private static final String SHA_8XX = "bd457b30f195cf93a334b5302c221b1b5cb59c79c485935decf95d560a38c8a2";

    private BuiltinDrivers() {
    }

    /**
     * Returns "" at each failing EGL step; the finally block, reached only once eglInitialize has
     * succeeded, unbinds and destroys whatever was created and terminates the display.
     */
    static String renderer() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) return "";
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return "";
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            int[] cfgAttrs = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_NONE
            };
            // Only one matching config is requested; a count below 1 means none fits an 8-bit RGB
            // ES2 pbuffer.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(display, cfgAttrs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] < 1) return "";
            int[] ctxAttrs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
            if (context == EGL14.EGL_NO_CONTEXT) return "";
            // A 1×1 pbuffer is enough because only a current context is needed to query
            // GL_RENDERER.
            int[] surfaceAttrs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttrs, 0);
            if (surface == EGL14.EGL_NO_SURFACE) return "";
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return "";
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            return renderer == null ? "" : renderer;
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }

    /**
     * True only if driver_name is one of two earlier bundled names and driver_path points at that
     * name's library under files/drivers/<id>; a matching name with any other path counts as a
     * user choice.
     */
    static boolean isPreviousBundledDefault(Context context, SharedPreferences prefs) {
        String currentName = prefs.getString("driver_name", "");
        String id;
        if ("Turnip Gen8 V38 Patched · Adreno 8xx".equals(currentName)) {
            id = "2bbb279a3da7680503a54a51a3051c7a4302c8fb2a089f8b183b4b5d6ba9ac17";
        } else if ("Turnip v27.0.0-R1 · Adreno 6xx/7xx".equals(currentName)) {
            id = "07938ef843a73dd47ebb88ba9c2d3bca011667bd2b657e3b4a75d9ba8ed591a0";
        } else {
            return false;
        }
        File expectedLibrary = new File(new File(new File(context.getFilesDir(), "drivers"), id), "libvulkan_freedreno.so");
        String currentPath = prefs.getString("driver_path", "");
        return expectedLibrary.getAbsolutePath().equals(currentPath);
    }

    static synchronized void ensureDefault(Context context) throws Exception {
        SharedPreferences prefs = PortSettings.prefs(context);
        // True when no driver was ever selected or the current one is a previous bundled default;
        // only then are the preferences overwritten below.
        boolean runningDefault = !prefs.contains("driver_path") || isPreviousBundledDefault(context, prefs);
        String renderer;
        // Any Throwable from probing, including errors, makes the method return without touching
        // preferences.
        try {
            renderer = renderer();
        } catch (Throwable ignored) {
            // Renderer probing failures skip driver setup.
            return;
        }
        String normalized = renderer.toLowerCase(Locale.ROOT);
        if (!normalized.contains("adreno")) {
            return;
        }
        // Word boundaries require a standalone three-digit model: "adreno (tm) 750" selects the
        // 6xx/7xx archive and "adreno (tm) 830" the 8xx one; if both patterns match, the 8xx
        // archive wins.
        boolean gen8 = normalized.matches(".*\\b8[0-9]{2}\\b.*");
        boolean gen6or7 = normalized.matches(".*\\b[67][0-9]{2}\\b.*");
        if (!gen8 && !gen6or7) {
            return;
        }
        String asset = gen8 ? ASSET_8XX : ASSET;
        String id = gen8 ? SHA_8XX : SHA;
        String name = gen8 ? "Turnip Gen8 V39 Patched · Adreno 8xx" : "Turnip v27.0.0-R2 · Adreno 6xx/7xx";
        File driversRoot = new File(context.getFilesDir(), "drivers");
        File store = new File(driversRoot, id);
        try {
            DriverArchive.Installed installed;
            // An existing store directory is reused and its library validated instead of
            // extracting the asset again.
            if (store.isDirectory()) {
                installed = DriverArchive.read(driversRoot, id, Build.VERSION.SDK_INT);
                DriverArchive.validateLibrary(installed.library);
            } else {
                try (InputStream input = context.getAssets().open(asset)) {
                    // The callback parses the given file as UTF-8 JSON, defaulting the name,
                    // library name and minimum API to the values here when keys are missing.
                    installed = DriverArchive.install(driversRoot, input, Build.VERSION.SDK_INT, file -> {
                        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                                StandardCharsets.UTF_8));
                        return new DriverArchive.Metadata(metadata.optString("name", name),
                                metadata.optString("libraryName", "libvulkan_freedreno.so"),
                                metadata.optInt("minApi", 26));
                    });
                }
            }
            // Whichever branch produced installed, its id must equal the expected id; otherwise an
            // IllegalStateException reaches the caller.
            if (!id.equals(installed.id)) {
                throw new IllegalStateException("Bundled Turnip archive digest mismatch");
            }
            // The store is installed and checked even when another driver is selected; only the
            // preference write depends on runningDefault.
            if (runningDefault) {
                prefs.edit().putString("driver_path", installed.library.getAbsolutePath())
                        .putString("driver_name", name).apply();
            }
        } catch (FileNotFoundException ignored) {
            // No bundled driver asset; leave the current selection unchanged.
        }
    }
}
