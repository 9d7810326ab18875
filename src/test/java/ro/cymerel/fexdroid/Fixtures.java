package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import ro.cymerel.fexdroid.host.LauncherStart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the device's storage and pickers, game files, PKGs, and waiting for the UI. */
final class Fixtures {
    static final String STORAGE = "com.android.externalstorage.documents";

    private Fixtures() {}

    static File device() throws Exception { return LauncherStart.device(); }

    /** Starts the launcher for a user who has seen the first-run dialog already. */
    static MainActivity launcher() {
        PortSettings.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("onboarding_seen", true).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits until the launcher's task is over (it keeps the screen on while it runs) and the text shows. */
    static void settled(Activity activity, String text) throws InterruptedException {
        until(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0
                && texts(activity).stream().anyMatch(shown -> shown.contains(text)), 30_000);
    }

    /** The texts of the activity's screen and of the dialog on top, if any. */
    static List<String> texts(Activity activity) {
        List<String> all = new ArrayList<>(LauncherStart.texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) all.addAll(LauncherStart.texts(dialog.getWindow().getDecorView()));
        return all;
    }

    static View find(View root, String text) {
        return find(root, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
    }

    /** The first view of the tree, depth first, that matches. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                View found = find(((ViewGroup) root).getChildAt(index), match);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view (or list row) with this text, in the showing dialog first, then on the activity. */
    static void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("No view shows " + text, view);
        if (view.getParent() instanceof AdapterView) { // a row of a list, as in a choice dialog
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker that the activity opened last with a document or folder of the device. */
    static Intent pick(Activity activity, File storage, File chosen, boolean folder) {
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertNotNull("No picker opened", picker);
        String id = "primary:" + storage.toPath().relativize(chosen.toPath());
        Uri uri = folder ? DocumentsContract.buildTreeDocumentUri(STORAGE, id)
                : DocumentsContract.buildDocumentUri(STORAGE, id);
        if (!folder) { // the storage provider reads and writes the picked file; Robolectric has none
            ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
            resolver.registerInputStreamSupplier(uri, () -> {
                try { return new FileInputStream(chosen); } catch (IOException e) { throw new UncheckedIOException(e); } });
            resolver.registerOutputStreamSupplier(uri, () -> {
                try { return new FileOutputStream(chosen); } catch (IOException e) { throw new UncheckedIOException(e); } });
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** PadBridge's state file: its 40-byte little-endian record. */
    static ByteBuffer padRecord(File file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A PSF param.sfo holding APP_VER and TITLE_ID. */
    static void paramSfo(File file, String version) throws Exception {
        String[][] values = {{"APP_VER", version}, {"TITLE_ID", "CUSA00552"}};
        ByteArrayOutputStream keys = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        ByteBuffer entries = ByteBuffer.allocate(16 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (String[] value : values) {
            byte[] text = (value[1] + "\0").getBytes(StandardCharsets.UTF_8);
            entries.putShort((short) keys.size()).putShort((short) 0x0204).putInt(text.length).putInt(16).putInt(data.size());
            keys.write((value[0] + "\0").getBytes(StandardCharsets.US_ASCII));
            data.write(text);
            data.write(new byte[16 - text.length]);
        }
        while (keys.size() % 4 != 0) keys.write(0);
        int keyStart = 20 + entries.capacity();
        ByteBuffer header = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{0, 'P', 'S', 'F'}).putInt(0x101).putInt(keyStart)
                .putInt(keyStart + keys.size()).putInt(values.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(header.array());
            output.write(entries.array());
            keys.writeTo(output);
            data.writeTo(output);
        }
    }

    /** An extracted game folder: eboot.bin and sce_sys/param.sfo with this version. */
    static File game(File folder, String version) throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, "eboot.bin").toPath(), ("ELF eboot " + version).getBytes(StandardCharsets.UTF_8));
        paramSfo(new File(folder, "sce_sys/param.sfo"), version);
        return folder;
    }

    /** A stand-in PKG: the 0x1000-byte header with its content ID, then a ZIP of the files. */
    static File pkg(File file, String titleId, Map<String, byte[]> files) throws Exception {
        byte[] header = new byte[0x1000];
        ByteBuffer.wrap(header).putInt(0x7F434E54);
        byte[] contentId = ("UP9000-" + titleId + "_00-THELASTOFUS00000").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(contentId, 0, header, 0x40, contentId.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(header);
            ZipOutputStream zip = new ZipOutputStream(output);
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
            zip.finish();
        }
        return file;
    }

    /** The files of an extracted game, for a PKG. */
    static Map<String, byte[]> gameFiles(String version) throws Exception {
        File scratch = Files.createTempDirectory("pkg-game").toFile();
        game(scratch, version);
        return Map.of("eboot.bin", Files.readAllBytes(new File(scratch, "eboot.bin").toPath()),
                "sce_sys/param.sfo", Files.readAllBytes(new File(scratch, "sce_sys/param.sfo").toPath()));
    }
}
