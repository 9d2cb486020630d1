/*
 * Keeps a locally stored Personal data set in step with the server during offline-terminal
 * sessions, answers card lookups (emp requests) for every session type, and starts paydesk
 * payments. It binds ConnectionService and SessionService and listens to their broadcasts. An
 * offline session triggers a load from storage; once loaded and connected, a sync chain runs: hash
 * request, then full data request and save only when outdated, then a photo check with one fetch
 * pass. Every chain outcome reschedules the chain after 60 seconds and broadcasts the state
 * derived from mHash, mPersonal and mPhotoSync. Card lookup and payment results arrive
 * asynchronously as package-restricted broadcasts. All methods expect the main thread and enforce
 * it via MainThread.checkCurrent.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionState;
import ru.caldelia.sphinxnfcterminal.services.BoundService;
import ru.caldelia.sphinxnfcterminal.services.ServiceBinder;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.services.Services;
import ru.caldelia.sphinxnfcterminal.session.Session;
import ru.caldelia.sphinxnfcterminal.session.SessionService;
import ru.caldelia.sphinxnfcterminal.util.Common;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

public class PersonalService extends BoundService {
    private static final Logger sLogger = new Logger(PersonalService.class.getName());

    /**
     * State broadcast: the extra holds the int from obtainState (PersonalState.ACTUAL or OUTDATED)
     * at the moment the broadcast is sent.
     */
    public static final String STATE_BROADCAST_ACTION = "ru.caldelia.nfcterminal.newpersonal.personalservice.statebroadcast.action";
    public static final String STATE_BROADCAST_EXTRA = "ru.caldelia.nfcterminal.newpersonal.personalservice.statebroadcast.extra";

    /**
     * Emp request results go out under this action; the extra is left off entirely when the task
     * result is null, so receivers must handle its absence.
     */
    public static final String ACTION_PERSONAL_SERVICE_EMP_REQUEST_RESULT = "ru.caldelia.nfcterminal.ACTION_PERSONAL_SERVICE_EMP_REQUEST_RESULT";
    public static final String EXTRA_PERSONAL_SERVICE_EMP_REQUEST_RESULT = "ru.caldelia.nfcterminal.EXTRA_PERSONAL_SERVICE_EMP_REQUEST_RESULT";

    /**
     * Payment results use the same pattern as emp results: the extra is absent when the result is
     * null.
     */
    public static final String ACTION_PERSONAL_SERVICE_PAYMENT_RESULT = "ru.caldelia.nfcterminal.ACTION_PERSONAL_SERVICE_PAYMENT_RESULT";
    public static final String EXTRA_PERSONAL_SERVICE_PAYMENT_RESULT = "ru.caldelia.nfcterminal.EXTRA_PERSONAL_SERVICE_PAYMENT_RESULT";

    /**
     * Created in onCreate on the main thread, so delayed sync runs land there. cancelSync clears
     * every pending post, which leaves at most one scheduled sync at a time.
     */
    private Handler mHandler;
    private BroadcastReceiver mReceiver;

    private ServiceConnection<ConnectionService> mConnectionService;
    private ServiceConnection<SessionService> mSessionService;

    /**
     * Latest hash reported by the server. It is null before the first reply and after any failed
     * hash request, and obtainState compares it with mPersonal.getHash().
     */
    private byte[] mHash;
    private Personal mPersonal;
    /**
     * Set true only when a photo check finds nothing missing. Set false when photos are still
     * missing after a fetch pass; until then it keeps its previous value.
     */
    private boolean mPhotoSync;

    /**
     * Holds whichever of the three lookup task kinds started last, so a new card request can
     * cancel the previous one regardless of session type.
     */
    private RequestEmpTask mRequestEmpTask;
    private PaymentTask mPaymentTask;

    /**
     * Tasks of the sync chain. Each field is overwritten when its step starts, and the fields are
     * never cleared; cancelSync cancels whatever they reference.
     */
    private RequestHashTask mRequestHashTask;
    private RequestPersonalTask mRequestPersonalTask;
    private SaveTask mSaveTask;
    private LoadTask mLoadTask;
    private SyncPhotoTask mSyncPhotoTask;
    /**
     * Single-thread executor, so a photo sync and a photo fetch never run concurrently. It is shut
     * down with shutdownNow in onDestroy.
     */
    private ExecutorService mPhotoTaskExecutor;
    private FetchPhotoTask mFetchPhotoTask;

    public PersonalService() {
    }

    // Public API

    public int getPersonalState() {
        sLogger.log("getPersonalState()");

        MainThread.checkCurrent();

        // Reports OUTDATED until a hash reply, loaded data with the same hash and a completed
        // photo check all coincide.
        return obtainState();
    }

    /**
     * User-triggered sync. Each unmet precondition shows a toast and returns false: binder bound,
     * session present, session type is offline terminal, load finished. True only means a sync was
     * scheduled; the outcome arrives through the state broadcast.
     */
    public boolean syncPersonal() {
        sLogger.log("syncPersonal()");

        MainThread.checkCurrent();

        ServiceBinder<SessionService> sessionServiceServiceBinder = mSessionService.getBinder();
        if (sessionServiceServiceBinder == null) {
            sLogger.log("syncPersonal(). session binder is null");

            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_LONG);

            return false;
        }

        SessionService sessionService = sessionServiceServiceBinder.getService();
        Session session = sessionService.getSession();
        if (session == null) {
            sLogger.log("syncPersonal(). session is null");

            Toaster.show(R.string.error_action_unavailable_session, Toast.LENGTH_LONG);

            return false;
        }

        int sessionType = session.getType();
        if (sessionType != Session.TYPE_OFFLINE_TERMINAL) {
            sLogger.log("syncPersonal(). unsuitable session type");

            Toaster.show(R.string.error_action_unavailable_session_type, Toast.LENGTH_LONG);

            return false;
        }

        // The load must have completed so that mPersonal reflects stored data before the chain
        // compares hashes. A null task means no offline session has started a load yet.
        if (mLoadTask == null || mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            sLogger.log("syncPersonal(). personal not loaded");

            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_LONG);

            return false;
        }

        // userSync=true makes send and timeout failures in the first steps show toasts. The zero
        // delay still posts through the handler, after any pending sync has been cancelled.
        scheduleSync(0, TimeUnit.MILLISECONDS, true);

        return true;
    }

    /**
     * Dispatches a card lookup by session type and returns true once a task has started; the
     * result arrives later as ACTION_PERSONAL_SERVICE_EMP_REQUEST_RESULT. An unknown session type
     * throws IllegalStateException, and a null cardUid throws IllegalArgumentException inside the
     * process methods.
     */
    public boolean requestEmp(byte[] cardUid) {
        sLogger.log("requestEmp(). uid=[" + Common.bytesToHexString(cardUid) + "]");

        MainThread.checkCurrent();

        ServiceBinder<SessionService> sessionServiceServiceBinder = mSessionService.getBinder();
        if (sessionServiceServiceBinder == null) {
            sLogger.log("requestEmp(). session binder is null");

            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_LONG);

            return false;
        }

        SessionService sessionService = sessionServiceServiceBinder.getService();
        Session session = sessionService.getSession();
        if (session == null) {
            sLogger.log("requestEmp(). session is null");

            Toaster.show(R.string.error_action_unavailable_session, Toast.LENGTH_LONG);

            return false;
        }

        int sessionType = session.getType();
        switch (sessionType) {
            case Session.TYPE_OFFLINE_TERMINAL: {
                processEmpRequestOffline(cardUid);

                break;
            }

            case Session.TYPE_ONLINE_TERMINAL: {
                processEmpRequestOnline(cardUid);

                break;
            }

            case Session.TYPE_ONLINE_PAYDESK: {
                processPaydeskRequestOnline(cardUid);

                break;
            }

            default: {
                throw new IllegalStateException();
            }
        }

        return true;
    }

    /**
     * Payments are accepted only in an online paydesk session. A null cart throws
     * IllegalStateException in processPaymentOnline. The result is broadcast as
     * ACTION_PERSONAL_SERVICE_PAYMENT_RESULT.
     */
    public boolean beginPayment(int empNumber,
                                SparseIntArray cart) {
        sLogger.log("beginPayment(). cart=" + cart);

        MainThread.checkCurrent();

        ServiceBinder<SessionService> sessionServiceServiceBinder = mSessionService.getBinder();
        if (sessionServiceServiceBinder == null) {
            sLogger.log("beginPayment(). session binder is null");

            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_LONG);

            return false;
        }

        SessionService sessionService = sessionServiceServiceBinder.getService();
        Session session = sessionService.getSession();
        if (session == null) {
            sLogger.log("beginPayment(). session is null");

            Toaster.show(R.string.error_action_unavailable_session, Toast.LENGTH_LONG);

            return false;
        }

        int sessionType = session.getType();
        if (sessionType != Session.TYPE_ONLINE_PAYDESK) {
            sLogger.log("beginPayment(). wrong session type: " + sessionType);

            Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_LONG);

            return false;
        }

        processPaymentOnline(empNumber, cart);

        return true;
    }

    // Android

    public void onCreate() {
        sLogger.log("onCreate()");

        super.onCreate();

        // The no-argument Handler binds to the calling thread's looper. onCreate runs on the main
        // thread, so posted syncs satisfy MainThread.checkCurrent.
        mHandler = new Handler();

        // onConnected callbacks pick up the state that existed before the receiver could see any
        // broadcast; later changes arrive through onReceive.
        mConnectionService = new ServiceConnection<ConnectionService>() {
            protected void onConnected() {
                onConnectionServiceConnected();
            }
        };

        mSessionService = new ServiceConnection<SessionService>() {
            protected void onConnected() {
                onSessionServiceConnected();
            }
        };

        // Either service may connect first. Every handler that needs the other service checks its
        // binder for null and returns quietly if it is not yet bound.
        Services.bindService(getApplicationContext(), mConnectionService);
        Services.bindService(getApplicationContext(), mSessionService);

        registerReceiver();

        mPhotoTaskExecutor = Executors.newSingleThreadExecutor();
    }

    public void onDestroy() {
        sLogger.log("onDestroy()");

        // Pending work is cancelled before the receiver and bindings are released. cancelSync also
        // removes handler posts, so no delayed sync fires after destruction.
        cancelLoadTask();

        cancelSync();

        cancelRequestEmpTask();

        cancelPaymentTask();

        unregisterReceiver();

        Services.unbindService(getApplicationContext(), mSessionService);
        Services.unbindService(getApplicationContext(), mConnectionService);

        mPhotoTaskExecutor.shutdownNow();

        super.onDestroy();
    }

    private void onConnectionServiceConnected() {
        sLogger.log("onConnectionServiceConnected()");

        MainThread.checkCurrent();

        // The binder is used without a null check because this runs from the connection's
        // onConnected callback.
        ConnectionService connectionService = mConnectionService.getBinder().getService();
        int state = connectionService.getState();

        handleConnectionState(state);
    }

    private void onSessionServiceConnected() {
        sLogger.log("onSessionServiceConnected()");

        MainThread.checkCurrent();

        SessionService sessionService = mSessionService.getBinder().getService();
        Session session = sessionService.getSession();

        handleSession(session);
    }

    private void registerReceiver() {
        sLogger.log("registerReceiver()");

        MainThread.checkCurrent();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PersonalService.this.onReceive(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        // Actions are matched by literal strings and must equal those the connection and session
        // services broadcast.
        filter.addAction("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action");
        filter.addAction("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.action");

        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void onReceive(Intent intent) {
        sLogger.log("onReceive()");

        MainThread.checkCurrent();

        String action = intent.getAction();
        if ("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action".equals(action)) {
            sLogger.log("onReceive(). connection state broadcast");

            // A missing extra defaults to DISCONNECTED, which handleConnectionState ignores.
            int state = intent.getIntExtra("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.extra", ConnectionState.DISCONNECTED);

            handleConnectionState(state);
        } else if ("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.action".equals(action)) {
            sLogger.log("onReceive(). session broadcast");

            String sessionString = intent.getStringExtra("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.extra");
            // If parsing yields null, handleSession logs it and does nothing.
            Session session = Session.fromJsonString(sessionString);

            handleSession(session);
        }
    }

    private void unregisterReceiver() {
        sLogger.log("unregisterReceiver()");

        MainThread.checkCurrent();

        unregisterReceiver(mReceiver);
    }

    // Load

    private void cancelLoadTask() {
        sLogger.log("cancelLoadTask()");

        MainThread.checkCurrent();

        if (mLoadTask == null) {
            return;
        }

        // The reference is kept after cancelling, so handleSession's null check still treats a
        // load as started.
        mLoadTask.cancel(true);
    }

    private void startLoadTask() {
        sLogger.log("startLoadTask()");

        MainThread.checkCurrent();

        // Any earlier load is cancelled before the field is replaced, so only the newest load can
        // deliver a result.
        cancelLoadTask();

        mLoadTask = new LoadTask(getApplicationContext()) {
            protected void onResult(Personal personal) {
                onLoadTaskResult(personal);
            }
        };

        mLoadTask.execute();
    }

    /**
     * The loaded data is stored even when offline. The sync starts here only if already connected;
     * otherwise a later CONNECTED broadcast starts it through handleConnectionState.
     */
    private void onLoadTaskResult(Personal personal) {
        sLogger.log("onLoadTaskResult()");

        MainThread.checkCurrent();

        mPersonal = personal;

        ServiceBinder<ConnectionService> connectionServiceBinder = mConnectionService.getBinder();
        if (connectionServiceBinder == null) {
            sLogger.log("onLoadTaskResult(). connection service not bound");

            return;
        }

        ConnectionService connectionService = connectionServiceBinder.getService();
        int state = connectionService.getState();
        if (!(state == ConnectionState.CONNECTED)) {
            sLogger.log("onLoadTaskResult(). unsuitable connection state");

            return;
        }

        scheduleSync(0, TimeUnit.MILLISECONDS, false);
    }

    // Sync

    private void cancelSync() {
        sLogger.log("cancelSync()");

        MainThread.checkCurrent();

        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }

        if (mRequestPersonalTask != null) {
            mRequestPersonalTask.cancel();
        }

        if (mRequestHashTask != null) {
            mRequestHashTask.cancel();
        }

        if (mSyncPhotoTask != null) {
            mSyncPhotoTask.cancel(true);
        }

        if (mFetchPhotoTask != null) {
            mFetchPhotoTask.cancel();
        }

        // A null token removes all callbacks and messages on this handler, including any 60-second
        // retry.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sole entry point of the sync chain. Cancelling first keeps a single chain alive. For
     * example, a retry call with delay 60 and SECONDS posts after unit.toMillis(60) = 60000 ms.
     */
    private void scheduleSync(long delay, TimeUnit unit, final boolean userSync) {
        sLogger.log("scheduleSync()");

        MainThread.checkCurrent();

        cancelSync();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRequestHashTask(userSync);
            }
        }, unit.toMillis(delay));
    }

    /**
     * userSync only controls whether send and timeout errors are toasted; it is threaded through
     * every later step.
     */
    private void startRequestHashTask(final boolean userSync) {
        sLogger.log("startRequestHashTask()");

        MainThread.checkCurrent();

        mRequestHashTask = new RequestHashTask(mConnectionService, userSync) {
            @Override
            protected void onSendError() {
                if (userSync) {
                    Toaster.show(R.string.error_request_failed_to_be_sent, Toast.LENGTH_LONG);
                }

                onRequestHashTaskResult(null, userSync);
            }

            @Override
            protected void onTimeout() {
                if (userSync) {
                    Toaster.show(R.string.error_request_timed_out, Toast.LENGTH_LONG);
                }

                onRequestHashTaskResult(null, userSync);
            }

            @Override
            protected void onResult(byte[] hash) {
                onRequestHashTaskResult(hash, userSync);
            }

            @Override
            protected void onProgress() {
            }
        };

        mRequestHashTask.execute();
    }

    /**
     * A null hash means the request failed. The chain then retries in 60 s and broadcasts
     * OUTDATED, because obtainState returns OUTDATED for a null mHash.
     */
    private void onRequestHashTaskResult(byte[] hash, final boolean userSync) {
        sLogger.log("onRequestHashTaskResult()");

        MainThread.checkCurrent();

        mHash = hash;

        if (mHash == null) {
            scheduleSync(60, TimeUnit.SECONDS, false);

            broadcastState();

            return;
        }

        // OUTDATED here also results from mPhotoSync being false with matching hashes, which leads
        // to a full data request again. Otherwise only photos are rechecked.
        if (obtainState() == PersonalState.OUTDATED) {
            startRequestPersonalTask(userSync);
        } else {
            startSyncPhotoTask(userSync, false);
        }
    }

    private void startRequestPersonalTask(final boolean userSync) {
        sLogger.log("startRequestPersonalTask()");

        MainThread.checkCurrent();

        mRequestPersonalTask = new RequestPersonalTask(mConnectionService, userSync) {
            @Override
            protected void onSendError() {
                if (userSync) {
                    Toaster.show(R.string.error_request_failed_to_be_sent, Toast.LENGTH_LONG);
                }

                onRequestPersonalTaskResult(null, userSync);
            }

            @Override
            protected void onTimeout() {
                if (userSync) {
                    Toaster.show(R.string.error_request_timed_out, Toast.LENGTH_LONG);
                }

                onRequestPersonalTaskResult(null, userSync);
            }

            @Override
            protected void onResult(byte[] data) {
                onRequestPersonalTaskResult(data, userSync);
            }

            @Override
            protected void onProgress() {
            }
        };

        mRequestPersonalTask.execute();
    }

    /**
     * Null data covers both send error and timeout; the chain waits for the periodic retry rather
     * than failing permanently.
     */
    private void onRequestPersonalTaskResult(byte[] data, final boolean userSync) {
        sLogger.log("onRequestPersonalTaskResult()");

        MainThread.checkCurrent();

        if (data == null) {
            scheduleSync(60, TimeUnit.SECONDS, false);

            broadcastState();

            return;
        }

        startSaveTask(data, userSync);
    }

    private void startSaveTask(byte[] data, final boolean userSync) {
        sLogger.log("startSaveTask()");

        MainThread.checkCurrent();

        mSaveTask = new SaveTask(getApplicationContext()) {
            @Override
            protected void onResult(Personal personal) {
                onSaveTaskResult(personal, userSync);
            }
        };

        mSaveTask.execute(data);
    }

    /**
     * mPersonal is replaced even with null, so a failed save makes obtainState report OUTDATED
     * until a later chain run succeeds.
     */
    private void onSaveTaskResult(Personal personal, final boolean userSync) {
        sLogger.log("onSaveTaskResult()");

        MainThread.checkCurrent();

        mPersonal = personal;

        if (personal == null) {
            scheduleSync(60, TimeUnit.SECONDS, false);

            broadcastState();

            return;
        }

        startSyncPhotoTask(userSync, false);
    }

    /**
     * fetchDone is false on the first photo check and true on the recheck after a fetch. This
     * limits each chain run to one fetch pass. The task runs on mPhotoTaskExecutor with the
     * current mPersonal.
     */
    private void startSyncPhotoTask(final boolean userSync, final boolean fetchDone) {
        sLogger.log("startSyncPhotoTask()");

        MainThread.checkCurrent();

        mSyncPhotoTask = new SyncPhotoTask(getApplicationContext()) {
            @Override
            protected void onPostExecute(List<Integer> list) {
                onSyncPhotoTaskResult(list, userSync, fetchDone);
            }
        };

        mSyncPhotoTask.executeOnExecutor(mPhotoTaskExecutor, mPersonal);
    }

    /**
     * The list returned by the sync task holds the identifiers still needing photos and must not
     * be null. Empty means done, so mPhotoSync becomes true. Non-empty on the first pass triggers
     * a fetch. Non-empty after a fetch sets mPhotoSync false and waits for the 60 s retry.
     */
    private void onSyncPhotoTaskResult(List<Integer> list, final boolean userSync, final boolean fetchDone) {
        sLogger.log("onSyncPhotoTaskResult()");

        MainThread.checkCurrent();

        if (list.isEmpty()) {
            sLogger.log("onSyncPhotoTaskResult(). list is empty");

            mPhotoSync = true;

            // Even a fully successful run reschedules, so the chain repeats every 60 s for as long
            // as the service lives.
            scheduleSync(60, TimeUnit.SECONDS, false);

            broadcastState();

            return;
        }

        if (!fetchDone) {
            startFetchPhotoTask(list, userSync);
        } else {
            mPhotoSync = false;

            scheduleSync(60, TimeUnit.SECONDS, false);

            broadcastState();
        }
    }

    private void startFetchPhotoTask(List<Integer> list, final boolean userSync) {
        sLogger.log("startFetchPhotoTask()");

        MainThread.checkCurrent();

        mFetchPhotoTask = new FetchPhotoTask(mConnectionService, getApplicationContext(), userSync) {
            @Override
            protected void onResult() {
                onFetchPhotoTaskResult(userSync);
            }
        };

        // The fetch runs on the same single-thread executor as SyncPhotoTask, so the recheck that
        // follows in onFetchPhotoTaskResult cannot overlap it.
        mFetchPhotoTask.execute(mPhotoTaskExecutor, list);
    }

    private void onFetchPhotoTaskResult(final boolean userSync) {
        sLogger.log("onFetchPhotoTaskResult()");

        MainThread.checkCurrent();

        // The recheck is started whatever the fetch achieved; its list decides whether mPhotoSync
        // ends up true or false.
        startSyncPhotoTask(userSync, true);
    }

    // Connection

    private void handleConnectionState(int state) {
        sLogger.log("handleConnectionState()");

        MainThread.checkCurrent();

        if (!(state == ConnectionState.CONNECTED)) {
            sLogger.log("handleConnectionState(). unsuitable connection state");

            return;
        }

        ServiceBinder<SessionService> sessionServiceServiceBinder = mSessionService.getBinder();
        if (sessionServiceServiceBinder == null) {
            sLogger.log("handleConnectionState(). session service not bound");

            return;
        }

        SessionService sessionService = sessionServiceServiceBinder.getService();
        Session session = sessionService.getSession();
        if (session == null) {
            sLogger.log("handleConnectionState(). session is null");

            return;
        }

        int sessionType = session.getType();
        if (sessionType != Session.TYPE_OFFLINE_TERMINAL) {
            sLogger.log("handleConnectionState(). unsuitable session type");

            return;
        }

        if (mLoadTask == null || mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            sLogger.log("handleConnectionState(). personal not load");

            return;
        }

        scheduleSync(0, TimeUnit.MILLISECONDS, false);
    }

    // Session

    private void handleSession(Session session) {
        sLogger.log("handleSession()");

        MainThread.checkCurrent();

        if (session == null) {
            sLogger.log("handleSession(). session is null");

            return;
        }

        int sessionType = session.getType();
        switch (sessionType) {
            case Session.TYPE_OFFLINE_TERMINAL: {
                if (mLoadTask == null) {
                    startLoadTask();
                }

                break;
            }

            case Session.TYPE_ONLINE_TERMINAL: {
                if (mLoadTask != null) {
                    cancelSync();

                    cancelLoadTask();
                    mLoadTask = null;
                    mPersonal = null;

                    mHash = null;
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    // Helpers

    private int obtainState() {
        sLogger.log("obtainState()");

        MainThread.checkCurrent();

        if (mHash == null) {
            return PersonalState.OUTDATED;
        }

        if (mPersonal == null) {
            return PersonalState.OUTDATED;
        }

        if (!Arrays.equals(mHash, mPersonal.getHash())) {
            return PersonalState.OUTDATED;
        }

        if (!mPhotoSync) {
            return PersonalState.OUTDATED;
        }

        return PersonalState.ACTUAL;
    }

    /**
     * Each process method cancels the pending lookup first, so only the most recent card's result
     * is expected.
     */
    private void processEmpRequestOffline(byte[] cardUid) {
        sLogger.log("processEmpRequestOffline()");

        MainThread.checkCurrent();

        if (cardUid == null) {
            throw new IllegalArgumentException();
        }

        cancelRequestEmpTask();

        startRequestEmpOfflineTask(cardUid);
    }

    private void processEmpRequestOnline(byte[] cardUid) {
        sLogger.log("processEmpRequestOnline()");

        MainThread.checkCurrent();

        if (cardUid == null) {
            throw new IllegalArgumentException();
        }

        cancelRequestEmpTask();

        startRequestEmpOnlineTask(cardUid);
    }

    private void processPaydeskRequestOnline(byte[] cardUid) {
        sLogger.log("processPaydeskRequestOnline()");

        MainThread.checkCurrent();

        if (cardUid == null) {
            throw new IllegalArgumentException();
        }

        cancelRequestEmpTask();

        startRequestPaydeskTask(cardUid);
    }

    private void processPaymentOnline(int empNumber,
                                      SparseIntArray cart) {
        sLogger.log("processPaymentOnline()");

        MainThread.checkCurrent();

        if (cart == null) {
            throw new IllegalStateException();
        }

        cancelPaymentTask();

        startPaymentTask(empNumber, cart);
    }

    // Helpers

    private void cancelRequestEmpTask() {
        sLogger.log("cancelRequestEmpTask()");

        MainThread.checkCurrent();

        if (mRequestEmpTask == null) {
            return;
        }

        mRequestEmpTask.cancel();
    }

    private void cancelPaymentTask() {
        sLogger.log("cancelPaymentTask()");

        MainThread.checkCurrent();

        if (mPaymentTask == null) {
            return;
        }

        mPaymentTask.cancel();
    }

    private void onRequestEmpTaskResult(RequestEmpTask.Result result) {
        sLogger.log("onRequestEmpTaskResult()");

        MainThread.checkCurrent();

        broadcastEmpRequestResult(result);
    }

    private void startRequestEmpOfflineTask(byte[] cardUid) {
        sLogger.log("startRequestEmpOfflineTask()");

        MainThread.checkCurrent();

        RequestEmpOfflineTask task = new RequestEmpOfflineTask(
                getApplicationContext(),
                mConnectionService,
                mSessionService) {
            @Override
            protected void onResult(Result result) {
                onRequestEmpTaskResult(result);
            }
        };

        // The offline lookup receives the in-memory Personal data as a second parameter alongside
        // the card UID.
        task.execute(cardUid, mPersonal);

        // Stored after execute so that cancelRequestEmpTask can reach it on the next card or in
        // onDestroy.
        mRequestEmpTask = task;
    }

    private void startRequestEmpOnlineTask(byte[] cardUid) {
        sLogger.log("startRequestEmpOnlineTask()");

        MainThread.checkCurrent();

        RequestEmpOnlineTask task = new RequestEmpOnlineTask(
                getApplicationContext(),
                mConnectionService,
                mSessionService) {
            @Override
            protected void onResult(Result result) {
                onRequestEmpTaskResult(result);
            }
        };

        task.execute(cardUid);

        mRequestEmpTask = task;
    }

    private void startRequestPaydeskTask(byte[] cardUid) {
        sLogger.log("startRequestPaydeskTask()");

        MainThread.checkCurrent();

        RequestEmpPaydeskOnlineTask task = new RequestEmpPaydeskOnlineTask(
                getApplicationContext(),
                mConnectionService,
                mSessionService) {
            @Override
            protected void onResult(Result result) {
                onRequestEmpTaskResult(result);
            }
        };

        task.execute(cardUid);

        mRequestEmpTask = task;
    }

    private void startPaymentTask(int empNumber,
                                  SparseIntArray cart) {
        sLogger.log("startPaymentTask()");

        MainThread.checkCurrent();

        PaymentTask task = new PaymentTask(
                mConnectionService,
                empNumber,
                cart) {
            // The payment result is broadcast inline, restricted to this package, with the extra
            // omitted when the result is null.
            @Override
            protected void onResult(PaymentTask.Result result) {
                sLogger.log("broadcastEmpRequestResult()");

                MainThread.checkCurrent();

                Intent broadcast = new Intent(ACTION_PERSONAL_SERVICE_PAYMENT_RESULT);
                broadcast.setPackage(PersonalService.this.getPackageName());
                if (result != null) {
                    broadcast.putExtra(EXTRA_PERSONAL_SERVICE_PAYMENT_RESULT, result);
                }

                PersonalService.this.sendBroadcast(broadcast);
            }
        };

        task.execute();

        mPaymentTask = task;
    }

    /**
     * Sent after each chain outcome. setPackage limits delivery to this app's receivers.
     */
    private void broadcastState() {
        sLogger.log("broadcastState()");

        MainThread.checkCurrent();

        int state = obtainState();

        Intent broadcast = new Intent();
        broadcast.setAction(STATE_BROADCAST_ACTION);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(STATE_BROADCAST_EXTRA, state);

        sendBroadcast(broadcast);
    }

    /**
     * Shared by all three lookup task kinds through onRequestEmpTaskResult, so receivers cannot
     * tell from the action which session type produced the result.
     */
    private void broadcastEmpRequestResult(RequestEmpTask.Result result) {
        sLogger.log("broadcastEmpRequestResult()");

        MainThread.checkCurrent();

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PERSONAL_SERVICE_EMP_REQUEST_RESULT);
        broadcast.setPackage(getPackageName());
        if (result != null) {
            broadcast.putExtra(EXTRA_PERSONAL_SERVICE_EMP_REQUEST_RESULT, result);
        }

        sendBroadcast(broadcast);
    }
}
