/*
 * Shows a yes/no alert and reports the user's choice to the hosting context through Callback. The
 * message and button labels come from fragment arguments, and a string resource is used for any
 * that is absent. The host context must implement Callback, because onAttach casts it. The
 * reference is cleared on detach, so clicks or cancels that arrive later are ignored. The positive
 * button reports true, and the negative button or a cancel reports false.
 */
package ru.caldelia.sphinxnfcterminal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.caldelia.sphinxnfcterminal.R;

public class ConfirmationDialog extends DialogFragment {
    public interface Callback {
        void onResult(boolean positive);
    }

    /**
     * Argument keys that newInstance writes and onCreateDialog reads back.
     */
    private static final String sMessageKey = "message";
    private static final String sPositiveKey = "positive";
    private static final String sNegativeKey = "negative";

    private Callback mCallback;

    /**
     * Any of the three strings may be null, and onCreateDialog then uses a resource default.
     * Arguments are stored in the fragment's Bundle, so they survive fragment recreation.
     */
    public static ConfirmationDialog newInstance(String message, String positive, String negative) {
        final Bundle args = new Bundle();

        args.putString(sMessageKey, message);
        args.putString(sPositiveKey, positive);
        args.putString(sNegativeKey, negative);

        final ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement Callback.
        mCallback = (Callback)context;
    }

    @Override
    public void onDetach() {
        mCallback = null;

        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Assumed non-null, so the fragment must be created through newInstance.
        final Bundle args = getArguments();

        String message = args.getString(sMessageKey);
        if (message == null) {
            message = getContext().getString(R.string.confirmation_dialog_message_default);
        }

        String positive = args.getString(sPositiveKey);
        if (positive == null) {
            positive = getContext().getString(R.string.confirmation_dialog_positive_default);
        }

        String negative = args.getString(sNegativeKey);
        if (negative == null) {
            negative = getContext().getString(R.string.confirmation_dialog_negative_default);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(message);
        // Both buttons go through onButtonClick, which tells them apart by the which code.
        builder.setPositiveButton(positive, (dialogInterface, i) -> onButtonClick(i));
        builder.setNegativeButton(negative, (dialogInterface, i) -> onButtonClick(i));

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // A cancel counts as a negative answer.
        if (mCallback != null) {
            mCallback.onResult(false);
        }
    }

    private void onButtonClick(int which) {
        if (mCallback == null) {
            return;
        }

        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            mCallback.onResult(true);
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            mCallback.onResult(false);
            break;

        default:
            // Only the positive and negative buttons are registered, so any other code is treated
            // as impossible.
            throw new IllegalStateException();
        }
    }
}
