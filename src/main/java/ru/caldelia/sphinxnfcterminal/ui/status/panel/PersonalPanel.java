/*
 * Shows a status line for PersonalState and swaps an update button for a progress bar while a sync
 * runs. The constructor inflates status_panel_personal. onFinishInflate finds the views and wires
 * the button to the Callback; a click is dropped while no Callback is set. onSyncInProgress and
 * onState both need those views, so they only work after inflation.
 */
package ru.caldelia.sphinxnfcterminal.ui.status.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.personal.PersonalState;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

public class PersonalPanel extends RelativeLayout {

    public interface Callback {

        void onUpdateClick();

    }

    private TextView mText;

    private ProgressBar mUpdateProgress;
    private ImageButton mUpdateButton;

    private Callback mCallback;

    public PersonalPanel(Context context) {
        super(context);
        init();
    }

    public PersonalPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PersonalPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setCallback(Callback callback) {
        MainThread.checkCurrent();
        mCallback = callback;
    }

    /**
     * Unlike setCallback, neither this method nor onState calls MainThread.checkCurrent.
     */
    public void onSyncInProgress() {
        mText.setText(R.string.status_panel_personal_text_sync);

        mUpdateProgress.setVisibility(VISIBLE);
        mUpdateButton.setVisibility(GONE);
    }

    /**
     * Accepts only ACTUAL or OUTDATED. Any other value throws IllegalArgumentException before the
     * visibility lines run, so the views keep their previous state. After a valid state the
     * progress bar is hidden and the update button is shown, which undoes onSyncInProgress.
     */
    public void onState(int state) {
        if (state == PersonalState.ACTUAL) {
            mText.setText(R.string.status_panel_personal_text_actual);
        } else if (state == PersonalState.OUTDATED) {
            mText.setText(R.string.status_panel_personal_text_outdated);
        } else {
            throw new IllegalArgumentException();
        }

        mUpdateProgress.setVisibility(GONE);
        mUpdateButton.setVisibility(VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mText = findViewById(R.id.status_panel_personal_text);

        mUpdateProgress = findViewById(R.id.status_panel_personal_update_progress);

        mUpdateButton = findViewById(R.id.status_panel_personal_update_button);
        mUpdateButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallback == null) {
                            return;
                        }

                        mCallback.onUpdateClick();
                    }
                }
        );
    }

    private void init() {
        inflate(getContext(), R.layout.status_panel_personal, this);
    }

}
