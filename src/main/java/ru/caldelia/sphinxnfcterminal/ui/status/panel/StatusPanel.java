/*
 * Groups the connection, user, personal and log panels found in the status_panel layout, and
 * stands between them and one outside listener. Incoming state calls are forwarded to the matching
 * child panel, and the visibility setters show or hide the user, personal and log rows. In
 * onFinishInflate, each child panel's click callbacks are set to adapters that forward to this
 * panel's Callbacks under prefixed names; a click is dropped while no Callbacks is set. Every
 * forwarding method needs the children looked up in onFinishInflate, so none of them works before
 * inflation finishes.
 */
package ru.caldelia.sphinxnfcterminal.ui.status.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.session.User;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

public class StatusPanel extends LinearLayout {

    /**
     * The single outside receiver for all five child-panel button clicks; each method name tells
     * which panel and button produced the click.
     */
    public interface Callbacks {

        void onStatusPanelConnectionRetryClick();

        void onStatusPanelConnectionSettingsClick();

        void onStatusPanelUserLoginClick();

        void onStatusPanelUserInfoClick();

        void onStatusPanelPersonalUpdateClick();

    }

    private ConnectionPanel mConnectionPanel;
    private UserPanel mUserPanel;
    private PersonalPanel mPersonalPanel;
    private LogPanel mLogPanel;

    private Callbacks mCallbacks;

    public StatusPanel(Context context) {
        super(context);
        init();
    }

    public StatusPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setCallbacks(Callbacks callbacks) {
        MainThread.checkCurrent();
        mCallbacks = callbacks;
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden row also gives up its space in the linear
     * layout.
     */
    public void setUserPanelVisible(boolean visible) {
        if (visible) {
            mUserPanel.setVisibility(VISIBLE);
        } else {
            mUserPanel.setVisibility(GONE);
        }
    }

    public void setPersonalPanelVisible(boolean visible) {
        if (visible) {
            mPersonalPanel.setVisibility(VISIBLE);
        } else {
            mPersonalPanel.setVisibility(GONE);
        }
    }

    public void setLogPanelVisible(boolean visible) {
        if (visible) {
            mLogPanel.setVisibility(VISIBLE);
        } else {
            mLogPanel.setVisibility(GONE);
        }
    }

    public void onConnectionState(int state) {
        MainThread.checkCurrent();
        mConnectionPanel.onState(state);
    }

    public void onHandshakeInProgress() {
        MainThread.checkCurrent();
        mUserPanel.onHandshakeInProgress();
    }

    public void onLoginInProgress(String login) {
        MainThread.checkCurrent();
        mUserPanel.onLoginInProgress(login);
    }

    /**
     * These two forward without calling MainThread.checkCurrent, unlike the other state methods
     * here. onPersonalState lets PersonalPanel's IllegalArgumentException for an unknown state
     * reach the caller.
     */
    public void onPersonalSyncInProgress() {
        mPersonalPanel.onSyncInProgress();
    }

    public void onPersonalState(int state) {
        mPersonalPanel.onState(state);
    }

    public void onUser(User user) {
        MainThread.checkCurrent();
        mUserPanel.onUser(user);
    }

    public void onLogCount(int count) {
        MainThread.checkCurrent();
        mLogPanel.onCount(count);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mConnectionPanel = findViewById(R.id.status_panel_connection);
        mUserPanel = findViewById(R.id.status_panel_user);
        mPersonalPanel = findViewById(R.id.status_panel_personal);
        mLogPanel = findViewById(R.id.status_panel_log);

        // The adapters read mCallbacks when a click happens, so setCallbacks may be called before
        // or after inflation, and a later replacement takes effect on the next click.
        mConnectionPanel.setCallbacks(
                new ConnectionPanel.Callbacks() {
                    @Override
                    public void onRetryClick() {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onStatusPanelConnectionRetryClick();
                    }

                    @Override
                    public void onSettingsClick() {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onStatusPanelConnectionSettingsClick();
                    }
                }
        );

        mUserPanel.setCallbacks(
                new UserPanel.Callbacks() {
                    @Override
                    public void onLoginClick() {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onStatusPanelUserLoginClick();
                    }

                    @Override
                    public void onInfoClick() {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onStatusPanelUserInfoClick();
                    }
                }
        );

        mPersonalPanel.setCallback(
                new PersonalPanel.Callback() {
                    @Override
                    public void onUpdateClick() {
                        if (mCallbacks == null) {
                            return;
                        }

                        mCallbacks.onStatusPanelPersonalUpdateClick();
                    }
                }
        );
    }

    private void init() {
        inflate(getContext(), R.layout.status_panel, this);
    }

}
