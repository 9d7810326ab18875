/*
 * Hosts one game session. It checks the prepared image folder and builds a black full-screen
 * layout with a SurfaceView for presented frames, a touch controller overlay and a draggable HUD
 * text. It then starts the native presenter and audio and runs a launcher thread that installs the
 * bundled executable and starts it as a child process with a long environment. Input reaches the
 * process through the controller state file written by PadBridge, and frames come back over the
 * present.sock path shared by the presenter and the environment. The closing flag is shared by the
 * UI thread, the launcher thread and posted tasks; stopAndExit sets it once and most later steps
 * check it to stop work.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class GameActivity extends Activity {
    /**
     * Request code that ties the document picker started by exportLogs to the result handled in
     * onActivityResult; results for any other request code are ignored there.
     */
    private static final int EXPORT_LOGS_REQUEST = 811;
    /**
     * Main-looper handler: error, update, refreshFps and the launcher's clean exit all post here
     * so view work runs on the UI thread; stopAndExit removes every pending callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once by stopAndExit through compareAndSet; the launcher thread, posted tasks and live
     * settings read it to bail out, so teardown runs a single time.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    private final FpsMeter fpsMeter = new FpsMeter();
    private final GpuTurboSession gpuTurbo = new GpuTurboSession();
    /**
     * Last gpu_turbo preference acted on; it is null until applyLiveSettings first runs after
     * start, so the first pass always starts or stops the session and later passes act only when
     * the choice flips.
     */
    private Boolean lastTurboChoice;
    /**
     * Written by the launcher thread after ProcessBuilder.start and read on the UI thread by
     * refreshFps and stopAndExit, hence volatile; null until the process exists.
     */
    private volatile Process game;
    private SurfaceView surface;
    private TouchControllerOverlay touch;
    private PadBridge pad;
    private TextView status;
    private FrameLayout gameLayout;
    /**
     * True once presentation and audio started in initialize; volatile because touch dispatch and
     * the HUD tick read it, and it gates the Gow3Present calls in applyLiveSettings and
     * stopAndExit.
     */
    private volatile boolean started;
    /**
     * Path from the prepared_path intent extra; initialize has checked that it holds
     * boot-linked.bin and content.bin before launch reads it.
     */
    private String prepared;
    private EdgeMenuGesture edgeMenu;
    private PortMenu playerMenu;
    /**
     * Created on the launcher thread and closed both in the launcher's finally block and in
     * onDestroy.
     */
    private volatile GameChoiceBridge gameChoices;
    /**
     * True while the touch layout editor runs; dispatchTouchEvent then skips the edge gesture,
     * back finishes the edit, and applyLiveSettings leaves the overlay's visibility and alpha
     * alone.
     */
    private boolean editingControls;
    private boolean resumed;
    private AudioBridge audio;
    private HudTelemetry hudTelemetry;
    /**
     * Passed to both HudTelemetry and RuntimeProcess.command, so the wrapper that starts the
     * process and the telemetry that samples it share one pid file path.
     */
    private File runtimePidFile;
    private File logFile;

    private static FrameLayout.LayoutParams pos(int w, int h, int g) {
        return new FrameLayout.LayoutParams(w, h, g);
    }

    /**
     * Any throwable from setup is logged and routed to error, which shows the failure screen
     * instead of letting the activity crash.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        RunLog.write(this, "GameActivity.onCreate • início");
        try { initialize(); } catch (Throwable error) {
            RunLog.failure(this, "Falha antes do runtime", error);
            error("Falha na inicialização: " + error + "\nOs detalhes estão em Ver logs, no menu principal.");
        }
    }

    /**
     * Runs on the UI thread in a fixed order: rotate the logs, check the prepared folder, build
     * the views, start the presenter, and only if that succeeds start the launcher thread and the
     * HUD timer. A failing presenter returns early, so no process is launched and started stays
     * false.
     */
    private void initialize() throws Exception {
        File logs = new File(getFilesDir(), "tlou");
        if (!logs.isDirectory() && !logs.mkdirs()) throw new IOException("Falha ao criar pasta dos logs");
        logFile = RunLog.runtime(this);
        // Keeps one earlier run: an old runtime-previous.log is deleted, then the current log is
        // renamed over it; both results are ignored, so a failed rename only means the older text
        // is lost to the truncation below.
        if (logFile.exists()) {
            File previous = new File(logs, "runtime-previous.log");
            //noinspection ResultOfMethodCallIgnored
            previous.delete();
            //noinspection ResultOfMethodCallIgnored
            logFile.renameTo(previous);
        }
        // Opening without append truncates the log and leaves a marker line, so the tail shown on
        // a failure starts from this session.
        try (FileOutputStream truncate = new FileOutputStream(logFile)) {
            truncate.write("TLOU runtime: aguardando inicialização do processo\n".getBytes(StandardCharsets.UTF_8));
        }
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prepared = getIntent().getStringExtra("prepared_path");
        if (prepared == null) throw new IllegalStateException("Caminho preparado não informado");
        RunLog.write(this, "Pasta preparada: " + prepared);
        File dir = new File(prepared);
        // Both files are also passed on the command line in launch, so a missing one fails here on
        // the UI thread rather than inside the child process.
        if (!new File(dir, "boot-linked.bin").isFile() || !new File(dir, "content.bin").isFile())
            throw new IllegalStateException("Imagem preparada ausente: " + dir);
        File base = new File(getFilesDir(), "tlou");
        if (!base.exists()) //noinspection ResultOfMethodCallIgnored
            base.mkdirs();
        File stateFile = new File(base, "controller.state");

        RunLog.write(this, "Inicializando controle e áudio");
        // PadBridge owns controller.state; the same path reaches the process as GOW3_PAD_FILE,
        // which is how touch and gamepad input gets to it.
        pad = new PadBridge(stateFile);
        runtimePidFile = new File(base, "runtime.pid");
        hudTelemetry = new HudTelemetry(this, runtimePidFile);
        edgeMenu = new EdgeMenuGesture(getResources().getDisplayMetrics().density);
        // audio.fifo here is the same path launch passes as GOW3_AUDIO_FIFO.
        audio = new AudioBridge(new File(base, "audio.fifo"));
        logFile = new File(base, "runtime.log");

        FrameLayout layout = new FrameLayout(this);
        gameLayout = layout;
        layout.setBackgroundColor(0xFF000000);
        surface = new SurfaceView(this);
        layout.addView(surface, pos(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        touch = new TouchControllerOverlay(this, pad, false);
        layout.addView(touch, pos(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Re-places the HUD only when the layout's width or height actually changes, not on every
        // layout pass.
        layout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { if (r - l != or - ol || b - t != ob - ot) placeHud(); });
        status = new TextView(this);
        status.setGravity(Gravity.LEFT);
        HudPresentation.style(status, PortSettings.prefs(this));
        // Placeholder until refreshFps first samples: fps 0 and NaN for the unknown load values.
        status.setText(HudPresentation.text("full", 0, Double.NaN, Double.NaN, true, true));
        layout.addView(status, pos(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        // The same size check on the HUD itself: text changes that alter its size move it again so
        // it stays within bounds.
        status.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { if (r - l != or - ol || b - t != ob - ot) placeHud(); });
        // Offset between the finger and the HUD's top-left corner, kept across the events of one
        // drag.
        float[] drag = new float[2];
        status.setOnTouchListener((view, event) -> {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) status.getLayoutParams();
            // On down the HUD is pinned to top-left gravity with margins equal to its current
            // position, so whatever gravity placement used, the drag starts from where it sits.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                p.gravity = Gravity.TOP | Gravity.LEFT;
                p.leftMargin = status.getLeft();
                p.topMargin = status.getTop();
                p.rightMargin = 0;
                p.bottomMargin = 0;
                status.setLayoutParams(p);
                drag[0] = event.getRawX() - p.leftMargin;
                drag[1] = event.getRawY() - p.topMargin;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Clamped so the HUD stays at least 4 dp inside each edge; with a layout 2400 px
                // wide, a HUD 300 px wide and density 2, leftMargin stays within 8..2092.
                p.leftMargin = Math.max(dp(4), Math.min(layout.getWidth() - status.getWidth() - dp(4), (int) (event.getRawX() - drag[0])));
                p.topMargin = Math.max(dp(4), Math.min(layout.getHeight() - status.getHeight() - dp(4), (int) (event.getRawY() - drag[1])));
                status.setLayoutParams(p);
                return true;
            }
            // On release hud_corner is set to -1 and the position is saved as a fraction of the
            // free space, which placeHud later hands to HudPlacement.position; Math.max(1, …)
            // avoids dividing by zero when the HUD fills the layout. For example, leftMargin 1046
            // of a free width of 2100 stores about 0.498.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                PortSettings.prefs(this).edit()
                        .putString("hud_corner", "-1")
                        .putFloat("hud_x", (float) p.leftMargin / Math.max(1, layout.getWidth() - status.getWidth()))
                        .putFloat("hud_y", (float) p.topMargin / Math.max(1, layout.getHeight() - status.getHeight()))
                        .apply();
                // performClick keeps accessibility click handling working for a view with a custom
                // touch listener.
                view.performClick();
            }
            // Every event is consumed, so touches on the HUD do not fall through to the controller
            // overlay beneath it.
            return true;
        });
        setContentView(layout);
        // Posted so it runs after setContentView has attached the layout and initialize has
        // returned, by which point started reflects whether presentation came up.
        layout.post(() -> { immersive(); applyLiveSettings(); });
        try {
            RunLog.write(this, "Carregando JNI e iniciando apresentação AHardwareBuffer");
            // Hands the surface holder and the present.sock path to native code; the process
            // receives the same path as GOW3_PRESENT_SOCKET. Any result not starting with "bridge
            // running" is treated as an error message and thrown.
            String presentResult = Gow3Present.start(surface.getHolder(),
                    new File(base, "present.sock").getAbsolutePath(),
                    PortSettings.prefs(this).getBoolean("fullscreen", false));
            if (!presentResult.startsWith("bridge running")) throw new IllegalStateException(presentResult);
            RunLog.write(this, "Apresentação: " + presentResult);
            // Audio starts before the launcher so launch can wait up to 5 s for it to be ready.
            audio.start();
            started = true;
        } catch (Throwable e) {
            error("Não foi possível iniciar AHardwareBuffer: " + e);
            return;
        }
        // The launcher runs off the UI thread because it copies the executable and then blocks in
        // waitFor for the whole session.
        new Thread(this::launch, "tlou-fex-launcher").start();
        handler.postDelayed(this::refreshFps, 500);
    }

    /**
     * Hides the status and navigation bars, letting a swipe show them briefly; called after
     * layout, on resume and on focus gain, and skipped once the activity is finishing.
     */
    private void immersive() {
        if (isFinishing() || isDestroyed()) return;
        WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * Sets only the HUD's content description, not its visible text, so the message is exposed to
     * accessibility while refreshFps owns the text.
     */
    private void update(String value) {
        handler.post(() -> { if (status != null && !closing.get()) status.setContentDescription(value); });
    }

    /**
     * Logs at once from any thread, then shows the failure screen on the UI thread, classified
     * with the tail of the runtime log and given stopAndExit as its exit action; nothing is shown
     * once closing is set, so errors during a requested shutdown stay silent.
     */
    private void error(String value) {
        RunLog.write(this, "ERRO: " + value);
        handler.post(() -> {
            if (isFinishing() || isDestroyed() || closing.get()) return;
            GameFailureScreen.show(this, GameFailureMessage.classify(value, tailLog()), this::stopAndExit);
        });
    }

    /**
     * Self-rescheduling 500 ms HUD tick that stops before start or once closing is set;
     * stopAndExit also removes the pending tick. While paused or without a live process the meters
     * are reset, so stale counts do not carry into the next sample.
     */
    private void refreshFps() {
        if (!started || closing.get()) return;
        try {
            if (!resumed || game == null || !game.isAlive()) {
                fpsMeter.reset();
                if (hudTelemetry != null) hudTelemetry.reset();
            } else {
                long now = SystemClock.elapsedRealtimeNanos();
                // FpsMeter gets the presenter's frame count and a nanosecond timestamp from the
                // same tick.
                double fps = fpsMeter.sample(Gow3Present.framesIfLoaded(), now);
                // CPU and GPU sampling is requested only while the HUD is visible.
                if (hudTelemetry != null && PortSettings.prefs(this).getBoolean("hud_visible", true)) hudTelemetry.requestSample(game, now);
                String mode = PortSettings.prefs(this).getString("hud_mode", "full");
                double cpu = hudTelemetry == null ? Double.NaN : hudTelemetry.cpuPercent();
                double gpu = hudTelemetry == null ? Double.NaN : hudTelemetry.gpuPercent();
                status.setText(HudPresentation.text(mode, fps, gpu, cpu, true, true));
            }
        } catch (Throwable error) {
            Log.w("TLOU", "HUD sampling unavailable", error);
        }
        handler.postDelayed(this::refreshFps, 500);
    }

    /**
     * Runs on every launch: copies the executable from assets to a .tmp file, requires at least
     * 8192 bytes, marks it owner-executable, then replaces the old copy by delete and rename. A
     * failed copy therefore never sits at the target name.
     */
    private File installBinary() throws Exception {
        File dir = new File(getFilesDir(), "tlou/runtime");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Diretório de runtime indisponível");
        File target = new File(dir, "tlou-probe");
        File partial = new File(dir, "tlou-probe.tmp");
        try (InputStream in = getAssets().open("runtime/gow3-probe"); FileOutputStream out = new FileOutputStream(partial)) {
            // 128 KiB copy buffer.
            byte[] buf = new byte[131072]; int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        if (partial.length() < 8192) throw new IllegalStateException("Runtime TLOU inválido no APK");
        if (!partial.setExecutable(true, true)) throw new IllegalStateException("Falhou chmod do loader Bionic");
        // File.renameTo's behaviour with an existing destination is platform dependent, so the old
        // target is deleted first.
        if (target.exists() && !target.delete()) throw new IllegalStateException("Falhou substituir runtime");
        if (!partial.renameTo(target)) throw new IllegalStateException("Falhou instalar loader");
        return target;
    }

    /**
     * Runs on the launcher thread: installs the executable, takes the save lock, starts the
     * game-choice bridge, builds the command and environment, then starts the process and waits
     * for it. Exit code 0 leaves quietly through stopAndExit; other codes and exceptions show the
     * failure screen unless closing was already set. closing is rechecked before costly steps so a
     * stop during setup skips the rest.
     */
    private void launch() {
        File base = null; File user = null; SaveArchive.Guard saves = null;
        try {
            RunLog.write(this, "Instalando executável Bionic do APK");
            File binary = installBinary();
            RunLog.write(this, "Loader: " + binary + " • " + binary.length() + " bytes • executável=" + binary.canExecute());
            File dir = new File(prepared);
            File appDir = new File(dir, "tlou-view");
            base = new File(getFilesDir(), "tlou");
            // The guard from SaveArchive.lock is closed in finally, so the user folder stays
            // locked for the whole session.
            user = new File(base, "user"); saves = SaveArchive.lock(user);
            if (closing.get()) return;
            // The callback closes the menu, ends any control edit and releases touch and pad
            // input; pad::name is handed over as well.
            gameChoices = new GameChoiceBridge(this, base, () -> {
                if (playerMenu != null) playerMenu.dismiss();
                if (editingControls) touch.finishEdit();
                touch.release(); pad.reset();
            }, pad::name);
            gameChoices.start();
            if (closing.get()) return;
            if (!user.exists() && !user.mkdirs()) throw new IllegalStateException("Falha no usuário PS4");
            if (!appDir.isDirectory()) throw new IllegalStateException("tlou-view ausente, rode o preparador TLOU");

            // Argument order: executable, boot image, fixed flags, --timeout 0, the content
            // profile, the app0 and user folders, then --patches only when patches.bin exists and
            // is non-empty.
            List<String> command = new ArrayList<>();
            command.add(binary.getAbsolutePath());
            command.add(new File(dir, "boot-linked.bin").getAbsolutePath());
            command.add("--low-image");
            command.add("--no-game-hooks");
            command.add("--timeout"); command.add("0");
            command.add("--content-profile"); command.add(new File(dir, "content.bin").getAbsolutePath());
            command.add("--app0"); command.add(appDir.getAbsolutePath());
            command.add("--user"); command.add(user.getAbsolutePath());
            File packed = new File(dir, "patches.bin");
            if (packed.isFile() && packed.length() > 0) { command.add("--patches"); command.add(packed.getAbsolutePath()); }
            // RuntimeProcess.command wraps this list and receives runtimePidFile, the same pid
            // path HudTelemetry reads.
            List<String> wrapped = RuntimeProcess.command(command, runtimePidFile);
            ProcessBuilder builder = new ProcessBuilder(wrapped);
            Map<String, String> environment = builder.environment();
            File home = new File(base, "home");
            File tmp = new File(base, "tmp");
            File fexConfig = new File(home, ".fex-emu"); File fexCache = new File(home, ".cache/fex-emu");
            // home, tmp and the two config and cache folders must exist before the process starts;
            // any that cannot be created aborts the launch.
            for (File runtimeDir : new File[]{home, tmp, fexConfig, fexCache})
                if (!runtimeDir.isDirectory() && !runtimeDir.mkdirs()) throw new IOException("Falha ao criar " + runtimeDir);
            environment.put("HOME", home.getAbsolutePath()); environment.put("TMPDIR", tmp.getAbsolutePath());
            environment.put("XDG_RUNTIME_DIR", tmp.getAbsolutePath());
            environment.put("FEX_APP_CONFIG_LOCATION", fexConfig.getAbsolutePath() + "/");
            environment.put("FEX_APP_DATA_LOCATION", fexConfig.getAbsolutePath() + "/");
            environment.put("FEX_APP_CACHE_LOCATION", fexCache.getAbsolutePath() + "/");
            // Blocks up to 5000 ms for the audio bridge; on timeout the process gets
            // GOW3_AUDIO=none and runs without sound for this session instead of failing.
            if (!audio.awaitReady(5_000)) {
                environment.put("GOW3_AUDIO", "none");
                RunLog.write(this, "Áudio indisponível após 5 s: usando timer sem som nesta sessão");
            } else RunLog.write(this, "Áudio PCM pronto antes da execução");
            // APK native libraries by default; a custom driver below replaces this value with its
            // own folder placed before them.
            environment.put("LD_LIBRARY_PATH", getApplicationInfo().nativeLibraryDir);
            environment.put("GOW3_ANDROID_PORT", "1");
            environment.put("GOW3_ANDROID_INPUT", "1");
            environment.put("GOW3_PAD_FILE", new File(base, "controller.state").getAbsolutePath());
            environment.put("GOW3_AUDIO_FIFO", new File(base, "audio.fifo").getAbsolutePath());
            environment.put("GOW3_PRESENT_SOCKET", new File(base, "present.sock").getAbsolutePath());
            // Screen size in pixels and the refresh rate rounded to whole Hz, so 119.88 Hz becomes
            // 120.
            environment.put("GOW3_SCREEN_W", String.valueOf(getResources().getDisplayMetrics().widthPixels));
            environment.put("GOW3_SCREEN_H", String.valueOf(getResources().getDisplayMetrics().heightPixels));
            environment.put("GOW3_DISPLAY_HZ", String.valueOf(Math.round(getWindowManager().getDefaultDisplay().getRefreshRate())));
            environment.put("GOW3_GPU_USER_DIR", base.getAbsolutePath());
            // Fixed defaults set before PortSettings.environment runs, so any key it puts replaces
            // these.
            environment.put("TLOU_FRAME_SUMMARY", "1");
            environment.put("GOW3_VSYNC", "1");
            environment.put("GOW3_UPSCALER", "off");
            environment.put("GOW3_JITTER", "0");
            environment.put("GOW3_OBJECT_MOTION", "0");
            environment.put("GOW3_FSR1", "0");
            environment.put("GOW3_RCAS", "0");
            PortSettings.environment(this, environment);
            // update_version is used unless it is empty or the text null, in which case version is
            // read; for example, an empty update_version and version 01.11 selects 01.11, and only
            // that value changes the environment.
            File readyPack = new File(dir, "device-ready.json");
            if (readyPack.isFile()) {
                JSONObject packageInfo = new JSONObject(new String(Files.readAllBytes(readyPack.toPath()), StandardCharsets.UTF_8));
                String packageVersion = packageInfo.optString("update_version", "");
                if (packageVersion.isEmpty() || "null".equals(packageVersion)) packageVersion = packageInfo.optString("version", "");
                if ("01.11".equals(packageVersion)) {
                    // TLOU_MOVIE_111_LAYOUT is set only when the settings already produced
                    // GOW3_MOVIE_SIZE.
                    if (environment.containsKey("GOW3_MOVIE_SIZE")) environment.put("TLOU_MOVIE_111_LAYOUT", "1");
                    // Only the reported direct memory size changes; the pool capacity stays as it is.
                    environment.put("GOW3_DMEM_REPORT_MB", "4608");
                    RunLog.write(this, "TLOU 01.11: retail direct memory reported=4608 MiB (pool capacity unchanged)");
                }
            }
            RunLog.write(this, PortSettings.experimentReport(this, environment));
            // driver_path comes from the plain tlou preferences, not PortSettings; empty means the
            // default driver. A path that no longer exists or fails DriverArchive.validateLibrary
            // aborts the launch with a message.
            String customDriver = getSharedPreferences("tlou", MODE_PRIVATE).getString("driver_path", "");
            if (!customDriver.isEmpty()) {
                File driver = new File(customDriver);
                if (!driver.isFile()) throw new IllegalStateException("Driver selecionado ausente; selecione outro driver no menu");
                DriverArchive.validateLibrary(driver);
                environment.put("GOW3_VULKAN_DRIVER", driver.getAbsolutePath());
                environment.put("LD_LIBRARY_PATH", driver.getParent() + ":" + getApplicationInfo().nativeLibraryDir);
            }
            // stderr is merged into stdout and appended to logFile; the working directory is the
            // tlou-view folder.
            builder.directory(appDir); builder.redirectErrorStream(true); builder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
            RunLog.write(this, "Comando: " + command + "\nLD_LIBRARY_PATH=" + environment.get("LD_LIBRARY_PATH") + "\n"
                    + "Driver=" + environment.get("GOW3_VULKAN_DRIVER"));
            update("Iniciando TLOU x86-64 pelo FEX...");
            if (closing.get()) return;
            RunLog.write(this, "ProcessBuilder.start • iniciando FEX • watchdog de teste desativado");
            // Turbo starts just before the process; finally stops it, and applyLiveSettings may
            // toggle it in between.
            gpuTurbo.start(this);
            game = builder.start();
            // stopAndExit reads game to kill the process, so a stop that lands while start was
            // running would miss it; this check kills it here and waits.
            if (closing.get()) {
                game.destroyForcibly(); game.waitFor(); return;
            }
            RunLog.write(this, "Processo FEX criado");
            // Blocks for the whole session; exit code 0 counts as a normal quit.
            int code = game.waitFor();
            RunLog.write(this, "Processo FEX finalizado: código " + code);
            if (!closing.get()) {
                if (code == 0) handler.post(this::stopAndExit);
                else error("Runtime encerrou com código " + code);
            }
        } catch (Throwable e) {
            RunLog.failure(this, "Falha ao executar FEX", e);
            if (!closing.get()) error("Falha ao iniciar runtime TLOU: " + e + "\n" + tailLog());
        } finally {
            // Whatever path left the try, a live process is force-killed and waited for;
            // interrupts during the wait are remembered and restored afterwards rather than
            // abandoning the wait.
            Process process = game;
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
                boolean interrupted = false;
                while (process.isAlive()) {
                    try { process.waitFor(); } catch (InterruptedException alreadyStopping) { interrupted = true; }
                }
                if (interrupted) Thread.currentThread().interrupt();
            }
            // Game choices, turbo and the save lock are released last; gameChoices.close may also
            // run from onDestroy.
            if (gameChoices != null) gameChoices.close();
            gpuTurbo.stop(this);
            if (saves != null) try { saves.close(); } catch (IOException lockError) {
                RunLog.failure(this, "Saves lock", lockError);
            }
        }
    }

    /**
     * For example, dp(8) at density 2.75 is round(22.0) = 22 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Reapplies preferences to the running screen: HUD visibility and style, overlay visibility
     * and opacity, presenter fullscreen and GPU turbo, then HUD placement. Called after the first
     * layout, on menu changes and when a control edit ends; returns early once closing is set.
     */
    private void applyLiveSettings() {
        if (closing.get() || status == null || touch == null) return;
        SharedPreferences prefs = PortSettings.prefs(this);
        status.setVisibility(prefs.getBoolean("hud_visible", true) ? View.VISIBLE : View.GONE);
        HudPresentation.style(status, prefs);
        boolean visible = prefs.getBoolean("touch_visible", true);
        // While the controls are being placed they stay shown as editControls() set them; the
        // edit's end clears editingControls and comes back here.
        if (!editingControls) {
            // Hiding the overlay releases held touches first so no button stays pressed. Opacity
            // is stored as 0..100, so the default 55 becomes alpha 0.55.
            if (!visible) touch.release();
            touch.setVisibility(visible ? View.VISIBLE : View.GONE);
            touch.setAlpha(prefs.getInt("touch_opacity", 55) / 100f);
        }
        touch.invalidate();
        if (started) Gow3Present.fullscreen(prefs.getBoolean("fullscreen", false));
        if (started) {
            boolean requested = prefs.getBoolean("gpu_turbo", false);
            if (lastTurboChoice == null || lastTurboChoice != requested) {
                lastTurboChoice = requested;
                // Turbo start and stop run on a short-lived thread, keeping their work off the UI
                // thread.
                new Thread(() -> {
                    if (requested) gpuTurbo.start(this);
                    else gpuTurbo.stop(this);
                }, "tlou-adreno-turbo-toggle").start();
            }
        }
        placeHud();
    }

    /**
     * Posted to the HUD so its measured size is current, and skipped while the layout has no size.
     * The position is computed inside the area left by display cutouts and system bars and then
     * offset by the left and top insets; the HUD's maximum width is that area minus 8 dp on each
     * side.
     */
    private void placeHud() {
        status.post(() -> {
            if (gameLayout == null || closing.get() || gameLayout.getWidth() < 1 || gameLayout.getHeight() < 1) return;
            SharedPreferences prefs = PortSettings.prefs(this);
            Insets insets = Insets.NONE;
            WindowInsets rootInsets = gameLayout.getRootWindowInsets();
            if (rootInsets != null)
                insets = rootInsets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
            int margin = dp(8);
            int usableWidth = Math.max(1, gameLayout.getWidth() - insets.left - insets.right);
            int usableHeight = Math.max(1, gameLayout.getHeight() - insets.top - insets.bottom);
            // For example, width 2400 with 100 px insets on each side and density 2 gives a usable
            // width of 2200 and a maximum HUD width of 2168.
            int maximumHudWidth = Math.max(1, usableWidth - margin * 2);
            // The max width and params are set only when they differ, because both trigger a
            // relayout whose size listeners call placeHud again; comparing first ends that loop.
            if (status.getMaxWidth() != maximumHudWidth) {
                status.setMaxWidth(maximumHudWidth);
            }
            int[] position = HudPlacement.position(
                    usableWidth,
                    usableHeight,
                    status.getWidth(),
                    status.getHeight(),
                    margin,
                    prefs.getString("hud_corner", "0"),
                    prefs.getFloat("hud_x", 0f),
                    prefs.getFloat("hud_y", 0f));
            int x = insets.left + position[0];
            int y = insets.top + position[1];
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) status.getLayoutParams();
            if (layout.gravity != (Gravity.TOP | Gravity.LEFT)
                    || layout.leftMargin != x
                    || layout.topMargin != y
                    || layout.rightMargin != 0
                    || layout.bottomMargin != 0) {
                layout.gravity = Gravity.TOP | Gravity.LEFT;
                layout.leftMargin = x;
                layout.topMargin = y;
                layout.rightMargin = 0;
                layout.bottomMargin = 0;
                status.setLayoutParams(layout);
            }
        });
    }

    /**
     * Without a started session there is nothing to control, so it exits instead. Otherwise held
     * input is released before the menu opens so no button stays pressed behind it, and a second
     * open while one is showing is ignored.
     */
    private void showMenu() {
        if (closing.get()) return;
        if (!started || touch == null || pad == null) {
            stopAndExit();
            return;
        }
        if (playerMenu != null && playerMenu.isShowing()) return;
        touch.release();
        pad.reset();
        playerMenu = new PortMenu(this, true, new PortMenu.Actions() {
            @Override
            public void chooseGame() {
            }

            @Override
            public void exportLogs() {
                GameActivity.this.exportLogs();
            }

            @Override
            public void logs() {
                GameActivity.this.showLog();
            }

            // Forces the overlay visible at 0.9 alpha for editing; the finish callback clears the
            // flag and reapplies settings, restoring the saved visibility and opacity.
            @Override
            public void editControls() {
                editingControls = true;
                touch.setVisibility(View.VISIBLE);
                touch.setAlpha(0.9f);
                touch.edit(() -> {
                    editingControls = false;
                    applyLiveSettings();
                });
            }

            @Override
            public void resetControls() {
                touch.resetLayout();
                applyLiveSettings();
            }

            @Override
            public void changed() {
                applyLiveSettings();
            }

            @Override
            public void exitGame() {
                GameActivity.this.stopAndExit();
            }

            @Override
            public void quitApp() {
                // true makes stopAndExit call finishAffinity, closing the activities below this
                // one in the task as well.
                GameActivity.this.stopAndExit(true);
            }

            @Override
            public void selectDriver() {
            }

            @Override
            public void importDriver() {
            }

            @Override
            public void installPkg() {
            }
        });
        playerMenu.open("home");
    }

    /**
     * Checks each touch for the edge-menu gesture before views see it. CONSUME swallows the event;
     * OPEN sends a copy as ACTION_CANCEL down the normal path so the overlay drops any touch it
     * was tracking, then opens the menu. Skipped during control editing so edit drags are not
     * taken as the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (edgeMenu == null || !started || closing.get() || editingControls) return super.dispatchTouchEvent(event);
        int gesture = edgeMenu.onEvent(event);
        if (gesture == EdgeMenuGesture.CONSUME) return true;
        if (gesture == EdgeMenuGesture.OPEN) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            showMenu();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Back ends a running control edit, otherwise opens the menu; showMenu itself exits when the
     * session never started.
     */
    @Override public void onBackPressed() {
        if (editingControls && touch != null) touch.finishEdit();
        else showMenu();
    }

    private String tailLog() {
        // Passes 12000 as the tail limit; this text feeds failure classification in error and
        // launch.
        return RunLog.tail(RunLog.runtime(this), 12000);
    }

    private void showLog() {
        TlouDialogs.showLogs(this, RunLog.summary(this), this::exportLogs);
    }

    /**
     * Asks the system picker for a zip destination; the writing happens in onActivityResult.
     */
    @SuppressWarnings("deprecation")
    private void exportLogs() {
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        picker.setType("application/zip");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.putExtra(Intent.EXTRA_TITLE, "TLOU-Android-Logs.zip");
        startActivityForResult(picker, EXPORT_LOGS_REQUEST);
    }

    /**
     * Ignores other requests, cancellations and results without a URI; a null stream from
     * openOutputStream is turned into an error and shown as a toast like any other failure.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != EXPORT_LOGS_REQUEST || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
            if (output == null) throw new IOException("Destino indisponível");
            RunLog.export(this, output);
        } catch (Exception error) {
            Toast.makeText(this, "Falha ao exportar logs: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void stopAndExit() {
        stopAndExit(false);
    }

    /**
     * Single-shot teardown guarded by compareAndSet, so calls from the menu, the error screen, a
     * clean exit and onDestroy run it once. Pending handler work is dropped and the process gets
     * destroy; a helper thread force-kills it if it has not exited within one second, so the UI
     * thread never waits. Each local step is wrapped on its own so one failure does not skip the
     * rest.
     */
    private void stopAndExit(boolean closeLauncher) {
        if (!closing.compareAndSet(false, true)) return;
        handler.removeCallbacksAndMessages(null);
        Process target = game;
        if (target != null) {
            target.destroy();
            new Thread(() -> {
                try {
                    if (!target.waitFor(1, TimeUnit.SECONDS)) target.destroyForcibly();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    target.destroyForcibly();
                }
            }, "tlou-process-stop").start();
        }
        try { if (touch != null) touch.release(); } catch (Exception ignored) {}
        try { if (audio != null) audio.stop(); } catch (Exception ignored) {}
        try { gpuTurbo.stop(this); } catch (Exception ignored) {}
        try { if (started) Gow3Present.stop(); } catch (Exception ignored) {}
        if (closeLauncher) finishAffinity();
        else finish();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Keys and generic motion go to PadBridge first; only events it does not claim reach
        // normal dispatch.
        return (pad != null && pad.key(e)) || super.dispatchKeyEvent(e);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        return (pad != null && pad.motion(e)) || super.dispatchGenericMotionEvent(e);
    }

    /**
     * Marks the activity paused so refreshFps resets instead of sampling, and pauses audio; the
     * process itself is left running.
     */
    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        fpsMeter.reset();
        if (audio != null) audio.pause();
    }

    /**
     * The meter reset keeps time spent paused out of the next rate; immersive is posted to the
     * decor view so it runs after the window is ready.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        fpsMeter.reset();
        getWindow().getDecorView().post(this::immersive);
        if (audio != null) audio.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }

    /**
     * stopAndExit does nothing if teardown already ran; the menu, game-choice bridge and telemetry
     * are closed here in addition.
     */
    @Override protected void onDestroy() {
        stopAndExit();
        if (playerMenu != null) playerMenu.dismiss();
        if (gameChoices != null) gameChoices.close();
        if (hudTelemetry != null) hudTelemetry.close();
        super.onDestroy();
    }
}
