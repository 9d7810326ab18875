/*
 * Gives the app's dialogs a shared dark look with olive accents. background builds the rounded,
 * bordered drawable that buttons and dialog windows reuse. show creates and shows an AlertDialog
 * and only then calls decorate to restyle its window and buttons. showLogs builds its own dialog:
 * a scrolling, selectable monospace log view with Copy, an optional Export and a Close button.
 * Every label passes through TlouLanguage.t before display.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class TlouDialogs {
    private static final int BACKGROUND = 0xff101613;
    private static final int PANEL = 0xff1b2520;
    private static final int OLIVE = 0xffc2cf96;
    private static final int INK = 0xffe7e9df;
    private static final int MUTED = 0xffabb8a4;
    private static final int BUTTON = 0xff303c33;

    private TlouDialogs() {}
    /**
     * Returns the installed versionName, or a fixed fallback string if the package lookup throws.
     */
    static String version(Activity activity) { try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception error) { return "0.1.1"; } }
    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * Every drawable from here has the same 1 dp border color; only the fill and corner radius
     * vary.
     */
    static GradientDrawable background(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp)); drawable.setStroke(dp(context, 1), 0xff52634b); return drawable;
    }

    static void styleButton(Button button, boolean primary) {
        Context context = button.getContext(); button.setAllCaps(false); button.setTextSize(13);
        // The tint list is cleared so the theme's button tint does not cover the custom drawable's
        // color. Primary buttons get dark text on olive, others light text on a dark fill.
        button.setTextColor(primary ? BACKGROUND : INK); button.setBackgroundTintList(null);
        button.setBackground(background(context, primary ? OLIVE : BUTTON, 10));
        button.setMinHeight(dp(context, 44)); button.setPadding(dp(context, 10), 0, dp(context, 10), 0);
    }

    /**
     * decorate must run after show, because AlertDialog creates its buttons while being shown, so
     * getButton would return null earlier.
     */
    static AlertDialog show(Activity activity, AlertDialog.Builder builder) { AlertDialog dialog = builder.create(); dialog.show(); decorate(dialog); return dialog; }
    static void decorate(AlertDialog dialog) {
        // Width is the smaller of 500 dp and the screen width minus 32 dp, for example 328 dp on a
        // 360 dp wide screen. Height wraps the content.
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(background(dialog.getContext(), PANEL, 18));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = .66f; window.setAttributes(attributes);
            int width = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(dp(dialog.getContext(), 500), width - dp(dialog.getContext(), 32)), ViewGroup.LayoutParams.WRAP_CONTENT); }
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE); Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL); Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Each button is styled only if the dialog has it, so dialogs with just an OK button work.
        if (positive != null) styleButton(positive, true); if (neutral != null) styleButton(neutral, false); if (negative != null) styleButton(negative, false);
    }

    private static TextView text(Activity activity, String value, int sp, int color) {
        // Even the log body goes through t, so a string missing from the dictionary comes back
        // unchanged.
        TextView text = new TextView(activity); text.setText(TlouLanguage.t(activity, value));
        text.setTextSize(sp); text.setTextColor(color); return text;
    }

    private static Button logButton(Activity activity, String label, boolean primary, Runnable action) {
        Button button = new Button(activity); button.setText(TlouLanguage.t(activity, label));
        styleButton(button, primary); button.setOnClickListener(view -> action.run()); return button;
    }

    /**
     * Returns the dialog already shown. The Export button appears only when export is non-null.
     */
    static Dialog showLogs(Activity activity, String logs, Runnable export) {
        Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 16));
        root.setBackground(background(activity, PANEL, 20));
        TextView title = text(activity, "TLOU — logs", 20, INK);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD)); root.addView(title);
        TextView badge = text(activity, "DAEDALUS / ANDROID  •  v" + version(activity), 11, OLIVE);
        badge.setLetterSpacing(.08f); badge.setPadding(0, dp(activity, 6), 0, dp(activity, 12));
        root.addView(badge);

        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(true); scroll.setBackground(background(activity, BACKGROUND, 12));
        // Tabular figures, a monospace face and selectable text keep columns of numbers aligned
        // and let the user copy part of the logs.
        TextView content = text(activity, logs, 12, INK); content.setFontFeatureSettings("tnum");
        content.setTypeface(Typeface.MONOSPACE); content.setTextIsSelectable(true);
        content.setLineSpacing(dp(activity, 2), 1); content.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14));
        scroll.addView(content);
        // Zero height with weight 1 lets the log view take the space left between the header and
        // the buttons.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1); scrollParams.bottomMargin = dp(activity, 14);
        root.addView(scroll, scrollParams);

        LinearLayout buttons = new LinearLayout(activity); buttons.setGravity(Gravity.CENTER_VERTICAL);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button copy = logButton(activity, "Copiar", false, () -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The raw logs string is copied. The confirmation toast appears even if no clipboard
            // service is returned.
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("TLOU logs", logs));
            Toast.makeText(activity, TlouLanguage.t(activity, "Logs copiados"), Toast.LENGTH_SHORT).show();
        });
        buttons.addView(copy, new LinearLayout.LayoutParams(0, dp(activity, 46), 1));
        if (export != null) {
            // The log dialog is dismissed before export runs, so any UI export opens is not
            // stacked under it.
            Button share = logButton(activity, "Exportar", false, () -> { dialog.dismiss(); export.run(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity, 46), 1); params.leftMargin = dp(activity, 8);
            buttons.addView(share, params);
        }
        Button close = logButton(activity, "Fechar", true, dialog::dismiss);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(0, dp(activity, 46), 1); closeParams.leftMargin = dp(activity, 8);
        buttons.addView(close, closeParams);
        // The window is configured after show. Its transparent background lets the root's rounded
        // panel show. Size is capped at 760x750 dp with 32 dp and 48 dp margins: a 400x800 dp
        // screen gives 368x750 dp.
        root.addView(buttons); dialog.setContentView(root); dialog.show();
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = .7f; window.setAttributes(attributes);
            int width = activity.getResources().getDisplayMetrics().widthPixels; int height = activity.getResources().getDisplayMetrics().heightPixels;
            window.setLayout(Math.min(dp(activity, 760), width - dp(activity, 32)), Math.min(dp(activity, 750), height - dp(activity, 48))); }
        return dialog;
    }
}
