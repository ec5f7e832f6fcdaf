/*
 * A dialog with a title and up to two buttons, built through Builder. create makes a new
 * CustomDialog with the customdialog style, sets its content view, fills the title and binds each
 * button. A button whose text was never set is hidden. A click only calls that button's listener
 * with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, and the dialog does not close itself, so
 * the listener must dismiss it.
 */
package com.duowan.meow.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.meow.R;

/**
 * 确认对话框：一个标题，确定和取消两个按钮。
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.customdialog);
    }

    public static class Builder {
        /**
         * Fields that are never set stay null; for button texts this hides the button in create.
         */
        private final Context context;
        private String title;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the current fields, so one builder can create several
         * dialogs.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // The content view must be set before the findViewById calls below, or they would find
            // no views.
            dialog.setContentView(R.layout.dialog);
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            bind(dialog, (Button) dialog.findViewById(R.id.positiveButton), positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            bind(dialog, (Button) dialog.findViewById(R.id.negativeButton), negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void bind(final CustomDialog dialog, Button button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            // A null text hides the button and drops its listener; an empty string still shows a
            // blank button.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, a click does nothing and the dialog stays open.
                    if (listener != null) {
                        // The which value lets one listener serve both buttons and tell them
                        // apart.
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
