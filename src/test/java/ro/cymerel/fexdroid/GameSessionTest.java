package ro.cymerel.fexdroid;

import android.app.Dialog;
import android.content.Intent;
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

    @Test
    public void hudShowsTheFpsLimitAndHidesAtOnce() throws Exception {
        GameActivity activity = play(jogar("30"));
        awaitLog(activity, RunLog.runtime(activity), "present channel open");
        TextView[] hud = new TextView[1];
        Fixtures.until(() -> {
            try { Thread.sleep(500); } catch (InterruptedException stop) { return true; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hud[0] = textStarting(activity.getWindow().getDecorView(), "FPS ");
            int fps = Integer.parseInt(hud[0].getText().toString().split(" ")[1]);
            return fps >= 20 && fps <= 40;
        }, 20_000);
        cancelChooser(activity);
        openMenu(activity);
        Fixtures.click(activity, "Controles e HUD");
        Fixtures.click(activity, "Mostrar FPS");
        assertEquals(View.GONE, hud[0].getVisibility());
    }

    private static TextView textStarting(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof android.view.ViewGroup)
            for (int index = 0; index < ((android.view.ViewGroup) view).getChildCount(); index++) {
                TextView found = textStarting(((android.view.ViewGroup) view).getChildAt(index), prefix);
                if (found != null) return found;
            }
        return null;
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

    @Test
    public void gamepadKeyReachesTheControllerState() throws Exception {
        GameActivity activity = play(jogar("60"));
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        assertEquals(1, Fixtures.padRecord(new File(activity.getFilesDir(), "tlou/controller.state")).getInt(12) & 1);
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
