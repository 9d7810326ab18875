package ro.cymerel.fexdroid;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {
    @Test
    public void firstRunFolderPickPreparesTheGame() throws Exception {
        File storage = Fixtures.device();
        File game = Fixtures.game(new File(storage, "Jogos/CUSA00552"), "01.00");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.click(activity, "Selecionar pasta do jogo");
        Fixtures.pick(activity, storage, game, true);
        File ready = new File(activity.getFilesDir(), "tlou-prepared/device-ready.json");
        SharedPreferences prefs = PortSettings.prefs(activity);
        Fixtures.until(() -> ready.isFile() && prefs.contains("prepared_path"), 30_000);
        JSONObject marker = new JSONObject(new String(Files.readAllBytes(ready.toPath()), StandardCharsets.UTF_8));
        assertEquals(game.getAbsolutePath(), marker.getString("game"));
        assertEquals(game.getAbsolutePath(), prefs.getString("game_path", ""));
    }
}
