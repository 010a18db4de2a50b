// Stand-in: the support library's alert dialog under the short name that a shrunk build gave it. No served
// package has this name; it hands every call on to the real android.support.v7.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** The dialog's builder. */
    public static class a {

        /** The parameters the builder collects; the app sets a, f, k and l directly. */
        public static class P {
            public Context a;
            public CharSequence f;
            public CharSequence k;
            public DialogInterface.OnClickListener l;
            CharSequence message;
            DialogInterface.OnClickListener positiveListener;
            View view;
            DialogInterface.OnCancelListener cancelListener;
        }

        public final P a = new P();

        public a(Context context) {
            a.a = context;
        }

        /** Message text. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog from the parameters. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.k != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
