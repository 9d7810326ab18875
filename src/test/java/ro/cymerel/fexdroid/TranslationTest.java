/*
 * Checks TlouLanguage's translations: choosing English in the launcher's settings dropdown stores
 * "en" and relabels the screens, an unknown stored code follows the device locale, and empty
 * dictionary cells fall back to English and then to the key itself. The language code goes through
 * PortSettings preferences under ui_language, and the last test edits the static dictionary by
 * reflection, removing its entries again afterwards.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    private static Context language(String code) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the code at once, before t reads it.
        PortSettings.prefs(context).edit().putString("ui_language", code).commit();
        return context;
    }

    @Test
    public void launcherShowsTheLanguageChosenInItsDropdown() throws Exception {
        Fixtures.device();
        MainActivity activity = Fixtures.launcher();
        Fixtures.click(activity, "Ajustes");
        View label = Fixtures.find(activity.getWindow().getDecorView(), "Idioma do aplicativo");
        ViewGroup settings = (ViewGroup) label.getParent();
        // The dropdown is the sibling right after its label in the same parent.
        Spinner dropdown = (Spinner) settings.getChildAt(settings.indexOfChild(label) + 1);
        // The dropdown has one entry ahead of the names, so a name's position is its index in
        // NAMES plus one.
        dropdown.setSelection(Arrays.asList(TlouLanguage.NAMES).indexOf("English") + 1);
        // Running the main looper delivers the selection to its listener, which stores the code.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", PortSettings.prefs(activity).getString("ui_language", ""));
        assertTrue(Fixtures.texts(activity).containsAll(List.of("Home", "Patches", "Settings", "About")));
        Fixtures.click(activity, "Home");
        List<String> texts = Fixtures.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("YOUR GAME", "PLAY")));
        assertTrue(texts.toString(), !texts.contains("Início") && !texts.contains("JOGAR"));
    }

    @Test
    public void unknownStoredCodeFollowsTheDevice() {
        // "xx" is no known code, so the answer depends on Locale.getDefault: France gives JOUER,
        // Japan gives PLAY.
        Context context = language("xx");
        Locale device = Locale.getDefault();
        try {
            assertEquals("JOGAR", TlouLanguage.t(context, "JOGAR"));
            Locale.setDefault(Locale.FRANCE);
            assertEquals("JOUER", TlouLanguage.t(context, "JOGAR"));
            Locale.setDefault(Locale.JAPAN);
            assertEquals("PLAY", TlouLanguage.t(context, "JOGAR"));
        } finally {
            // The default locale is process-wide, so it is restored for the tests that follow.
            Locale.setDefault(device);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void emptyCellsFallBackToEnglishThenTheKey() throws Exception {
        Context context = language("fr");
        assertEquals("JOUER", TlouLanguage.t(context, "JOGAR"));
        Field field = TlouLanguage.class.getDeclaredField("dictionary");
        field.setAccessible(true);
        Map<String, String[]> dictionary = (Map<String, String[]>) field.get(null);
        // A row has one cell per code; cell 0 holds the key and cell 1 the English text.
        String[] english = new String[TlouLanguage.CODES.length], none = new String[english.length];
        Arrays.fill(english, "");
        Arrays.fill(none, "");
        english[0] = "Só inglês";
        english[1] = "English only";
        none[0] = "Sem tradução";
        dictionary.put(english[0], english);
        dictionary.put(none[0], none);
        try {
            assertEquals("English only", TlouLanguage.t(context, "Só inglês"));
            // A row with only its key filled returns the key unchanged.
            assertEquals("Sem tradução", TlouLanguage.t(context, "Sem tradução"));
        } finally {
            // The dictionary is static, so the added rows are removed even when an assertion
            // fails.
            dictionary.remove(english[0]);
            dictionary.remove(none[0]);
        }
    }
}
