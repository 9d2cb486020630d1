/*
 * Shows terminal details: the device id, the kind of session passed in through setSessionType, and
 * a checkbox that switches logging on or off. The session type is kept in the fragment arguments,
 * so setSessionType must be called before the dialog is created, and requireArguments throws
 * otherwise.
 */
package ru.caldelia.sphinxnfcterminal.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.caldelia.sphinxnfcterminal.DeviceId;
import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.session.Session;
import ru.caldelia.sphinxnfcterminal.util.Logger;

public class TerminalInfoDialog extends DialogFragment {

    /**
     * Bundle key that setSessionType writes and onCreateDialog reads.
     */
    private static final String sTypeKey = "type";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        View contentView = View.inflate(context, R.layout.terminal_info_dialog, null);

        TextView deviceText = contentView.findViewById(R.id.terminal_info_dialog_device_text);
        TextView sessionText = contentView.findViewById(R.id.terminal_info_dialog_session_text);
        CheckBox logCheck = contentView.findViewById(R.id.terminal_info_dialog_log_check);

        // getInt would give 0 for an absent key, but every successful setSessionType call writes
        // one of the three accepted types.
        int type = requireArguments().getInt(sTypeKey);

        deviceText.setText(DeviceId.get(context));
        if (type == Session.TYPE_OFFLINE_TERMINAL) {
            sessionText.setText(R.string.terminal_info_dialog_session_offline);
        } else if (type == Session.TYPE_ONLINE_PAYDESK) {
            sessionText.setText(R.string.terminal_info_dialog_session_paydesk_online);
        } else {
            // Reached for TYPE_ONLINE_TERMINAL, the only other value setSessionType lets through.
            sessionText.setText(R.string.terminal_info_dialog_session_online);
        }

        logCheck.setChecked(Logger.enabled());
        // Logging changes as soon as the box is toggled, not when OK is pressed, and the box
        // starts from the current Logger state.
        logCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Logger.enable(getContext());
                } else {
                    Logger.disable(getContext());
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.terminal_info_dialog_title);
        builder.setView(contentView);
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(R.string.terminal_info_dialog_ok, null);

        return builder.create();
    }

    // 1 - online, 2 - offline, 3 - paydesk online
    public void setSessionType(int type) {
        // Any value other than the three session types is rejected before anything is stored, so
        // onCreateDialog never sees an unknown type.
        if (type != Session.TYPE_ONLINE_TERMINAL
                && type != Session.TYPE_OFFLINE_TERMINAL
                && type != Session.TYPE_ONLINE_PAYDESK) {
            throw new IllegalArgumentException();
        }

        Bundle args = new Bundle();
        args.putInt(sTypeKey, type);
        setArguments(args);
    }
}
