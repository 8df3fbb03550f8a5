// Stand-in for the Android support library's alert dialog c and its builder c.a: hands on to the framework's AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder's parameters: a is the context, f the title. */
    public static final class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence message;
        public View view;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Sets the negative (Cancel) button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negativeListener);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
