/*
 * Routes each Log by the current session type: offline sessions store it encrypted in the local
 * database through InsertTask, and online sessions send it at once through RegisterLogTask. While
 * the session is offline, a sync chain moves stored entries out: QueryTask reads them, SendTask
 * sends them, DeleteTask removes the acknowledged ones, and CountTask refreshes the pending count.
 * The chain restarts if entries remain and the link is still connected. Connection and session
 * changes arrive from the bound ConnectionService and SessionService and from their broadcasts,
 * and the pending count and each registered log are broadcast back. Most methods assert the main
 * thread.
 */
package ru.caldelia.sphinxnfcterminal.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.Set;

import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionState;
import ru.caldelia.sphinxnfcterminal.services.BoundService;
import ru.caldelia.sphinxnfcterminal.services.ServiceBinder;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.services.Services;
import ru.caldelia.sphinxnfcterminal.session.Session;
import ru.caldelia.sphinxnfcterminal.session.SessionService;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

public class LogService extends BoundService {
    private static final Logger sLogger = new Logger(LogService.class.getName());

    /**
     * Both binders are null until their service connects, so callers outside the onConnected
     * handlers check getBinder for null first.
     */
    private ServiceConnection<ConnectionService> mConnectionService;
    private ServiceConnection<SessionService> mSessionService;

    private BroadcastReceiver mReceiver;

    /**
     * Pending entries in the local store: set from CountTask, incremented after each offline
     * insert and reset to zero when the session goes online.
     */
    private int mCount;
    /**
     * Whether the last handled session was offline. Starting false makes the first online session
     * a no-op and lets the first offline session start a sync.
     */
    private boolean mOffline;
    /**
     * True from startSync until cancelSync, so connection events, session events and inserts do
     * not start a second chain while one runs.
     */
    private boolean mSync;

    /**
     * The latest instance of each task is kept so onDestroy and cancelSync can cancel it.
     */
    private InsertTask mInsertTask;
    private RegisterLogTask mRegisterLogTask;
    private CountTask mCountTask;
    private QueryTask mQueryTask;
    private SendTask mSendTask;
    private DeleteTask mDeleteTask;

    public int getLogCount() {
        sLogger.log("getLogCount");

        MainThread.checkCurrent();

        return mCount;
    }

    /**
     * Returns false when the session service is not bound yet or holds no session. True only means
     * the log was handed to the offline or online path, not that it was stored or sent. An unknown
     * session type throws.
     */
    public boolean registerLog(Log log) {
        sLogger.log("registerLog()");

        MainThread.checkCurrent();

        ServiceBinder<SessionService> binder = mSessionService.getBinder();
        if (binder == null) {
            sLogger.log("registerLog(). session binder is null");
            return false;
        }

        SessionService sessionService = binder.getService();
        Session session = sessionService.getSession();
        if (session == null) {
            sLogger.log("registerLog(). session is null");
            return false;
        }

        int type = session.getType();
        // 2 - offline session, 1 - online session, 3 - online paydesk
        if (type == Session.TYPE_OFFLINE_TERMINAL) {
            registerLogOffline(log);
        } else if (type == Session.TYPE_ONLINE_TERMINAL || type == Session.TYPE_ONLINE_PAYDESK) {
            registerLogOnline(log);
        } else {
            throw new IllegalStateException();
        }
        return true;
    }

    /**
     * The onConnected callbacks read each service's current state once bound, while the receiver
     * registered here follows later changes.
     */
    @Override
    public void onCreate() {
        sLogger.log("onCreate");
        super.onCreate();
        mCount = 0;
        mOffline = false;
        mConnectionService = new ServiceConnection<ConnectionService>() {
            @Override
            protected void onConnected() {
                onConnectionServiceConnected();
            }
        };
        mSessionService = new ServiceConnection<SessionService>() {
            @Override
            protected void onConnected() {
                onSessionServiceConnected();
            }
        };
        Services.bindService(getApplicationContext(), mConnectionService);
        Services.bindService(getApplicationContext(), mSessionService);
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        sLogger.log("onDestroy");
        // Cancelling before unbinding keeps task callbacks from touching the services afterwards;
        // for the AsyncTask subclasses, cancel(true) stops onPostExecute, and so onResult, from
        // running.
        if (mInsertTask != null) {
            mInsertTask.cancel(true);
        }
        if (mRegisterLogTask != null) {
            mRegisterLogTask.cancel();
        }
        cancelSync();
        unregisterReceiver();
        Services.unbindService(getApplicationContext(), mSessionService);
        Services.unbindService(getApplicationContext(), mConnectionService);
        super.onDestroy();
    }

    private void onConnectionServiceConnected() {
        sLogger.log("onConnectionServiceConnected()");

        MainThread.checkCurrent();

        ServiceBinder<ConnectionService> binder = mConnectionService.getBinder();
        ConnectionService connectionService = binder.getService();
        int connectionState = connectionService.getState();
        handleConnectionState(connectionState);
    }

    private void onSessionServiceConnected() {
        sLogger.log("onSessionServiceConnected()");

        MainThread.checkCurrent();

        ServiceBinder<SessionService> binder = mSessionService.getBinder();
        SessionService sessionService = binder.getService();
        Session session = sessionService.getSession();
        handleSession(session);
    }

    private void registerReceiver() {
        sLogger.log("registerReceiver()");

        MainThread.checkCurrent();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogService.this.onReceive(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action");
        intentFilter.addAction("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.action");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void onReceive(Intent intent) {
        sLogger.log("onReceive()");

        MainThread.checkCurrent();

        String action = intent.getAction();
        if ("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action".equals(action)) {
            sLogger.log("onReceive(). connection state broadcast");
            // A missing extra counts as DISCONNECTED, which starts no sync.
            int connectionState = intent.getIntExtra("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.extra",
                    ConnectionState.DISCONNECTED);
            handleConnectionState(connectionState);
        } else if ("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.action".equals(action)) {
            sLogger.log("onReceive(). session broadcast");
            String s = intent.getStringExtra("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.extra");
            Session session = Session.fromJsonString(s);
            // handleSession ignores a null session here as well.
            handleSession(session);
        }
    }

    private void unregisterReceiver() {
        sLogger.log("unregisterReceiver()");

        MainThread.checkCurrent();

        // Calls the Context overload that takes the receiver, not this method.
        unregisterReceiver(mReceiver);
    }

    /**
     * Starts a sync only when all of these hold: the link is connected, the session service is
     * bound, a session is present, its type is offline, and no sync is already running. For
     * example, a CONNECTED broadcast during an online paydesk session returns at the type check.
     */
    private void handleConnectionState(int connectionState) {
        sLogger.log("handleConnectionState()");

        MainThread.checkCurrent();

        if (connectionState != ConnectionState.CONNECTED) {
            sLogger.log("handleConnectionState(). unsuitable connection state");
            return;
        }

        ServiceBinder<SessionService> binder = mSessionService.getBinder();
        if (binder == null) {
            sLogger.log("handleConnectionState(). session service not bound");
            return;
        }
        SessionService sessionService = binder.getService();
        if (sessionService.getSession() == null) {
            sLogger.log("handleConnectionState(). session is null");
            return;
        }
        if (sessionService.getSession().getType() != Session.TYPE_OFFLINE_TERMINAL) {
            sLogger.log("handleConnectionState(). unsuitable session type");
            return;
        }
        if (mSync) { // Защита от повтора
            sLogger.log("handleConnectionState(). sync in progress");
            return;
        }
        startSync();
    }

    /**
     * Acts only on a change between online and offline; a repeated event of the same kind returns
     * early. Going online, as terminal or paydesk, zeroes the count and stops any sync, while
     * going offline starts one unless a sync already runs. Any other type throws
     * IllegalArgumentException.
     */
    private void handleSession(Session session) {
        sLogger.log("handleSession()");

        MainThread.checkCurrent();

        if (session == null) {
            sLogger.log("handleSession(). session is null");
            return;
        }

        int type = session.getType();
        if (type == Session.TYPE_ONLINE_TERMINAL) {
            if (!mOffline) {
                sLogger.log("handleSession(). already online");
                return;
            }
            mOffline = false;
            mCount = 0;
            cancelSync();
        } else if (type == Session.TYPE_OFFLINE_TERMINAL) {
            if (mOffline) {
                sLogger.log("handleSession(). already offline");
                return;
            }
            mOffline = true;
            if (mSync) { // Защита от повтора
                sLogger.log("handleSession(). sync in progress");
                return;
            }
            // The connection state is not checked here; if the send fails, SendTask reports an
            // error or timeout and the chain falls through to counting.
            startSync();
        } else if (type == Session.TYPE_ONLINE_PAYDESK) {
            if (!mOffline) {
                sLogger.log("handleSession(). already online");
                return;
            }
            mOffline = false;
            mCount = 0;
            cancelSync();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Cancels whichever chain tasks exist and clears mSync. It also ends each normal pass from
     * onCountTaskResult, so a finished chain leaves mSync false.
     */
    private void cancelSync() {
        sLogger.log("cancelSync()");

        MainThread.checkCurrent();

        if (mCountTask != null) {
            mCountTask.cancel(true);
        }
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
        }
        if (mSendTask != null) {
            mSendTask.cancel();
        }
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
        }
        mSync = false;
    }

    private void startSync() {
        sLogger.log("startSync()");

        MainThread.checkCurrent();

        // Cancelling first keeps at most one chain active, and mSync is set before the first task
        // launches.
        cancelSync();

        mSync = true;

        startQueryTask();
    }

    private void startQueryTask() {
        sLogger.log("startQueryTask()");

        MainThread.checkCurrent();

        mQueryTask = new QueryTask(getApplicationContext()) {
            @Override
            protected void onResult(Map<Integer, Log> logs) {
                onQueryTaskResult(logs);
            }
        };
        mQueryTask.execute();
    }

    private void onQueryTaskResult(Map<Integer, Log> logs) {
        sLogger.log("onQueryTaskResult()");

        MainThread.checkCurrent();

        // A failed query (null) and an empty store both skip sending and go straight to
        // recounting.
        if (logs == null) {
            startCountTask();
            return;
        }
        if (logs.isEmpty()) {
            startCountTask();
            return;
        }
        startSendTask(logs);
    }

    private void startSendTask(final Map<Integer, Log> logs) {
        sLogger.log("startSendTask()");

        MainThread.checkCurrent();

        mSendTask = new SendTask(mConnectionService) {
            @Override
            protected void onProgress() {
            }

            // Send errors and timeouts both pass null, so nothing is deleted and the unsent
            // entries stay for the next pass.
            @Override
            protected void onSendError() {
                onSendTaskResult(null);
            }

            @Override
            protected void onTimeout() {
                onSendTaskResult(null);
            }

            @Override
            protected void onResult(Set<Integer> registeredLogIds) {
                onSendTaskResult(registeredLogIds);
            }
        };
        mSendTask.execute(logs);
    }

    private void onSendTaskResult(final Set<Integer> registeredLogIds) {
        sLogger.log("onSendTaskResult()");

        MainThread.checkCurrent();

        // Only ids the send reported as registered are deleted; the other queried entries remain
        // stored.
        if (registeredLogIds == null) {
            startCountTask();
            return;
        }
        startDeleteTask(registeredLogIds);
    }

    private void startDeleteTask(Set<Integer> registeredLogIds) {
        sLogger.log("startDeleteTask()");

        MainThread.checkCurrent();

        mDeleteTask = new DeleteTask(getApplicationContext()) {
            @Override
            protected void onResult() {
                onDeleteTaskResult();
            }
        };
        mDeleteTask.execute(registeredLogIds);
    }

    private void onDeleteTaskResult() {
        sLogger.log("onDeleteTaskResult()");

        MainThread.checkCurrent();

        startCountTask();
    }

    private void startCountTask() {
        sLogger.log("startCountTask()");

        MainThread.checkCurrent();

        mCountTask = new CountTask(getApplicationContext()) {
            @Override
            protected void onResult(int result) {
                onCountTaskResult(result);
            }
        };
        mCountTask.execute();
    }

    /**
     * A negative result leaves mCount unchanged. The count is broadcast and the chain is ended; if
     * entries remain and the link is still connected with an offline session, a new pass starts.
     * For example, with 5 stored and 3 acknowledged and deleted, the count returns 2, so mCount
     * becomes 2 and, if still connected and offline, the remaining 2 are queried again.
     */
    private void onCountTaskResult(int result) {
        sLogger.log("onCountTaskResult()");

        MainThread.checkCurrent();

        if (result >= 0) {
            mCount = result;
        }
        broadcastCount();
        // Clears mSync before the checks below, so a pass that stops here lets the next connection
        // event or insert start a fresh sync.
        cancelSync();
        if (result <= 0) return;

        ServiceBinder<ConnectionService> connectionBinder = mConnectionService.getBinder();
        if (connectionBinder == null) {
            sLogger.log("onCountTaskResult(). connection service not bound");
            return;
        }
        if (connectionBinder.getService().getState() != ConnectionState.CONNECTED) {
            sLogger.log("onCountTaskResult(). unsuitable connection state");
            return;
        }
        ServiceBinder<SessionService> sessionBinder = mSessionService.getBinder();
        if (sessionBinder == null) {
            sLogger.log("onCountTaskResult(). session service not bound");
            return;
        }
        if (sessionBinder.getService().getSession() == null) {
            sLogger.log("onCountTaskResult(). session is null");
            return;
        }
        if (sessionBinder.getService().getSession().getType() != Session.TYPE_OFFLINE_TERMINAL) {
            sLogger.log("onCountTaskResult(). unsuitable session type");
            return;
        }

        startSync();
    }

    private void registerLogOffline(final Log log) {
        sLogger.log("registerLogOffline()");

        MainThread.checkCurrent();

        mInsertTask = new InsertTask(getApplicationContext()) {
            @Override
            protected void onResult(Long id) {
                // The count is bumped locally instead of recounted; the next CountTask result
                // replaces it.
                mCount++;

                broadcastCount();

                broadcastLog(log);

                // A new entry starts a sync right away unless one is running; a running chain sees
                // it in its closing count and restarts if still connected and offline.
                if (!mSync) startSync();
            }
        };
        mInsertTask.execute(log);
    }

    private void registerLogOnline(final Log log) {
        sLogger.log("registerLogOnline()");

        MainThread.checkCurrent();

        // Only the latest online send is kept, because any previous RegisterLogTask is cancelled
        // first.
        if (mRegisterLogTask != null) {
            mRegisterLogTask.cancel();
        }
        mRegisterLogTask = new RegisterLogTask(mConnectionService) {
            @Override
            protected void onProgress() {
            }

            @Override
            protected void onSendError() {
                // Failure is broadcast as ACTION_LOG without EXTRA_LOG, so listeners tell it apart
                // by the missing extra.
                broadcastLog(null);
            }

            @Override
            protected void onTimeout() {
                broadcastLog(null);
            }

            @Override
            protected void onResult(Long id) {
                broadcastLog(log);
            }
        };
        mRegisterLogTask.execute(log);
    }

    private void broadcastCount() {
        Intent intent = new Intent();
        intent.setAction(COUNT_BROADCAST_ACTION);
        intent.putExtra(COUNT_BROADCAST_EXTRA, mCount);
        sendBroadcast(intent);
    }

    private void broadcastLog(Log log) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOG);
        if (log != null) {
            // Log goes into the intent as an extra, so it has to be one of the types putExtra
            // accepts.
            intent.putExtra(EXTRA_LOG, log);
        }
        sendBroadcast(intent);
    }

    /**
     * Action and extra keys for the per-log broadcast from broadcastLog; the pair below carries
     * the pending count from broadcastCount.
     */
    public static final String ACTION_LOG = "ru.caldelia.nfcterminal.ACTION_LOG";
    public static final String EXTRA_LOG = "ru.caldelia.nfcterminal.EXTRA_LOG";

    public static final String COUNT_BROADCAST_ACTION = "ru.caldelia.nfcterminal.newpersonal.personalservice.countbroadcast.action";
    public static final String COUNT_BROADCAST_EXTRA = "ru.caldelia.nfcterminal.newpersonal.personalservice.countbroadcast.extra";
}
