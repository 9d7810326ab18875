/*
 * Finds the original game folder and an optional installed update, using a device-ready.json
 * marker and saved preferences. base follows a prepared folder's marker back to the original game
 * and checks that its required files exist. update prefers a saved update path for that same game,
 * then looks in the markers. Paths are compared in canonical form, and failures are raised as
 * IOExceptions with Portuguese messages meant for the user.
 */
package ro.cymerel.fexdroid;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

final class GameInstallState {
    private GameInstallState() {}

    /**
     * Returns null when the marker file is missing, but an unreadable or non-JSON marker throws,
     * so callers can tell absent from broken.
     */
    static JSONObject marker(File target) throws Exception {
        File markerFile = new File(target.getCanonicalFile(), "device-ready.json");
        if (!markerFile.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(markerFile.toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IOException("Registro do jogo preparado inválido: "
                    + markerFile, exception);
        }
    }

    static File base(File selected) throws Exception {
        File game = selected.getCanonicalFile();
        // When InstallTools.prepared reports true, the marker's game field replaces the selection,
        // and an empty or missing field is an error.
        if (InstallTools.prepared(game)) {
            JSONObject marker = marker(game);
            if (marker == null || marker.optString("game", "").isEmpty())
                throw new IOException("A pasta preparada não informa a origem do jogo.");
            game = new File(marker.getString("game")).getCanonicalFile();
        }
        // Both eboot.bin and sce_sys/param.sfo must exist in the resolved folder, whether it was
        // chosen directly or reached through the marker.
        if (!new File(game, "eboot.bin").isFile()
                || !new File(game, "sce_sys/param.sfo").isFile())
            throw new IOException(
                    "A pasta original do jogo não está acessível. Selecione-a novamente.");
        return game;
    }

    /**
     * An update folder needs only sce_sys/param.sfo; its canonical path is returned.
     */
    private static File requireUpdate(File path) throws Exception {
        File update = path.getCanonicalFile();
        if (!new File(update, "sce_sys/param.sfo").isFile())
            throw new IOException("A atualização anteriormente instalada foi movida ou removida: "
                    + update + ". Selecione novamente o PKG ou a pasta do update.");
        return update;
    }

    /**
     * The saved update_game/update_path pair wins only when update_game is the same canonical
     * folder as base. Otherwise the markers in the selected and then the prepared folder are tried.
     * null means no update is recorded, and a malformed marker throws.
     */
    static File update(File base, File selected, File prepared,
                       SharedPreferences prefs) throws Exception {
        File game = base.getCanonicalFile();
        String preferredGame = prefs.getString("update_game", "");
        String preferredPath = prefs.getString("update_path", "");
        if (!preferredGame.isEmpty() && !preferredPath.isEmpty()
                && new File(preferredGame).getCanonicalFile().equals(game))
            return requireUpdate(new File(preferredPath));
        // selected is tried before prepared, and a marker naming a different game is skipped, not
        // treated as an error.
        for (File candidateRoot : new File[]{selected, prepared}) {
            JSONObject marker = marker(candidateRoot);
            if (marker == null || marker.optString("game", "").isEmpty()
                    || !new File(marker.optString("game")).getCanonicalFile().equals(game))
                continue;
            String path = marker.optString("update", "");
            // The literal text null counts as no path, and a recorded version of 01.11 with no
            // path throws instead of returning null.
            if (!path.isEmpty() && !"null".equals(path)) return requireUpdate(new File(path));
            if ("01.11".equals(marker.optString("update_version", "")))
                throw new IOException(
                        "A atualização 01.11 não foi localizada. Reselecione a pasta do update.");
        }
        return null;
    }
}
