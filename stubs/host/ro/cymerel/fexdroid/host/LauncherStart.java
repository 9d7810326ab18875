/*
 * Host part of the Robolectric stand-in device, not a test: it starts the app as a device's
 * launcher does. The device gets its external storage and the all-files access that the user
 * grants, MainActivity starts, a PNG of the screen goes to target/launcher.png, and the texts on
 * screen are printed. Run it with the README's start command.
 */
package ro.cymerel.fexdroid.host;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ro.cymerel.fexdroid.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    /**
     * Gives the device its external storage, with all-files access granted, and the app its native
     * library folder (the present library's); returns the storage root.
     */
    public static File device() throws Exception {
        File storage = Files.createTempDirectory("storage-emulated-0").toFile().getCanonicalFile();
        ShadowEnvironment.addExternalDir(storage.getPath());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        application.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        return storage;
    }

    /** The texts of a view and of every view inside it, in drawing order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                found.addAll(texts(((ViewGroup) view).getChildAt(index)));
        return found;
    }

    /** Draws a view at its full content height into a PNG. */
    public static void png(View view, File file) throws Exception {
        int width = view.getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    @Test
    public void start() throws Exception {
        device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        File image = new File("target/launcher.png").getAbsoluteFile();
        png(((ViewGroup) screen).getChildAt(0), image);
        System.out.println("Screen: " + image);
        for (String text : texts(screen)) System.out.println("  " + text.replace('\n', ' '));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            for (String text : texts(dialog.getWindow().getDecorView())) System.out.println("  " + text);
        }
    }
}
