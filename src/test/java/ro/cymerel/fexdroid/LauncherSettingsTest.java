/*
 * Checks that controls on the Patches and Ajustes tabs write the "tlou" preferences and reach what
 * the game receives. Each test finds views by their visible label and changes them as a user
 * would. It then reads back the preferences, the JSON file at PortSettings.patchOptions, or the
 * map filled by PortSettings.environment together with its experimentReport text.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsTest {
    /**
     * Labels of the six effect switches on the Patches tab; after a restore, each one must show
     * unchecked.
     */
    private static final String[] SWITCHES = {"Desativar SSAO", "Desativar desfoque de movimento",
            "Desativar profundidade de campo", "Desativar bloom", "Desativar sombras solares", "Desativar subsurface"};

    /** The dropdown under this title, as the user picks an item in it. */
    private static Spinner spinner(Activity activity, String title, Integer pick) {
        // The dropdown is taken to be the view placed right after its title in the same parent
        // card; any view placed between them breaks this lookup.
        View label = Fixtures.find(activity.getWindow().getDecorView(), title);
        ViewGroup card = (ViewGroup) label.getParent();
        Spinner spinner = (Spinner) card.getChildAt(card.indexOfChild(label) + 1);
        if (pick != null) {
            spinner.setSelection(pick);
            // Idling the main looper lets the selection listener run, so the choice is stored
            // before the caller reads it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return spinner;
    }

    @Test
    public void patchSwitchesReachThePatchOptionsAndRestoreResetsThem() throws Exception {
        Fixtures.device();
        MainActivity activity = Fixtures.launcher();
        SharedPreferences prefs = PortSettings.prefs(activity);
        Fixtures.click(activity, "Patches");
        Fixtures.click(activity, "Desativar SSAO");
        // Index 2 of the internal-resolution list is expected to be written as "540" in the patch
        // options file.
        spinner(activity, "Resolução interna", 2);
        assertFalse(prefs.getBoolean("ssao", true));
        JSONObject options = new JSONObject(new String(Files.readAllBytes(PortSettings.patchOptions(activity).toPath()), StandardCharsets.UTF_8));
        assertEquals("540", options.getString("resolution"));
        assertFalse(options.getBoolean("ssao"));
        // bloom was never touched yet is still present as true, so untouched options are written
        // too.
        assertTrue(options.getBoolean("bloom"));

        Fixtures.click(activity, "Restaurar patches e resolução");
        assertEquals("original", prefs.getString("resolution", ""));
        // getBoolean defaults to true here, so a missing key would fail; each effect must be
        // stored explicitly as false.
        for (String effect : PortSettings.EFFECTS) assertFalse(effect, prefs.getBoolean(effect, true));
        for (String label : SWITCHES)
            assertFalse(label, ((Switch) Fixtures.find(activity.getWindow().getDecorView(), label)).isChecked());
        // Index 0 is the entry stored as "original".
        assertEquals(0, spinner(activity, "Resolução interna", null).getSelectedItemPosition());
    }

    @Test
    public void fpsVsyncAndResolutionReachTheRuntimeEnvironment() throws Exception {
        Fixtures.device();
        // apply() seeds an unsupported limit of 120 before the launcher exists.
        PortSettings.prefs(RuntimeEnvironment.getApplication()).edit().putString("fps_limit", "120").apply();
        MainActivity activity = Fixtures.launcher();
        Fixtures.click(activity, "Ajustes");
        // An unsupported stored limit comes back as 60, and the dropdown shows it.
        assertEquals("60 FPS", spinner(activity, "Limite de FPS", null).getSelectedItem());
        // Index 0 of the FPS list is expected to give a limit of "30" in the environment.
        spinner(activity, "Limite de FPS", 0);
        // One tap on VSync is expected to turn it off, giving "0".
        Fixtures.click(activity, "VSync");
        Map<String, String> environment = new HashMap<>();
        // Fills the map passed in rather than returning a new one.
        PortSettings.environment(activity, environment);
        assertEquals("30", environment.get("GOW3_FPS_LIMIT"));
        assertEquals("0", environment.get("GOW3_VSYNC"));
        assertEquals("1280x720", environment.get("GOW3_MOVIE_SIZE")); // 720 is the first start's resolution
        assertTrue(PortSettings.experimentReport(activity, environment).startsWith("TLOU launch settings: resolution=720; "
                + "renderer=Vulkan; CPU=FEX ARM64; game-raster=1280x720; game-ui=1280x720; video-decoding=original; "
                + "movie-plane-layout=1280x720; host-scene=1280x720; scene-composite=unified-direct-no-ui-blit;"));

        // Back to the original resolution, the same map drops the reduced-size keys.
        Fixtures.click(activity, "Patches");
        spinner(activity, "Resolução interna", 0);
        // The same map is reused, so the null check shows that environment removes keys it set
        // earlier and does not only add them.
        PortSettings.environment(activity, environment);
        assertEquals("1920x1080", environment.get("TLOU_EXPECT_SCENE_SIZE"));
        assertNull(environment.get("TLOU_UNIFIED_GUEST_UI"));
        assertTrue(PortSettings.experimentReport(activity, environment).contains("resolution=original; renderer=Vulkan; "
                + "CPU=FEX ARM64; game-raster=1920x1080; game-ui=1920x1080; video-decoding=original; "
                + "movie-plane-layout=native; host-scene=native; scene-composite=native;"));
    }
}
