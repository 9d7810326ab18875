/*
 * Drives the launcher under Robolectric to check how a game folder is chosen, how a PKG is
 * installed, how an update is added, and how the game is prepared and started. Each test builds a
 * device with Fixtures.device. When the first-run dialog must be skipped, it seeds the "tlou"
 * preferences through seen(). It then taps visible labels, answers the pickers and polls with
 * Fixtures.until, allowing up to 30 000 ms. Results are read from the game_path, update_path and
 * prepared_path preferences, from the device-ready.json marker inside the prepared folder, and
 * from the Intent that starts GameActivity.
 */
package ro.cymerel.fexdroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {
    @Test
    public void firstRunFolderPickPreparesTheGame() throws Exception {
        File storage = Fixtures.device();
        // The game folder sits under the fixture storage, so the pick stays inside the volume;
        // version "01.00" makes it a base game.
        File game = Fixtures.game(new File(storage, "Jogos/CUSA00552"), "01.00");
        // No onboarding_seen is committed, so the folder button is looked up by its first-run
        // label rather than the "Escolher pasta do jogo" label used once the dialog has been seen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.click(activity, "Selecionar pasta do jogo");
        Fixtures.pick(activity, storage, game, true);
        File ready = new File(activity.getFilesDir(), "tlou-prepared/device-ready.json");
        SharedPreferences prefs = PortSettings.prefs(activity);
        // The wait ends only when both the marker file and the prepared_path preference exist, so
        // neither is read half-written.
        Fixtures.until(() -> ready.isFile() && prefs.contains("prepared_path"), 30_000);
        JSONObject marker = new JSONObject(new String(Files.readAllBytes(ready.toPath()), StandardCharsets.UTF_8));
        // The marker and game_path must both name the exact folder that was picked.
        assertEquals(game.getAbsolutePath(), marker.getString("game"));
        assertEquals(game.getAbsolutePath(), prefs.getString("game_path", ""));
    }

    /** The "tlou" preferences of a device that has passed the first-run dialog. */
    private static SharedPreferences.Editor seen() {
        // Returns the editor unsaved so callers can chain more puts; they finish with commit(),
        // which writes synchronously before the activity that reads these values is built.
        return PortSettings.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("onboarding_seen", true);
    }

    /**
     * Reads the device-ready.json marker inside a prepared folder, whose path callers take from
     * the prepared_path preference.
     */
    private static JSONObject marker(File prepared) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(prepared, "device-ready.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Picks the PKG and answers the "Destino do jogo" dialog, which opens the folder picker. */
    private static void choosePkg(MainActivity activity, File storage, File pkg) {
        Fixtures.click(activity, "Instalar por PKG");
        Fixtures.pick(activity, storage, pkg, false);
        // The destination dialog must follow the PKG pick. Its button is expected to open the
        // system folder picker, seen as an ACTION_OPEN_DOCUMENT_TREE Intent; peek leaves that
        // Intent queued.
        assertTrue(Fixtures.texts(activity).contains("Destino do jogo"));
        Fixtures.click(activity, "Escolher destino");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivity().getAction());
    }

    @Test
    public void pkgInstallExtractsAndPreparesOnlySupportedTitles() throws Exception {
        File storage = Fixtures.device();
        // Committed before the activity is built, so the launcher opens past the first-run dialog.
        seen().commit();
        File games = new File(storage, "Jogos");
        // Jogos starts empty, so listing it later shows that the refused PKG extracted nothing.
        games.mkdirs();
        // Both PKGs carry the same 01.00 files and differ only in title id, so only the id can
        // cause the refusal.
        File other = Fixtures.pkg(new File(storage, "Download/outro.pkg"), "CUSA99999", Fixtures.gameFiles("01.00"));
        File pkg = Fixtures.pkg(new File(storage, "Download/tlou.pkg"), "CUSA00552", Fixtures.gameFiles("01.00"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SharedPreferences prefs = PortSettings.prefs(activity);

        choosePkg(activity, storage, other);
        Fixtures.pick(activity, storage, games, true);
        String refused = "Título PS4 não suportado: CUSA99999";
        Fixtures.until(() -> Fixtures.texts(activity).contains(refused), 30_000);
        assertEquals(0, games.list().length);
        // The refusal dialog is closed before the next install starts.
        ShadowDialog.getLatestDialog().dismiss();

        // The system may recreate the launcher while the folder picker is open: the PKG pick survives.
        choosePkg(activity, storage, pkg);
        // recreate() replaces the activity between the destination choice and the folder result.
        // The result goes to controller.get(), the new instance, which must still know the chosen
        // PKG.
        controller.recreate();
        Fixtures.pick(controller.get(), storage, games, true);
        Fixtures.until(() -> prefs.contains("prepared_path"), 30_000);
        // Extraction is expected to name the folder after the title id, under the chosen
        // destination.
        File game = new File(games, "CUSA00552");
        assertTrue(new File(game, "eboot.bin").isFile());
        assertEquals(game.getAbsolutePath(), prefs.getString("game_path", ""));
        // game_path and the marker's game entry both point at the extracted folder.
        assertEquals(game.getAbsolutePath(), marker(new File(prefs.getString("prepared_path", ""))).getString("game"));
    }

    @Test
    public void folderUpdatePreparesBaseWithUpdateAndResetsResolution() throws Exception {
        File storage = Fixtures.device();
        File base = Fixtures.game(new File(storage, "Jogos/CUSA00552"), "01.00");
        File update = Fixtures.game(new File(storage, "Jogos/CUSA00552-patch"), "01.11");
        // Seeding resolution "720" makes the later reset to "original" visible.
        seen().putString("game_path", base.getAbsolutePath()).putString("resolution", "720").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PortSettings.prefs(activity);
        Fixtures.click(activity, "Atualizar por pasta");
        Fixtures.pick(activity, storage, update, true);
        Fixtures.until(() -> prefs.contains("update_path"), 30_000);
        // The marker records both folders: the base from game_path and the update that was just
        // picked.
        JSONObject marker = marker(new File(prefs.getString("prepared_path", "")));
        assertEquals(base.getAbsolutePath(), marker.getString("game"));
        assertEquals(update.getAbsolutePath(), marker.getString("update"));
        assertEquals(update.getAbsolutePath(), prefs.getString("update_path", ""));
        assertEquals("original", prefs.getString("resolution", ""));
    }

    @Test
    public void updatePkgIsExtractedBesideTheBaseWhichIsNoUpdateOfItself() throws Exception {
        File storage = Fixtures.device();
        File base = Fixtures.game(new File(storage, "Jogos/CUSA00552"), "01.00");
        File pkg = Fixtures.pkg(new File(storage, "Download/update.pkg"), "CUSA00552", Fixtures.gameFiles("01.11"));
        seen().putString("game_path", base.getAbsolutePath()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PortSettings.prefs(activity);
        Fixtures.click(activity, "Atualizar por pasta");
        // Picking the base folder itself as its update must be refused with this message, leaving
        // update_path unset.
        Fixtures.pick(activity, storage, base, true);
        Fixtures.settled(activity, "A pasta de atualização deve ser diferente da pasta do jogo base.");
        assertFalse(prefs.contains("update_path"));

        // The update PKG has the same title id at version 01.11 and is extracted and then
        // prepared.
        Fixtures.click(activity, "Atualizar por PKG");
        Fixtures.pick(activity, storage, pkg, false);
        Fixtures.until(() -> prefs.contains("update_path"), 30_000);
        File update = new File(prefs.getString("update_path", ""));
        assertEquals(update.getAbsolutePath(), marker(new File(prefs.getString("prepared_path", ""))).getString("update"));
        assertTrue(new File(update, "sce_sys/param.sfo").isFile());
        // The update is extracted into a TLOU-Update-… folder, which sits in the same parent as
        // the base folder.
        assertTrue(update.getParentFile().getName().startsWith("TLOU-Update-"));
        // Canonical files are compared so that two differently spelled paths to the same Jogos
        // folder still match.
        assertEquals(base.getParentFile().getCanonicalFile(), update.getParentFile().getParentFile());
    }

    /**
     * Waits until any activity start is queued, then consumes it. It checks that the start targets
     * GameActivity, carries the same prepared_path as the preference, and that
     * InstallTools.prepared accepts that folder.
     */
    private static void assertGameStarted(MainActivity activity) throws Exception {
        Fixtures.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 30_000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        String prepared = started.getStringExtra("prepared_path");
        assertEquals(PortSettings.prefs(activity).getString("prepared_path", ""), prepared);
        assertTrue(InstallTools.prepared(new File(prepared)));
    }

    @Test
    public void playPreparesTheGameWithItsUpdateAndStartsIt() throws Exception {
        File storage = Fixtures.device();
        String game = Fixtures.game(new File(storage, "Jogos/CUSA00552"), "01.00").getAbsolutePath();
        String update = Fixtures.game(new File(storage, "Jogos/CUSA00552-patch"), "01.11").getAbsolutePath();
        // update_game equals game_path, which ties the stored update to this base; the prepared
        // marker is expected to carry that update.
        seen().putString("game_path", game).putString("update_game", game).putString("update_path", update).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.click(activity, "JOGAR");
        assertGameStarted(activity);
        assertEquals(update, marker(new File(PortSettings.prefs(activity).getString("prepared_path", ""))).getString("update"));
    }

    @Test
    public void storedResolutionOutsideTheListStillPlays() throws Exception {
        File storage = Fixtures.device();
        File game = Fixtures.game(new File(storage, "Jogos/CUSA00552"), "01.00");
        // A stored resolution of "1080" must not stop play from reaching GameActivity.
        seen().putString("game_path", game.getAbsolutePath()).putString("resolution", "1080").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.click(activity, "JOGAR");
        assertGameStarted(activity);
    }

    @Test
    public void directLaunchStartsTheGameAtStart() throws Exception {
        File storage = Fixtures.device();
        File game = Fixtures.game(new File(storage, "Jogos/CUSA00552"), "01.00");
        seen().putString("game_path", game.getAbsolutePath()).commit();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The option is tapped on one launcher; a second, freshly built launcher is expected to
        // start the game without any tap.
        Fixtures.click(first, "Entrar direto no jogo");
        assertGameStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void folderWithoutEbootOrOutsideTheVolumeIsRefused() throws Exception {
        File storage = Fixtures.device();
        File empty = new File(storage, "Jogos/Vazia");
        // Only sce_sys exists and there is no eboot.bin, so the folder fits neither shape named in
        // the message.
        new File(empty, "sce_sys").mkdirs();
        seen().commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = "Escolha a pasta que contém eboot.bin e sce_sys, ou uma pasta já preparada.";

        Fixtures.click(activity, "Informar caminho da pasta");
        // The path dialog's custom view holds the EditText as its first child.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(empty.getAbsolutePath());
        Fixtures.click(activity, "Selecionar");
        assertTrue(Fixtures.texts(activity).contains(message));
        ShadowDialog.getLatestDialog().dismiss();

        // A picked folder whose document id climbs out of the volume ("primary:../fora").
        Fixtures.click(activity, "Escolher pasta do jogo");
        // The target is a sibling of the storage root, so it lies outside the volume.
        Fixtures.pick(activity, storage, new File(storage.getParentFile(), "fora"), true);
        assertTrue(Fixtures.texts(activity).containsAll(List.of("Seleção", "Pasta inválida")));
        // After both refusals, game_path is still unset.
        assertEquals("", PortSettings.prefs(activity).getString("game_path", ""));
    }
}
