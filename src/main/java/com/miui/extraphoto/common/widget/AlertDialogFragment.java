/*
 * Builds a MIUI alert dialog from string resource ids stored in the fragment's arguments, so the
 * dialog can be rebuilt from them when the fragment is recreated. The nested Builder fills those
 * arguments and the cancelable flag, and onCreateDialog reads them back, adding only the parts
 * whose id is nonzero. Both buttons share one listener that forwards the button to the Callbacks,
 * and cancel and dismiss reach the Callbacks after the base class handles them. Callbacks live in
 * a field rather than the arguments, so a recreated fragment has none until setCallbacks is called
 * again.
 */
package com.miui.extraphoto.common.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.miui.extraphoto.common.R;

import miuix.appcompat.app.AlertDialog;

/**
 * An alert with title, message, an optional check box and two buttons; clicks, cancel and dismiss
 * go to the Callbacks.
 */
public class AlertDialogFragment extends SafeDialogFragment {
    /**
     * Each key holds a string resource id; a key that was never set reads back as 0, and
     * onCreateDialog then leaves that part out.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CHECKBOX = "checkbox";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";

    private Callbacks mCallbacks;

    public interface Callbacks {
        void onClick(AlertDialogFragment fragment, int which);

        void onDismiss(AlertDialogFragment fragment);

        void onCancel(AlertDialogFragment fragment);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * False while no dialog exists, for example before onCreateDialog has run; the cast holds
     * because onCreateDialog returns the MIUI dialog.
     */
    public boolean isChecked() {
        return getDialog() != null && ((AlertDialog) getDialog()).isChecked();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Both buttons use this one listener, and which is the DialogInterface button constant,
        // such as BUTTON_POSITIVE, so the callback can tell them apart; clicks are dropped while
        // no Callbacks are set.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (mCallbacks != null) {
                mCallbacks.onClick(this, which);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AlertDialog_Theme_Dark);
        if (args.getInt(KEY_TITLE) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE));
        }
        if (args.getInt(KEY_MESSAGE) != 0) {
            builder.setMessage(args.getInt(KEY_MESSAGE));
        }
        if (args.getInt(KEY_CHECKBOX) != 0) {
            // The check box always starts unchecked, and its label is resolved to text here
            // because this builder call takes a string.
            builder.setCheckBox(false, getString(args.getInt(KEY_CHECKBOX)));
        }
        if (args.getInt(KEY_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(KEY_POSITIVE), listener);
        }
        if (args.getInt(KEY_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(KEY_NEGATIVE), listener);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallbacks != null) {
            mCallbacks.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallbacks != null) {
            mCallbacks.onDismiss(this);
        }
    }

    /**
     * Collects arguments for a new fragment; parts never set stay out of the Bundle, and
     * cancellable defaults to true.
     */
    public static class Builder {
        private final Bundle mArgs = new Bundle();
        private boolean mCancellable = true;

        public Builder setTitle(int titleId) {
            mArgs.putInt(KEY_TITLE, titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mArgs.putInt(KEY_MESSAGE, messageId);
            return this;
        }

        public Builder setCheckBox(int textId) {
            mArgs.putInt(KEY_CHECKBOX, textId);
            return this;
        }

        public Builder setPositiveButton(int textId) {
            mArgs.putInt(KEY_POSITIVE, textId);
            return this;
        }

        public Builder setNegativeButton(int textId) {
            mArgs.putInt(KEY_NEGATIVE, textId);
            return this;
        }

        public Builder setCancellable(boolean cancellable) {
            mCancellable = cancellable;
            return this;
        }

        public AlertDialogFragment build() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(mArgs);
            fragment.setCancelable(mCancellable);
            return fragment;
        }
    }
}
