/*
 * Covers the Sobre tab in two tests. One checks that a row's open button starts a browser Intent.
 * The other writes a marker to the run log, finds it in the log summary, and exports the logs as a
 * ZIP through the document picker.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogsAndAboutTest {
    /** Taps the "Abrir" button of the About row with this label. */
    private static void open(Activity activity, String label) {
        // The row is the label's grandparent and its button is the row's last child; a different
        // nesting would click the wrong view.
        View title = Fixtures.find(activity.getWindow().getDecorView(), label);
        ViewGroup row = (ViewGroup) title.getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        // Idling runs the click's posted work before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutLinkOpensItsUrl() throws Exception {
        Fixtures.device();
        MainActivity activity = Fixtures.launcher();
        Fixtures.click(activity, "Sobre");
        open(activity, "Bugs e sugestões");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://code.example/portdev/tlou-remastered-android/issues", view.getDataString());
    }

    @Test
    public void logsShowTheirSummaryAndExportAsZip() throws Exception {
        File storage = Fixtures.device();
        MainActivity activity = Fixtures.launcher();
        // The summary must echo this line in its INICIALIZAÇÃO section.
        RunLog.write(activity, "Marcador do teste");
        Fixtures.click(activity, "Sobre");
        open(activity, "Ver logs");
        // The summary is the first text that begins with the startup heading; if none matches, the
        // empty string makes the assert below fail with that value.
        String summary = Fixtures.texts(activity).stream().filter(text -> text.startsWith("INICIALIZAÇÃO\n"))
                .findFirst().orElse("");
        // With no runtime log yet, the RUNTIME section shows a placeholder.
        assertTrue(summary, summary.contains("Marcador do teste") && summary.contains("\n\nRUNTIME\nAinda não criado."));

        Fixtures.click(activity, "Exportar");
        File zip = new File(storage, "TLOU-Android-Logs.zip");
        Fixtures.pick(activity, storage, zip, false);
        Fixtures.settled(activity, "Logs ZIP salvos.");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // The ZIP must hold exactly these two entries, in this order.
        assertEquals(List.of("launch.log", "android-process-exits.txt"), entries);
    }
}
