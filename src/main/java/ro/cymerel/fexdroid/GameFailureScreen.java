/*
 * Shows a full-screen, non-cancellable dialog that presents a GameFailureMessage over a faded
 * background image, with one button that leads back to the launcher. show builds the view tree in
 * layers: a root frame holding the image and a scroll view, a centred column inside the scroll
 * view, and a bordered card. The card holds the brand line, title, description, action, code and
 * button. Sizes come from dp, and line creates each centred text row.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class GameFailureScreen {
    /**
     * Colours are ARGB. BG is reused for the window background and for the button text, so the
     * button reads as a dark label on the accent fill.
     */
    private static final int BG = 0xFF0B100E;
    private static final int TEXT = 0xFFEFF0E7;
    private static final int MUTED = 0xFFBAC4B1;
    private static final int ACCENT = 0xFFC1CF94;

    private GameFailureScreen() {}

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; at density
     * 2.75, 20 becomes 55.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * size is in scaled pixels, the default unit of TextView.setTextSize, so the text follows the
     * user's font scale.
     */
    private static TextView line(Activity activity, String value, int size,
                                 int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(Typeface.create("sans-serif-condensed",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    static void show(Activity activity, GameFailureMessage message, Runnable onHome) {
        // A dialog cannot be attached to an activity that is finishing or already destroyed, so
        // the call is dropped silently in that case.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancellable, so back presses and outside taps do nothing, and the button is the only
        // way out.
        dialog.setCancelable(false);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(BG);
        ImageView art = new ImageView(activity);
        art.setImageResource(R.drawable.tlou_hero);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image sits behind the scroll view at 16% opacity so the card text stays readable
        // over it.
        art.setAlpha(0.16f);
        root.addView(art, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(activity);
        // Fill-viewport lets the centred column stretch to the screen height when the card is
        // short, and scroll when the text is long.
        scroll.setFillViewport(true);
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(activity, 20), dp(activity, 20),
                dp(activity, 20), dp(activity, 20));
        scroll.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(activity, 28), dp(activity, 24),
                dp(activity, 28), dp(activity, 26));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(0xF21B241E);
        cardBackground.setCornerRadius(dp(activity, 10));
        cardBackground.setStroke(dp(activity, 1), 0xFF536A4C);
        card.setBackground(cardBackground);
        // The card is at most 700dp wide and otherwise leaves 20dp on each side. On a 1080px
        // screen at density 3, min(2100, 1080 - 120) gives 960px.
        int width = Math.min(dp(activity, 700),
                activity.getResources().getDisplayMetrics().widthPixels
                        - dp(activity, 40));
        layout.addView(card, new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView brand = line(activity, "THE LAST OF US  ·  REMASTERED", 15, ACCENT, true);
        brand.setLetterSpacing(0.12f);
        card.addView(brand);
        TextView heading = line(activity, message.title, 23, TEXT, true);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headingParams.topMargin = dp(activity, 17);
        card.addView(heading, headingParams);
        TextView description = line(activity, message.description, 15, TEXT, false);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = dp(activity, 14);
        card.addView(description, descriptionParams);
        // The action hint uses the muted colour and a smaller size so it reads below the
        // description in weight.
        TextView action = line(activity, message.action, 14, MUTED, false);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(activity, 10);
        card.addView(action, actionParams);
        TextView code = line(activity, message.code + "  ·  Diagnóstico salvo no launcher",
                12, ACCENT, true);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        codeParams.topMargin = dp(activity, 20);
        card.addView(code, codeParams);

        Button button = new Button(activity);
        button.setText("VOLTAR AO LAUNCHER");
        button.setAllCaps(false);
        button.setTextColor(BG);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(ACCENT);
        buttonBackground.setCornerRadius(dp(activity, 6));
        button.setBackground(buttonBackground);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48));
        buttonParams.topMargin = dp(activity, 23);
        card.addView(button, buttonParams);
        // The dialog is dismissed before onHome runs, so it is already gone when the callback
        // navigates away.
        button.setOnClickListener(view -> {
            dialog.dismiss();
            onHome.run();
        });

        dialog.setContentView(root);
        // getWindow can return null for a dialog, so window styling is skipped in that case.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(BG));
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        // The full-screen size is applied again after show so the displayed window keeps it.
        window = dialog.getWindow();
        if (window != null)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
    }
}
