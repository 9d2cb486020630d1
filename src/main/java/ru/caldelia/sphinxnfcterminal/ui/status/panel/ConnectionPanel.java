/*
 * A status row for the connection state. The constructor inflates status_panel_connection into
 * this layout, and onFinishInflate then looks up the text, the progress bar and the two buttons.
 * onState sets the text and decides whether the progress bar or the retry button is shown. Clicks
 * on the retry and settings buttons go to the Callbacks given to setCallbacks, and are dropped
 * while none is set. onState relies on the fields that onFinishInflate fills, so it can only run
 * after inflation has finished.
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
import ru.caldelia.sphinxnfcterminal.connection.ConnectionState;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

public class ConnectionPanel extends RelativeLayout {

    /**
     * Receiver for the two button clicks; each setCallbacks call replaces the single instance that
     * is held.
     */
    public interface Callbacks {

        void onRetryClick();

        void onSettingsClick();

    }

    private TextView mText;

    private ProgressBar mProgress;
    private ImageButton mRetryButton;
    private ImageButton mSettingsButton;

    private Callbacks mCallbacks;

    public ConnectionPanel(Context context) {
        super(context);
        init();
    }

    public ConnectionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConnectionPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setCallbacks(Callbacks callbacks) {
        MainThread.checkCurrent();
        mCallbacks = callbacks;
    }

    /**
     * Each of the three ConnectionState values picks a message. Any other value leaves the text
     * unchanged but still hides both the progress bar and the retry button. For example,
     * IN_PROGRESS shows the progress bar and hides retry, while DISCONNECTED does the reverse. The
     * settings button is never changed here.
     */
    public void onState(int state) {
        MainThread.checkCurrent();

        if (state == ConnectionState.IN_PROGRESS) {
            mText.setText(R.string.status_panel_connection_in_progress);
        } else if (state == ConnectionState.CONNECTED) {
            mText.setText(R.string.status_panel_connection_connected);
        } else if (state == ConnectionState.DISCONNECTED) {
            mText.setText(R.string.status_panel_connection_disconnected);
        }

        mProgress.setVisibility(state == ConnectionState.IN_PROGRESS
                ? VISIBLE : GONE);
        mRetryButton.setVisibility(state == ConnectionState.DISCONNECTED
                ? VISIBLE : GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mText = findViewById(R.id.status_panel_connection_text);

        mProgress = findViewById(R.id.status_panel_connection_progress);

        mRetryButton = findViewById(R.id.status_panel_connection_retry_button);

        mSettingsButton = findViewById(R.id.status_panel_connection_settings_button);

        mRetryButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onRetryClick();
                    }
                }
        );

        mSettingsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onSettingsClick();
                    }
                }
        );
    }

    private void init() {
        inflate(getContext(), R.layout.status_panel_connection, this);
    }

}
