/*
 * Static helpers for user feedback: a styled error dialog with a single back button, and a
 * long-lasting snackbar whose text may span several lines and which closes on its ok action.
 */
package de.cyrinor.zustellung.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import de.cyrinor.zustellung.R;

public class Messages {

    /*
     * @see #showFailureDialog( View, String, String )
     */
    public static void showFailureDialog(View view, String message ) {
        // A null title selects the default title "Fehler".
        showFailureDialog(  view, message, null );
    }
    public static void showFailureDialog(View view, String message, String title ) {

        final Context context = view.getContext();
        String dlgTitle = (title == null ? "Fehler" : title );
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.style_layout_dialog );
        builder.setTitle(dlgTitle)
                .setPositiveButton("zurück", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(message);

        // Buttons exist only once the dialog is shown, so styling follows show(); before that,
        // getButton returns null.
        final AlertDialog dialog = builder.show();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setBackground( ContextCompat.getDrawable( context, R.drawable.sel_button_dialog ) );
        button.setTextColor(ContextCompat.getColor(context, R.color.color_text) );
        // setTextAppearance(int) without a context exists only from API 23, so older devices keep
        // just the drawable and color set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setTextAppearance( R.style.style_text_button );
        }
    }

    /**
     * show a snackbar notification.
     * @param view top level view
     * @param message actual message text
     */
    public static void showSnackMessage(View view, String message) {
        // LENGTH_LONG keeps the snackbar up for the long default duration unless ok is tapped
        // first.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        // allow multi-line message text
        TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setSingleLine(false);
        snackbar.setAction("ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }
}
