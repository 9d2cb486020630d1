/*
 * Lets the user edit a host and a timeout in seconds, prefilled from stored ConnectionSettings,
 * and passes the result to the hosting context through Callback when Save is pressed. The host
 * context must implement Callback. A text watcher checks the host as a URI authority on every
 * edit, turning the field red and disabling Save when it is invalid. The show listener sets the
 * same state at first display, when the buttons first exist. A seek bar listener snaps the timeout
 * to multiples of five, at least five, and mirrors it in a two-digit label.
 */
package ru.caldelia.sphinxnfcterminal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionSettings;

public class ConnectionSettingsDialog extends DialogFragment {
    public interface Callback {
        void onConnectionSettingsDialogSave(ConnectionSettings settings);
    }

    private Callback mCallback;

    /**
     * Assigned in onCreateDialog and read later by the listeners and onSaveClick.
     */
    private EditText mHostField;
    private SeekBar mTimeoutSeek;
    private TextView mTimeoutField;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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
        final Context context = getContext();

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.connection_settings_dialog, null);
        view.requestFocus();

        mHostField = view.findViewById(R.id.connection_settings_dialog_host_field);
        mTimeoutSeek = view.findViewById(R.id.connection_settings_dialog_timeout_seek);
        mTimeoutField = view.findViewById(R.id.connection_settings_dialog_timeout_field);

        final ConnectionSettings settings = ConnectionSettings.fromPreferences(context);
        final String host = settings.getHost();
        final long timeout = settings.getTimeout();

        // With no stored host, the field shows a placeholder string, which onShow later detects by
        // text comparison.
        if (host == null) {
            mHostField.setText(R.string.connection_settings_dialog_specify_host);
        }
        else {
            mHostField.setText(host);
        }

        // The seek bar progress is the timeout in seconds, and the label pads it to two digits, so
        // 5 shows as "05".
        mTimeoutSeek.setProgress((int)timeout);
        mTimeoutField.setText(String.format(Locale.US, "%02d", timeout));

        // Attached after the prefill, so the setText calls above do not run the watcher, which
        // needs the dialog's Save button.
        mHostField.addTextChangedListener(mHostFieldWatcher);
        mTimeoutSeek.setOnSeekBarChangeListener(mTimeoutSeekListener);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.connection_settings_dialog_title);
        builder.setView(view);

        builder.setPositiveButton(R.string.connection_settings_dialog_save, (dialogInterface, i) -> onSaveClick());
        builder.setNegativeButton(R.string.connection_settings_dialog_cancel, (dialogInterface, i) -> onCancelClick());

        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so the initial Save state is set in
        // onShow.
        dialog.setOnShowListener(mOnShowListener);

        return dialog;
    }

    private void onSaveClick() {
        if (mCallback == null) {
            return;
        }

        // The host is passed as typed, because the watcher has already disabled Save for text it
        // rejects.
        final String host = mHostField.getText().toString();
        final int seconds = mTimeoutSeek.getProgress();

        final ConnectionSettings settings = new ConnectionSettings(host, seconds);
        mCallback.onConnectionSettingsDialogSave(settings);
    }

    private void onCancelClick() {
        // Cancels rather than dismisses, so the close counts as a cancel and no settings are
        // passed on.
        getDialog().cancel();
    }

    private final DialogInterface.OnShowListener mOnShowListener =
            new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // True when the field holds a stored host rather than the placeholder; the placeholder
            // leaves Save disabled and the text red.
            final boolean hostFieldFirstShow = !mHostField.getText().toString().equals(
                    ConnectionSettingsDialog.this.getString(R.string.connection_settings_dialog_specify_host)
            );

            final Button saveButton = ((AlertDialog)dialogInterface).getButton(
                    DialogInterface.BUTTON_POSITIVE
            );

            saveButton.setEnabled(hostFieldFirstShow);
            mHostField.setTextColor(hostFieldFirstShow ? 0xFF000000 : 0xFFFF0000);
        }
    };

    private final TextWatcher mHostFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing to do
        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean enable = true;

            try {
                URI uri = new URI("validate://" + editable.toString());

                if (uri.getHost() == null) {
                    enable = false;
                }
            }
            catch (URISyntaxException e) {
                enable = false;
            }

            mHostField.setTextColor(enable ? 0xFF000000 : 0xFFFF0000);

            // Non-null here, because the watcher is attached only after the dialog exists.
            final AlertDialog dialog = (AlertDialog)getDialog();
            final Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            saveButton.setEnabled(enable);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mTimeoutSeekListener =
            new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled, and the setProgress call below reports fromUser false,
            // so it does not recurse.
            if (!fromUser) {
                return;
            }

            // Integer division rounds down to a multiple of five. For example, progress 13 becomes
            // 10, and progress 4 becomes 0 and is then raised to 5.
            int seconds = (progress / 5) * 5;
            if (seconds == 0) {
                seconds = 5;
            }

            mTimeoutField.setText(String.format(Locale.US, "%02d", seconds));
            mTimeoutSeek.setProgress(seconds);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // nothing to do
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // nothing to do
        }
    };
}
