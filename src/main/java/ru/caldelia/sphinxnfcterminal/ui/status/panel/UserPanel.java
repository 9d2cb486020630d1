/*
 * Shows login status and the progress of handshake and login, with an info button, a login button
 * and a progress bar. The constructor inflates status_panel_user. onFinishInflate finds the views
 * and sends button clicks to the Callbacks, dropping them while none is set. onHandshakeInProgress
 * and onLoginInProgress show the progress bar and hide both buttons. onUser ends that busy phase
 * by hiding the progress bar and showing the buttons that the user state allows.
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
import ru.caldelia.sphinxnfcterminal.session.User;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

public class UserPanel extends RelativeLayout {

    public interface Callbacks {

        void onInfoClick();

        void onLoginClick();

    }

    private TextView mText;

    private ProgressBar mProgress;
    private ImageButton mInfoButton;
    private ImageButton mLoginButton;

    private Callbacks mCallbacks;

    public UserPanel(Context context) {
        super(context);
        init();
    }

    public UserPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setCallbacks(Callbacks callbacks) {
        MainThread.checkCurrent();
        mCallbacks = callbacks;
    }

    public void onHandshakeInProgress() {
        MainThread.checkCurrent();

        mText.setText(R.string.status_panel_user_handshake_in_progress);

        mProgress.setVisibility(VISIBLE);
        mInfoButton.setVisibility(GONE);
        mLoginButton.setVisibility(GONE);
    }

    /**
     * The text is the login, a colon and the in-progress label, so login "op1" shows "op1: "
     * followed by that label.
     */
    public void onLoginInProgress(String login) {
        MainThread.checkCurrent();

        String text = login + ": "
                + getContext().getString(R.string.status_panel_user_login_in_progress);

        mText.setText(text);

        mProgress.setVisibility(VISIBLE);
        mInfoButton.setVisibility(GONE);
        mLoginButton.setVisibility(GONE);
    }

    /**
     * A null user and a user whose getLogin returns null are treated the same way: the logged-out
     * text is shown and the info button is hidden. With login "op1" the text becomes "op1: " plus
     * the logged-in label, and the info button is shown. In both cases the login button is made
     * visible.
     */
    public void onUser(User user) {
        MainThread.checkCurrent();

        String login = (user == null ? null : user.getLogin());
        String text = (login == null
                ? getContext().getString(R.string.status_panel_user_logged_out)
                : login + ": "
                        + getContext().getString(R.string.status_panel_user_logged_in));

        mText.setText(text);

        mProgress.setVisibility(GONE);

        if (login != null) {
            mInfoButton.setVisibility(VISIBLE);
        } else {
            mInfoButton.setVisibility(GONE);
        }

        mLoginButton.setVisibility(VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mText = findViewById(R.id.status_panel_user_text);

        mProgress = findViewById(R.id.status_panel_user_progress);

        mInfoButton = findViewById(R.id.status_panel_user_info_button);
        mLoginButton = findViewById(R.id.status_panel_user_login_button);

        // Clicks are dropped while no Callbacks is set, which covers clicks before setCallbacks is
        // called and after it is given null.
        mInfoButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onInfoClick();
                    }
                }
        );

        mLoginButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onLoginClick();
                    }
                }
        );
    }

    private void init() {
        inflate(getContext(), R.layout.status_panel_user, this);
    }

}
