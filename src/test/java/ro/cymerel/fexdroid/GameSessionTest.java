package ro.cymerel.fexdroid;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    private ActivityController<GameActivity> session;

    /** Prepares a game with two saves and presses the launcher's JOGAR; returns what it starts. */
    private static Intent jogar(String fpsLimit) throws Exception {
        File storage = Fixtures.device();
        File game = Fixtures.game(new File(storage, "Jogos/CUSA00552"), "01.09");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).get();
        PortSettings.prefs(launcher).edit().putBoolean("onboarding_seen", true).putString("fps_limit", fpsLimit)
                .putString("game_path", game.getAbsolutePath()).apply();
        for (String save : new String[]{"SAVE0001", "SAVE0002"})
            new File(launcher.getFilesDir(), "tlou/user/savedata/" + save).mkdirs();
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.click(started, "JOGAR");
        Intent[] next = new Intent[1];
        Fixtures.until(() -> (next[0] = shadowOf(started).getNextStartedActivity()) != null, 30_000);
        return next[0];
    }

    private GameActivity play(Intent intent) {
        session = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return session.get();
    }

    private static String read(File file) {
        try { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
        catch (Exception missing) { return ""; }
    }

    private static void awaitLog(GameActivity activity, File log, String text) throws Exception {
        Fixtures.until(() -> read(log).contains(text), 20_000);
    }

    private static void openMenu(GameActivity activity) {
        long now = SystemClock.uptimeMillis();
        float travel = 4 + 60 * activity.getResources().getDisplayMetrics().density;
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, travel, 205, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, travel, 205, 0));
    }

    /** Closes the save chooser that the runtime opens at start, before the menu is used. */
    private static void cancelChooser(GameActivity activity) throws Exception {
        Fixtures.until(() -> ShadowDialog.getLatestDialog() instanceof SaveChoicePanel, 20_000);
        Fixtures.click(activity, "Cancelar");
    }

    private static boolean running(int pid) {
        String stat = read(new File("/proc/" + pid + "/stat"));
        return !stat.isEmpty() && !stat.contains(") Z ");
    }

    @After
    public void stop() {
        if (session != null) session.pause().stop().destroy();
    }

    @Test
    public void runtimeStartsAndTheMenuLeavesToTheLauncher() throws Exception {
        GameActivity activity = play(jogar("60"));
        awaitLog(activity, RunLog.runtime(activity), "settings fps_limit=60");
        assertTrue(read(RunLog.runtime(activity)).contains("--app0"));
        int pid = RuntimeProcess.readPid(new File(activity.getFilesDir(), "tlou/runtime.pid"));
        assertTrue(running(pid));
        cancelChooser(activity);
        openMenu(activity);
        Fixtures.click(activity, "Voltar ao launcher");
        assertTrue(activity.isFinishing());
        Fixtures.until(() -> !running(pid), 10_000);
    }

    /** One finger event at (x, y) of the window. */
    private static void touch(GameActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void hudShowsTheFpsLimitMovesWhenDraggedAndHidesAtOnce() throws Exception {
        GameActivity activity = play(jogar("30"));
        awaitLog(activity, RunLog.runtime(activity), "present channel open");
        TextView[] hud = new TextView[1];
        long[] last = {System.nanoTime()};
        Fixtures.until(() -> {
            try { Thread.sleep(500); } catch (InterruptedException stop) { throw new AssertionError(stop); }
            // The runtime presents in real time, so the fake clock moves by the real time that passed.
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last[0]));
            last[0] = now;
            hud[0] = (TextView) Fixtures.find(activity.getWindow().getDecorView(),
                    view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith("FPS "));
            int fps = Integer.parseInt(hud[0].getText().toString().split(" ")[1]);
            return fps >= 20 && fps <= 40;
        }, 20_000);
        cancelChooser(activity);
        int[] at = new int[2];
        hud[0].getLocationInWindow(at);
        int left = hud[0].getLeft(), top = hud[0].getTop();
        float x = at[0] + hud[0].getWidth() / 2f, y = at[1] + hud[0].getHeight() / 2f;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(activity, MotionEvent.ACTION_UP, x + 30, y + 20);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PortSettings.prefs(activity);
        assertEquals("-1", prefs.getString("hud_corner", "0"));
        assertTrue(prefs.getFloat("hud_x", 0) > 0 && prefs.getFloat("hud_y", 0) > 0);
        assertEquals(left + 30, hud[0].getLeft(), 1);
        assertEquals(top + 20, hud[0].getTop(), 1);
        openMenu(activity);
        Fixtures.click(activity, "Controles e HUD");
        Fixtures.click(activity, "Mostrar FPS");
        assertEquals(View.GONE, hud[0].getVisibility());
    }

    @Test
    public void saveChooserAnswersTheRuntime() throws Exception {
        GameActivity activity = play(jogar("60"));
        Fixtures.until(() -> ShadowDialog.getLatestDialog() instanceof SaveChoicePanel, 20_000);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(Fixtures.texts(activity).containsAll(java.util.List.of("SAVE0001", "SAVE0002", "Novo save")));
        java.util.ArrayList<View> cards = new java.util.ArrayList<>();
        chooser.getWindow().getDecorView().findViewsWithText(cards, "SAVE0002", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        cards.get(0).performClick();
        Fixtures.click(activity, "Carregar");
        awaitLog(activity, RunLog.runtime(activity), "choice 2 (SAVE0002)");
    }

    @Test
    public void runtimePcmReachesTheAudioTrack() throws Exception {
        AtomicLong bytes = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        play(jogar("60"));
        Fixtures.until(() -> bytes.get() > 48_000, 20_000);
    }

    private static java.util.Set<Thread> audioWorkers() {
        java.util.Set<Thread> workers = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        workers.removeIf(thread -> !thread.getName().equals("The Last of Us-audio") || !thread.isAlive());
        return workers;
    }

    @Test
    public void audioStoppedAndStartedAtOnceKeepsOneWorker() throws Exception {
        File fifo = new File(Fixtures.device(), "audio.fifo");
        java.util.Set<Thread> earlier = audioWorkers();
        AudioBridge audio = new AudioBridge(fifo);
        audio.start();
        assertTrue(audio.awaitReady(5_000));
        audio.stop();
        audio.start();
        // The stopped worker still waits in its read; PCM wakes it, and it must end.
        try (FileOutputStream pcm = new FileOutputStream(fifo)) {
            Fixtures.until(() -> {
                try { pcm.write(new byte[4096]); } catch (java.io.IOException e) { throw new AssertionError(e); }
                java.util.Set<Thread> workers = audioWorkers();
                workers.removeAll(earlier);
                return workers.size() == 1;
            }, 10_000);
        } finally {
            audio.stop();
        }
    }

    private static boolean key(GameActivity activity, int code) {
        long now = SystemClock.uptimeMillis();
        return activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /** A joystick event with this one axis moved and every other one at rest. */
    private static boolean joystick(GameActivity activity, int axis, float value) {
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(axis, value);
        return activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[]{axes},
                0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    @Test
    public void gamepadKeysAndAxesReachTheControllerState() throws Exception {
        GameActivity activity = play(jogar("60"));
        File state = new File(activity.getFilesDir(), "tlou/controller.state");
        assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_UP) && key(activity, KeyEvent.KEYCODE_BUTTON_L2));
        assertEquals(0x1040, Fixtures.padRecord(state).getInt(12));
        // Moving a stick leaves what the keys hold; the hat presses and releases its own bit.
        assertTrue(joystick(activity, MotionEvent.AXIS_Z, 0.7f));
        assertEquals(0x1040, Fixtures.padRecord(state).getInt(12));
        assertEquals(0.7f, Fixtures.padRecord(state).getFloat(24), 0f);
        joystick(activity, MotionEvent.AXIS_HAT_X, -1f);
        assertEquals(0x5040, Fixtures.padRecord(state).getInt(12));
        joystick(activity, MotionEvent.AXIS_Z, 0f);
        assertEquals(0x1040, Fixtures.padRecord(state).getInt(12));
    }

    @Test
    public void touchControlsPressAndArePlacedEvenWhileHidden() throws Exception {
        GameActivity activity = play(jogar("60"));
        cancelChooser(activity);
        File state = new File(activity.getFilesDir(), "tlou/controller.state");
        View touch = Fixtures.find(activity.getWindow().getDecorView(), view -> view instanceof TouchControllerOverlay);
        int[] at = new int[2];
        touch.getLocationInWindow(at);
        // The cross button's default centre is at (0.88, 0.74) of the overlay.
        float crossX = at[0] + 0.88f * touch.getWidth(), crossY = at[1] + 0.74f * touch.getHeight();
        float placedX = at[0] + 0.5f * touch.getWidth(), placedY = at[1] + 0.4f * touch.getHeight();
        touch(activity, MotionEvent.ACTION_DOWN, crossX, crossY);
        assertEquals(1, Fixtures.padRecord(state).getInt(12));
        touch(activity, MotionEvent.ACTION_UP, crossX, crossY);
        assertEquals(0, Fixtures.padRecord(state).getInt(12));

        openMenu(activity);
        Fixtures.click(activity, "Controles e HUD");
        Fixtures.click(activity, "Controles na tela");
        assertEquals(View.GONE, touch.getVisibility());
        Fixtures.click(activity, "Editar posição dos botões");
        assertEquals(View.VISIBLE, touch.getVisibility());
        assertEquals(0.9f, touch.getAlpha(), 0f);
        touch(activity, MotionEvent.ACTION_DOWN, crossX, crossY);
        touch(activity, MotionEvent.ACTION_MOVE, placedX, placedY);
        assertEquals(0, Fixtures.padRecord(state).getInt(12));
        touch(activity, MotionEvent.ACTION_UP, placedX, placedY);
        activity.onBackPressed();
        assertEquals(View.GONE, touch.getVisibility());
        SharedPreferences prefs = PortSettings.prefs(activity);
        assertEquals(0.5f, prefs.getFloat("touch_cross_x", 0), 0.01f);
        assertEquals(0.4f, prefs.getFloat("touch_cross_y", 0), 0.01f);

        openMenu(activity);
        Fixtures.click(activity, "Controles e HUD");
        Fixtures.click(activity, "Controles na tela");
        Fixtures.click(activity, "Restaurar posição dos botões");
        assertFalse(prefs.contains("touch_cross_x"));
        touch(activity, MotionEvent.ACTION_DOWN, crossX, crossY);
        assertEquals(1, Fixtures.padRecord(state).getInt(12));
    }

    @Test
    public void crashedRuntimeShowsTheGeneralFailure() throws Exception {
        GameActivity activity = play(jogar("60"));
        awaitLog(activity, RunLog.runtime(activity), "settings fps_limit=60");
        int pid = RuntimeProcess.readPid(new File(activity.getFilesDir(), "tlou/runtime.pid"));
        assertEquals(0, new ProcessBuilder("kill", "-SEGV", Integer.toString(pid)).start().waitFor());
        Fixtures.until(() -> Fixtures.texts(activity).contains("TLOU-RUN-00  ·  Diagnóstico salvo no launcher"), 20_000);
    }

    @Test
    public void emptyBootImageShowsTheDataFailure() throws Exception {
        Intent intent = jogar("60");
        new FileOutputStream(new File(intent.getStringExtra("prepared_path"), "boot-linked.bin")).close();
        GameActivity activity = play(intent);
        Fixtures.until(() -> Fixtures.texts(activity).contains("TLOU-DATA-04  ·  Diagnóstico salvo no launcher"), 20_000);
        assertTrue(read(new File(activity.getFilesDir(), "launch.log")).contains("Runtime encerrou com código 1"));
        Fixtures.click(activity, "VOLTAR AO LAUNCHER");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adrenoTurboIsSkippedOnAnotherGpu() throws Exception {
        GameActivity activity = play(jogar("60"));
        cancelChooser(activity);
        openMenu(activity);
        Fixtures.click(activity, "Idioma e interface");
        Fixtures.click(activity, "Adreno Turbo (sem root)");
        awaitLog(activity, RunLog.launch(activity), "Adreno Turbo ignorado para GPU não-Adreno");
    }
}
