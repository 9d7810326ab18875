/*
 * Wraps a native presentation library that draws to an Android Surface and uses a socket path
 * given at start. start sets fullscreen, starts the native side and, on success, binds it to a
 * SurfaceHolder. The surface is handed over when it is created and cleared when it is destroyed.
 * Static state keeps the current holder and callback, and records whether start was ever called,
 * which framesIfLoaded and fullscreen check.
 */
package ro.cymerel.fexdroid;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

public final class Gow3Present {
    private static SurfaceHolder attached;
    private static SurfaceHolder.Callback callback;
    private static boolean used;

    private static native String nativeStart(String socketPath);
    private static native void nativeSetSurface(Surface surface);
    private static native void nativeSetFullscreen(boolean fullscreen);
    private static native boolean nativeSetAdrenoTurbo(boolean enabled);
    private static native long nativeFrames();
    private static native void nativeShutdown();
    static { System.loadLibrary("gow3present"); }

    /**
     * Any Throwable, including a missing native method, is logged and reported as false.
     */
    static boolean adrenoTurbo(boolean enabled) {
        try {
            return nativeSetAdrenoTurbo(enabled);
        } catch (Throwable exception) {
            Log.w("TLOU", "Adreno Turbo JNI unavailable", exception);
            return false;
        }
    }

    public static synchronized String start(SurfaceHolder holder, String socketPath) {
        return start(holder, socketPath, false);
    }
    public static synchronized String start(SurfaceHolder holder, String socketPath,
                                            boolean fullscreen) {
        nativeSetFullscreen(fullscreen);
        // Any result other than the exact text present running is returned unchanged as the error,
        // and no surface is attached.
        String result = nativeStart(socketPath);
        // Set even when the native start fails, so later fullscreen and framesIfLoaded calls still
        // reach native code.
        used = true;
        if (!result.equals("present running")) return result;
        // Only one holder is kept, and the previous callback is removed so an old surface cannot
        // replace the new one.
        if (attached != null && callback != null) attached.removeCallback(callback);
        attached = holder;
        callback = new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                setSurface(holder.getSurface());
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format,
                                                 int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                setSurface(null);
            }
        };
        holder.addCallback(callback);
        // Hands over a surface that already exists, since surfaceCreated will not fire again for
        // it.
        setSurface(holder.getSurface().isValid() ? holder.getSurface() : null);
        return "bridge running: bionic present on " + socketPath;
    }
    private static synchronized void setSurface(Surface surface) { nativeSetSurface(surface); }
    public static long frames() { return nativeFrames(); }
    public static long framesIfLoaded() { return used ? nativeFrames() : 0; }
    public static synchronized void fullscreen(boolean fullscreen) {
        if (used) nativeSetFullscreen(fullscreen);
    }
    public static synchronized void stop() { nativeShutdown(); }
}
