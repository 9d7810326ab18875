/*
 * Builds and runs an in-game settings drawer: a full-height dialog pinned to the top-left whose
 * scrollable body render rebuilds from scratch for the current section. open must run first,
 * because it creates the dialog and the content container that every builder helper appends to.
 * Navigation rows call go, which swaps the section name and redraws. Settings widgets write
 * straight to the shared preferences and report each change through the Actions callbacks, which
 * also fire when the drawer is dismissed. Rows built through action close the drawer before
 * handing control to the host.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

final class PortMenu {
    /**
     * Callbacks the host supplies. changed is the signal after any stored setting changes or the
     * drawer closes, while the others run the chosen command. quitApp falls back to exitGame, and
     * the save commands fall back to doing nothing.
     */
    interface Actions {
        void changed();
        void editControls();
        void resetControls();
        void chooseGame();
        void installPkg();
        void selectDriver();
        void importDriver();
        void exportLogs();
        void logs();
        void exitGame();
        default void quitApp() { exitGame(); }
        default void exportSaves() { }
        default void importSaves() { }
    }

    /**
     * Opaque ARGB colours for the drawer background, row surfaces, main text, headings and notes.
     */
    private static final int BG = 0xff151c16;
    private static final int SURFACE = 0xff253027;
    private static final int INK = 0xffecefe4;
    private static final int OLIVE = 0xffc0cb9e;
    private static final int MUTED = 0xffa6b1a3;

    private final Activity activity;
    private final boolean inGame;
    private final SharedPreferences prefs;
    private final Actions actions;
    private Dialog dialog;
    private LinearLayout content;
    /**
     * Name of the section render draws; "home" is the root, and any unknown name falls back to it.
     */
    private String section;

    PortMenu(Activity activity, boolean inGame, Actions actions) {
        this.activity = activity;
        this.inGame = inGame;
        this.actions = actions;
        // Only in-game use is accepted; any other flag throws before the preferences are loaded.
        if (!inGame) throw new IllegalArgumentException("O menu do jogo é exclusivo da GameActivity");
        prefs = PortSettings.prefs(activity);
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(48) gives
     * 132.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private String tr(String text) { return TlouLanguage.t(activity, text); }

    /**
     * Shared label factory: it translates the text through tr and adds vertical padding so stacked
     * labels do not touch.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(tr(value));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(8), 0, dp(9));
        return view;
    }

    /**
     * Builds the dialog shell on each call: a header with the title and close button, a divider,
     * and a ScrollView whose inner LinearLayout becomes content for render. Each call replaces
     * dialog and content, so the helpers always draw into the latest drawer.
     */
    void open(String initialSection) {
        section = initialSection;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(18));
        root.setBackgroundColor(BG);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("THE LAST OF US / DAEDALUS", 15, INK);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText("×"); close.setTextSize(22); close.setAllCaps(false);
        close.setTextColor(INK); close.setBackgroundTintList(ColorStateList.valueOf(SURFACE));
        // The close button only dismisses; the dismiss listener set below then reports changed.
        close.setOnClickListener(view -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(46), dp(46)));
        root.addView(header);
        View line = new View(activity); line.setBackgroundColor(0xff647055);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lineLp.bottomMargin = dp(12); root.addView(line, lineLp);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true);
        content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the scroll area take whatever height remains below the
        // header and divider.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves the root's BG colour as the only fill, and
            // the screen behind is dimmed by 60%.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = .6f;
            attrs.gravity = Gravity.TOP | Gravity.LEFT;
            // Width is the smaller of 390dp and 94% of the screen width; at density 2.0 on a
            // 1080-pixel-wide screen that is min(780, 1015) = 780.
            attrs.width = Math.min(dp(390), (int)(activity.getResources().getDisplayMetrics().widthPixels*.94));
            // The drawer spans the full height.
            attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(attrs);
        }
        // Every way of closing the drawer, including action rows, ends in one changed
        // notification.
        dialog.setOnDismissListener(ignored -> actions.changed());
        // render needs content and section, which are both set above, so it has to come after the
        // layout is built.
        render();
        dialog.show();
        // Applies the same width and full height again once the dialog is showing, so the drawer
        // size is the one that holds on screen.
        if (window != null) window.setLayout(Math.min(dp(390), (int)(activity.getResources().getDisplayMetrics().widthPixels*.94)), WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Callable before open, because it checks for a missing dialog.
     */
    boolean isShowing() { return dialog != null && dialog.isShowing(); }
    void dismiss() { if (dialog != null) dialog.dismiss(); }
    /**
     * Requires open to have run; it reads back the TOP|LEFT gravity set there.
     */
    int drawerGravity() { return dialog.getWindow().getAttributes().gravity; }

    private void heading(String value) {
        TextView view = text(value, 13, OLIVE);
        view.setTypeface(null, Typeface.BOLD);
        content.addView(view);
    }

    private void note(String value) { content.addView(text(value, 12, MUTED)); }

    /**
     * A full-width 48dp button with a 7dp gap below. The label is translated here, so callers pass
     * untranslated text.
     */
    private void row(String label, Runnable click) {
        Button button = new Button(activity);
        button.setText(tr(label)); button.setAllCaps(false); button.setTextSize(14);
        button.setTextColor(INK); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setBackgroundTintList(ColorStateList.valueOf(SURFACE));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)); lp.bottomMargin = dp(7);
        content.addView(button, lp); button.setOnClickListener(v -> click.run());
    }

    /**
     * Dismisses before running the command, so the host acts with the drawer already closing.
     */
    private void action(String label, Runnable action) { row(label, () -> { dialog.dismiss(); action.run(); }); }

    /**
     * The switch starts from the stored boolean. Each flip writes at once with apply and calls
     * changed, with no confirm step.
     */
    private void toggle(String key, String label, boolean defaultValue) {
        Switch view = new Switch(activity); view.setText(tr(label)); view.setTextSize(14); view.setTextColor(INK);
        view.setPadding(0, dp(10), 0, dp(10)); view.setChecked(prefs.getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener((ignored, checked) -> { prefs.edit().putBoolean(key, checked).apply(); actions.changed(); });
        content.addView(view);
    }

    /**
     * labels and values are parallel arrays matched by index: the translated labels are shown and
     * the values are stored. If the stored value matches no entry, the first is selected. For
     * example, fps_limit stored as "30" selects index 0, "30 FPS".
     */
    private void choice(String key, String label, String[] labels, String[] values, String defaultValue) {
        heading(label);
        Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
        String[] translatedLabels = new String[labels.length];
        for (int i = 0; i < labels.length; i++) translatedLabels[i] = tr(labels[i]);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, translatedLabels));
        String current = prefs.getString(key, defaultValue); int selected = 0;
        for (int i = 0; i < values.length; i++) if (values[i].equals(current)) selected = i;
        // The tag holds the last applied position so the initial selection callback is ignored.
        spinner.setSelection(selected); spinner.setTag(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((Integer) spinner.getTag() == position) return;
                // The tag is updated before the write, so a repeat callback for the same position
                // is skipped.
                spinner.setTag(position); prefs.edit().putString(key, values[position]).apply(); actions.changed();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        content.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    }

    /**
     * SeekBar progress starts at zero, so the range is shifted by minimum. For hud_size (10 to 26,
     * default 12) the bar max is 16 and the initial progress is 2; dragging to the end stores 26.
     */
    private void slider(String key, String label, int minimum, int maximum, int defaultValue) {
        int value = prefs.getInt(key, defaultValue);
        TextView caption = text(tr(label) + ": " + value, 13, INK);
        content.addView(caption);
        SeekBar bar = new SeekBar(activity); bar.setMax(maximum - minimum); bar.setProgress(value - minimum);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar ignored, int progress, boolean user) {
                // Only user drags are stored, so the programmatic setProgress during setup writes
                // nothing.
                if (!user) return; prefs.edit().putInt(key, minimum + progress).apply();
                caption.setText(tr(label) + ": " + (minimum + progress)); actions.changed();
            }
            @Override public void onStartTrackingTouch(SeekBar ignored) { }
            // Sends one more changed when the finger lifts, on top of the per-step calls.
            @Override public void onStopTrackingTouch(SeekBar ignored) { actions.changed(); }
        });
        content.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));
    }

    /**
     * Navigation only changes section and redraws inside the same dialog; no new dialog is
     * created.
     */
    private void go(String value) { section = value; render(); }

    /**
     * Uses the same tag guard as choice. The stored value under "ui_language" is the code
     * TlouLanguage.selectedCode returns for the position, and render is called again so every
     * label is rebuilt through tr.
     */
    private void language() {
        heading("Idioma do aplicativo");
        Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
            TlouLanguage.options(activity)));
        int selected = TlouLanguage.selectedOption(activity);
        spinner.setSelection(selected); spinner.setTag(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((Integer) spinner.getTag() == position) return;
                spinner.setTag(position);
                prefs.edit().putString("ui_language", TlouLanguage.selectedCode(position)).apply();
                actions.changed(); render();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        content.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        note("O idioma do jogo é escolhido no próprio The Last of Us.");
    }

    private void setScreenMode(boolean fullscreen) {
        prefs.edit().putBoolean("fullscreen", fullscreen).apply();
        actions.changed();
        render();
    }

    /**
     * The two rows act as radio buttons, with a filled circle marking the stored mode (normal by
     * default). Tapping either row stores the fullscreen flag, notifies the host and redraws, so
     * the marker moves.
     */
    private void screenMode() {
        heading("Modo de exibição");
        boolean fullscreen = prefs.getBoolean("fullscreen", false);
        row((fullscreen ? "○ " : "● ") + tr("Tela normal (proporção original)"), () -> setScreenMode(false));
        row((fullscreen ? "● " : "○ ") + tr("Tela cheia (preencher a tela)"), () -> setScreenMode(true));
        note("O modo muda durante o jogo, sem reiniciar.");
    }

    /**
     * Clears and rebuilds the whole section each time, so the widgets always show the current
     * preferences. Every section except home starts with a back row.
     */
    private void render() {
        content.removeAllViews();
        if (!"home".equals(section)) row("‹ Voltar", () -> go("home"));
        switch (section) {
            case "home":
                heading(inGame ? "DURANTE O JOGO" : "MENU");
                row("Vídeo e tela", () -> go("video"));
                screenMode();
                row("Patches", () -> go("patches"));
                row("Idioma e interface", () -> go("settings"));
                row("Controles e HUD", () -> go("hud"));
                if (!inGame) row("Jogo e drivers", () -> go("library"));
                if (!inGame) row("Saves", () -> go("saves"));
                row("Sobre", () -> go("about"));
                action("Voltar ao launcher", actions::exitGame);
                action("Sair do aplicativo", actions::quitApp);
                break;
            case "video":
                heading("VÍDEO E TELA");
                // Stored values are short strings such as "720", with "original" as the default.
                choice("resolution", "Resolução interna",
                    new String[]{"Original (1080p)", "1280 × 720", "960 × 540", "640 × 360"},
                    new String[]{"original", "720", "540", "360"}, "original");
                choice("fps_limit", "Limite de FPS", new String[]{"30 FPS", "60 FPS"}, new String[]{"30", "60"}, "60");
                toggle("vsync", "VSync", true);
                note("Modo Unificado ativo: cena, interface e mira na mesma resolução.");
                note("Sincronização da geometria: Completo (único modo). Preserva a correção das deformações.");
                break;
            case "patches":
                heading("PATCHES");
                note("Patches validados para o eboot reconhecido. Reinicie para aplicar.");
                toggle("ssao", "Desativar SSAO", false);
                toggle("motion_blur", "Desativar desfoque de movimento", false);
                toggle("depth_of_field", "Desativar profundidade de campo", false);
                toggle("bloom", "Desativar bloom", false);
                toggle("sunlight_shadows", "Desativar sombras solares", false);
                toggle("subsurface", "Desativar subsurface", false);
                // Resets resolution to "original" and every key in PortSettings.EFFECTS to false
                // in one editor. It then redraws so the switches show the reset values.
                row("Restaurar patches e resolução", () -> {
                    SharedPreferences.Editor edit = prefs.edit().putString("resolution", "original");
                    for (String effect : PortSettings.EFFECTS) edit.putBoolean(effect, false);
                    edit.apply(); actions.changed(); render();
                });
                break;
            case "hud":
                heading("CONTROLES E HUD");
                toggle("hud_visible", "Mostrar FPS", true);
                choice("hud_mode", "Estilo do HUD",
                    new String[]{"Completa (FPS / GPU / CPU)", "FPS + tempo de frame", "Apenas FPS"},
                    new String[]{"full", "compact", "minimal"}, "full");
                // The value "-1" marks the drag-to-place custom position; the other numeric
                // strings select fixed anchors.
                choice("hud_corner", "Posição do HUD",
                    new String[]{"Superior esquerdo", "Superior direito", "Inferior esquerdo", "Inferior direito",
                        "Superior central", "Centro da tela", "Inferior central", "Central esquerdo",
                        "Central direito", "Personalizada (arrastar)"},
                    new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "-1"}, "0");
                slider("hud_size", "Tamanho do HUD", 10, 26, 12);
                slider("hud_opacity", "Opacidade do fundo (%)", 0, 100, 65);
                toggle("touch_visible", "Controles na tela", true);
                choice("control_color", "Cor dos controles",
                    new String[]{"Verde oliva", "Âmbar", "Branco", "Vermelho", "Azul"},
                    new String[]{"olive", "amber", "white", "red", "blue"}, "olive");
                slider("touch_opacity", "Opacidade dos controles (%)", 15, 100, 55);
                if (inGame) {
                    action("Editar posição dos botões", actions::editControls);
                    action("Restaurar posição dos botões", actions::resetControls);
                }
                break;
            case "settings":
                heading("AJUSTES");
                language();
                toggle("gpu_turbo", "Adreno Turbo (sem root)", false);
                note("Usa KGSL sem root; respeita limites térmicos. Pode ser ativado ou desativado durante o jogo.");
                toggle("launch_direct", "Entrar direto no jogo", false);
                break;
            case "library":
                heading("JOGO E DRIVERS");
                action("Escolher pasta do jogo", actions::chooseGame);
                action("Instalar por PKG", actions::installPkg);
                action("Selecionar driver Vulkan", actions::selectDriver);
                action("Importar driver ZIP ou SO", actions::importDriver);
                break;
            case "saves":
                heading("SAVES");
                note("Feche o jogo antes de importar ou exportar saves.");
                action("Exportar saves ZIP", actions::exportSaves);
                action("Importar saves ZIP", actions::importSaves);
                break;
            case "about":
                // The about section is built entirely by AboutPanel.create, which receives the
                // logs callback.
                content.addView(AboutPanel.create(activity, actions::logs, null));
                break;
            // An unknown section falls back to home and redraws once; the second pass matches the
            // home case.
            default: section = "home"; render();
        }
    }
}
