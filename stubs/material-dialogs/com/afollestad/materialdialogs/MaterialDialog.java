/*
 * Stand-in for the material-dialogs library, which no registry here serves: only what the list
 * fragments call, shown as a plain Android progress dialog.
 */
package com.afollestad.materialdialogs;

import android.app.ProgressDialog;
import android.content.Context;

public class MaterialDialog extends ProgressDialog {

    private MaterialDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final MaterialDialog mDialog;

        public Builder(Context context) {
            mDialog = new MaterialDialog(context);
        }

        public Builder title(CharSequence title) {
            mDialog.setTitle(title);
            return this;
        }

        public Builder content(CharSequence content) {
            mDialog.setMessage(content);
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            mDialog.setIndeterminate(indeterminate);
            mDialog.setMax(max);
            return this;
        }

        public MaterialDialog show() {
            mDialog.show();
            return mDialog;
        }
    }
}
