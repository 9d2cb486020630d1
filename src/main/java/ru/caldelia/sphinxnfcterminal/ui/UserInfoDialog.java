/*
 * Shows a read-only summary of one user, with the login as the title and yes or no for each of the
 * three registration permissions. setUser copies these fields into the fragment arguments, so it
 * must be called before the dialog is created. The dialog shows the values as they were at that
 * call.
 */
package ru.caldelia.sphinxnfcterminal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.session.User;

public class UserInfoDialog extends DialogFragment {
    /**
     * Bundle keys that setUser writes and onCreateDialog reads.
     */
    private static final String sLoginKey = "login";
    private static final String sRegInKey = "reg_in";
    private static final String sRegOutKey = "reg_out";
    private static final String sRegAutoKey = "reg_auto";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        View contentView = View.inflate(context, R.layout.user_info_dialog, null);

        TextView regInText = contentView.findViewById(R.id.user_info_dialog_reg_in_text);
        TextView regOutText = contentView.findViewById(R.id.user_info_dialog_reg_out_text);
        TextView regAutoText = contentView.findViewById(R.id.user_info_dialog_reg_auto_text);

        Bundle args = getArguments();
        String login = args.getString(sLoginKey);
        // getBoolean returns false for a missing key, so an absent flag shows as no.
        boolean allowRegIn = args.getBoolean(sRegInKey);
        boolean allowRegOut = args.getBoolean(sRegOutKey);
        boolean allowRegAuto = args.getBoolean(sRegAutoKey);

        regInText.setText(allowRegIn ? R.string.user_info_dialog_yes : R.string.user_info_dialog_no);
        regOutText.setText(allowRegOut ? R.string.user_info_dialog_yes : R.string.user_info_dialog_no);
        regAutoText.setText(allowRegAuto ? R.string.user_info_dialog_yes : R.string.user_info_dialog_no);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(login);
        builder.setView(contentView);
        builder.setPositiveButton(R.string.user_info_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses dismiss, not cancel, so the dialog closes without going through the cancel
                // path.
                getDialog().dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Stores plain values instead of the User object, so the arguments carry everything the dialog
     * needs when the fragment is created again.
     */
    public void setUser(User user) {
        Bundle args = new Bundle();
        args.putString(sLoginKey, user.getLogin());
        args.putBoolean(sRegInKey, user.getRegIn());
        args.putBoolean(sRegOutKey, user.getRegOut());
        args.putBoolean(sRegAutoKey, user.getRegAuto());
        setArguments(args);
    }
}
