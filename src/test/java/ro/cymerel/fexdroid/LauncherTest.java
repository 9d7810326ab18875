/*
 * Starts the launcher on a fixture device and checks that the home tab shows the tab names, the
 * game card heading, the play button and the version label.
 */
package ro.cymerel.fexdroid;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void startsOnTheHomeTabWithItsVersion() throws Exception {
        Fixtures.device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = Fixtures.texts(activity);
        // A failed check prints every collected text for comparison.
        for (String label : new String[]{"Início", "Patches", "Ajustes", "Sobre", "SEU JOGO", "JOGAR", "v0.1.1"})
            assertTrue(label + " in " + texts, texts.contains(label));
    }
}
