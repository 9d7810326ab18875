/*
 * Formats one line of HUD text and styles the TextView that shows it. text builds the string from
 * FPS, GPU and CPU readings according to a display mode, then colors each segment with a span.
 * style applies a monospace font, the size, single-line ellipsizing, padding and a translucent
 * black rounded background, reading size and opacity from shared preferences.
 */
package ro.cymerel.fexdroid;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

final class HudPresentation {
    static final int FPS_COLOR = 0xFF76FF03;
    static final int GPU_COLOR = 0xFFE040FB;
    static final int CPU_COLOR = 0xFF00E5FF;

    /**
     * In "full" mode the GPU and CPU parts follow the FPS part. In "compact" mode the frame time
     * is appended instead, so 60 fps gives "FPS 60 · 16.7 ms" and 0 fps gives "FPS 0 · — ms". Any
     * other mode shows FPS alone.
     */
    static SpannableString text(String displayMode, double fps, double gpu, double cpu,
                                boolean showGpu, boolean showCpu) {
        String fpsText = String.format(Locale.ROOT, "FPS %.0f", fps);
        String gpuText = "GPU " + percent(gpu);
        String cpuText = "CPU " + percent(cpu);

        String metrics = "";
        if ("full".equals(displayMode)) {
            metrics = (showGpu ? gpuText : "") + (showGpu && showCpu ? " · " : "")
                    + (showCpu ? cpuText : "");
        }
        if ("compact".equals(displayMode)) {
            fpsText += fps > 0.0 ? String.format(Locale.ROOT, " · %.1f ms", 1000.0 / fps)
                    : " · — ms";
        }
        String plain = fpsText + (metrics.isEmpty() ? "" : " · " + metrics);
        SpannableString text = new SpannableString(plain);
        text.setSpan(
                new ForegroundColorSpan(FPS_COLOR),
                0,
                fpsText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!metrics.isEmpty()) {
            if (showGpu) {
                // The separator before the metrics is three characters (space, middle dot, space),
                // so GPU text, when shown, starts right after it. CPU text is always last, so its
                // span is measured back from the end of the string.
                int gpuStart = fpsText.length() + 3;
                text.setSpan(
                        new ForegroundColorSpan(GPU_COLOR),
                        gpuStart,
                        gpuStart + gpuText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (showCpu) {
                text.setSpan(
                        new ForegroundColorSpan(CPU_COLOR),
                        text.length() - cpuText.length(),
                        text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    static void style(TextView view, SharedPreferences prefs) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        view.setTextSize(prefs.getInt("hud_size", 12));
        view.setTextColor(FPS_COLOR);
        view.setSingleLine(true);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        int padding = Math.round(6 * density);
        view.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        int opacityPercent = prefs.getInt("hud_opacity", 70);
        // Multiplication and division bind tighter than the shift, so 70 percent gives 178 in the
        // alpha byte over black RGB.
        background.setColor(opacityPercent * 255 / 100 << 24);
        background.setCornerRadius(4 * density);
        view.setBackground(background);
    }

    private static String percent(double value) {
        if (Double.isNaN(value)) {
            return "N/A";
        }
        // NaN prints as N/A. Other values are clamped to 0–100 and rounded, so 104.6 prints as
        // 100%.
        return String.format(Locale.ROOT, "%.0f%%", Math.max(0.0, Math.min(100.0, value)));
    }
}
