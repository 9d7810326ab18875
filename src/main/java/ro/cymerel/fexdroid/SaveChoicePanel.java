/*
 * Shows a full-screen-style dialog that lists the entries of a GameChoiceProtocol.Request as
 * cards, each with a thumbnail or placeholder, a heading, details and a slot/date footer, and
 * reports one choice through the IntConsumer. The highlighted card is tracked in `selected`, which
 * touch, D-pad keys, mapped gamepad buttons and hat motion all update. The primary button or a
 * confirm key sends that index. Close, cancel, back and circle send -2. answer lets only the first
 * of these reach the consumer and then dismisses. updateThumbnails can swap in bitmaps after the
 * dialog is built, so thumbnails may arrive late.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.IntConsumer;

final class SaveChoicePanel extends Dialog {
    private static final int OLIVE = 0xffc2cf96;
    private static final int BG = 0xff101613, CARD = 0xff1b2520, TEXT = 0xffe7e9df, MUTED = 0xffa6b0a4;
    private final Activity activity; private final GameChoiceProtocol.Request request;
    /**
     * answered makes the first call to answer win, so the consumer gets exactly one value no
     * matter how many buttons or keys fire.
     */
    private final IntConsumer selection; private final AtomicBoolean answered = new AtomicBoolean();
    private final Function<KeyEvent, String> buttonName; private final ScrollView scroll;
    /**
     * cards is indexed exactly like request.entries, and selected is an index into both.
     */
    private final LinearLayout[] cards; private int selected;

    SaveChoicePanel(Activity activity, GameChoiceProtocol.Request request, Bitmap[] thumbnails, IntConsumer selection) {
        this(activity, request, thumbnails, selection, null);
    }

    SaveChoicePanel(Activity activity, GameChoiceProtocol.Request request, Bitmap[] thumbnails,
                    IntConsumer selection, Function<KeyEvent, String> buttonName) {
        super(activity); this.buttonName = buttonName;
        this.activity = activity;
        // The first highlighted card comes from request.focus; select(selected) further down
        // paints it once the cards exist.
        this.request = request; this.selection = selection; selected = request.focus;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column(); root.setPadding(dp(12), dp(8), dp(12), dp(8)); root.setBackgroundColor(BG);
        root.addView(text("THE LAST OF US REMASTERED", 11, OLIVE));
        LinearLayout titleRow = new LinearLayout(activity); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(title(), 20, TEXT); title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        // The corner close button answers -2, the same value as Cancel and a dialog cancel.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); titleRow.addView(button("×", false, () -> answer(-2)), new LinearLayout.LayoutParams(dp(38), dp(38)));
        root.addView(titleRow);
        // Only entries with isNew false are counted, so a "new save" slot is left out: three
        // existing saves plus one new slot show a count of 3.
        int saves = 0; for (GameChoiceProtocol.Entry entry : request.entries) if (!entry.isNew) saves++;
        TextView counter = text(tr("Salvamentos") + " · " + saves, 12, MUTED); counter.setPadding(0, dp(2), 0, dp(4)); root.addView(counter);
        scroll = new ScrollView(activity); LinearLayout list = column(); scroll.addView(list);
        cards = new LinearLayout[request.entries.length];
        for (int i = 0; i < cards.length; i++) {
            GameChoiceProtocol.Entry entry = request.entries[i]; LinearLayout card = new LinearLayout(activity);
            card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(8), dp(6), dp(8), dp(6)); cards[i] = card;
            // thumbnails may be null, shorter than the entries, or hold nulls. The placeholder
            // takes the same 112x62 dp first slot, so updateThumbnails can later replace child 0
            // in either case.
            if (thumbnails != null && i < thumbnails.length && thumbnails[i] != null) {
                ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(thumbnails[i]); card.addView(image, new LinearLayout.LayoutParams(dp(112), dp(62)));
            } else {
                TextView placeholder = text(entry.isNew ? tr("Novo save") : tr("Sem miniatura"), 11, MUTED); placeholder.setGravity(Gravity.CENTER);
                placeholder.setBackgroundColor(0xff101813); card.addView(placeholder, new LinearLayout.LayoutParams(dp(112), dp(62)));
            }
            LinearLayout meta = column(); LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); metaParams.leftMargin = dp(10);
            card.addView(meta, metaParams);
            TextView heading = text(entry.isNew ? tr("Novo save") : entry.heading(), 14, TEXT);
            heading.setTypeface(null, Typeface.BOLD); heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(heading);
            // The detail line uses detail when it is non-empty. Otherwise it uses title, but only
            // if that differs from heading(). Otherwise it uses label. With empty detail and a
            // title equal to the heading, the label is shown.
            String detail = !entry.detail.isEmpty() ? entry.detail
                    : (!entry.title.isEmpty() && !entry.title.equals(entry.heading()) ? entry.title : entry.label);
            if (!entry.isNew && !detail.isEmpty()) {
                TextView detailText = text(detail, 11, MUTED); detailText.setMaxLines(2); detailText.setEllipsize(TextUtils.TruncateAt.END); meta.addView(detailText);
            }
            // The footer reads "Slot · <directory>", then "  •  <date>" when a timestamp exists.
            // With no directory it is just the date. New entries never get a date, and an empty
            // footer adds no view.
            String footer = entry.directory.isEmpty() ? "" : tr("Slot") + " · " + entry.directory;
            if (!entry.isNew && entry.timestamp > 0L) footer += (footer.isEmpty() ? "" : "  •  ") + date(entry.timestamp);
            if (!footer.isEmpty()) {
                TextView footerText = text(footer, 10, OLIVE); footerText.setSingleLine(true); footerText.setEllipsize(TextUtils.TruncateAt.END); meta.addView(footerText);
            }
            // The loop variable is copied into a final local so the click lambda captures this
            // card's position.
            int index = i; card.setOnClickListener(view -> select(index));
            card.setContentDescription(entry.heading());
            // A long press opens the details dialog and returns true to consume the gesture, so it
            // does not also count as a click that selects the card.
            card.setOnLongClickListener(view -> { showSaveDetails(entry); return true; });
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(84)); cardParams.bottomMargin = dp(5); list.addView(card, cardParams);
        }
        // Zero height with weight 1 makes the list fill whatever space the header and action row
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout actions = new LinearLayout(activity); actions.setGravity(Gravity.RIGHT); actions.setPadding(0, dp(5), 0, 0);
        actions.addView(button(tr("Cancelar"), false, () -> answer(-2)), new LinearLayout.LayoutParams(dp(120), dp(42)));
        // The primary button reads selected at click time, so it confirms whichever card is
        // highlighted then.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(dp(140), dp(42)); actionParams.leftMargin = dp(10); actions.addView(button(action(), true, () -> answer(selected)), actionParams);
        // Buttons are made non-focusable and the root takes focus, so joystick motion, which
        // Android sends to the focused view, reaches the root's motion listener.
        root.addView(actions); root.setFocusableInTouchMode(true); root.requestFocus(); setContentView(root);
        // A dialog cancel, such as back or an outside touch, is reported as -2 like the Cancel
        // button.
        setOnCancelListener(dialog -> answer(-2)); select(selected);
        setOnKeyListener((dialog, keyCode, event) -> {
            // Only key-down events act. Up events return false so they are not consumed, and
            // auto-repeated downs while a key is held keep moving the selection.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // When a buttonName mapper is given, confirm and cancel come from its "cross" and
            // "circle" names. The raw BUTTON_A and BUTTON_B codes only count when no mapper was
            // passed.
            String action = buttonName == null ? null : buttonName.apply(event);
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Adding cards.length before the modulo wraps both ways: with 4 cards, up from 0
                // gives (0 - 1 + 4) % 4 = 3, and down from 3 gives 0.
                select((selected + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1) + cards.length) % cards.length);
                return true;
            }
            if ("cross".equals(action) || (buttonName == null && keyCode == KeyEvent.KEYCODE_BUTTON_A)
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                answer(selected);
                return true;
            }
            if ("circle".equals(action) || (buttonName == null && keyCode == KeyEvent.KEYCODE_BUTTON_B)
                    || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                answer(-2);
                return true;
            }
            return false;
        });
        // Remembers the last hat position so a held direction moves the selection only once.
        final int[] motionStep = { 0 };
        root.setOnGenericMotionListener((view, event) -> {
            int step = Math.round(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
            // The selection moves only when the hat reaches a new non-zero value. Returning to 0
            // resets it, and the listener consumes the event only while a direction is held.
            if (step != 0 && step != motionStep[0]) select((selected + step + cards.length) % cards.length);
            motionStep[0] = step; return step != 0;
        });
    }

    /**
     * Window size and background are applied after super.show(). A transparent background lets the
     * root's own color show without the default frame. Width is the smaller of 800 dp and 94% of
     * the screen, height is 90%: on a 1080 px screen at density 2.625, 800 dp is 2100 px, so width
     * is 1015 px.
     */
    @Override public void show() { super.show(); Window window = getWindow();
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.CENTER);
            window.setLayout(Math.min(dp(800), (int) (activity.getResources().getDisplayMetrics().widthPixels * .94)),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * .9)); } }

    /**
     * For each index covered by both arrays with a non-null bitmap, child 0 (the old image or
     * placeholder) is replaced. Other cards keep what they had. As view changes, these calls
     * belong on the UI thread.
     */
    void updateThumbnails(Bitmap[] thumbnails) {
        for (int index = 0; index < cards.length && index < thumbnails.length; index++) {
            if (thumbnails[index] == null) continue;
            ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(thumbnails[index]); cards[index].removeViewAt(0);
            cards[index].addView(image, 0, new LinearLayout.LayoutParams(dp(112), dp(62)));
        }
    }

    /**
     * Lists title, subtitle (skipped when equal to title), detail, slot and date, one per line.
     * trim drops the trailing newline, and TlouDialogs.show applies the shared dialog styling.
     */
    private void showSaveDetails(GameChoiceProtocol.Entry entry) {
        StringBuilder body = new StringBuilder();
        if (!entry.title.isEmpty()) body.append(entry.title).append('\n');
        if (!entry.subtitle.isEmpty() && !entry.subtitle.equals(entry.title)) body.append(entry.subtitle).append('\n');
        if (!entry.detail.isEmpty()) body.append(entry.detail).append('\n');
        if (!entry.directory.isEmpty()) body.append(tr("Slot")).append(": ").append(entry.directory).append('\n');
        if (!entry.isNew && entry.timestamp > 0L) body.append(date(entry.timestamp));
        TlouDialogs.show(activity, new AlertDialog.Builder(activity).setTitle(entry.heading())
            .setMessage(body.toString().trim()).setPositiveButton(android.R.string.ok, null));
    }

    /**
     * Converts dp to pixels with rounding, for example 12 dp at density 2.0 becomes 24 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private String tr(String text) { return TlouLanguage.t(activity, text); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, int sp, int color) { TextView text = new TextView(activity); text.setText(value); text.setTextSize(sp); text.setTextColor(color); return text; }
    private Button button(String value, boolean primary, Runnable action) { Button item = new Button(activity); item.setFocusable(false); item.setAllCaps(false); item.setText(value); item.setTextColor(primary ? BG : TEXT); item.setBackgroundTintList(ColorStateList.valueOf(primary ? OLIVE : 0xff303c33)); item.setOnClickListener(view -> action.run()); return item; }
    /**
     * Known English request titles map to translated headings. Any other title is shown as is.
     */
    private String title() { switch (request.title) { case "Load game": return tr("Carregar jogo"); case "Delete save": return tr("Excluir save"); case "Save game": return tr("Salvar jogo"); default: return request.title; } }
    /**
     * The primary button label follows the same titles, with a generic translated "Selecionar" for
     * unknown ones.
     */
    private String action() { switch (request.title) { case "Load game": return tr("Carregar"); case "Delete save": return tr("Excluir"); case "Save game": return tr("Salvar"); default: return tr("Selecionar"); } }
    /**
     * The input is seconds since the epoch. Non-positive values and values whose millisecond form
     * would overflow a long return a translated "unavailable" text. Other values use a medium date
     * and short time in the current UI language's locale.
     */
    private String date(long seconds) { if (seconds <= 0L || seconds > Long.MAX_VALUE / 1000L) return tr("Data indisponível");
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.forLanguageTag(TlouLanguage.CODES[TlouLanguage.index(activity)])).format(new Date(seconds * 1000L)); }

    private void select(int index) {
        selected = index;
        for (int item = 0; item < cards.length; item++) { GradientDrawable background = new GradientDrawable(); background.setCornerRadius(dp(10));
            background.setColor(item == selected ? 0xff2b3926 : CARD); background.setStroke(dp(item == selected ? 2 : 1), item == selected ? OLIVE : 0xff354331);
            cards[item].setBackground(background); }
        // The scroll request is posted so it runs after layout, when the card's width and height
        // are known. requestRectangleOnScreen then makes the enclosing ScrollView bring the card
        // into view.
        cards[index].post(() -> cards[index].requestRectangleOnScreen(new Rect(0, 0, cards[index].getWidth(), cards[index].getHeight()), false));
    }
    /**
     * The value is -2 for cancel or a card index. After the first call, the consumer is never
     * called again and dismiss is not repeated.
     */
    private void answer(int value) { if (answered.compareAndSet(false, true)) { selection.accept(value); dismiss(); } }
}
