/*
 * Picks the UI language from the "ui_language" preference or the device locale, and translates
 * texts through a tab-separated asset. CODES and NAMES are parallel arrays. The settings option
 * list shifts them by one so that option 0 means "auto". The dictionary loads once on first
 * translation and stays cached in a static field. Rows are keyed by their first column, the
 * Portuguese text used in code, so index 0 returns text untouched.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.os.LocaleList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** UI language selection and lookups in the bundled ui-translations.tsv dictionary. */
final class TlouLanguage {
    static final String[] CODES = {"pt", "en", "es", "fr", "de", "it", "tr", "pl", "ru", "hi"};
    static final String[] NAMES = {"Português (Brasil)", "English", "Español", "Français", "Deutsch", "Italiano", "Türkçe", "Polski", "Русский", "हिन्दी"};
    private static Map<String, String[]> dictionary;
    private TlouLanguage() {}

    /**
     * A configured code wins. An unknown configured code falls through to the device's first
     * locale, and if that language is also not listed, index 1 is used.
     */
    static int index(Context context) {
        String configured = PortSettings.prefs(context).getString("ui_language", "auto");
        if (!"auto".equals(configured)) for (int index = 0; index < CODES.length; index++) if (CODES[index].equals(configured)) return index;
        LocaleList locales = LocaleList.getDefault();
        String device = (locales.isEmpty() ? Locale.getDefault() : locales.get(0)).getLanguage().toLowerCase(Locale.ROOT);
        for (int index = 0; index < CODES.length; index++) if (CODES[index].equals(device)) return index;
        return 1;
    }

    /**
     * Entry 0 is the translated automatic option and the language names follow in CODES order,
     * matching selectedOption and selectedCode.
     */
    static String[] options(Context context) {
        String[] values = new String[NAMES.length + 1];
        values[0] = t(context, "Automático (idioma do sistema)");
        System.arraycopy(NAMES, 0, values, 1, NAMES.length); return values;
    }

    static int selectedOption(Context context) {
        String configured = PortSettings.prefs(context).getString("ui_language", "auto");
        if ("auto".equals(configured)) return 0;
        for (int index = 0; index < CODES.length; index++) if (CODES[index].equals(configured)) return index + 1;
        return 0;
    }

    /**
     * Inverse of selectedOption: option 0 gives "auto", option 3 gives CODES[2].
     */
    static String selectedCode(int option) { return option <= 0 ? "auto" : CODES[option - 1]; }

    /**
     * Synchronized so concurrent first calls load the asset only once. If the asset fails to open
     * or read, an empty or partial map is still stored and no retry is made.
     */
    private static synchronized void ensureLoaded(Context context) {
        if (dictionary != null) return;
        HashMap<String, String[]> values = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("ui-translations.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                // The -1 limit keeps trailing empty cells, so a row with blank last translations
                // still has one column per code and is accepted. Rows of any other width are
                // dropped.
                String[] columns = line.split("\\t", -1);
                if (columns.length == CODES.length && !columns[0].isEmpty()) values.put(columns[0], columns);
            }
        } catch (Exception ignored) { /* Without the asset, texts stay untranslated. */ }
        dictionary = values;
    }

    static String t(Context context, String text) {
        if (text == null) return "";
        // For example, with French selected (index 3), an empty French cell falls back to the
        // English column 1, and if that is empty too, to the original text.
        int selected = index(context); if (selected == 0) return text;
        ensureLoaded(context); String[] columns = dictionary.get(text);
        if (columns == null) return text;
        if (!columns[selected].isEmpty()) return columns[selected];
        return columns[1].isEmpty() ? text : columns[1];
    }
}
