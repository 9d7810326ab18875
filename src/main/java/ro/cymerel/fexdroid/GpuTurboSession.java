/*
 * Turns a native GPU performance mode on for a session when the gpu_turbo setting is enabled and
 * the renderer name matches, and turns it off again in stop. All methods synchronize on the
 * instance, and active records whether the mode was switched on.
 */
package ro.cymerel.fexdroid;

import android.content.Context;

import java.util.Locale;

final class GpuTurboSession {
    private boolean active;

    synchronized boolean start(Context context) {
        // Repeated start calls return true without calling the native side again.
        if (active) return true;
        if (!PortSettings.prefs(context).getBoolean("gpu_turbo", false)) return false;
        String renderer;
        try {
            renderer = BuiltinDrivers.renderer().toLowerCase(Locale.ROOT);
        } catch (Throwable exception) {
            RunLog.write(context, "Adreno Turbo: GPU não detectada");
            return false;
        }
        // The renderer name was lowercased, so this substring test ignores case.
        if (!renderer.contains("adreno")) {
            RunLog.write(context, "Adreno Turbo ignorado para GPU não-Adreno: " + renderer);
            return false;
        }
        try {
            active = Gow3Present.adrenoTurbo(true);
            RunLog.write(context, active
                    ? "Adreno Turbo ativado sem root (KGSL PWRCTRL)"
                    : "Adreno Turbo indisponível: ioctl KGSL recusado; jogo continua normalmente");
        } catch (Throwable exception) {
            active = false;
            RunLog.write(context, "Adreno Turbo não ativado: " + exception);
        }
        return active;
    }

    synchronized void stop(Context context) {
        if (!active) return;
        boolean restored = Gow3Present.adrenoTurbo(false);
        RunLog.write(context, restored
                ? "Adreno Turbo desativado; escala dinâmica normal restaurada"
                : "Aviso: não foi possível restaurar o estado KGSL; verifique o dispositivo");
        // Cleared even when restoring failed, so a later stop does not try again.
        active = false;
    }

    synchronized boolean isActive() { return active; }
}
