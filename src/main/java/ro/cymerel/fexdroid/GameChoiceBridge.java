/*
 * Shows a save-selection dialog when a request file appears in a shared directory, and writes the
 * player's choice to a reply file. A scheduled worker polls the request every 200 ms, parses it
 * with GameChoiceProtocol and posts to the UI thread, which opens, replaces or dismisses a
 * SaveChoicePanel by request id. Thumbnails are decoded on a separate thread and passed to the
 * panel only if the same request is still shown. The volatile closed flag stops polling, replies
 * and UI work after close().
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

final class GameChoiceBridge {
    private final Activity activity;
    private final File request;
    private final File response;
    private final Function<KeyEvent, String> buttonName;
    private final Runnable releaseInput;
    /**
     * One daemon thread runs both polling and reply writing, so a reply never overlaps a read of
     * the request.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "tlou-game-dialog");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService imageWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tlou-save-thumbnails");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written by each poll and read on the UI thread, so a queued UI update can tell that a newer
     * or absent request has replaced the one it carried.
     */
    private volatile GameChoiceProtocol.Request current;
    /**
     * shownId and dialog are used only on the UI thread, and preparedId only on the worker thread.
     */
    private long shownId;
    private long preparedId;
    private Dialog dialog;
    private volatile boolean closed;

    GameChoiceBridge(Activity activity, File directory, Runnable releaseInput,
            Function<KeyEvent, String> buttonName) {
        this.activity = activity;
        request = new File(directory, "choice.request");
        response = new File(directory, "choice.reply");
        this.releaseInput = releaseInput;
        this.buttonName = buttonName;
    }

    /**
     * Leftover request and reply files are removed before the first poll, so an old request is not
     * shown.
     */
    void start() throws IOException {
        if (closed) return;
        Files.deleteIfExists(request.toPath());
        Files.deleteIfExists(response.toPath());
        worker.scheduleWithFixedDelay(this::poll, 0, 200, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        if (closed) return;
        GameChoiceProtocol.Request parsed = GameChoiceProtocol.read(request);
        current = parsed;
        activity.runOnUiThread(() -> {
            if (closed || activity.isFinishing() || activity.isDestroyed()) return;
            if (parsed == null) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                return;
            }
            // Drops a stale post when a later poll has already changed current.
            if (current == null || current.id != parsed.id) return;
            // A new id replaces the open dialog, while the same id keeps it, so repeated polls do
            // not recreate it.
            if (dialog == null || shownId != parsed.id) {
                if (dialog != null) dialog.dismiss();
                shownId = parsed.id;
                // Opened without images; thumbnails arrive later through updateThumbnails.
                show(parsed, null);
            }
        });
        // Thumbnails are loaded once per request id.
        if (parsed == null || preparedId == parsed.id) return;
        preparedId = parsed.id;
        try {
            // After close() shuts the executor down, execute throws RejectedExecutionException,
            // which is ignored.
            imageWorker.execute(() -> {
                Bitmap[] images = loadThumbnails(parsed);
                activity.runOnUiThread(() -> {
                    if (closed || current == null || current.id != parsed.id ||
                            shownId != parsed.id || !(dialog instanceof SaveChoicePanel)) return;
                    ((SaveChoicePanel) dialog).updateThumbnails(images);
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * The reply is written on the worker thread, and any failure is passed to RunLog.failure
     * instead of being thrown.
     */
    private void respond(GameChoiceProtocol.Request request, int choice) {
        if (closed) return;
        worker.execute(() -> {
            try {
                GameChoiceProtocol.reply(this.request, response, request, choice);
            } catch (Exception e) {
                RunLog.failure(activity, "Resposta do seletor de saves", e);
            }
        });
    }

    private void show(GameChoiceProtocol.Request request, Bitmap[] images) {
        releaseInput.run();
        dialog = new SaveChoicePanel(activity, request, images, value ->
                respond(request, value), buttonName);
        dialog.show();
    }

    /**
     * Returns one slot per entry. A slot stays null when its icon is empty, lies outside the app's
     * savedata folder after canonicalizing, is missing, is over 4 MiB, has bounds outside 1 to
     * 8192 or fails to decode, and loading stops early once closed.
     */
    Bitmap[] loadThumbnails(GameChoiceProtocol.Request request) {
        Bitmap[] bitmaps = new Bitmap[request.entries.length];
        try {
            // The trailing separator keeps a sibling folder whose name starts with savedata from
            // matching the prefix.
            String root = new File(activity.getFilesDir(), "tlou/user/savedata")
                    .getCanonicalPath() + File.separator;
            for (int i = 0; i < bitmaps.length && !closed; i++) try {
                File file = new File(request.entries[i].icon);
                if (request.entries[i].icon.isEmpty() ||
                        !file.getCanonicalPath().startsWith(root) || !file.isFile() ||
                        file.length() > 4L * 1024 * 1024) continue;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // A bounds-only pass reads the dimensions without allocating pixels.
                BitmapFactory.decodeFile(file.getPath(), bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                        bounds.outWidth > 8192 || bounds.outHeight > 8192) continue;
                bounds.inSampleSize = 1;
                // The sample size doubles until the image fits 320x180. For example, a 1280x720
                // icon gets 4 and is decoded at 320x180.
                while (bounds.outWidth / bounds.inSampleSize > 320 ||
                        bounds.outHeight / bounds.inSampleSize > 180) bounds.inSampleSize *= 2;
                bounds.inJustDecodeBounds = false;
                bitmaps[i] = BitmapFactory.decodeFile(file.getPath(), bounds);
            } catch (Exception | OutOfMemoryError ignored) {
            }
        } catch (Exception ignored) {
        }
        return bitmaps;
    }

    /**
     * Calls after the first do nothing. shutdownNow interrupts polling and any pending thumbnail
     * work, and the dialog is dismissed on the UI thread.
     */
    void close() {
        if (closed) return;
        closed = true;
        worker.shutdownNow();
        imageWorker.shutdownNow();
        activity.runOnUiThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        });
    }
}
