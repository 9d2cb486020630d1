/*
 * Runs the terminal's single screen. It binds four local services (connection, session, personal
 * and log), turns their broadcasts into status-panel updates, and turns card reads into employee
 * lookups. A card id comes from NFC foreground dispatch, from digits typed on a keyboard and ended
 * with Enter, or from a PAC-bits broadcast. onCardId logs a tap, asks PersonalService for the
 * employee and opens a content fragment; handleEmpRequestResult later routes the result broadcast
 * to that fragment. The handshake, login and personal-sync flags and the registration-direction
 * choice live here and survive recreation through the saved bundle. While a connected session with
 * a user exists, a Tester request repeats every 25 seconds to check the link.
 */
package ru.caldelia.sphinxnfcterminal;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionSettings;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionState;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.log.Direction;
import ru.caldelia.sphinxnfcterminal.log.Log;
import ru.caldelia.sphinxnfcterminal.log.LogService;
import ru.caldelia.sphinxnfcterminal.personal.Emp;
import ru.caldelia.sphinxnfcterminal.personal.Personal;
import ru.caldelia.sphinxnfcterminal.personal.PersonalService;
import ru.caldelia.sphinxnfcterminal.personal.PersonalState;
import ru.caldelia.sphinxnfcterminal.personal.RequestEmpTask;
import ru.caldelia.sphinxnfcterminal.personal.ResultEmpPaydesk;
import ru.caldelia.sphinxnfcterminal.services.ServiceBinder;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.services.Services;
import ru.caldelia.sphinxnfcterminal.session.Session;
import ru.caldelia.sphinxnfcterminal.session.SessionService;
import ru.caldelia.sphinxnfcterminal.session.User;
import ru.caldelia.sphinxnfcterminal.ui.ConfirmationDialog;
import ru.caldelia.sphinxnfcterminal.ui.ConnectionSettingsDialog;
import ru.caldelia.sphinxnfcterminal.ui.EmpFragment;
import ru.caldelia.sphinxnfcterminal.ui.LoginDialog;
import ru.caldelia.sphinxnfcterminal.ui.TerminalInfoDialog;
import ru.caldelia.sphinxnfcterminal.ui.UserInfoDialog;
import ru.caldelia.sphinxnfcterminal.ui.paydesk.PaydeskFragment;
import ru.caldelia.sphinxnfcterminal.ui.paydesk.PaydeskViewModel;
import ru.caldelia.sphinxnfcterminal.ui.status.StatusBar;
import ru.caldelia.sphinxnfcterminal.ui.status.panel.StatusPanel;
import ru.caldelia.sphinxnfcterminal.util.Common;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

/**
 * Most handlers below begin with MainThread.checkCurrent(), because they touch views and the
 * in-progress flags, which are not synchronized.
 */
public class Activity extends AppCompatActivity implements Services.Callback,
        StatusPanel.Callbacks, ConnectionSettingsDialog.Callback, LoginDialog.Callback,
        EmpFragment.Callback, ConfirmationDialog.Callback {
    private static final Logger sLogger = new Logger(Activity.class.getName());
    /**
     * onSaveInstanceState stores the in-progress flags and the reg group's checked and intended
     * button ids under these bundle keys, and onCreate reads them back with the same keys.
     * Renaming a key on one side only loses that state across recreation.
     */
    private static final String sHandshakeInProgressKey = "handshake_in_progress";
    private static final String sLoginInProgressKey = "login_in_progress";
    private static final String sPersonalSyncInProgressKey = "personal_sync_in_progress";
    private static final String sRegGroupCheckedButtonIdKey = "reg_group_checked_button_id";
    private static final String sRegGroupIntendedButtonIdKey = "reg_group_intended_button_id";
    /**
     * Digits typed on a hardware keyboard build up here in decimal. For example, keys 1, 2, 3 give
     * 123. dispatchKeyEvent turns the value into card bytes on Enter.
     */
    private long mKeyboardCardId = 0;
    private StatusPanel mStatusPanel;
    private ImageView mNfcImage;
    private ActionBarDrawerToggle mToggle;
    private ServiceConnection<ConnectionService> mConnectionServiceConnection;
    private ServiceConnection<SessionService> mSessionServiceConnection;
    private ServiceConnection<PersonalService> mPersonalServiceConnection;
    private ServiceConnection<LogService> mLogServiceConnection;
    /**
     * Set from a login click until the handshake broadcast arrives. While it is true,
     * handleSession ignores sessions, so the panel keeps showing handshake progress.
     */
    private boolean mHandshakeInProgress;
    /**
     * Login name of a pending login request, or null when there is none. The status panel shows
     * it, and the next session applied through handleSession clears it.
     */
    private String mLoginInProgress;
    /**
     * Set after PersonalService accepts a sync and cleared by the next personal state handled.
     * While it is set, onPersonalServiceConnected does not apply the service's current state.
     */
    private boolean mPersonalSyncInProgress;
    private RadioGroup mRegGroup;
    /**
     * Id of the reg button the user tapped and is being asked to confirm, or 0 when no
     * confirmation is pending. onResult applies it or drops it, and resets it to 0 either way.
     */
    private int mRegGroupIntendedButtonId;
    /**
     * Keeps the NFC hint image and the reg toggles in step with the content area. Both are shown
     * or enabled only while R.id.app_content holds no fragment, so the direction cannot be
     * switched while an employee or paydesk screen is open.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackListener
            = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.app_content);
            boolean noFragment = fragment == null;
            mNfcImage.setVisibility(noFragment ? View.VISIBLE : View.GONE);
            for (int i = 0; i < mRegGroup.getChildCount(); i++) {
                mRegGroup.getChildAt(i).setEnabled(noFragment);
            }
        }
    };
    /**
     * Delay between successful connection tests, in seconds. runTester multiplies it by 1000L, so
     * 25 gives a postDelayed of 25000 ms.
     */
    public static final int CONNECTION_TEST_FREQUENCY_IN_SECONDS = 25;
    /**
     * Created in onStart and set to null in onStop after its queued callbacks are removed. A
     * tester that finishes while the activity is stopped finds null and does not reschedule.
     */
    private Handler mHandler;
    /**
     * The tester last started. runTester cancels it before starting another, so this activity
     * schedules only one test chain at a time.
     */
    private Tester mTester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sLogger.log("!!! onCreate() !!!");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal);
        StatusBar statusBar = findViewById(R.id.app_status_bar);
        mStatusPanel = findViewById(R.id.app_status_panel);
        mNfcImage = findViewById(R.id.nfc_image);
        DrawerLayout drawerLayout = findViewById(R.id.app_drawer);
        // The drawer toggle is tied to the status bar. setSupportActionBar below makes that bar
        // the action bar, so its home button reaches onOptionsItemSelected and the toggle.
        mToggle = new ActionBarDrawerToggle(this, drawerLayout, statusBar,
                R.string.app_drawer_open, R.string.app_drawer_close);
        mRegGroup = findViewById(R.id.reg_group);
        // The children are ToggleButtons, so the listener sets every child's checked state itself
        // and leaves only the button with checkedId checked. Every mRegGroup.check call fires it,
        // including those in onCreate and onResult.
        mRegGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            StringBuilder sb = new StringBuilder();
            sb.append("onCheckedChanged(). ");
            for (int i = mRegGroup.getChildCount() - 1; i >= 0; i--) {
                ToggleButton b = (ToggleButton) mRegGroup.getChildAt(i);
                boolean checked = b.getId() == checkedId;
                b.setChecked(checked);
                sb.append("[");
                sb.append(b.getText());
                sb.append("] is now ");
                sb.append(checked ? "checked" : "unchecked");
                if (i > 0) {
                    sb.append(". ");
                }
            }
            sLogger.log(sb.toString());
        });
        setSupportActionBar(statusBar);
        mStatusPanel.setCallbacks(this);
        FragmentManager fm = getSupportFragmentManager();
        // executePendingTransactions runs any queued transaction first, so findFragmentById sees
        // the real content fragment and the initial NFC image state matches it.
        fm.addOnBackStackChangedListener(mBackStackListener);
        fm.executePendingTransactions();
        Fragment fragment = fm.findFragmentById(R.id.app_content);
        if (fragment == null) {
            mNfcImage.setVisibility(View.VISIBLE);
        } else {
            mNfcImage.setVisibility(View.GONE);
        }
        // Each connection forwards onConnected to a method that reads the service's present state.
        // The panel is then correct as soon as the binder is available, not only after the next
        // broadcast.
        mConnectionServiceConnection = new ServiceConnection<ConnectionService>() {
            @Override
            protected void onConnected() {
                onConnectionServiceConnected();
            }
        };
        mSessionServiceConnection = new ServiceConnection<SessionService>() {
            @Override
            protected void onConnected() {
                onSessionServiceConnected();
            }
        };
        mPersonalServiceConnection = new ServiceConnection<PersonalService>() {
            @Override
            protected void onConnected() {
                onPersonalServiceConnected();
            }
        };
        mLogServiceConnection = new ServiceConnection<LogService>() {
            @Override
            protected void onConnected() {
                onLogServiceConnected();
            }
        };
        // Each flag starts cleared and is restored only when the activity is recreated with a
        // bundle.
        mHandshakeInProgress = false;
        if (savedInstanceState != null) {
            mHandshakeInProgress = savedInstanceState.getBoolean(sHandshakeInProgressKey);
        }
        mLoginInProgress = null;
        if (savedInstanceState != null) {
            mLoginInProgress = savedInstanceState.getString(sLoginInProgressKey);
        }
        mPersonalSyncInProgress = false;
        if (savedInstanceState != null) {
            mPersonalSyncInProgress = savedInstanceState.getBoolean(sPersonalSyncInProgressKey);
        }
        mRegGroupIntendedButtonId = 0;
        if (savedInstanceState != null) {
            mRegGroupIntendedButtonId = savedInstanceState.getInt(sRegGroupIntendedButtonIdKey);
        }
        // Restored progress flags put the panel back into its progress display. The connection
        // callbacks later skip the matching service state so they don't overwrite it.
        if (mHandshakeInProgress) {
            mStatusPanel.onHandshakeInProgress();
        }
        if (mLoginInProgress != null) {
            mStatusPanel.onLoginInProgress(mLoginInProgress);
        }
        if (mPersonalSyncInProgress) {
            mStatusPanel.onPersonalSyncInProgress();
        }
        if (savedInstanceState != null) {
            ToggleButton checkedButton = mRegGroup.findViewById(
                    savedInstanceState.getInt(sRegGroupCheckedButtonIdKey));
            if (checkedButton != null) {
                sLogger.log("onCreate(). checked button = ["
                        + checkedButton.getId() + ". " + checkedButton.getText() + "]");
            }
        } else {
            sLogger.log("onCreate(). savedInstanceState is null");
        }
        // Only the two automatic directions are restored from the bundle. Any other saved id, or a
        // first start with no bundle, checks reg_manual, so one button is always checked when
        // onCreate ends. onRegGroupToggle relies on that.
        if (savedInstanceState != null
                && savedInstanceState.getInt(sRegGroupCheckedButtonIdKey)
                == R.id.reg_auto_in) {
            sLogger.log("onCreate(). going to check auto_in");
            mRegGroup.check(R.id.reg_auto_in);
        } else {
            if (savedInstanceState != null
                    && savedInstanceState.getInt(sRegGroupCheckedButtonIdKey)
                    == R.id.reg_auto_out) {
                sLogger.log("onCreate(). going to check auto_out");
                mRegGroup.check(R.id.reg_auto_out);
            } else {
                sLogger.log("onCreate(). going to check manual");
                mRegGroup.check(R.id.reg_manual);
            }
        }
        // Adds the Services fragment unless a restored instance already holds one with the same
        // tag.
        createServices();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state, which is
        // known only after onCreate has finished.
        mToggle.syncState();
    }

    @Override
    protected void onStart() {
        sLogger.log("onStart() mRegGroupIntendedButtonId=" + mRegGroupIntendedButtonId);
        super.onStart();
        // Binds all four services each time the activity becomes visible, and onStop unbinds them
        // in reverse order. Until a connection reports onConnected, handlers here find its
        // getBinder() null and show an error toast instead of acting.
        Services.bindService(this, mConnectionServiceConnection);
        Services.bindService(this, mSessionServiceConnection);
        Services.bindService(this, mPersonalServiceConnection);
        Services.bindService(this, mLogServiceConnection);
        // A fresh Handler for each start. A successful tester posts its next run here.
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        sLogger.log("onResume()");
        super.onResume();
        // The platform allows NFC foreground dispatch only while this activity is in the
        // foreground, so it is enabled here and disabled in onPause. Tags then arrive through
        // onNewIntent.
        enableForegroundNfc();
        // The external reader service is started and stopped over the same foreground period. Both
        // calls return at once on other devices.
        startCOneService();
    }

    @Override
    protected void onPause() {
        sLogger.log("onPause()");
        stopCOneService();
        disableForegroundNfc();
        super.onPause();
    }

    @Override
    protected void onStop() {
        sLogger.log("onStop(). mRegGroupIntendedButtonId=" + mRegGroupIntendedButtonId);
        // Queued callbacks are removed before the handler is dropped, so a scheduled runTester
        // cannot fire after the services are unbound.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        Services.unbindService(this, mLogServiceConnection);
        Services.unbindService(this, mPersonalServiceConnection);
        Services.unbindService(this, mSessionServiceConnection);
        Services.unbindService(this, mConnectionServiceConnection);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(sHandshakeInProgressKey, mHandshakeInProgress);
        outState.putString(sLoginInProgressKey, mLoginInProgress);
        outState.putBoolean(sPersonalSyncInProgressKey, mPersonalSyncInProgress);
        // The checked id lets onCreate restore an automatic direction. The intended id keeps a
        // pending confirmation, so onResult can still apply it if the dialog answers after
        // recreation.
        outState.putInt(sRegGroupCheckedButtonIdKey, mRegGroup.getCheckedRadioButtonId());
        outState.putInt(sRegGroupIntendedButtonIdKey, mRegGroupIntendedButtonId);
        ToggleButton checkedButton = mRegGroup.findViewById(mRegGroup.getCheckedRadioButtonId());
        if (checkedButton != null) {
            sLogger.log("onSaveInstanceState(). checked button = ["
                    + checkedButton.getId() + ". " + checkedButton.getText() + "]");
        }
    }

    @Override
    protected void onDestroy() {
        sLogger.log("!!! onDestroy() !!!");
        super.onDestroy();
        // Pairs with the addOnBackStackChangedListener call in onCreate; each new instance adds
        // its own listener.
        getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer toggle can update its indicator for the new configuration.
        mToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        sLogger.log("onOptionsItemSelected()");
        // The drawer toggle handles the home button first; an item it consumes never reaches the
        // info check.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.status_bar_item_info) {
            if (mSessionServiceConnection.getBinder() == null) {
                sLogger.log("onOptionsItemSelected(). session binder is null");
                Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
                return false;
            }
            SessionService service = mSessionServiceConnection.getBinder().getService();
            Session session = service.getSession();
            // Without a session the dialog gets type 1, the same default the panel-visibility
            // methods use for a null session.
            int sessionType = session == null ? Session.TYPE_ONLINE_TERMINAL : session.getType();
            FragmentManager fm = getSupportFragmentManager();
            // Pending transactions run first so a dialog shown by an earlier tap is found by its
            // tag. Two quick taps then cannot open two dialogs. The same pattern guards every
            // dialog in this class.
            fm.executePendingTransactions();
            TerminalInfoDialog dialog = (TerminalInfoDialog) fm
                    .findFragmentByTag(TerminalInfoDialog.class.getName());
            if (dialog != null) {
                return true;
            }
            dialog = new TerminalInfoDialog();
            dialog.setSessionType(sessionType);
            dialog.show(fm, dialog.getClass().getName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Digit keys are consumed on both key-down and key-up, so no view receives them. Only
        // ACTION_DOWN adds a digit: value = value * 10 + digit. Past Long.MAX_VALUE the value
        // wraps, as Java long arithmetic does.
        if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mKeyboardCardId = mKeyboardCardId * 10 + (keyCode - KeyEvent.KEYCODE_0);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Enter with no digits typed (value 0) is swallowed and nothing is read.
                if (mKeyboardCardId < 1) {
                    return true;
                }
                sLogger.log("dispatchKeyEvent(). mKeyboardCardId=" + mKeyboardCardId);
                // The id is written big-endian into 8 bytes and its leading zero bytes are
                // skipped, which leaves the minimal form. For example, 300 is 0x000000000000012C
                // and becomes {0x01, 0x2C}. That array goes through Common.reverseBytes before
                // onCardId, as PAC-bits ids do.
                ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
                // After putLong the position is 8. flip sets the limit to 8 and the position to 0
                // for reading. Calling flip and position through Buffer binds to the Buffer method
                // signatures rather than to ByteBuffer overrides that newer Java versions add.
                buffer.putLong(mKeyboardCardId);
                ((Buffer) buffer).flip();
                // skip leading zero bytes
                while (buffer.hasRemaining()) {
                    // get() has already consumed the first non-zero byte, so the position steps
                    // back one to keep that byte.
                    if (buffer.get() != 0) {
                        ((Buffer) buffer).position(buffer.position() - 1);
                        break;
                    }
                }
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                onCardId(Common.reverseBytes(bytes));
                // The counter is reset only after a non-zero id has been passed on.
                mKeyboardCardId = 0;
                return true;
            } else {
                // The Enter key-up is consumed too, so it never reaches a focused view.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStatusPanelConnectionRetryClick() {
        sLogger.log("onStatusPanelConnectionRetryClick()");
        // Handlers that need a service check its binder first and show a short error toast while
        // it is unbound, for example right after onStart.
        if (mConnectionServiceConnection.getBinder() == null) {
            sLogger.log("onStatusPanelConnectionRetryClick(). connection binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        ConnectionService service = mConnectionServiceConnection.getBinder().getService();
        service.retry();
    }

    @Override
    public void onStatusPanelConnectionSettingsClick() {
        sLogger.log("onStatusPanelConnectionSettingsClick()");
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        ConnectionSettingsDialog dialog = (ConnectionSettingsDialog) fm
                .findFragmentByTag(ConnectionSettingsDialog.class.getName());
        if (dialog != null) {
            return;
        }
        dialog = new ConnectionSettingsDialog();
        dialog.show(fm, dialog.getClass().getName());
    }

    @Override
    public void onStatusPanelUserInfoClick() {
        sLogger.log("onStatusPanelUserInfoClick()");
        if (mSessionServiceConnection.getBinder() == null) {
            sLogger.log("onStatusPanelUserInfoClick(). session binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        SessionService service = mSessionServiceConnection.getBinder().getService();
        Session session = service.getSession();
        if (session == null) {
            sLogger.log("onStatusPanelUserInfoClick(). session is null");
            Toaster.show(R.string.error_action_unavailable_session, Toast.LENGTH_SHORT);
            return;
        }
        User user = session.getUser();
        if (user == null) {
            sLogger.log("onStatusPanelUserInfoClick(). user is null");
            Toaster.show(R.string.error_action_unavailable_session, Toast.LENGTH_SHORT);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        UserInfoDialog dialog = (UserInfoDialog) fm
                .findFragmentByTag(UserInfoDialog.class.getName());
        if (dialog != null) {
            return;
        }
        dialog = new UserInfoDialog();
        dialog.setUser(user);
        dialog.show(fm, dialog.getClass().getName());
    }

    @Override
    public void onStatusPanelUserLoginClick() {
        sLogger.log("onStatusPanelUserLoginClick(). user is null");
        if (mSessionServiceConnection.getBinder() == null) {
            sLogger.log("onStatusPanelUserLoginClick(). session binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        // handleHandshake acts only while this flag is set. It is raised and the panel updated
        // before the request goes out.
        mHandshakeInProgress = true;
        mStatusPanel.onHandshakeInProgress();
        SessionService service = mSessionServiceConnection.getBinder().getService();
        service.requestHandshake();
    }

    @Override
    public void onStatusPanelPersonalUpdateClick() {
        sLogger.log("onStatusPanelPersonalUpdateClick()");
        if (mPersonalServiceConnection.getBinder() == null) {
            sLogger.log("onStatusPanelPersonalUpdateClick(). personal binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        PersonalService service = mPersonalServiceConnection.getBinder().getService();
        // The flag is raised only when the service reports that the sync went ahead; otherwise the
        // panel keeps its current personal state.
        boolean syncProceeding = service.syncPersonal();
        if (!syncProceeding) {
            return;
        }
        mPersonalSyncInProgress = true;
        mStatusPanel.onPersonalSyncInProgress();
    }

    @Override
    public void onConnectionSettingsDialogSave(ConnectionSettings settings) {
        sLogger.log("onConnectionSettingsDialogSave()");
        // Settings equal to the stored ones are ignored. New settings are written to preferences
        // before the binder check, so they are kept even when the connection service is not bound.
        ConnectionSettings oldSettings = ConnectionSettings.fromPreferences(this);
        if (settings.equals(oldSettings)) {
            return;
        }
        settings.toPreferences(this);
        if (mConnectionServiceConnection.getBinder() == null) {
            sLogger.log("onConnectionSettingsDialogSave(). connection binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        mConnectionServiceConnection.getBinder().getService().setSettings(settings);
    }

    @Override
    public void onLoginDialogOk(String login, String password) {
        sLogger.log("onLoginDialogOk()");
        if (mSessionServiceConnection.getBinder() == null) {
            sLogger.log("onLoginDialogOk(). session binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        // The login name is kept for the panel and the bundle. The password is only passed on and
        // is not stored in this activity.
        mLoginInProgress = login;
        mStatusPanel.onLoginInProgress(mLoginInProgress);
        SessionService service = mSessionServiceConnection.getBinder().getService();
        service.requestLogin(login, password);
    }

    @Override
    public void onServiceBroadcast(Intent intent) {
        sLogger.log("onServiceBroadcast()");
        // Dispatches on the intent action. When an extra is missing, the defaults are DISCONNECTED
        // for the connection state, OUTDATED for the personal state and 0 for the log count.
        MainThread.checkCurrent();
        String action = intent.getAction();
        if ("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action".equals(action)) {
            handleConnectionState(intent.getIntExtra(
                    "ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.extra",
                    ConnectionState.DISCONNECTED
            ));
        } else if ("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.action".equals(action)) {
            // A missing or unparsable session JSON leaves session null, which handleSession shows
            // as no user. The JSON error toast appears only when the user started a handshake or a
            // login.
            Session session = null;
            String json = intent.getStringExtra("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.extra");
            if (json != null) {
                try {
                    session = Session.fromJson(new JSONObject(json));
                } catch (JSONException e) {
                    sLogger.log("onServiceBroadcast(). got json exception", e);
                    if (mHandshakeInProgress || mLoginInProgress != null) {
                        Toaster.show(R.string.error_json, Toast.LENGTH_LONG);
                    }
                }
            }
            handleSession(session);
        } else if ("ru.caldelia.nfcterminal.newsession.sessionservice.handshakebroadcast.action".equals(action)) {
            List<String> users = intent.getStringArrayListExtra(
                    "ru.caldelia.nfcterminal.newsession.sessionservice.handshakebroadcast.extra.users");
            Session session = null;
            String json = intent.getStringExtra(
                    "ru.caldelia.nfcterminal.newsession.sessionservice.handshakebroadcast.extra.session");
            if (json != null) {
                try {
                    session = Session.fromJson(new JSONObject(json));
                } catch (JSONException e) {
                    sLogger.log("onServiceBroadcast(). got json exception", e);
                    if (mHandshakeInProgress || mLoginInProgress != null) {
                        Toaster.show(R.string.error_json, Toast.LENGTH_LONG);
                    }
                }
            }
            // handleHandshake runs first because it clears mHandshakeInProgress, and handleSession
            // returns early while that flag is set. Reversing the calls would drop the session
            // that arrives with the handshake.
            handleHandshake(users);
            handleSession(session);
        } else if ("ru.caldelia.nfcterminal.newpersonal.personalservice.statebroadcast.action".equals(action)) {
            handlePersonalState(intent.getIntExtra(
                    "ru.caldelia.nfcterminal.newpersonal.personalservice.statebroadcast.extra",
                    PersonalState.OUTDATED
            ));
        } else if ("ru.caldelia.nfcterminal.ACTION_PERSONAL_SERVICE_EMP_REQUEST_RESULT".equals(action)) {
            // A missing result is passed on as null, which makes handleEmpRequestResult navigate
            // back.
            RequestEmpTask.Result result = intent.getParcelableExtra(
                    "ru.caldelia.nfcterminal.EXTRA_PERSONAL_SERVICE_EMP_REQUEST_RESULT");
            handleEmpRequestResult(result);
        } else if ("ru.caldelia.nfcterminal.newpersonal.personalservice.countbroadcast.action".equals(action)) {
            handleLogCount(intent.getIntExtra(
                    "ru.caldelia.nfcterminal.newpersonal.personalservice.countbroadcast.extra",
                    0
            ));
        } else if ("ru.caldelia.nfcterminal.ACTION_LOG".equals(action)) {
            Log log = intent.getParcelableExtra("ru.caldelia.nfcterminal.EXTRA_LOG");
            // A null log is reported to the user but still passed to handleLog, which ignores
            // anything that is not a Log.Pass.
            if (log == null) {
                sLogger.log("onServiceBroadcast(). failed to register log");
                Toaster.show(R.string.error_register_log, Toast.LENGTH_SHORT);
            }
            handleLog(log);
        } else if ("ru.caldelia.coneservice.broadcast.PAC_BITS".equals(action)) {
            byte[] pac = intent.getByteArrayExtra("pac");
            byte ubs = intent.getByteExtra("ubs", (byte) 0xff);
            // Messages with no pac or a ubs above 7 are dropped. Of the rest, a 5-byte pac with
            // ubs 5 is used as is, a 4-byte pac with ubs 6 is checked and cut to 3 bytes below,
            // and any other combination is dropped.
            if ((pac == null) || (ubs > 7)) {
                sLogger.log("onServiceBroadcast(). corrupted BROADCAST_PAC_BITS."
                        + " pac=null"
                        + ". ubs=" + ubs);
                return;
            }
            sLogger.log("onServiceBroadcast(). BROADCAST_PAC_BITS."
                    + " pac=[" + Common.bytesToHexString(pac) + "]"
                    + ". ubs=" + ubs);
            if ((pac.length != 5) || (ubs != 5)) {
                if ((pac.length == 4) && (ubs == 6)) {
                    // W26: check the even leading and odd trailing parity bits
                    byte msByte = pac[0];
                    // msBit is the top bit of pac[0], and lsBit is bit 6 of pac[3], inverted.
                    // value takes the first 3 bytes after Common.leftShiftUnsigned by 1, which
                    // drops msBit and leaves the 24 bits that followed it. msBit must equal the
                    // XOR of the first 12 of those bits, and the inverted lsBit the XOR of the
                    // last 12. Example: pac {0x00,0x00,0x00,0x40} gives msBit 0, lsBit 1^1 = 0 and
                    // value {0,0,0}, so both XORs are 0 and it passes.
                    byte msBit = (byte) ((msByte & 0x80) >>> 7);
                    byte lsByte = pac[3];
                    byte lsBit = (byte) ((byte) ((lsByte & 0x40) >>> 6) ^ 1);
                    byte[] value = Arrays.copyOf(Common.leftShiftUnsigned(pac, 1), 3);
                    byte msValueBit = Common.xorBits(Common.getMSBits(value, 12));
                    byte lsValueBit = Common.xorBits(Common.getLSBits(value, 12));
                    if ((msBit != msValueBit) || (lsBit != lsValueBit)) {
                        sLogger.log("onServiceBroadcast(). BROADCAST_PAC_BITS."
                                + " W26. invalid parity bits");
                        return;
                    }
                    // From here pac holds only the 3 value bytes, without the parity bits.
                    pac = value;
                } else {
                    sLogger.log("onServiceBroadcast(). unexpected BROADCAST_PAC_BITS");
                    return;
                }
            }
            // Both accepted forms go through Common.reverseBytes and then take the same onCardId
            // path as NFC and keyboard ids.
            byte[] bytes = Common.reverseBytes(pac);
            onCardId(bytes);
        }
    }

    @Override
    public void onRegisterPass(Emp emp, int direction, byte[] pin) {
        sLogger.log("onRegisterLog()");
        MainThread.checkCurrent();
        ServiceBinder<LogService> logServiceBinder = mLogServiceConnection.getBinder();
        if (logServiceBinder == null) {
            sLogger.log("onRegisterLog(). log binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            handleLog(null);
            return;
        }
        LogService logService = logServiceBinder.getService();
        boolean registered = logService.registerLog(new Log.Pass(
                new Date(), emp.getId(), direction, pin));
        if (!registered) {
            sLogger.log("onRegisterLog(). failed to register log");
            Toaster.show(R.string.error_register_log, Toast.LENGTH_SHORT);
            handleLog(null);
        }
    }

    @Override
    public void onResult(boolean confirmation) {
        // Answers the confirmation opened by onRegGroupToggle. A confirmed choice is applied only
        // if the stored id is one of the three reg buttons and the group is still visible, since a
        // session change may have hidden it meanwhile. A declined choice leaves the checked button
        // unchanged, and the pending id is cleared in every case.
        ToggleButton intendedButton = mRegGroup.findViewById(mRegGroupIntendedButtonId);
        sLogger.log("onResult()."
                + " confirmation=" + confirmation + "."
                + " intended button = ["
                + (intendedButton == null
                ? "null"
                : "id=" + intendedButton.getId() + "." + " text=[" + intendedButton.getText() + "]")
                + "]"
        );
        if (confirmation) {
            if ((mRegGroupIntendedButtonId == R.id.reg_auto_in
                    || mRegGroupIntendedButtonId == R.id.reg_auto_out
                    || mRegGroupIntendedButtonId == R.id.reg_manual)
                    && mRegGroup.getVisibility() == View.VISIBLE) {
                mRegGroup.check(mRegGroupIntendedButtonId);
            }
        }
        mRegGroupIntendedButtonId = 0;
    }

    private void enableForegroundNfc() {
        // FLAG_ACTIVITY_SINGLE_TOP sends the dispatched tag intent to this running instance
        // through onNewIntent instead of starting a new activity. The PendingIntent must be
        // mutable so the system can add the tag extras. Null filters and tech lists route every
        // tag type here. A device without NFC has no adapter and skips the call.
        Intent foregroundIntent = new Intent(this, getClass());
        foregroundIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent
                = PendingIntent.getActivity(
                this,
                0,
                foregroundIntent,
                PendingIntentCompat.FLAG_MUTABLE
        );
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter == null) {
            sLogger.log("enableForegroundNfc(). adapter is null");
            return;
        }
        adapter.enableForegroundDispatch(this, intent, null, null);
    }

    private void disableForegroundNfc() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter == null) {
            sLogger.log("disableForegroundNfc(). adapter is null");
            return;
        }
        adapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sLogger.log("onNewIntent()");
        // The tag's id bytes are passed on unchanged, unlike keyboard and PAC-bits ids, which are
        // reversed first.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            sLogger.log("onNewIntent(). tag is null");
            Toaster.show(R.string.error_read_card, Toast.LENGTH_SHORT);
            return;
        }
        byte[] id = tag.getId();
        onCardId(id);
    }

    /**
     * Receives the tapped reg ToggleButton. A ToggleButton flips itself before its click is
     * delivered, so setChecked undoes the flip: the current button stays checked, and any other
     * goes back to unchecked until onResult confirms it. A tap on the current button ends here.
     * Otherwise the id is kept and a ConfirmationDialog is shown, unless one is already open, in
     * which case the new id replaces the old one.
     */
    public void onRegGroupToggle(View view) {
        ToggleButton checkedButton = mRegGroup.findViewById(mRegGroup.getCheckedRadioButtonId());
        ToggleButton intendedButton = (ToggleButton) view;
        sLogger.log("onRegGroupToggle()."
                + " checked button = ["
                + "id=" + checkedButton.getId() + "."
                + " text=[" + checkedButton.getText() + "]"
                + "]."
                + " intended button = ["
                + "id=" + intendedButton.getId() + "."
                + " text=[" + intendedButton.getText() + "]"
                + "]"
        );
        intendedButton.setChecked(intendedButton == checkedButton);
        if (intendedButton == checkedButton) {
            return;
        }
        mRegGroupIntendedButtonId = view.getId();
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        ConfirmationDialog dialog = (ConfirmationDialog) fm
                .findFragmentByTag(ConfirmationDialog.class.getName());
        if (dialog != null) {
            return;
        }
        dialog = ConfirmationDialog.newInstance(getString(R.string.terminal_reg_confirmation_message),
                getString(R.string.terminal_reg_confirmation_positive),
                getString(R.string.terminal_reg_confirmation_negative));
        dialog.show(fm, ConfirmationDialog.class.getName());
    }

    /**
     * Every read is first logged as a Log.Tap; a logging failure is reported but does not stop the
     * lookup. The employee request uses the same bytes. The content fragment is shown only when
     * PersonalService accepts the request, and handleEmpRequestResult handles the answer when the
     * result broadcast arrives.
     */
    private void onCardId(byte[] bytes) {
        sLogger.log("onCardId(). id=[" + Common.bytesToHexString(bytes) + "]");
        ServiceBinder<LogService> logServiceBinder = mLogServiceConnection.getBinder();
        if (logServiceBinder == null) {
            sLogger.log("onRegisterLog(). log binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            handleLog(null);
        } else {
            LogService logService = logServiceBinder.getService();
            boolean registered = logService.registerLog(new Log.Tap(new Date(), bytes));
            if (!registered) {
                sLogger.log("onRegisterLog(). failed to register log");
                Toaster.show(R.string.error_register_log, Toast.LENGTH_SHORT);
                handleLog(null);
            }
        }
        ServiceBinder<PersonalService> binder = mPersonalServiceConnection.getBinder();
        if (binder == null) {
            sLogger.log("onCardId(). personal binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        PersonalService service = binder.getService();
        if (service == null) {
            sLogger.log("onCardId(). service is null");
            return;
        }
        boolean requested = service.requestEmp(bytes);
        if (!requested) {
            sLogger.log("onCardId(). failed to request emp");
            return;
        }
        showEmpFragment();
    }

    /**
     * The fragment is looked up by its class-name tag after pending transactions run. A Services
     * fragment restored with the activity, or one whose add is still queued, therefore prevents a
     * second copy.
     */
    private void createServices() {
        sLogger.log("createServices()");
        MainThread.checkCurrent();
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        Services services = (Services) fm.findFragmentByTag(Services.class.getName());
        if (services != null) {
            return;
        }
        services = new Services();
        fm
                .beginTransaction()
                .add(services, services.getClass().getName())
                .commit();
    }

    /**
     * Reads the current state right after binding so the panel does not wait for the next
     * broadcast.
     */
    private void onConnectionServiceConnected() {
        sLogger.log("onConnectionServiceConnected()");
        MainThread.checkCurrent();
        ConnectionService service = mConnectionServiceConnection.getBinder().getService();
        handleConnectionState(service.getState());
    }

    private void onSessionServiceConnected() {
        sLogger.log("onSessionServiceConnected()");
        MainThread.checkCurrent();
        SessionService service = mSessionServiceConnection.getBinder().getService();
        Session session = service.getSession();
        // While a login is pending, the bound session is not applied, so the panel keeps showing
        // login progress. The login's session broadcast clears the pending login instead.
        if (mLoginInProgress == null) {
            handleSession(session);
        }
    }

    private void onPersonalServiceConnected() {
        sLogger.log("onPersonalServiceConnected()");
        MainThread.checkCurrent();
        PersonalService service = mPersonalServiceConnection.getBinder().getService();
        int state = service.getPersonalState();
        // A pending sync keeps its progress display; the next personal state broadcast ends it.
        if (!mPersonalSyncInProgress) {
            handlePersonalState(state);
        }
    }

    private void onLogServiceConnected() {
        sLogger.log("onLogServiceConnected()");
        MainThread.checkCurrent();
        // The log count is always applied on binding, since no in-progress flag guards it.
        LogService service = mLogServiceConnection.getBinder().getService();
        int count = service.getLogCount();
        handleLogCount(count);
    }

    private void handleConnectionState(int state) {
        sLogger.log("handleConnectionState()");
        MainThread.checkCurrent();
        mStatusPanel.onConnectionState(state);
        // User panel visibility depends on both the connection state and the session type, so it
        // is recomputed here only when the session service is bound. handleSession does the same
        // from the session side.
        if (mSessionServiceConnection.getBinder() == null) {
            return;
        }
        Session session = mSessionServiceConnection.getBinder().getService().getSession();
        updateUserPanelVisibility(state, session);
    }

    private void handleSession(Session session) {
        sLogger.log("handleSession()");
        MainThread.checkCurrent();
        // runTester restarts for every session, even during a handshake, so the test chain follows
        // the latest connection state and session.
        runTester();
        // While a handshake is pending, the session is not shown. For the handshake broadcast,
        // handleHandshake clears this flag first.
        if (mHandshakeInProgress) {
            return;
        }
        if (mLoginInProgress != null) {
            mLoginInProgress = null;
        }
        if (session == null) {
            mStatusPanel.onUser(null);
        } else {
            User user = session.getUser();
            mStatusPanel.onUser(user);
        }
        // Panel visibility needs the connection state. Without the connection binder only the user
        // is updated, and the rest waits for a later call.
        if (mConnectionServiceConnection.getBinder() == null) {
            return;
        }
        int connectionState = mConnectionServiceConnection.getBinder().getService().getState();
        updateUserPanelVisibility(connectionState, session);
        updatePersonalPanelVisibility(session);
        updateLogPanelVisibility(session);
        updateRegGroupVisibility(session);
    }

    private void handleHandshake(List<String> users) {
        sLogger.log("handleHandshake()");
        MainThread.checkCurrent();
        // A handshake broadcast that no click requested is ignored. The flag is cleared even when
        // users is null, so the handleSession call that follows applies the session.
        if (!mHandshakeInProgress) {
            return;
        }
        mHandshakeInProgress = false;
        if (users == null) {
            sLogger.log("handleHandshake(). users is null");
            return;
        }
        // The LoginDialog receives the user list from the handshake. Its OK answer returns through
        // onLoginDialogOk.
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        LoginDialog dialog = (LoginDialog) fm
                .findFragmentByTag(LoginDialog.class.getName());
        if (dialog != null) {
            return;
        }
        dialog = new LoginDialog();
        dialog.setUsers(users);
        dialog.show(fm, dialog.getClass().getName());
    }

    private void handlePersonalState(int state) {
        sLogger.log("handlePersonalState()");
        MainThread.checkCurrent();
        // Any personal state ends a pending sync, whether or not it came from that sync.
        if (mPersonalSyncInProgress) {
            mPersonalSyncInProgress = false;
        }
        mStatusPanel.onPersonalState(state);
    }

    private void handleLogCount(int count) {
        sLogger.log("handleLogCount()");
        MainThread.checkCurrent();
        mStatusPanel.onLogCount(count);
    }

    private void handleEmpRequestResult(RequestEmpTask.Result result) {
        sLogger.log("handleEmpRequestResult()");
        MainThread.checkCurrent();
        // A null result closes the open content screen through the back dispatcher, since there is
        // nothing to show.
        if (result == null) {
            sLogger.log("handleEmpRequestResult(). result is null");
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        Fragment fragment = fm.findFragmentById(R.id.app_content);
        // If the user has already left the content screen, the result is dropped.
        if (fragment == null) {
            return;
        }
        if (fragment instanceof EmpFragment) {
            // Results are matched to the open screen. ResultEmpPaydesk is dropped for EmpFragment
            // and ResultEmp is dropped for PaydeskFragment; other result types go to whichever
            // screen is open.
            if (result instanceof ResultEmpPaydesk) {
                // ignoring result for wrong fragment
                return;
            }
            if (result instanceof RequestEmpTask.ResultEmp) {
                RequestEmpTask.ResultEmp resultEmp = (RequestEmpTask.ResultEmp) result;
                // Only a ResultEmp that is not auto-done and has direction N gets a direction
                // here. A new ResultEmp is built from the same data with the chosen direction and
                // auto-done false.
                if (!resultEmp.isAutoDone()) {
                    if (resultEmp.getAutoDirection() == Direction.N) {
                        Personal.GetEmpResult personalResult = resultEmp.getResult();
                        byte[] photo = resultEmp.getPhoto();
                        int autoDirection;
                        int inAccess;
                        int outAccess;
                        String[] inDenialRules;
                        String[] outDenialRules;
                        // When the reg group is visible, which updateRegGroupVisibility allows
                        // only for users with regAuto, regIn and regOut all set, the checked
                        // button decides. auto_in forces IN, auto_out forces OUT, and manual
                        // leaves the result as it came.
                        if (mRegGroup.getVisibility() == View.VISIBLE) {
                            if (mRegGroup.getCheckedRadioButtonId() == R.id.reg_auto_in) {
                                sLogger.log("handleEmpRequestResult(). going force auto direction to IN");
                                autoDirection = Direction.IN;
                                inAccess = resultEmp.getInAccess();
                                outAccess = resultEmp.getOutAccess();
                                inDenialRules = resultEmp.getInDenialRules();
                                outDenialRules = resultEmp.getOutDenialRules();
                                result = new RequestEmpTask.ResultEmp(
                                        personalResult,
                                        photo,
                                        autoDirection,
                                        false,
                                        inAccess,
                                        outAccess,
                                        inDenialRules,
                                        outDenialRules
                                );
                            } else if (mRegGroup.getCheckedRadioButtonId() == R.id.reg_auto_out) {
                                sLogger.log("handleEmpRequestResult(). going force auto direction to OUT");
                                autoDirection = Direction.OUT;
                                inAccess = resultEmp.getInAccess();
                                outAccess = resultEmp.getOutAccess();
                                inDenialRules = resultEmp.getInDenialRules();
                                outDenialRules = resultEmp.getOutDenialRules();
                                result = new RequestEmpTask.ResultEmp(
                                        personalResult,
                                        photo,
                                        autoDirection,
                                        false,
                                        inAccess,
                                        outAccess,
                                        inDenialRules,
                                        outDenialRules
                                );
                            }
                        } else {
                            // With the group hidden, the user's settings decide. With regAuto set
                            // and exactly one of regIn and regOut allowed, that direction is used;
                            // for example, regAuto with regIn true and regOut false gives IN. Any
                            // other combination, or no bound session, keeps N.
                            autoDirection = Direction.N;
                            ServiceBinder<SessionService> sessionServiceBinder = mSessionServiceConnection.getBinder();
                            if (sessionServiceBinder != null) {
                                SessionService sessionService = sessionServiceBinder.getService();
                                Session session = sessionService.getSession();
                                if (session != null) {
                                    User user = session.getUser();
                                    if (user.getRegAuto()) {
                                        if (user.getRegIn() && !user.getRegOut()) {
                                            autoDirection = Direction.IN;
                                        } else if (user.getRegOut() && !user.getRegIn()) {
                                            autoDirection = Direction.OUT;
                                        }
                                    }
                                }
                            }
                            inAccess = resultEmp.getInAccess();
                            outAccess = resultEmp.getOutAccess();
                            inDenialRules = resultEmp.getInDenialRules();
                            outDenialRules = resultEmp.getOutDenialRules();
                            result = new RequestEmpTask.ResultEmp(
                                    personalResult,
                                    photo,
                                    autoDirection,
                                    false,
                                    inAccess,
                                    outAccess,
                                    inDenialRules,
                                    outDenialRules
                            );
                        }
                    }
                }
            }
            EmpFragment empFragment = (EmpFragment) fragment;
            empFragment.setResult(result);
        } else if (fragment instanceof PaydeskFragment) {
            if (result instanceof RequestEmpTask.ResultEmp) {
                // ignoring result for wrong fragment
                return;
            }
            // The paydesk result goes to the fragment-scoped PaydeskViewModel rather than to a
            // method of the fragment.
            PaydeskViewModel viewModel = new ViewModelProvider(fragment)
                    .get(PaydeskViewModel.class);
            viewModel.setResult(result);
        }
    }

    /**
     * Exposes the session connection. Its binder may be null while the service is unbound, so
     * callers must check it.
     */
    public ServiceConnection<SessionService> getSessionServiceConnection() {
        return mSessionServiceConnection;
    }

    private void handleLog(Log log) {
        sLogger.log("handleLog()");
        MainThread.checkCurrent();
        // Only Log.Pass entries go to the EmpFragment, found by the class-name tag that
        // showEmpFragment uses. A Tap, a null log or an absent fragment changes nothing.
        if (log instanceof Log.Pass) {
            FragmentManager fm = getSupportFragmentManager();
            fm.executePendingTransactions();
            EmpFragment fragment = (EmpFragment) fm.findFragmentByTag(EmpFragment.class.getName());
            if (fragment == null) {
                return;
            }
            fragment.setLog((Log.Pass) log);
        }
    }

    private void updateUserPanelVisibility(int connectionState, Session session) {
        sLogger.log("updateUserPanelVisibility()");
        MainThread.checkCurrent();
        // A null session counts as type 1. Types 1 and 3 show the user panel only while CONNECTED,
        // type 2 always shows it, and any other type throws IllegalStateException.
        int sessionType = session == null ? Session.TYPE_ONLINE_TERMINAL : session.getType();
        if (sessionType == Session.TYPE_ONLINE_TERMINAL) {
            mStatusPanel.setUserPanelVisible(connectionState == ConnectionState.CONNECTED);
        } else if (sessionType == Session.TYPE_OFFLINE_TERMINAL) {
            mStatusPanel.setUserPanelVisible(true);
        } else if (sessionType == Session.TYPE_ONLINE_PAYDESK) {
            mStatusPanel.setUserPanelVisible(connectionState == ConnectionState.CONNECTED);
        } else {
            throw new IllegalStateException();
        }
    }

    private void updatePersonalPanelVisibility(Session session) {
        sLogger.log("updatePersonalPanelVisibility()");
        MainThread.checkCurrent();
        // Same type mapping as the user panel: the personal panel is visible only for type 2, and
        // an unknown type throws.
        int sessionType = session == null ? Session.TYPE_ONLINE_TERMINAL : session.getType();
        if (sessionType == Session.TYPE_ONLINE_TERMINAL) {
            mStatusPanel.setPersonalPanelVisible(false);
        } else if (sessionType == Session.TYPE_OFFLINE_TERMINAL) {
            mStatusPanel.setPersonalPanelVisible(true);
        } else if (sessionType == Session.TYPE_ONLINE_PAYDESK) {
            mStatusPanel.setPersonalPanelVisible(false);
        } else {
            throw new IllegalStateException();
        }
    }

    private void updateLogPanelVisibility(Session session) {
        sLogger.log("updateLogPanelVisibility()");
        MainThread.checkCurrent();
        // The log panel follows the personal panel: visible only for type 2, and an unknown type
        // throws.
        int sessionType = session == null ? Session.TYPE_ONLINE_TERMINAL : session.getType();
        if (sessionType == Session.TYPE_ONLINE_TERMINAL) {
            mStatusPanel.setLogPanelVisible(false);
        } else if (sessionType == Session.TYPE_OFFLINE_TERMINAL) {
            mStatusPanel.setLogPanelVisible(true);
        } else if (sessionType == Session.TYPE_ONLINE_PAYDESK) {
            mStatusPanel.setLogPanelVisible(false);
        } else {
            throw new IllegalStateException();
        }
    }

    private void updateRegGroupVisibility(Session session) {
        sLogger.log("updateRegGroupVisibility()");
        MainThread.checkCurrent();
        boolean visible;
        // The group appears only for a session of type 1 or 2 whose user has regAuto, regIn and
        // regOut all set. When only one direction is allowed, handleEmpRequestResult picks it
        // without the group.
        if (session == null
                || (session.getType() != Session.TYPE_ONLINE_TERMINAL
                && session.getType() != Session.TYPE_OFFLINE_TERMINAL)
                || !session.getUser().getRegAuto()
                || !session.getUser().getRegIn()
                || !session.getUser().getRegOut()) {
            visible = false;
        } else {
            visible = true;
        }
        mRegGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showEmpFragment() {
        sLogger.log("showEmpFragment()");
        MainThread.checkCurrent();
        // A session is needed to choose the screen: type 3 gets a PaydeskFragment, and every other
        // type gets an EmpFragment built with the session's getExptimeCheck value. An existing
        // content fragment is kept and receives the new result. Adding to the back stack lets
        // back, or a null result, remove the fragment and trigger the back stack listener.
        if (mSessionServiceConnection.getBinder() == null) {
            sLogger.log("showEmpFragment(). session binder is null");
            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        Session session = mSessionServiceConnection.getBinder().getService().getSession();
        if (session == null) {
            sLogger.log("showEmpFragment(). session is null");
            Toaster.show(R.string.error_action_unavailable_session, Toast.LENGTH_SHORT);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        Fragment fragment = fm.findFragmentById(R.id.app_content);
        if (fragment != null) {
            sLogger.log("showEmpFragment(). fragment is not null");
        } else {
            if (session.getType() == Session.TYPE_ONLINE_PAYDESK) {
                fragment = new PaydeskFragment();
            } else {
                fragment = EmpFragment.newInstance(session.getExptimeCheck());
            }
            fm.beginTransaction()
                    .add(R.id.app_content, fragment, fragment.getClass().getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void startCOneService() {
        // Runs only on one manufacturer and model, where a service in another package is started
        // by explicit component. startService returns null when that component cannot be found.
        if (!"Coppernic".equals(Build.MANUFACTURER)) {
            return;
        }
        if (!"C-One".equals(Build.MODEL)) {
            return;
        }
        sLogger.log("startCOneService()");
        ComponentName componentName = new ComponentName(
                "ru.caldelia.coneservice",
                "ru.caldelia.coneservice.Service"
        );
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(componentName);
        ComponentName result = getApplicationContext()
                .startService(serviceIntent);
        if (result == null) {
            sLogger.log("startCOneService(). failed");
        }
    }

    private void stopCOneService() {
        if (!"Coppernic".equals(Build.MANUFACTURER)) {
            return;
        }
        if (!"C-One".equals(Build.MODEL)) {
            return;
        }
        // Mirrors startCOneService with the same device check. stopService returns false when the
        // service was not running.
        sLogger.log("stopCOneService()");
        ComponentName componentName = new ComponentName(
                "ru.caldelia.coneservice",
                "ru.caldelia.coneservice.Service"
        );
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(componentName);
        boolean result = getApplicationContext()
                .stopService(serviceIntent);
        if (!result) {
            sLogger.log("stopCOneService(). failed");
        }
    }

    private void runTester() {
        MainThread.checkCurrent();
        sLogger.log("runTester()");
        // Any running tester is cancelled first, so each call restarts the chain. A new test
        // starts only when the connection is CONNECTED and a session with a user exists; otherwise
        // the chain stops until the next handleSession.
        if (mTester != null) {
            sLogger.log("runTester(). going to cancel current tester");
            mTester.cancel();
            mTester = null;
        }
        if (mConnectionServiceConnection.getBinder() == null) {
            sLogger.log("runTester(). mConnectionServiceConnection.getBinder()==null");
            return;
        }
        if (mConnectionServiceConnection.getBinder().getService() == null) {
            sLogger.log("runTester(). mConnectionServiceConnection.getBinder().getService()==null");
            return;
        }
        int connectionState = mConnectionServiceConnection.getBinder().getService().getState();
        if (connectionState != ConnectionState.CONNECTED) {
            sLogger.log("runTester(). unsuitable connection state");
            return;
        }
        if (mSessionServiceConnection.getBinder() == null) {
            sLogger.log("runTester(). mSessionServiceConnection.getBinder()==null");
            return;
        }
        if (mSessionServiceConnection.getBinder().getService() == null) {
            sLogger.log("runTester(). mSessionServiceConnection.getBinder().getService()==null");
            return;
        }
        Session session = mSessionServiceConnection.getBinder().getService().getSession();
        if (session == null || session.getUser() == null) {
            sLogger.log("runTester(). unsuitable session state");
            return;
        }
        // A send error and a non-matching reply are both reported through notifyTestFailed and end
        // the chain. Only a matching reply schedules runTester again, 25 seconds later through
        // mHandler.
        mTester = new Tester(mConnectionServiceConnection) {
            @Override
            protected void onSendError() {
                ServiceBinder<ConnectionService> binder = mConnectionServiceConnection.getBinder();
                if (binder == null) {
                    sLogger.log("onSendError(). binder==null");
                    return;
                }
                ConnectionService service = binder.getService();
                if (service == null) {
                    sLogger.log("onSendError(). service==null");
                    return;
                }
                service.notifyTestFailed();
            }

            @Override
            protected void onResult(Boolean result) {
                if (!result) {
                    ServiceBinder<ConnectionService> binder = mConnectionServiceConnection.getBinder();
                    if (binder == null) {
                        sLogger.log("onResult(). binder==null");
                        return;
                    }
                    ConnectionService service = binder.getService();
                    if (service == null) {
                        sLogger.log("onResult(). service==null");
                        return;
                    }
                    service.notifyTestFailed();
                } else {
                    // mHandler is read once into a local. It is null after onStop, and then no
                    // further test is scheduled.
                    Handler handler = mHandler;
                    if (handler == null) {
                        sLogger.log("onResult(). mHandler==null");
                        return;
                    }
                    sLogger.log("onResult(). going to schedule tester");
                    handler.postDelayed(() -> runTester(), CONNECTION_TEST_FREQUENCY_IN_SECONDS * 1000L);
                }
            }
        };
        mTester.execute();
    }

    /**
     * A request–response test. It sends request code 29 carrying this tester's id and expects a
     * reply of type 2 and code 30 that echoes the id. Ids come from a shared counter starting at
     * 1, so a late reply to an earlier tester carries a different id and yields false.
     */
    abstract static class Tester extends RequestTask<Void, Boolean> {
        private static final AtomicInteger sId = new AtomicInteger(0);
        private final int mId;

        Tester(ServiceConnection<ConnectionService> serviceConnection) {
            super(serviceConnection);
            mId = sId.incrementAndGet();
        }

        @Override
        protected Request createRequest(Void... voids) {
            Request request = new Request(29);
            request.putInt(mId);
            return request;
        }

        @Override
        protected Boolean parseResponse(InPacket inPacket) {
            // A null packet, or one of another type or code, raises IllegalStateException instead
            // of yielding false.
            if (inPacket == null) {
                throw new IllegalStateException();
            }
            if (inPacket.getType() != 2) {
                throw new IllegalStateException();
            }
            if (inPacket.getCode() != 30) {
                throw new IllegalStateException();
            }
            int id = inPacket.extractInt();
            return id == mId;
        }

        /**
         * Progress and timeout get no handling here, so within this class a timeout neither
         * reschedules nor reports a failure.
         */
        @Override
        protected void onProgress() {
        }

        @Override
        protected void onTimeout() {
        }
    }
}
