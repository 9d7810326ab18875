package ro.cymerel.fexdroid;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriverImportTest {
    static byte[] library(int machine) { return DriverArchiveTest.elfLibrary(machine, "libvulkan.so"); }

    static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    static File zip(File file, String meta, byte[] library) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write(meta.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("lib/libvulkan_teste.so"));
            zip.write(library);
        }
        return file;
    }

    static void importDriver(MainActivity activity, File storage, File chosen, String outcome) throws Exception {
        Fixtures.click(activity, "Importar driver ZIP ou SO");
        Fixtures.pick(activity, storage, chosen, false);
        Fixtures.settled(activity, outcome);
    }

    @Test
    public void importedDriversAreSelectedAndListed() throws Exception {
        File storage = Fixtures.device();
        MainActivity activity = Fixtures.launcher();
        SharedPreferences prefs = PortSettings.prefs(activity);
        Fixtures.click(activity, "Ajustes");
        importDriver(activity, storage, zip(new File(storage, "Download/turnip.zip"),
                "{\"name\":\"Turnip Teste\",\"libraryName\":\"lib/libvulkan_teste.so\",\"minApi\":29}", library(183)),
                "Driver importado e selecionado.");
        File installed = new File(prefs.getString("driver_path", ""));
        assertArrayEquals(library(183), Files.readAllBytes(installed.toPath()));
        assertEquals("Turnip Teste", prefs.getString("driver_name", ""));

        File raw = write(new File(storage, "Download/libvulkan_raw.so"), library(183));
        importDriver(activity, storage, raw, "Driver importado e selecionado.");
        File copy = new File(prefs.getString("driver_path", ""));
        assertArrayEquals(library(183), Files.readAllBytes(copy.toPath()));
        // Robolectric's resolver answers no OpenableColumns query, so the app's fallback name is used.
        assertEquals("Driver importado", prefs.getString("driver_name", ""));

        Fixtures.click(activity, "Selecionar driver Vulkan");
        ListAdapter list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(3, list.getCount());
        assertEquals("Driver do sistema", list.getItem(0));
        Fixtures.click(activity, "Turnip Teste");
        assertEquals(installed.getPath(), prefs.getString("driver_path", ""));
        assertEquals("Turnip Teste", prefs.getString("driver_name", ""));
        assertTrue(Fixtures.texts(activity).stream().anyMatch(text -> text.endsWith("\nTurnip Teste")));
    }

    @Test
    public void refusesDriversForNewerAndroidOrAnotherCpu() throws Exception {
        File storage = Fixtures.device();
        MainActivity activity = Fixtures.launcher();
        Fixtures.click(activity, "Ajustes");
        importDriver(activity, storage, zip(new File(storage, "novo.zip"),
                "{\"name\":\"Novo\",\"libraryName\":\"lib/libvulkan_teste.so\",\"minApi\":99}", library(183)),
                "Este driver exige uma versão mais recente do Android");
        importDriver(activity, storage, write(new File(storage, "libvulkan_x86.so"), library(62)),
                "Pacote inválido. Use um driver Vulkan Android ARM64 com meta.json e biblioteca .so.");
        assertFalse(PortSettings.prefs(activity).contains("driver_path"));
        // Nothing is left behind: no staging folder, archive copy or refused library.
        File drivers = new File(activity.getFilesDir(), "drivers");
        assertArrayEquals(new String[]{"raw"}, drivers.list());
        assertEquals(0, new File(drivers, "raw").list().length);
    }
}
