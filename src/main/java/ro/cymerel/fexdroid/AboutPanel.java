/*
 * Builds an about screen entirely in code as a vertical LinearLayout: a title, a version line and
 * a note, then titled cards whose rows pair a muted caption with a bold value and, when given an
 * action, an open button. create is the only entry point; it makes a short-lived instance that
 * holds the activity for translation, density scaling and view construction. Every visible string
 * goes through tr, link rows get their Runnables from url, and the two log rows run whatever
 * Runnables the caller supplied.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class AboutPanel {
    /**
     * ARGB colors: TEXT for primary values and the title, MUTED for captions and the note, ACCENT
     * for card titles, the version line and button text.
     */
    private static final int TEXT = 0xFFE7E9DF;
    private static final int MUTED = 0xFFA6B0A4;
    private static final int ACCENT = 0xFFC2CF96;
    private final Activity activity;

    private AboutPanel(Activity activity) {
        this.activity = activity;
    }

    /**
     * The caller attaches the returned layout itself; viewLogs and exportLogs run when their open
     * buttons are clicked, and a null exportLogs drops that row entirely.
     */
    static LinearLayout create(Activity activity, Runnable viewLogs, Runnable exportLogs) {
        return new AboutPanel(activity).build(viewLogs, exportLogs);
    }

    private String tr(String text) {
        return TlouLanguage.t(activity, text);
    }

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at a density of 2.625 gives 42 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Translates value before setting it, so callers pass untranslated source text; the size is in
     * sp.
     */
    private TextView text(String value, int sp, int color) {
        TextView text = new TextView(activity);
        text.setText(tr(value));
        text.setTextSize(sp);
        text.setTextColor(color);
        return text;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * The card adds itself to the parent at full width and wrap-content height, with its
     * title label as the first child.
     */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF1B2520);
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), 0x666D8051);
        card.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(card, params);
        TextView label = text(title, 11, ACCENT);
        label.setTypeface(null, Typeface.BOLD);
        label.setLetterSpacing(0.08f);
        card.addView(label);
        return card;
    }

    /**
     * The caption-and-value column takes weight 1, so it fills whatever width the fixed 76×42 dp
     * button leaves; with a null action no button is added and the column spans the whole row.
     */
    private void row(LinearLayout parent, String label, String value, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout labels = column();
        labels.addView(text(label, 11, MUTED));
        TextView primary = text(value, 13, TEXT);
        primary.setTypeface(null, Typeface.BOLD);
        primary.setPadding(0, dp(3), 0, 0);
        labels.addView(primary);
        row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (action != null) {
            Button open = new Button(activity);
            open.setText(tr("Abrir"));
            open.setAllCaps(false);
            open.setTextSize(11);
            open.setTextColor(ACCENT);
            open.setBackgroundTintList(ColorStateList.valueOf(0xFF303C33));
            open.setOnClickListener(view -> action.run());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(76), dp(42));
            params.leftMargin = dp(12);
            row.addView(open, params);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(14);
        parent.addView(row, params);
    }

    /**
     * Defers the link until click; if no activity can handle the VIEW intent, the URL itself is
     * shown in a long toast so the user can still read it.
     */
    private Runnable url(String value) {
        return () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
            }
        };
    }

    private LinearLayout build(Runnable viewLogs, Runnable exportLogs) {
        LinearLayout panel = column();
        TextView title = text("THE LAST OF US REMASTERED", 22, TEXT);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        panel.addView(title);
        // Fallback shown when the package lookup throws; otherwise the installed versionName
        // replaces it.
        String version = "0.1.1";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        TextView subtitle = text(tr("Versão") + " " + version, 13, ACCENT);
        subtitle.setPadding(0, dp(6), 0, dp(8));
        panel.addView(subtitle);
        panel.addView(text("Port para Android com runtime Bionic.", 13, MUTED));

        // Each card call appends a card to panel in turn, so the order of these blocks is the
        // on-screen order.
        LinearLayout dev = card(panel, "DESENVOLVIMENTO");
        row(dev, "Fork e modificações", "portdev · Example Studio", null);
        row(dev, "YouTube", "@examplestudio", url("https://video.example/@examplestudio"));

        LinearLayout projects = card(panel, "PROJETOS");
        row(projects, "Projeto Android", "portdev/tlou-remastered-android", url("https://code.example/portdev/tlou-remastered-android"));
        row(projects, "Projeto de referência para PC", "refdev/tlou-remastered-pc", url("https://code.example/refdev/tlou-remastered-pc"));
        row(projects, "Bugs e sugestões", "GitHub Issues", url("https://code.example/portdev/tlou-remastered-android/issues"));

        LinearLayout credits = card(panel, "CRÉDITOS");
        row(credits, "Tradução de CPU", "FEX-Emu", url("https://github.com/FEX-Emu/FEX"));
        row(credits, "Drivers Vulkan", "libadrenotools · Turnip / Mesa", url("https://github.com/bylaws/libadrenotools"));
        LinearLayout logs = card(panel, "REGISTROS");
        // A null viewLogs still adds this row, only without an open button, whereas the export row
        // is omitted entirely when its Runnable is null.
        row(logs, "Ver logs", "TLOU Android", viewLogs);
        if (exportLogs != null) {
            row(logs, "Exportar logs ZIP", "TLOU-Android-Logs.zip", exportLogs);
        }
        return panel;
    }
}
