/*
 * Checks, under Robolectric, three helpers around a game session: RunLog's log tail and its
 * rotation on each begin, GameInstallState's choice of an update folder from device-ready.json
 * markers and saved preferences, and RuntimeProcess's wrapper command, which records a PID and
 * passes on the exit code. Small helpers write UTF-8 files and build markers, so each test lays
 * out its own files in the app's files folder or in a fresh temporary folder.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The files around a game session: launch logs, install markers and the runtime's PID. */
@RunWith(RobolectricTestRunner.class)
public class SessionFilesTest {
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates missing parent folders first, so callers can write nested paths such as
     * sce_sys/param.sfo; it overwrites any earlier content and returns the same file for chaining.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * tail gives a fixed message for a missing file, otherwise the last N characters, or the whole
     * file when N is larger: "0123456789" with N=4 gives "6789". Each begin moves the current
     * launch log to launch-previous.log and starts a fresh one.
     */
    @Test
    public void runLogTailAndRotation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File previous = new File(context.getFilesDir(), "launch-previous.log");
        assertEquals("Ainda não criado.", RunLog.tail(new File(context.getFilesDir(), "none.log"), 10));
        File log = write(new File(context.getFilesDir(), "some.log"), "0123456789");
        assertEquals("6789", RunLog.tail(log, 4));
        assertEquals("0123456789", RunLog.tail(log, 100));
        RunLog.begin(context);
        RunLog.write(context, "first launch");
        // The first begin had no earlier launch log to move, so nothing is rotated yet.
        assertFalse(previous.exists());
        RunLog.begin(context);
        RunLog.write(context, "second launch");
        assertTrue(read(previous).contains("first launch"));
        // The third begin replaces the previous log with the second run's, so the first run's text
        // is gone, and the fresh log contains JOGAR but neither written line.
        RunLog.begin(context);
        String current = read(RunLog.launch(context));
        assertTrue(current.contains("JOGAR") && !current.contains("launch"));
        assertTrue(read(previous).contains("second launch") && !read(previous).contains("first launch"));
    }

    /**
     * A folder counts as an update here once it has sce_sys/param.sfo; the canonical path is
     * returned because the assertions compare File objects by path with what update returns.
     */
    private static File update(File folder) throws IOException {
        write(new File(folder, "sce_sys/param.sfo"), "PSF");
        return folder.getCanonicalFile();
    }

    /**
     * The update key is written as JSON null, not omitted, when no update is given.
     */
    private static void marker(File folder, String game, String update, String version) throws Exception {
        write(new File(folder, "device-ready.json"), new org.json.JSONObject()
                .put("game", game).put("update", update == null ? org.json.JSONObject.NULL : update)
                .put("update_version", version).toString());
    }

    /**
     * Passes only if update throws an IOException whose message contains text; a normal return
     * fails the test.
     */
    private static void failsWith(String text, File game, File user, File old, SharedPreferences prefs) throws Exception {
        try {
            GameInstallState.update(game, user, old, prefs);
            fail("No error for " + text);
        } catch (IOException error) {
            assertTrue(error.getMessage(), error.getMessage().contains(text));
        }
    }

    /**
     * The assertions fix the order of choice: no marker gives null; a user marker for this game
     * gives its update; a marker for another game, or one with a null update at 01.00, falls back
     * to the old marker; saved preferences for this game win over the old marker, a saved path
     * that no longer exists fails, and a null update at 01.11 fails.
     */
    @Test
    public void markersAndUpdateRules() throws Exception {
        // The root is canonical so every path built from it matches the canonical update folders
        // being compared.
        File root = Files.createTempDirectory("install").toFile().getCanonicalFile();
        File game = new File(root, "game"), other = new File(root, "other");
        File user = new File(root, "user"), old = new File(root, "old");
        File first = update(new File(root, "u1")), second = update(new File(root, "u2"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("install", 0);
        assertNull(GameInstallState.marker(user));
        assertNull(GameInstallState.update(game, user, old, prefs));
        write(new File(user, "device-ready.json"), "{broken");
        try {
            GameInstallState.marker(user);
            fail("Invalid marker read");
        } catch (IOException error) {
            // The error for unreadable JSON must name the marker's path.
            assertTrue(error.getMessage().contains(new File(user, "device-ready.json").getPath()));
        }
        marker(user, game.getPath(), first.getPath(), "01.11");
        marker(old, game.getPath(), second.getPath(), "01.11");
        assertEquals(first, GameInstallState.update(game, user, old, prefs));
        marker(user, other.getPath(), first.getPath(), "01.11");
        assertEquals(second, GameInstallState.update(game, user, old, prefs));
        marker(user, game.getPath(), null, "01.00");
        assertEquals(second, GameInstallState.update(game, user, old, prefs));
        // These preferences name another game, so they must not change the result.
        prefs.edit().putString("update_game", other.getPath()).putString("update_path", first.getPath()).commit();
        assertEquals(second, GameInstallState.update(game, user, old, prefs));
        // "game/." is the same folder written differently, so matching it shows the game paths are
        // compared after normalising.
        prefs.edit().putString("update_game", game.getPath() + "/.").commit();
        assertEquals(first, GameInstallState.update(game, user, old, prefs));
        prefs.edit().putString("update_path", new File(root, "moved").getPath()).commit();
        failsWith("movida", game, user, old, prefs);
        // Clearing the saved pair leaves the markers alone to decide.
        prefs.edit().clear().commit();
        marker(user, game.getPath(), null, "01.11");
        failsWith("01.11", game, user, old, prefs);
    }

    /**
     * Building the command deletes a stale PID file. The shell prints $$, and that value must
     * equal both Java's pid and the stored PID, so the given command runs in the same process the
     * wrapper started.
     */
    @Test
    public void runtimeWrapperRecordsThePidAndPassesTheExitCode() throws Exception {
        File folder = Files.createTempDirectory("runtime").toFile();
        File pid = write(new File(folder, "runtime.pid"), "12345\n");
        List<String> command = RuntimeProcess.command("/bin/sh", List.of("/bin/sh", "-c", "echo $$; exit 7"), pid);
        assertFalse("stale PID file kept", pid.exists());
        Process process = new ProcessBuilder(command).start();
        // Output is read to end of stream before waiting.
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(7, process.exitValue());
        assertEquals(process.pid(), RuntimeProcess.readPid(pid));
        assertEquals(printed, Integer.toString(RuntimeProcess.readPid(pid)));
        Process unwritable = new ProcessBuilder(RuntimeProcess.command("/bin/sh", List.of("/bin/true"),
                new File(folder, "missing/runtime.pid"))).start();
        assertTrue(unwritable.waitFor(30, TimeUnit.SECONDS));
        // Exit code 125 when the PID file's folder is missing and the PID cannot be written.
        assertEquals(125, unwritable.exitValue());
        try {
            // An empty argument list is refused when the command is built, not when it runs.
            RuntimeProcess.command("/bin/sh", List.of(), pid);
            fail("Empty command accepted");
        } catch (IOException expected) { }
        // readPid gives -1 for text, zero, a number past the int range, a 33-character padded
        // value and a missing file, yet trims a short padded " 42\n" to 42.
        for (String bad : new String[]{"abc", "0", "99999999999", "42" + " ".repeat(31)})
            assertEquals(bad, -1, RuntimeProcess.readPid(write(pid, bad)));
        assertEquals(-1, RuntimeProcess.readPid(new File(folder, "none")));
        assertEquals(42, RuntimeProcess.readPid(write(pid, " 42\n")));
    }
}
