/*
 * Keeps a launch log in the app's files directory. Each begin moves the current log aside as a
 * single previous copy, and each write appends a line with a timestamp and thread name. begin and
 * write are static synchronized, so rotation and appends from different threads do not interleave.
 * failure also goes through write. The readers, tail, summary and export, take byte tails of the
 * launch, runtime and installation logs, and export also packs them into a zip with recent
 * process-exit records.
 */
package ro.cymerel.fexdroid;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class RunLog {
    static File launch(Context context) {
        return new File(context.getFilesDir(), "launch.log");
    }

    static synchronized void begin(Context context) {
        File current = launch(context);
        File previous = new File(context.getFilesDir(), "launch-previous.log");
        // The older previous copy is deleted first, so only one earlier generation is kept.
        if (current.exists()) {
            previous.delete();
            current.renameTo(previous);
        }
        // The header goes through write, which creates a fresh launch.log in append mode after the
        // rename.
        write(context, "JOGAR • " + new Date() + " • Android "
                + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT
                + " • " + Build.MANUFACTURER + " " + Build.MODEL);
    }

    // Each line is synced to disk before the stream is closed.
    static synchronized void write(Context context, String line) {
        // Append mode adds to the existing file, and the file is created if it is missing.
        try (FileOutputStream output = new FileOutputStream(launch(context), true)) {
            output.write((new Date() + " [" + Thread.currentThread().getName() + "] " + line + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (IOException error) {
            Log.e("TLOU", "Cannot write launch log", error);
        }
    }

    static void failure(Context context, String title, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        // The title and the whole stack trace are sent as one write, so they share a single
        // timestamp prefix.
        write(context, title + "\n" + trace);
    }

    static File runtime(Context context) {
        return new File(context.getFilesDir(), "tlou/runtime.log");
    }

    /**
     * limit counts bytes. A 25,000-byte file with limit 10,000 seeks to 15,000 and reads the last
     * 10,000 bytes. A missing file returns a fixed message, and an I/O error returns its text
     * instead of throwing.
     */
    static String tail(File file, int limit) {
        if (!file.isFile()) return "Ainda não criado.";
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long start = Math.max(0L, input.length() - limit);
            input.seek(start);
            byte[] bytes = new byte[(int) (input.length() - input.getFilePointer())];
            input.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException error) {
            return error.toString();
        }
    }

    static String summary(Context context) {
        // Takes at most 10,000 bytes each from the launch and runtime logs and 5,000 bytes from
        // the installation log.
        return "INICIALIZAÇÃO\n" + tail(launch(context), 10_000)
                + "\n\nRUNTIME\n" + tail(runtime(context), 10_000)
                + "\n\nINSTALAÇÃO / PREPARAÇÃO\n"
                + tail(new File(context.getFilesDir(), "installation.log"), 5_000);
    }

    static void export(Context context, OutputStream target) throws IOException {
        // Closing the ZipOutputStream also closes target, so the caller's stream is finished when
        // this returns.
        try (ZipOutputStream output = new ZipOutputStream(target)) {
            for (String relative : new String[]{
                    "launch.log", "launch-previous.log", "tlou/runtime.log",
                    "tlou/runtime-previous.log", "installation.log",
                    "tlou-prepared/device-ready.json",
                    "tlou/perf-cs-22e6e19e.bin",
                    "tlou/perf-cs-61d67259.bin"}) {
                File file = new File(context.getFilesDir(), relative);
                // Missing files are skipped silently. Each entry keeps its path relative to the
                // files directory.
                if (!file.isFile()) continue;
                output.putNextEntry(new ZipEntry(relative));
                // Only the last 4 MiB of each file is exported.
                try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                    // For a 6 MiB file, copying starts at the 2 MiB offset. Smaller files are
                    // copied whole.
                    long start = Math.max(0L, input.length() - 4L * 1024L * 1024L);
                    input.seek(start);
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                output.closeEntry();
            }
            // This entry is always written, even when no exit records are available.
            output.putNextEntry(new ZipEntry("android-process-exits.txt"));
            try {
                ActivityManager manager = (ActivityManager)
                        context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    // Asks for at most five recent exit records for this package. A pid of 0 means
                    // records from any of its processes.
                    for (ApplicationExitInfo info :
                            manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5)) {
                        output.write((new Date(info.getTimestamp())
                                + " process=" + info.getProcessName()
                                + " reason=" + info.getReason()
                                + " status=" + info.getStatus()
                                + " description=" + info.getDescription() + "\n")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (RuntimeException error) {
                // The error text is written into the entry, so the archive still closes normally.
                output.write(error.toString().getBytes(StandardCharsets.UTF_8));
            }
            output.closeEntry();
        }
    }
}
