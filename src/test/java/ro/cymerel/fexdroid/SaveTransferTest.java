/*
 * Checks save export and import through the Ajustes buttons and document pickers, with saves kept
 * under files/tlou/user/savedata. An import is expected to move the replaced saves into a
 * savedata-backup-* folder. Either button must refuse a ZIP with entries outside savedata or with
 * climbing paths, and must refuse to run while SaveArchive.lock is held, leaving the current saves
 * unchanged.
 */
package ro.cymerel.fexdroid;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SaveTransferTest {
    /**
     * Writes one save file at savedata/slot1/data.sav under the user folder.
     */
    private static void save(File user, String text) throws Exception {
        File slot = new File(user, "savedata/slot1/data.sav");
        slot.getParentFile().mkdirs();
        Files.write(slot.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads slot1/data.sav under a savedata folder or under a backup copy of it.
     */
    private static String saved(File savedata) throws Exception {
        return new String(Files.readAllBytes(new File(savedata, "slot1/data.sav").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportThenImportKeepsTheEarlierSavesAsBackup() throws Exception {
        File storage = Fixtures.device();
        MainActivity activity = Fixtures.launcher();
        File user = new File(activity.getFilesDir(), "tlou/user");
        save(user, "primeiro");
        Fixtures.click(activity, "Ajustes");
        Fixtures.click(activity, "Exportar saves ZIP");
        File zip = new File(storage, "TLOU-Saves.zip");
        // Export opens an ACTION_CREATE_DOCUMENT picker, which pick returns.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, Fixtures.pick(activity, storage, zip, false).getAction());
        Fixtures.settled(activity, "Saves exportados com sucesso.");

        // The live save changes after the export, so the import must bring back "primeiro".
        save(user, "depois");
        Fixtures.click(activity, "Importar saves ZIP");
        Fixtures.pick(activity, storage, zip, false);
        Fixtures.settled(activity, "Saves importados. Os anteriores foram preservados em backup.");
        assertEquals("primeiro", saved(new File(user, "savedata")));
        // Exactly one backup folder must exist, holding the saves the import replaced.
        File[] backups = user.listFiles((folder, name) -> name.startsWith("savedata-backup-"));
        assertEquals(1, backups.length);
        assertEquals("depois", saved(backups[0]));
    }

    @Test
    public void refusesForeignOrClimbingZipsAndSavesInUse() throws Exception {
        File storage = Fixtures.device();
        MainActivity activity = Fixtures.launcher();
        File user = new File(activity.getFilesDir(), "tlou/user");
        save(user, "atual");
        File foreign = new File(storage, "outro.zip");
        // One valid entry plus one entry outside savedata makes the archive foreign; the second
        // entry can stay empty.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(foreign))) {
            zip.putNextEntry(new ZipEntry("savedata/slot1/data.sav"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("outro/data.sav"));
        }
        Fixtures.click(activity, "Ajustes");
        Fixtures.click(activity, "Importar saves ZIP");
        Fixtures.pick(activity, storage, foreign, false);
        Fixtures.settled(activity, "Use um ZIP de saves exportado pelo TLOU (pasta savedata).");
        assertEquals("atual", saved(new File(user, "savedata")));
        // No .save-import- staging folder is left behind after the refusal.
        assertEquals(0, user.list((folder, name) -> name.startsWith(".save-import-")).length);

        File climbing = new File(storage, "subindo.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(climbing))) {
            // This entry name climbs out of savedata through "..".
            zip.putNextEntry(new ZipEntry("savedata/../../fora.sav"));
            zip.write(1);
        }
        Fixtures.click(activity, "Importar saves ZIP");
        Fixtures.pick(activity, storage, climbing, false);
        Fixtures.settled(activity, "Caminho inválido no ZIP.");
        assertEquals("atual", saved(new File(user, "savedata")));

        // While the Guard is open, export is refused with the close-the-game message;
        // try-with-resources releases the lock afterwards.
        try (SaveArchive.Guard game = SaveArchive.lock(user)) {
            Fixtures.click(activity, "Exportar saves ZIP");
            Fixtures.pick(activity, storage, new File(storage, "saves.zip"), false);
            Fixtures.settled(activity, "Feche o jogo antes de importar ou exportar saves.");
        }
    }
}
