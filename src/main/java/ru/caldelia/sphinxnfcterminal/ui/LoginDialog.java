/*
 * Shows a login prompt where the user picks a login from a spinner and types a password. The list
 * of logins travels in the fragment arguments, so setUsers has to be called before the dialog is
 * created. On OK the chosen login and the typed password go to the host, which must implement
 * Callback because onAttach casts the attaching context to it. Cancel only cancels the dialog and
 * sends nothing.
 */
package ru.caldelia.sphinxnfcterminal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.caldelia.sphinxnfcterminal.R;

public class LoginDialog extends DialogFragment {
    /**
     * Bundle key that setUsers writes the login list under and onCreateDialog reads it back from.
     */
    private static final String usersKey = "users";

    public interface Callback {
        void onLoginDialogOk(String login, String password);
    }

    /**
     * Null before attach and after detach, and onOkClick ignores the click in that case.
     */
    @Nullable
    private Callback mCallback;
    private Spinner mLoginField;
    private EditText mPasswordField;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mCallback = (Callback) context;
    }

    @Override
    public void onDetach() {
        mCallback = null;

        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();

        View contentView = View.inflate(context, R.layout.login_dialog, null);
        mLoginField = contentView.findViewById(R.id.login_dialog_login_field);
        mPasswordField = contentView.findViewById(R.id.login_dialog_password_field);

        ArrayList<String> users = getArguments().getStringArrayList(usersKey);
        // A missing list gives an empty spinner rather than a failure.
        if (users == null) {
            users = new ArrayList<>();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_item,
                users
        );
        mLoginField.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.login_dialog_title);
        builder.setView(contentView);

        builder.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOkClick();
            }
        });

        builder.setNegativeButton(R.string.login_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelClick();
            }
        });

        return builder.create();
    }

    public void setUsers(List<String> users) {
        Bundle args = new Bundle();
        // Copied into an ArrayList because the Bundle stores string lists only as that type, and
        // later changes to the caller's list do not reach the dialog.
        args.putStringArrayList(usersKey, new ArrayList<>(users));
        setArguments(args);
    }

    private void onOkClick() {
        if (mCallback == null) {
            return;
        }

        // The adapter holds plain strings, so toString of the selected item is the login itself.
        String login = mLoginField.getSelectedItem().toString();
        String password = mPasswordField.getText().toString();
        mCallback.onLoginDialogOk(login, password);
    }

    private void onCancelClick() {
        // Uses cancel rather than dismiss, so the dialog ends through its cancel path and the
        // callback hears nothing.
        getDialog().cancel();
    }
}
