package ro.cymerel.fexdroid;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    private static Context language(String code) {
        Context context = RuntimeEnvironment.getApplication();
        PortSettings.prefs(context).edit().putString("ui_language", code).commit();
        return context;
    }

    @Test
    public void launcherShowsEnglishWhenChosen() throws Exception {
        Fixtures.device();
        language("en");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = Fixtures.texts(activity);
        for (String label : new String[]{"Home", "Patches", "Settings", "About", "YOUR GAME", "PLAY"})
            assertTrue(label + " in " + texts, texts.contains(label));
        assertTrue(texts.toString(), !texts.contains("Início") && !texts.contains("JOGAR"));
    }

    @Test
    public void unknownStoredCodeFollowsTheDevice() {
        Context context = language("xx");
        Locale device = Locale.getDefault();
        try {
            assertEquals("JOGAR", TlouLanguage.t(context, "JOGAR"));
            Locale.setDefault(Locale.FRANCE);
            assertEquals("JOUER", TlouLanguage.t(context, "JOGAR"));
            Locale.setDefault(Locale.JAPAN);
            assertEquals("PLAY", TlouLanguage.t(context, "JOGAR"));
        } finally {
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
        String[] english = new String[TlouLanguage.CODES.length], none = new String[english.length];
        java.util.Arrays.fill(english, "");
        java.util.Arrays.fill(none, "");
        english[0] = "Só inglês";
        english[1] = "English only";
        none[0] = "Sem tradução";
        dictionary.put(english[0], english);
        dictionary.put(none[0], none);
        try {
            assertEquals("English only", TlouLanguage.t(context, "Só inglês"));
            assertEquals("Sem tradução", TlouLanguage.t(context, "Sem tradução"));
        } finally {
            dictionary.remove(english[0]);
            dictionary.remove(none[0]);
        }
    }
}
