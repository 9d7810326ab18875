/*
 * Runs the launcher's single screen: it builds the tabbed settings and setup interface in code,
 * stores every choice in the "tlou" SharedPreferences, and turns file-picker results into game
 * installs, game updates, driver imports and save or log transfers. Long jobs go through task(),
 * which runs them one at a time on a single background thread, blocks buttons with the busy flag,
 * and reports progress back through update() on the UI thread. Storage work first goes through
 * withAccess(), which may leave for the system all-files-access screen and resume the pending step
 * in onResume(). Picker results come back in onActivityResult() and are routed by request code. A
 * PKG install needs two picks, the package and then a destination, so pendingPkg carries the first
 * pick across them and is also saved in the instance state.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lorvolin.port135545.Entry;
import org.json.JSONObject;

/**
 * The class is final and uses no layout XML: buildHome() creates every view, so any change to the
 * screen's structure is made there.
 */
public final class MainActivity extends Activity {
    /**
     * ARGB colours shared by every view this class builds; BACKGROUND is also applied to the
     * status and navigation bars in onCreate.
     */
    private static final int ACCENT = 0xFFC2CF96;
    private static final int PANEL = 0xFF1B2520;
    private static final int BACKGROUND = 0xFF101613;
    private static final int TEXT = 0xFFE7E9DF;
    private static final int MUTED = 0xFFA6B0A4;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the pickers apart only by
     * these values, so each one must stay distinct, including PICK_UPDATE_FOLDER, which is
     * declared further down.
     */
    private static final int PICK_GAME = 501;
    private static final int PICK_DRIVER = 502;
    private static final int PICK_PKG = 503;
    private static final int PICK_DEST = 504;
    private static final int SAVE_LOGS = 505;
    private static final int IMPORT_SAVES = 506;
    private static final int EXPORT_SAVES = 507;
    private static final int PICK_UPDATE_PKG = 508;

    /**
     * All settings live in the "tlou" file; the activity-private preferences are read only once,
     * when game_path is migrated in onCreate.
     */
    private SharedPreferences prefs;
    /**
     * Status and progress are always recreated by buildHome, but gameInfo, driverInfo and
     * permission exist only on some tabs and are null on the others, so refresh() must null-check
     * each of them.
     */
    private TextView status;
    private TextView gameInfo;
    private TextView driverInfo;
    private TextView permission;
    private ProgressBar progress;
    /**
     * Every button made by add() is registered here so task() can disable them all while work
     * runs; buildHome clears the list before it rebuilds the screen.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * A single thread, so background jobs never overlap and run in the order they were submitted;
     * the busy flag also stops a second task from being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The package picked for a PKG install, kept until the destination folder comes back from the
     * second picker.
     */
    private Uri pendingPkg;
    /**
     * Set and cleared only on the UI thread by task(); while true, clicks, tab switches and new
     * tasks are ignored.
     */
    private boolean busy;
    /**
     * The action that withAccess postponed until the user returns from the permission screen;
     * onResume runs it at most once.
     */
    private Runnable afterPermission;
    private InstallTools tools;
    private static final int PICK_UPDATE_FOLDER = 509;

    /**
     * Which tab buildHome draws: "home", "patches", "settings", or anything else for the about
     * panel.
     */
    private String currentTab = "home";
    /**
     * Guards against showing the first-run dialog twice, since both onCreate's permission path and
     * onResume can ask for it.
     */
    private boolean firstRunDialogShown;
    /**
     * Makes the automatic launch fire at most once for this activity instance.
     */
    private boolean directLaunchConsumed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Entry.show(this);
        // Stored defaults are written only for keys the user has never set, so existing choices
        // survive every start.
        prefs = getSharedPreferences("tlou", MODE_PRIVATE);
        PortSettings.retireTestPreferences(this);
        SharedPreferences.Editor migrated = prefs.edit();
        // Valores padrao gravados apenas quando o usuario ainda nao escolheu.
        if (!prefs.contains("resolution"))
            migrated.putString("resolution", "720");
        // Each effect key in PortSettings.EFFECTS starts as true when it is missing; the same keys
        // are shown as switches on the patches tab.
        for (String effect : PortSettings.EFFECTS)
            if (!prefs.contains(effect))
                migrated.putBoolean(effect, true);
        migrated.apply();
        // Carries a path saved under "prepared_path" in the activity-private preferences over as
        // the game path, once. If none was saved, an empty string is stored, and that still counts
        // as "not selected" everywhere.
        if (!prefs.contains("game_path")) {
            SharedPreferences old = getPreferences(MODE_PRIVATE);
            prefs.edit().putString("game_path", old.getString("prepared_path", "")).apply();
        }
        // Restores a PKG pick that was waiting for its destination when the activity was
        // recreated; onSaveInstanceState writes this value.
        if (state != null && state.getString("pending_pkg") != null)
            pendingPkg = Uri.parse(state.getString("pending_pkg"));
        tools = new InstallTools(this);
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);
        // The views must exist before the onboarding or launch steps run, because those steps call
        // refresh() and alert().
        buildHome();
        // First start: the setup dialog waits for file access. If access is missing, withAccess
        // saves the dialog for onResume to show after the user comes back from settings.
        if (!prefs.getBoolean("onboarding_seen", false)) {
            // Primeiro uso: pede acesso aos arquivos antes do dialogo de configuracao.
            if (access()) showFirstRunSetup();
            else withAccess(this::showFirstRunSetup);
        } else {
            scheduleDirectLaunch();
        }
        // Seleciona o driver embutido em segundo plano e atualiza a tela depois.
        worker.execute(() -> {
            try { BuiltinDrivers.ensureDefault(this); }
            catch (Exception error) { Log.w("TLOU", "Bundled Turnip auto-select unavailable", error); }
            runOnUiThread(() -> { if (!isDestroyed()) refresh(); });
        });
    }

    /**
     * Dialogo do primeiro uso: instalar por PKG, escolher a pasta do jogo
     * ou pular. Qualquer escolha marca onboarding_seen.
     */
    private void showFirstRunSetup() {
        // isFinishing keeps a dialog from being attached to an activity that is going away.
        if (firstRunDialogShown || isFinishing()) return;
        firstRunDialogShown = true;
        // Any choice marks onboarding as seen. 0 starts a PKG install, 1 picks an extracted game
        // folder, and any other value (skip) falls through to the optional automatic launch.
        GameSetupDialog.show(this, choice -> {
            prefs.edit().putBoolean("onboarding_seen", true).apply();
            if (choice == 0) pickFile(PICK_PKG);
            else if (choice == 1) pickFolder(PICK_GAME);
            else scheduleDirectLaunch();
        });
    }

    /** Abre o jogo automaticamente quando o usuario ativou a opcao e
     *  existe um game_path. Dispara no maximo uma vez por Activity. */
    private void scheduleDirectLaunch() {
        // All three conditions must hold: not yet consumed, "launch_direct" switched on, and a
        // non-empty game_path. Only then is the flag set, so a later call can still launch once
        // the path exists.
        if (directLaunchConsumed) return;
        if (!prefs.getBoolean("launch_direct", false)) return;
        String gamePath = prefs.getString("game_path", "");
        if (gamePath.isEmpty()) return;
        directLaunchConsumed = true;
        // Adiado para depois do onCreate terminar.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(
                () -> withAccess(() -> prepareSelected(true)));
    }

    /**
     * Tabs are changed by rebuilding the whole screen, and this is refused while a task runs, so
     * the buttons that task() disabled are not replaced by fresh enabled ones.
     */
    private void selectTab(String t) { if (busy) return; currentTab = t; buildHome(); }
    private void addTab(LinearLayout row, String label, String id) {
        // The active tab gets bold, lighter text on a brighter tile; every tile has weight 1, so
        // four tabs share the row equally.
        TextView item = text(label, 12, currentTab.equals(id) ? 0xFFE9EFD9 : MUTED);
        item.setGravity(Gravity.CENTER);
        item.setTypeface(null, currentTab.equals(id) ? Typeface.BOLD : Typeface.NORMAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(currentTab.equals(id) ? 0xFF3E4E36 : PANEL);
        bg.setCornerRadius(dp(8));
        item.setBackground(bg);
        item.setOnClickListener(v -> selectTab(id));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(45), 1);
        lp.setMargins(dp(2), 0, dp(2), 0); row.addView(item, lp);
    }
    /**
     * Builds a dropdown bound to a string preference. labels are translated for display, values
     * are what gets stored, and both arrays must have the same length and order.
     */
    private void choice(LinearLayout parent, String key, String title, String[] labels, String[] values, String def) {
        parent.addView(text(title, 13, ACCENT));
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        String[] shown = new String[labels.length];
        for (int i = 0; i < labels.length; i++) shown[i] = TlouLanguage.t(this, labels[i]);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, shown));
        String saved = prefs.getString(key, def); int selected = 0;
        // The saved value is matched by exact string; if nothing matches, index 0 is shown but
        // nothing is written. For example, a stored "1080" with values
        // {"original","720","540","360"} shows "Original" and keeps "1080" until the user picks
        // something.
        for (int i = 0; i < values.length; i++) if (values[i].equals(saved)) selected = i;
        // The tag holds the last applied index. Android fires onItemSelected for the initial
        // setSelection, and the tag check below turns that call into a no-op instead of a needless
        // write and refresh.
        spinner.setSelection(selected); spinner.setTag(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((Integer) spinner.getTag() == position) return;
                spinner.setTag(position);
                prefs.edit().putString(key, values[position]).apply(); refresh(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        parent.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
    }

    /**
     * Language options come from TlouLanguage; the selected position is turned back into a
     * language code when it is stored.
     */
    private void languageChoice(LinearLayout parent) {
        parent.addView(text("Idioma do aplicativo", 13, ACCENT));
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        spinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, TlouLanguage.options(this)));
        int selected = TlouLanguage.selectedOption(this);
        spinner.setSelection(selected);
        spinner.setTag(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                if ((Integer) spinner.getTag() == position) return;
                spinner.setTag(position);
                prefs.edit().putString("ui_language",
                        TlouLanguage.selectedCode(position)).apply();
                // The whole screen is rebuilt because text() translates each label only when the
                // view is created; refresh() alone would leave the old language on screen.
                buildHome();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        parent.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    }

    /**
     * Alterna o modo de exibicao do jogo: ajustar a tela mantendo a
     * proporcao original (padrao) ou preencher a tela inteira, sem barras.
     */
    private void screenChoice(LinearLayout parent) {
        parent.addView(text("Tela", 13, ACCENT));
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        String[] shown = new String[]{
            TlouLanguage.t(this, "Ajustar à tela (proporção original)"),
            TlouLanguage.t(this, "Preencher tela (sem barras)")};
        spinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, shown));
        boolean fullCover = prefs.getBoolean("fullscreen", false);
        int selected = fullCover ? 1 : 0;
        spinner.setSelection(selected);
        spinner.setTag(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if ((Integer) spinner.getTag() == pos) return;
                spinner.setTag(pos);
                prefs.edit().putBoolean("fullscreen", pos == 1).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        parent.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
    }

    /**
     * The switch writes its key on every change, with no confirmation and no refresh. Two switches
     * bound to the same key, such as "launch_direct", each show the value from when the screen was
     * built.
     */
    private void toggleSetting(LinearLayout parent, String key, String label, boolean def) {
        Switch toggle = new Switch(this);
        toggle.setText(TlouLanguage.t(this, label));
        toggle.setTextSize(14); toggle.setTextColor(TEXT); toggle.setPadding(0, dp(8), 0, dp(8));
        toggle.setChecked(prefs.getBoolean(key, def));
        toggle.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
        parent.addView(toggle);
    }

    /**
     * An update always applies on top of the selected game's base folder; with no game_path the
     * update flow stops here with a message to the user.
     */
    private File baseForUpdate() throws Exception {
        String path = prefs.getString("game_path", "");
        if (path.isEmpty()) throw new IOException("Selecione a pasta do jogo base antes de instalar a atualização.");
        return GameInstallState.base(new File(path));
    }

    /**
     * Finds the folder that holds sce_sys/param.sfo, trying in order: the chosen folder itself,
     * its app0 subfolder, and then, only when the chosen folder has exactly one subdirectory, that
     * subdirectory or its app0. A pick with two or more subfolders and no match at the top fails.
     */
    private File updateFolder(File selected) throws Exception {
        selected = selected.getCanonicalFile();
        if (new File(selected, "sce_sys/param.sfo").isFile()) return selected;
        File appData = new File(selected, "app0");
        if (new File(appData, "sce_sys/param.sfo").isFile()) return appData.getCanonicalFile();
        File[] children = selected.listFiles(File::isDirectory);
        if (children != null && children.length == 1) {
            File folder = children[0];
            if (new File(folder, "sce_sys/param.sfo").isFile()) return folder.getCanonicalFile();
            File folderData = new File(folder, "app0");
            if (new File(folderData, "sce_sys/param.sfo").isFile()) return folderData.getCanonicalFile();
        }
        throw new IOException("Selecione a pasta extraída da atualização que contém sce_sys/param.sfo.");
    }

    /**
     * Applies an already-extracted update: both folders are resolved, then the prepared copy is
     * rebuilt from base plus update, and the three preference keys are written only after prepare
     * succeeds.
     */
    private void applyGameUpdate(File selected) {
        task("Aplicando atualização do jogo…", () -> {
            File base = baseForUpdate();
            File update = updateFolder(selected);
            // Picking the base game folder as its own update is refused before anything is
            // prepared.
            if (base.equals(update)) throw new IOException("A pasta de atualização deve ser diferente da pasta do jogo base.");
            File prepared = tools.prepare(base, update, this::update);
            prefs.edit().putString("update_game", base.getAbsolutePath())
                    .putString("update_path", update.getAbsolutePath())
                    .putString("prepared_path", prepared.getAbsolutePath()).apply();
            update("Atualização aplicada. Toque em JOGAR.");
        });
    }

    /**
     * Extracted updates go next to the base game when that parent folder is writable; otherwise
     * into the app's external "game-updates" folder, which is created if it is missing.
     */
    private File automaticUpdateDestination(File base) throws IOException {
        File parent = base.getCanonicalFile().getParentFile();
        if (parent != null && parent.isDirectory() && parent.canWrite()) return parent;
        File fallback = getExternalFilesDir("game-updates");
        if (fallback != null && (fallback.isDirectory() || fallback.mkdirs()) && fallback.canWrite())
            return fallback.getCanonicalFile();
        throw new IOException("Sem uma pasta gravável para extrair o PKG de atualização.");
    }

    /**
     * Extracts an update PKG into a new folder and then prepares the game from base plus that
     * update. A failure at any step deletes the new folder, so no half-extracted update is left
     * behind.
     */
    private void installGameUpdatePkg(File packageFile) {
        task("Extraindo e aplicando atualização…", () -> {
            File parent = automaticUpdateDestination(baseForUpdate());
            File base = baseForUpdate();
            File canonicalParent = parent.getCanonicalFile();
            File protectedRoot = new File(getFilesDir(), "tlou-prepared").getCanonicalFile();
            // The destination may not lie inside the base game or the app's "tlou-prepared"
            // folder. Both sides are canonical paths, so links or ".." segments cannot slip past
            // the prefix check.
            if (canonicalParent.toPath().startsWith(base.toPath())
                    || canonicalParent.toPath().startsWith(protectedRoot.toPath()))
                throw new IOException("Escolha um destino fora das pastas do jogo e da preparação.");
            // A random UUID suffix gives each attempt its own folder; mkdir() fails if the parent
            // is missing or the name already exists, so existing data is never reused.
            File destination = new File(canonicalParent, "TLOU-Update-" + UUID.randomUUID()).getCanonicalFile();
            if (!destination.mkdir()) throw new IOException("Não foi possível criar a pasta do update.");
            // complete turns true only after extraction, prepare and the preference write all
            // succeed; the finally block relies on it to tell success from failure.
            boolean complete = false;
            try {
                File update = tools.extractUpdate(packageFile, destination, this::update);
                File prepared = tools.prepare(base, update, this::update);
                prefs.edit().putString("update_game", base.getAbsolutePath())
                        .putString("update_path", update.getAbsolutePath())
                        .putString("prepared_path", prepared.getAbsolutePath()).apply();
                complete = true;
                update("PKG de atualização aplicado. Toque em JOGAR.");
            } finally { if (!complete) InstallTools.delete(destination); }
        });
    }

    /**
     * Works out which update, if any, belongs to this base game; the decision is made in
     * GameInstallState from the selected path, the prepared folder and the stored preferences.
     */
    private File updateForGame(File base) throws Exception {
        return GameInstallState.update(base, selected(), new File(getFilesDir(), "tlou-prepared"),
                prefs);
    }

    /**
     * The zip is not written here. The user chooses where it goes, and onActivityResult writes it
     * under SAVE_LOGS.
     */
    private void exportLogs() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, "TLOU-Android-Logs.zip");
        startActivityForResult(intent, SAVE_LOGS);
    }

    /**
     * The save folder used by both the export and the import of saves.
     */
    private File saveUser() { return new File(getFilesDir(), "tlou/user"); }

    private void exportSaves() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Suggests a file name stamped with the current time (pattern yyyyMMdd-HHmmss).
        // Locale.ROOT keeps the digits and the format the same on every device locale.
        intent.putExtra(Intent.EXTRA_TITLE, "TLOU-Saves-"
                + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new java.util.Date()) + ".zip");
        startActivityForResult(intent, EXPORT_SAVES);
    }

    private void openReference(String url) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }

    /**
     * Converts dp to pixels by rounding value times display density; for example, 16 dp at density
     * 2.75 is 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(TlouLanguage.t(this, value));
        view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(5), 0, dp(7)); return view;
    }

    private GradientDrawable background(int color) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(12)); return drawable;
    }

    /**
     * Adds a padded rounded panel to parent, headed by a spaced-out title, and returns it so
     * callers can fill it.
     */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout card = column(); card.setPadding(dp(16), dp(12), dp(16), dp(12)); card.setBackground(background(PANEL));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(14);
        parent.addView(card, params);
        TextView label = text(title, 11, ACCENT); label.setLetterSpacing(0.12f); card.addView(label);
        return card;
    }

    /**
     * Each click is checked against busy at click time, and the button joins the buttons list, so
     * task() can disable it and re-enable it.
     */
    private void add(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(this); button.setText(TlouLanguage.t(this, label));
        button.setTextSize(14); button.setAllCaps(false); button.setMinHeight(dp(48));
        button.setTextColor(primary ? BACKGROUND : TEXT);
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                primary ? ACCENT : 0xFF303C33));
        button.setOnClickListener(view -> { if (!busy) action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.topMargin = dp(8);
        parent.addView(button, params);
        buttons.add(button);
    }

    /**
     * Work finishing in the background can report after the activity has closed; showing a dialog
     * then would fail, so the call is simply dropped.
     */
    private void alert(String title, String message) {
        // So mostra o dialogo enquanto a Activity ainda esta viva.
        if (isFinishing() || isDestroyed()) return;
        TlouDialogs.show(this, new AlertDialog.Builder(this)
                .setTitle(TlouLanguage.t(this, title))
                .setMessage(TlouLanguage.t(this, message))
                .setPositiveButton("OK", null));
    }

    /**
     * Rebuilds the whole screen from scratch on each tab change or language change. The view
     * references are cleared first so that refresh() only touches views that exist on the new tab.
     */
    private void buildHome() {
        gameInfo = null;
        driverInfo = null;
        permission = null;
        buttons.clear();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BACKGROUND);
        LinearLayout root = column();
        root.setPadding(dp(18), dp(18), dp(18), dp(22));
        scroll.addView(root);
        // Cabecalho compacto: marca do app e versao instalada.
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = text("DAEDALUS  /  ANDROID", 12, ACCENT);
        brand.setLetterSpacing(0.14f);
        header.addView(brand, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView version = text("v" + TlouDialogs.version(this), 13, ACCENT);
        version.setGravity(Gravity.RIGHT);
        header.addView(version, new LinearLayout.LayoutParams(
                dp(60), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(header);
        // The home tab shows the artwork with a version badge; the other tabs show a text title in
        // its place.
        if (currentTab.equals("home")) {
            // Arte do jogo na aba Inicio.
            FrameLayout hero = new FrameLayout(this);
            hero.setBackground(background(PANEL));
            hero.setClipToOutline(true);
            ImageView art = new ImageView(this);
            art.setImageResource(R.drawable.tlou_hero);
            art.setContentDescription("The Last of Us Remastered");
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            hero.addView(art, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Versao sobreposta no canto superior direito da arte.
            TextView versionMark = text("v" + TlouDialogs.version(this), 11, TEXT);
            versionMark.setTypeface(Typeface.create(
                    "sans-serif-condensed", Typeface.BOLD));
            versionMark.setBackgroundColor(BACKGROUND);
            versionMark.setPadding(dp(9), dp(2), dp(9), dp(4));
            FrameLayout.LayoutParams tag = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.RIGHT);
            tag.setMargins(0, dp(4), dp(5), 0);
            hero.addView(versionMark, tag);
            LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(210));
            heroParams.topMargin = dp(8);
            heroParams.bottomMargin = dp(13);
            root.addView(hero, heroParams);
        } else {
            TextView title = text("THE LAST OF US", 34, TEXT);
            title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            root.addView(title);
            TextView sub = text("R E M A S T E R E D", 12, ACCENT);
            sub.setPadding(0, 0, 0, dp(14));
            root.addView(sub);
        }
        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL);
        addTab(tabs, "Início", "home"); addTab(tabs, "Patches", "patches");
        addTab(tabs, "Ajustes", "settings"); addTab(tabs, "Sobre", "about");
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45));
        tabParams.bottomMargin = dp(18); root.addView(tabs, tabParams);
        // Only the block for the current tab builds its cards, so the fields refresh() uses are
        // set only on the tabs that show them: gameInfo on home, driverInfo on settings.
        if (currentTab.equals("home")) {
            LinearLayout game = card(root, "SEU JOGO");
            gameInfo = text("", 13, TEXT); gameInfo.setMaxLines(3); game.addView(gameInfo);
            // Play needs file access, then prepareSelected(true) checks and prepares the game
            // before starting the game activity.
            add(game, "JOGAR", true, () -> withAccess(() -> prepareSelected(true)));
            game.addView(text("PKG ou pasta extraída. Preparação automática no celular.", 12, MUTED));
            add(game, "Escolher pasta do jogo", false, () -> withAccess(() -> pickFolder(PICK_GAME)));
            add(game, "Instalar por PKG", false, () -> withAccess(() -> pickFile(PICK_PKG)));
            TextView manual = text("Informar caminho da pasta", 12, ACCENT); manual.setOnClickListener(view -> { if (!busy) manualPath(); });
            game.addView(manual); toggleSetting(game, "launch_direct",
                    "Entrar direto no jogo", false);
            LinearLayout update = card(root, "ATUALIZAÇÃO DO JOGO");
            update.addView(text("Aplique um PKG de update ou selecione uma pasta extraída. O jogo base e os saves não serão sobrescritos.", 12, MUTED));
            add(update, "Atualizar por PKG", false,
                    () -> withAccess(() -> pickFile(PICK_UPDATE_PKG)));
            add(update, "Atualizar por pasta", false,
                    () -> withAccess(() -> pickFolder(PICK_UPDATE_FOLDER)));
            // The exit button is added to the game card, which sits above the update card, so it
            // appears inside the game card and not at the end of the tab.
            add(game, "Sair do aplicativo", false, this::finishAffinity);
        } else if (currentTab.equals("patches")) {
            LinearLayout patches = card(root, "PATCHES");
            patches.addView(text("Patches validados para o eboot reconhecido. Reinicie para aplicar.", 12, MUTED));
            choice(patches, "resolution", "Resolução interna",
                new String[]{"Original (1080p)", "1280 × 720", "960 × 540", "640 × 360"}, new String[]{"original", "720", "540", "360"}, "original");
            toggleSetting(patches, "ssao", "Desativar SSAO", true);
            toggleSetting(patches, "motion_blur", "Desativar desfoque de movimento", true);
            toggleSetting(patches, "depth_of_field", "Desativar profundidade de campo", true);
            toggleSetting(patches, "bloom", "Desativar bloom", true);
            toggleSetting(patches, "sunlight_shadows", "Desativar sombras solares", true);
            toggleSetting(patches, "subsurface", "Desativar subsurface", true);
            // Sets the resolution to "original" and every effect key to false, then rebuilds the
            // tab so the switches show the new values.
            add(patches, "Restaurar patches e resolução", false, () -> { SharedPreferences.Editor editor = prefs.edit().putString("resolution", "original"); for (String effect : PortSettings.EFFECTS) editor.putBoolean(effect, false); editor.apply(); buildHome(); });
        } else if (currentTab.equals("settings")) {
            LinearLayout screen = card(root, "VÍDEO E TELA");
            screenChoice(screen);
            choice(screen, "fps_limit", "Limite de FPS",
                    new String[]{"30 FPS", "60 FPS"}, new String[]{"30", "60"}, "60");
            toggleSetting(screen, "vsync", "VSync", true);
            screen.addView(text("Modo Unificado padrão: jogo, interface e mira na mesma resolução. Vídeos mantêm a decodificação original.", 12, MUTED));
            screen.addView(text("Sincronização da geometria: Completo (único modo). Correção de deformações mantida sem opções que não melhoraram o FPS.", 12, MUTED));
            LinearLayout driver = card(root, "DRIVER VULKAN");
            driverInfo = text("", 12, MUTED); driver.addView(driverInfo);
            add(driver, "Selecionar driver Vulkan", false, this::selectDriver);
            // Driver import and save import ask for no file access: the document picker grants
            // reading the chosen file.
            add(driver, "Importar driver ZIP ou SO", false, () -> pickFile(PICK_DRIVER));
            toggleSetting(driver, "gpu_turbo",
                    "Adreno Turbo (sem root)", false);
            driver.addView(text("Política KGSL de máximo desempenho; a proteção térmica continua ativa. Pode não funcionar em todos os dispositivos.", 12, MUTED));
            LinearLayout language = card(root, "IDIOMA E INTERFACE");
            languageChoice(language);
            language.addView(text("O idioma do jogo é escolhido no próprio The Last of Us.", 12, MUTED));
            LinearLayout controls = card(root, "CONTROLES E HUD");
            toggleSetting(controls, "hud_visible", "Mostrar FPS", true);
            choice(controls, "hud_mode", "Estilo do HUD",
                    new String[]{"Completa (FPS / GPU / CPU)", "FPS + tempo de frame",
                            "Apenas FPS"},
                    new String[]{"full", "compact", "minimal"}, "full");
            choice(controls, "hud_corner", "Posição do HUD",
                    new String[]{"Superior esquerdo", "Superior direito", "Inferior esquerdo",
                            "Inferior direito", "Superior central", "Centro da tela",
                            "Inferior central", "Central esquerdo", "Central direito",
                            "Personalizada (arrastar)"},
                    new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "-1"}, "0");
            toggleSetting(controls, "touch_visible", "Controles na tela", true);
            choice(controls, "control_color", "Cor dos controles",
                    new String[]{"Verde oliva", "Âmbar", "Branco", "Vermelho", "Azul"},
                    new String[]{"olive", "amber", "white", "red", "blue"}, "olive");
            controls.addView(text("Editar posição dos botões: deslize da borda esquerda para abrir o menu.", 12, MUTED));
            // The same "launch_direct" key as the switch on the home tab, placed here in the
            // language card.
            toggleSetting(language, "launch_direct", "Entrar direto no jogo", false);
            LinearLayout saves = card(root, "SAVES");
            add(saves, "Exportar saves ZIP", false, this::exportSaves);
            add(saves, "Importar saves ZIP", false, () -> pickFile(IMPORT_SAVES));
        } else {
            // The about panel gets callbacks to show the run history and to export the logs.
            root.addView(AboutPanel.create(this, this::showLog, this::exportLogs));
        }
        // The progress bar, status line and permission link are added on every tab, so task() and
        // update() always have a progress and status view to use.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress);
        status = text("", 12, MUTED); status.setVisibility(View.GONE); root.addView(status);
        permission = text("Permitir acesso aos arquivos", 12, ACCENT); permission.setPadding(0, dp(10), 0, dp(10));
        // Tapping the link opens the permission screen if needed and refreshes after access is
        // granted, which hides the link.
        permission.setOnClickListener(view -> withAccess(this::refresh)); root.addView(permission);
        setContentView(scroll);
        refresh();
    }

    /**
     * Can be called from any thread: the text is posted to the UI thread, translated there, and
     * dropped if the activity is gone.
     */
    private void update(String value) { runOnUiThread(() -> { if (isDestroyed()) return; if (status != null) { status.setText(TlouLanguage.t(this, value)); status.setVisibility(View.VISIBLE); } }); }

    /**
     * Checks all-files access only, which is what the path-based install and prepare steps use.
     */
    private boolean access() { return Environment.isExternalStorageManager(); }

    /**
     * Runs the action at once if access is granted. Otherwise it keeps only the latest action,
     * replacing any older one, and opens the per-app permission screen, with the general list as a
     * fallback when that screen cannot be opened.
     */
    private void withAccess(Runnable runnable) {
        if (access()) { runnable.run(); return; }
        afterPermission = runnable;
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception error) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * Any file type is accepted; the picked URI is checked later, by local() or by the import
     * code.
     */
    private void pickFile(int request) { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("*/*"); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); startActivityForResult(intent, request); }

    private void pickFolder(int request) { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); startActivityForResult(intent, request); }

    /**
     * Nothing to update while the current tab has none of the three info views.
     */
    private void refresh() {
        if (gameInfo == null && driverInfo == null && permission == null) return;
        String path = prefs.getString("game_path", "");
        if (gameInfo != null) gameInfo.setText(path.isEmpty() ? TlouLanguage.t(this, "Nenhum jogo selecionado") : path);
        // The driver line joins the settings summary with the stored driver name, and shows the
        // translated system label when no name was saved.
        if (driverInfo != null) driverInfo.setText(PortSettings.summary(this) + "\n" + prefs.getString("driver_name", TlouLanguage.t(this, "Driver do sistema")));
        if (permission != null) permission.setVisibility(access() ? View.GONE : View.VISIBLE);
    }

    /**
     * Like Runnable, but may throw a checked exception, which task() catches and shows to the
     * user.
     */
    private interface Work { void run() throws Exception; }
    /**
     * Only one task at a time: a call made while busy is silently dropped. The buttons, the
     * spinner and keep-screen-on are set up on the calling (UI) thread before the work is queued.
     */
    private void task(String start, Work work) {
        if (busy) return; busy = true; for (Button button : buttons) button.setEnabled(false);
        progress.setVisibility(View.VISIBLE); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); update(start);
        worker.execute(() -> {
            // Any exception is logged, a short failure status is shown, and the message, or the
            // exception text when it has none, appears in an alert.
            try { work.run(); } catch (Exception error) { RunLog.failure(this, "Operação do launcher", error); update("A operação não foi concluída."); runOnUiThread(() -> alert("Não foi possível concluir", error.getMessage() == null ? error.toString() : error.getMessage())); }
            finally { runOnUiThread(() -> { busy = false; if (isDestroyed()) return; for (Button button : buttons) button.setEnabled(true); progress.setVisibility(View.GONE); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); refresh(); }); }
        });
    }

    /**
     * An empty game_path gives new File(""), so callers check the preference before trusting this
     * path.
     */
    private File selected() { return new File(prefs.getString("game_path", "")); }

    /**
     * Accepts a folder that is already prepared or that holds eboot.bin. It saves the folder and
     * prepares it at once without starting the game.
     */
    private void chooseGame(File folder) {
        if (!InstallTools.prepared(folder) && !new File(folder, "eboot.bin").isFile()) { alert("Pasta do jogo", "Escolha a pasta que contém eboot.bin e sce_sys, ou uma pasta já preparada."); return; }
        prefs.edit().putString("game_path", folder.getAbsolutePath()).apply(); refresh(); prepareSelected(false);
    }

    /**
     * Each play starts a fresh run log with the game path and driver name. This happens before the
     * empty-path check, so a play with no game still opens a log.
     */
    private void prepareSelected(boolean andStart) {
        if (busy) return;
        // Ao jogar, inicia um novo registro de execucao com o jogo e o driver.
        if (andStart) {
            RunLog.begin(this);
            RunLog.write(this, "Jogo selecionado: " + prefs.getString("game_path", "")
                    + " • driver=" + prefs.getString("driver_name", "Sistema"));
        }
        if (prefs.getString("game_path", "").isEmpty()) {
            alert("Selecione o jogo", "Instale um PKG ou escolha a pasta do jogo.");
            return;
        }
        // On the worker thread: make sure a default driver is set, work out the base game and its
        // update, then prepare them. The preferences are written only after prepare succeeds.
        task("Verificando e preparando jogo…", () -> {
            // Garante o driver padrao caso a selecao inicial ainda nao tenha ocorrido.
            try { BuiltinDrivers.ensureDefault(this); }
            catch (Exception error) { Log.w("TLOU", "Default Turnip unavailable", error); }
            File base = GameInstallState.base(selected());
            File update = updateForGame(base);
            File prepared = tools.prepare(base, update, this::update);
            // game_path is replaced with the base folder, so choosing an update or prepared folder
            // becomes the base game on the next start.
            SharedPreferences.Editor edit = prefs.edit()
                    .putString("game_path", base.getAbsolutePath())
                    .putString("prepared_path", prepared.getAbsolutePath());
            if (update != null) edit.putString("update_game", base.getAbsolutePath())
                    .putString("update_path", update.getAbsolutePath());
            edit.apply();
            update("Pronto para jogar.");
            // The game starts on the UI thread only when the preparation above did not throw;
            // start failures are logged and shown, not rethrown.
            if (andStart) runOnUiThread(() -> {
                if (isDestroyed()) return;
                try {
                    RunLog.write(this, "Preparação verificada. Abrindo GameActivity: " + prepared);
                    startActivity(new Intent(this, GameActivity.class)
                            .putExtra("prepared_path", prepared.getAbsolutePath()));
                } catch (Throwable startup) {
                    RunLog.failure(this, "Falha ao abrir GameActivity", startup);
                    alert("Inicialização", startup.toString());
                }
            });
        });
    }

    /**
     * Lets the user type a folder path instead of using the picker. The text is trimmed, and the
     * path is checked by chooseGame after access is granted.
     */
    private void manualPath() {
        EditText input = new EditText(this); input.setSingleLine(true); input.setText(prefs.getString("game_path", ""));
        input.setHint("/storage/emulated/0/Jogos/CUSA00552");
        TlouDialogs.show(this, new AlertDialog.Builder(this).setTitle(TlouLanguage.t(this, "Pasta do jogo"))
                .setView(input).setNegativeButton(TlouLanguage.t(this, "Cancelar"), null)
                .setPositiveButton(TlouLanguage.t(this, "Selecionar"), (dialog, option) -> withAccess(() -> chooseGame(new File(input.getText().toString().trim())))));
    }

    /**
     * A fresh install becomes the new base game, so the stored update keys are removed; otherwise
     * an old update could be joined with the new base.
     */
    private void installPkg(File pkg, File destination) {
        task("Instalando PKG…", () -> {
            File game = tools.extract(pkg, destination, this::update);
            prefs.edit().putString("game_path", game.getAbsolutePath()).remove("update_path").remove("update_game").apply();
            // Preparation here uses the game alone; any update is applied later through the update
            // card.
            File prepared = tools.prepare(game, this::update);
            prefs.edit().putString("prepared_path", prepared.getAbsolutePath()).apply();
            update("Jogo instalado e preparado. Toque em JOGAR.");
        });
    }

    /**
     * Reads the picked file's display name so a raw driver gets a readable label, and falls back
     * to a fixed label when the query fails or returns no row.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) { }
        return "Driver importado";
    }

    /**
     * The name is read on the UI thread before the task starts; the stream is read and installed
     * on the worker thread.
     */
    private void importDriver(Uri uri) {
        String fallbackName = displayName(uri);
        task("Importando driver…", () -> {
            File directory = new File(getFilesDir(), "drivers");
            try (BufferedInputStream in = new BufferedInputStream(Objects.requireNonNull(getContentResolver().openInputStream(uri)))) {
                // Peeks at the first two bytes, then reset() rewinds them, so the installer or the
                // copy loop still reads the file from its start. "PK" marks a zip archive;
                // anything else is treated as a bare library.
                in.mark(4);
                int first = in.read(), second = in.read(); in.reset();
                if (first == 'P' && second == 'K') {
                    // The zip path checks the package against this device's API level and reads
                    // its meta.json for name, library name and minimum API; a missing field throws
                    // from JSONObject.
                    DriverArchive.Installed installed = DriverArchive.install(directory, in, Build.VERSION.SDK_INT,
                            file -> { JSONObject meta = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                                return new DriverArchive.Metadata(meta.getString("name"), meta.getString("libraryName"), meta.getInt("minApi")); });
                    prefs.edit().putString("driver_path", installed.library.getAbsolutePath()).putString("driver_name", installed.name).apply();
                } else {
                    File rawDirectory = new File(directory, "raw");
                    if (!rawDirectory.isDirectory() && !rawDirectory.mkdirs()) throw new IOException("Falha ao criar pasta de drivers");
                    // A random name inside drivers/raw keeps imports apart, so a second import
                    // never overwrites an earlier one.
                    File library = File.createTempFile("driver-", ".so", rawDirectory);
                    try {
                        try (OutputStream outputStream = new java.io.FileOutputStream(library)) {
                            byte[] buffer = new byte[65536]; long total = 0;
                            // Copies in 64 KiB chunks and stops once the total passes 256 MiB (256
                            // shifted left by 20 bytes), before the chunk that crosses the limit
                            // is written.
                            for (int count; (count = in.read(buffer)) != -1;) { total += count; if (total > (256L << 20)) throw new IOException("Driver grande demais"); outputStream.write(buffer, 0, count); }
                        }
                        // Valida a biblioteca antes de seleciona-la; em caso de falha o arquivo e apagado.
                        DriverArchive.validateLibrary(library);
                        // The display name goes into a sidecar file next to the library, ending in
                        // ".name"; selectDriver reads it back as the label.
                        Files.write(new File(library.getPath() + ".name").toPath(), fallbackName.getBytes(StandardCharsets.UTF_8));
                        prefs.edit().putString("driver_path", library.getAbsolutePath()).putString("driver_name", fallbackName).apply();
                    } catch (Exception invalid) { Files.deleteIfExists(library.toPath()); throw invalid; }
                }
            } catch (DriverArchive.Rejected rejected) {
                // Rejections are turned into one of two user messages: the driver needs a newer
                // Android, or the package is not a valid driver.
                throw new IOException(rejected.reason == DriverArchive.Reason.NEWER_ANDROID
                        ? "Este driver exige uma versão mais recente do Android"
                        : "Pacote inválido. Use um driver Vulkan Android ARM64 com meta.json e biblioteca .so.", rejected);
            }
            update("Driver importado e selecionado.");
        });
    }

    /**
     * The list always starts with the system driver, stored as an empty path, then adds raw
     * libraries and installed packages from the drivers folder.
     */
    private void selectDriver() {
        List<String> labels = new ArrayList<>(); List<String> paths = new ArrayList<>();
        labels.add(TlouLanguage.t(this, "Driver do sistema")); paths.add("");
        File directory = new File(getFilesDir(), "drivers"); File[] files = directory.listFiles();
        // An entry that fails to read is skipped quietly, so one broken driver does not hide the
        // others.
        if (files != null) for (File entry : files) try {
            if (entry.getName().equals("raw")) { File[] libraries = entry.listFiles((folder, name) -> name.endsWith(".so"));
                if (libraries != null) for (File library : libraries) { File marker = new File(library.getPath() + ".name");
                    labels.add(marker.isFile() ? new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8) : library.getName());
                    paths.add(library.getAbsolutePath()); }
            } else if (!entry.getName().startsWith(".")) {
                DriverArchive.Installed installed = DriverArchive.read(directory, entry.getName(), Build.VERSION.SDK_INT);
                labels.add(installed.name); paths.add(installed.library.getAbsolutePath()); } } catch (Exception ignored) { }
        // indexOf gives -1 when the saved path is no longer on the list, and max turns that into
        // 0, so the system driver is shown as selected.
        int selected = Math.max(0, paths.indexOf(prefs.getString("driver_path", "")));
        TlouDialogs.show(this, new AlertDialog.Builder(this).setTitle("Driver Vulkan")
                .setSingleChoiceItems(labels.toArray(new String[0]), selected, (dialog, option) -> {
                    prefs.edit().putString("driver_path", paths.get(option)).putString("driver_name", labels.get(option)).apply(); refresh(); dialog.dismiss(); })
                .setNegativeButton(TlouLanguage.t(this, "Cancelar"), null));
    }

    /**
     * Turns a picked document or folder URI into a real file path, because the install and prepare
     * steps work on files, not on streams.
     */
    private File local(Uri uri, boolean tree) throws Exception {
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // Converte o documentId "<volume>:<caminho>" em um caminho local e
            // recusa caminhos que saiam do volume.
            String id = tree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
            // For example, "primary:Games/X" splits at the first colon into the volume "primary"
            // and the path "Games/X". A missing colon, or an empty volume name, is refused.
            int colon = id.indexOf(':');
            if (colon < 1) throw new IOException("Volume inválido");
            String disk = id.substring(0, colon);
            // The volume name is limited to letters, digits, underscores and dashes, so it cannot
            // carry separators or ".." into the "/storage" path.
            if (!disk.matches("[A-Za-z0-9_-]+")) throw new IOException("Volume inválido");
            File volume = disk.equalsIgnoreCase("primary")
                    ? Environment.getExternalStorageDirectory() : new File("/storage", disk);
            // The path is made canonical before the prefix test, so a "../" segment that leaves
            // the volume is caught.
            File file = new File(volume, id.substring(colon + 1)).getCanonicalFile();
            if (!file.toPath().startsWith(volume.getCanonicalFile().toPath()))
                throw new IOException("Pasta inválida");
            return file;
        }
        // Other providers are tried only for single files: first a "raw:" document ID, then the
        // "_data" column. Each lookup may fail, and a failure just leaves path null.
        String path = null;
        if (!tree) {
            try {
                String id = DocumentsContract.getDocumentId(uri);
                if (id.startsWith("raw:")) path = id.substring(4);
            } catch (Exception ignored) { }
            if (path == null) { try (Cursor cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) path = cursor.getString(0); } catch (Exception ignored) { } }
        }
        // Only a file whose canonical path is under /storage is accepted; everything else,
        // including every folder from another provider, gets the message below.
        if (path != null) { File file = new File(path).getCanonicalFile(); if (file.toPath().startsWith(new File("/storage").toPath())) return file; }
        throw new IOException("Escolha um arquivo ou pasta local pelo armazenamento interno/USB. Para pastas, você também pode informar o caminho.");
    }

    /**
     * Dialogo com o historico de execucoes do jogo, com opcao de exportar
     * os logs.
     */
    private void showLog() {
        // The summary is read on the UI thread, and the dialog offers the same log export as the
        // about panel.
        TlouDialogs.showLogs(this, RunLog.summary(this), this::exportLogs);
    }

    /**
     * Runs on return from the permission screen, among other times, so the permission link and
     * info text are refreshed first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // The saved action is cleared before the check, so it runs at most once; if access is
        // still missing, it is dropped and the user must tap again.
        if (afterPermission != null) {
            Runnable next = afterPermission;
            afterPermission = null;
            if (access()) next.run();
        } else if (access() && !prefs.getBoolean("onboarding_seen", false)
                && !firstRunDialogShown) {
            showFirstRunSetup();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only pendingPkg needs saving: the system may recreate the activity while the destination
        // picker is open, and without this the second pick would find nothing to install.
        if (pendingPkg != null) state.putString("pending_pkg", pendingPkg.toString());
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelling the destination picker also forgets the pending package, so a later
        // destination pick cannot install an old selection.
        if (result != RESULT_OK || data == null || data.getData() == null) { if (request == PICK_DEST) pendingPkg = null; return; }
        Uri uri = data.getData();
        // Keeps the URI grant across restarts where the provider allows it, limited to the
        // read/write flags it granted; a failure is ignored because the flows below work with the
        // temporary grant.
        try { getContentResolver().takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)); } catch (Exception ignored) { }
        try {
            if (request == SAVE_LOGS) task("Exportando logs…", () -> { OutputStream out = getContentResolver().openOutputStream(uri, "w"); if (out == null) throw new IOException("Não foi possível abrir o destino"); RunLog.export(this, out); update("Logs ZIP salvos."); });
            else if (request == EXPORT_SAVES) task("Exportando saves…", () -> { try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) { if (out == null) throw new IOException("Não foi possível abrir o destino"); SaveArchive.exportZip(saveUser(), out); } update("Saves exportados com sucesso."); });
            else if (request == IMPORT_SAVES) task("Importando saves…", () -> { try (InputStream input = getContentResolver().openInputStream(uri)) { if (input == null) throw new IOException("Não foi possível abrir o ZIP"); File backup = SaveArchive.importZip(saveUser(), input); RunLog.write(this, "Saves importados; backup anterior: " + (backup == null ? "sem saves anteriores" : backup.getAbsolutePath())); update(backup == null ? "Saves importados com sucesso." : "Saves importados. Os anteriores foram preservados em backup."); } });
            else if (request == PICK_GAME) chooseGame(local(uri, true));
            else if (request == PICK_DRIVER) importDriver(uri);
            else if (request == PICK_PKG) {
                // The package is held in pendingPkg while a dialog explains the next step; its
                // button opens the folder picker that returns as PICK_DEST.
                pendingPkg = uri;
                TlouDialogs.show(this, new AlertDialog.Builder(this).setTitle(TlouLanguage.t(this, "Destino do jogo"))
                        .setMessage(TlouLanguage.t(this,
                                "Escolha onde criar a pasta CUSA00552. O PKG será extraído diretamente para ela; depois o app prepara o jogo automaticamente."))
                        .setPositiveButton(TlouLanguage.t(this, "Escolher destino"), (dialog, option) -> pickFolder(PICK_DEST))
                        .setNegativeButton(TlouLanguage.t(this, "Cancelar"), (dialog, option) -> pendingPkg = null));
            }
            else if (request == PICK_DEST && pendingPkg != null) { Uri selected = pendingPkg; pendingPkg = null; installPkg(local(selected, false), local(uri, true)); }
            else if (request == PICK_UPDATE_FOLDER) { baseForUpdate(); applyGameUpdate(local(uri, true)); }
            else if (request == PICK_UPDATE_PKG) { baseForUpdate(); installGameUpdatePkg(local(uri, false)); }
        } catch (Exception error) { alert("Seleção", error.getMessage()); }
    }

    /**
     * shutdown() rejects new work but lets a running or already queued task finish; that task's UI
     * calls check isDestroyed and then do nothing.
     */
    @Override
    protected void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
