package ro.cymerel.fexdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The on-screen PS4 controls, drawn over the game surface and pressed through the PadBridge. Each
 * finger holds the control it went down on until it lifts. In edit mode a drag moves the control
 * instead, and finishEdit() keeps the places in the "tlou" preferences as fractions of the view.
 */
final class TouchControllerOverlay extends View {
    private static final String HINT = "Arraste os controles para reposicioná-los. Toque em Voltar para salvar.";
    private static final long DOUBLE_TAP_MS = 300;

    /** One control: its pad button (null for a stick), label, default centre and radius in dp. */
    private static final class Control {
        final String id, button, label;
        final float defaultX, defaultY, radiusDp;
        float x, y, stickX, stickY;
        long lastTap = Long.MIN_VALUE / 2;
        Control(String id, String button, String label, float x, float y, float radiusDp) {
            this.id = id; this.button = button; this.label = label;
            defaultX = x; defaultY = y; this.radiusDp = radiusDp;
        }
    }

    private final PadBridge pad;
    private final SharedPreferences prefs;
    private final Control[] controls = {
            new Control("up", "up", "▲", 0.12f, 0.46f, 24), new Control("down", "down", "▼", 0.12f, 0.74f, 24),
            new Control("left", "left", "◀", 0.05f, 0.60f, 24), new Control("right", "right", "▶", 0.19f, 0.60f, 24),
            new Control("triangle", "triangle", "△", 0.88f, 0.46f, 26), new Control("cross", "cross", "×", 0.88f, 0.74f, 26),
            new Control("square", "square", "□", 0.81f, 0.60f, 26), new Control("circle", "circle", "○", 0.95f, 0.60f, 26),
            new Control("l2", "l2", "L2", 0.07f, 0.17f, 24), new Control("l1", "l1", "L1", 0.07f, 0.32f, 24),
            new Control("r2", "r2", "R2", 0.93f, 0.17f, 24), new Control("r1", "r1", "R1", 0.93f, 0.32f, 24),
            new Control("share", "share", "SHARE", 0.38f, 0.08f, 22), new Control("options", "options", "OPTIONS", 0.62f, 0.08f, 22),
            new Control("left_stick", null, "L3", 0.30f, 0.78f, 56), new Control("right_stick", null, "R3", 0.70f, 0.78f, 56),
    };
    /** The control each finger holds, by pointer id; in edit mode, the control it drags. */
    private final Map<Integer, Control> held = new HashMap<>();
    /** Fingers on a stick that came down as a double tap, and so hold L3 or R3. */
    private final Map<Integer, Control> thumbs = new HashMap<>();
    private final Map<Integer, float[]> dragOffsets = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean editing;
    private Runnable onEditDone;

    TouchControllerOverlay(Context context, PadBridge pad, boolean editing) {
        super(context);
        this.pad = pad;
        this.editing = editing;
        prefs = PortSettings.prefs(context);
        for (Control control : controls) {
            control.x = prefs.getFloat("touch_" + control.id + "_x", control.defaultX);
            control.y = prefs.getFloat("touch_" + control.id + "_y", control.defaultY);
        }
    }

    private float radius(Control control) { return control.radiusDp * getResources().getDisplayMetrics().density; }

    private int color() {
        switch (prefs.getString("control_color", "olive")) {
            case "amber": return 0xFFFFB300;
            case "white": return 0xFFFFFFFF;
            case "red": return 0xFFE53935;
            case "blue": return 0xFF42A5F5;
            default: return 0xFFC2CF96;
        }
    }

    /** The control under a point, the nearest when several overlap, or null. */
    private Control at(float x, float y) {
        Control found = null;
        double best = Double.MAX_VALUE;
        for (Control control : controls) {
            double distance = Math.hypot(x - control.x * getWidth(), y - control.y * getHeight());
            if (distance <= radius(control) && distance < best) { best = distance; found = control; }
        }
        return found;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) { release(); return true; }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int index = event.getActionIndex();
            Control control = at(event.getX(index), event.getY(index));
            if (control == null) return !held.isEmpty();
            int pointer = event.getPointerId(index);
            held.put(pointer, control);
            if (editing) {
                dragOffsets.put(pointer, new float[]{event.getX(index) - control.x * getWidth(),
                        event.getY(index) - control.y * getHeight()});
            } else if (control.button != null) {
                pad.button(control.button, true);
            } else {
                if (event.getEventTime() - control.lastTap <= DOUBLE_TAP_MS) {
                    thumbs.put(pointer, control);
                    pad.button(thumbButton(control), true);
                }
                control.lastTap = event.getEventTime();
                moveStick(control, event.getX(index), event.getY(index));
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            for (int index = 0; index < event.getPointerCount(); index++) {
                int pointer = event.getPointerId(index);
                Control control = held.get(pointer);
                if (control == null) continue;
                if (editing) {
                    float[] offset = dragOffsets.get(pointer);
                    control.x = clamp((event.getX(index) - offset[0]) / Math.max(1, getWidth()));
                    control.y = clamp((event.getY(index) - offset[1]) / Math.max(1, getHeight()));
                } else if (control.button == null) {
                    moveStick(control, event.getX(index), event.getY(index));
                }
            }
            invalidate();
            return !held.isEmpty();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            int pointer = event.getPointerId(event.getActionIndex());
            boolean had = held.containsKey(pointer);
            let(pointer);
            invalidate();
            return had;
        }
        return false;
    }

    private static float clamp(float fraction) { return Math.max(0f, Math.min(1f, fraction)); }

    private static String thumbButton(Control stick) { return stick.id.equals("left_stick") ? "l3" : "r3"; }

    /** The stick follows the finger's offset from its centre, limited to its radius. */
    private void moveStick(Control stick, float x, float y) {
        float radius = radius(stick);
        float dx = (x - stick.x * getWidth()) / radius, dy = (y - stick.y * getHeight()) / radius;
        float length = (float) Math.hypot(dx, dy);
        if (length > 1f) { dx /= length; dy /= length; }
        stick.stickX = dx; stick.stickY = dy;
        pad.stick(stick.id.equals("right_stick"), dx, dy);
    }

    /** Lets go of what one finger holds, unless another finger still holds the same control. */
    private void let(int pointer) {
        Control control = held.remove(pointer);
        dragOffsets.remove(pointer);
        Control thumb = thumbs.remove(pointer);
        if (thumb != null && !thumbs.containsValue(thumb)) pad.button(thumbButton(thumb), false);
        if (control == null || editing || held.containsValue(control)) return;
        if (control.button != null) pad.button(control.button, false);
        else { control.stickX = 0; control.stickY = 0; pad.stick(control.id.equals("right_stick"), 0, 0); }
    }

    /** Lets go of everything the fingers hold. */
    void release() {
        for (Integer pointer : held.keySet().toArray(new Integer[0])) let(pointer);
        for (Integer pointer : thumbs.keySet().toArray(new Integer[0])) let(pointer);
        invalidate();
    }

    /** Edit mode: drags move the controls until finishEdit(), which then runs onDone once. */
    void edit(Runnable onDone) {
        release();
        editing = true;
        onEditDone = onDone;
        invalidate();
    }

    /** Keeps the new places as fractions of the view's size and leaves edit mode. */
    void finishEdit() {
        if (!editing) return;
        held.clear();
        dragOffsets.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (Control control : controls)
            editor.putFloat("touch_" + control.id + "_x", control.x).putFloat("touch_" + control.id + "_y", control.y);
        editor.apply();
        editing = false;
        Runnable done = onEditDone;
        onEditDone = null;
        invalidate();
        if (done != null) done.run();
    }

    /** Forgets the kept places, so the default layout comes back. */
    void resetLayout() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Control control : controls) {
            editor.remove("touch_" + control.id + "_x").remove("touch_" + control.id + "_y");
            control.x = control.defaultX;
            control.y = control.defaultY;
        }
        editor.apply();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = color();
        float density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        for (Control control : controls) {
            float cx = control.x * getWidth(), cy = control.y * getHeight(), radius = radius(control);
            boolean pressed = held.containsValue(control) && !editing;
            // A free control is an outline on a dim fill; a held one is filled with the colour.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed ? color : 0x55000000);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, radius, paint);
            if (control.button == null) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx + control.stickX * radius, cy + control.stickY * radius, radius * 0.42f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed || control.button == null ? 0xFF101613 : color);
            paint.setTextSize((control.label.length() > 2 ? 9 : 15) * density);
            canvas.drawText(control.label, cx + (control.button == null ? control.stickX * radius : 0),
                    cy + (control.button == null ? control.stickY * radius : 0) + paint.getTextSize() / 3, paint);
        }
        if (editing) {
            paint.setColor(0xFFE7E9DF);
            paint.setTextSize(14 * density);
            canvas.drawText(TlouLanguage.t(getContext(), HINT), getWidth() / 2f, getHeight() * 0.22f, paint);
        }
    }
}
