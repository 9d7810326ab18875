/*
 * Shows a non-cancellable dialog with a translated prompt and three buttons. After the dialog is
 * dismissed, the index of the tapped button goes to a Selection.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class GameSetupDialog {
    interface Selection {
        void select(int method);
    }

    static AlertDialog show(Activity activity, Selection selection) {
        // 20dp converted to pixels, used for the padding and the gap under the message.
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(activity);
        message.setText(TlouLanguage.t(activity,
                "Selecione como deseja adicionar seu jogo. A instalação e a preparação são feitas automaticamente."));
        message.setPadding(0, 0, 0, padding);
        layout.addView(message);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(TlouLanguage.t(activity, "Configurar The Last of Us"))
                .setView(scroll).setCancelable(false).create();
        // The order sets the value passed to select: 0, 1 and 2 in the order listed.
        String[] options = {"Instalar PKG", "Selecionar pasta do jogo", "Agora não"};
        for (int index = 0; index < options.length; index++) {
            Button button = new Button(activity);
            button.setText(TlouLanguage.t(activity, options[index]));
            button.setAllCaps(false);
            // Only the first button gets true, so it alone is styled differently from the other
            // two.
            TlouDialogs.styleButton(button, index == 0);
            // Copied into an effectively final local so each listener captures its own button's
            // index.
            int method = index;
            button.setOnClickListener(view -> {
                dialog.dismiss();
                selection.select(method);
            });
            layout.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // decorate runs after show, once the dialog's window and views have been created.
        dialog.show();
        TlouDialogs.decorate(dialog);
        return dialog;
    }
}
