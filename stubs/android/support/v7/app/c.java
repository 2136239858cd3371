// Stand-in for the obfuscated support-library names android.support.v7.app.c (AlertDialog) and
// c.a (its Builder); hands on to the real AlertDialog of support library 28.0.0. The button
// labels, folded out of the calls, are the framework's OK and Cancel.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private int titleId;
        private View view;
        private String message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        public a a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public c a() {
            c dialog = new c(context);
            if (titleId != 0) {
                dialog.setTitle(titleId);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
