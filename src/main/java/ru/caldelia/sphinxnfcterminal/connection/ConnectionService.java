/*
 * Keeps one server link per service and moves it through IN_PROGRESS, CONNECTED and DISCONNECTED.
 * connect starts a Provider task that opens a SocketChannel. Its result, delivered on the main
 * thread, starts a Worker that runs the channel, and the Worker's first progress update marks the
 * link CONNECTED. Public methods must run on the main thread, where the task callbacks also run,
 * so the fields need no locking, and each callback checks that its task is still current before
 * acting.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import android.content.Intent;
import android.os.AsyncTask;

import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import ru.caldelia.sphinxnfcterminal.services.BoundService;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

/**
 * Owns the link to the server. A Provider opens it (IN_PROGRESS), then a Worker runs it
 * (CONNECTED) until it ends, fails or is dropped (DISCONNECTED). Each change of state is
 * broadcast within the package.
 */
public class ConnectionService extends BoundService {
    private static final Logger sLogger = new Logger(ConnectionService.class.getName());

    private static final String STATE_BROADCAST_ACTION = "ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action";
    private static final String STATE_BROADCAST_EXTRA = "ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.extra";

    private ConnectionSettings mSettings;
    private int mState = ConnectionState.DISCONNECTED;
    private Provider mProvider;
    private Worker mWorker;

    @Override
    public void onCreate() {
        sLogger.log("onCreate()");
        super.onCreate();
        mSettings = ConnectionSettings.fromPreferences(getApplicationContext());
        connect();
    }

    @Override
    public void onDestroy() {
        sLogger.log("onDestroy()");
        // close cancels the tasks without touching the state, so this explicit DISCONNECTED is
        // what tells receivers the link is gone.
        close();
        setState(ConnectionState.DISCONNECTED);
        super.onDestroy();
    }

    public int getState() {
        MainThread.checkCurrent();
        return mState;
    }

    public void retry() {
        sLogger.log("retry()");
        MainThread.checkCurrent();
        // A retry while a Provider or Worker is live is ignored, so a second link is never opened
        // beside the first.
        if (mState != ConnectionState.DISCONNECTED) {
            return;
        }
        connect();
    }

    public void setSettings(ConnectionSettings settings) {
        sLogger.log("setSettings()");
        MainThread.checkCurrent();
        mSettings = settings;
        // The old tasks are cancelled first, so their late callbacks fail the identity checks.
        close();
        connect();
    }

    public boolean enqueuePacket(OutPacket packet) {
        sLogger.log("enqueuePacket(). " + packet.toString());
        MainThread.checkCurrent();
        // Until the Worker reports it has started, packets are refused with false rather than
        // queued.
        if (mState != ConnectionState.CONNECTED) {
            return false;
        }
        return mWorker.enqueue(packet);
    }

    // a request got no reply: the link is broken
    public void notifyTimeout() {
        sLogger.log("notifyTimeout()");
        MainThread.checkCurrent();
        drop();
    }

    // the link test failed: the link is broken
    public void notifyTestFailed() {
        sLogger.log("notifyTestFailed()");
        MainThread.checkCurrent();
        drop();
    }

    private void drop() {
        sLogger.log("drop()");
        // With no Worker there is no live link, so a late timeout or failed test, such as one
        // during IN_PROGRESS, changes nothing.
        if (mWorker == null) {
            return;
        }
        close();
        setState(ConnectionState.DISCONNECTED);
    }

    private void connect() {
        sLogger.log("connect()");
        final String host = mSettings.getHost();
        // A missing host ends the attempt at DISCONNECTED, and retry fails the same way until
        // setSettings supplies a host.
        if (host == null) {
            sLogger.log("connect(). host is not set");
            setState(ConnectionState.DISCONNECTED);
            return;
        }
        mProvider = new Provider() {
            @Override
            protected void onPostExecute(SocketChannel channel) {
                onProviderResult(this, channel);
            }

            @Override
            protected void onCancelled(SocketChannel channel) {
                // A cancelled Provider may still have opened a channel that no one else owns, so
                // it is closed here.
                Nio.closeChannel(channel);
            }
        };
        setState(ConnectionState.IN_PROGRESS);
        mProvider.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                host, mSettings.getTimeout(), TimeUnit.SECONDS);
    }

    // cancels the running tasks without a change of state
    private void close() {
        sLogger.log("close()");
        if (mProvider != null) {
            mProvider.cancel(true);
            mProvider = null;
        }
        if (mWorker != null) {
            // the interrupt wakes the worker's selector; the worker then closes its channel
            mWorker.cancel(true);
            mWorker = null;
        }
    }

    private void onProviderResult(Provider provider, SocketChannel channel) {
        sLogger.log("onProviderResult()");
        MainThread.checkCurrent();
        // Only the current Provider may start a Worker, and a channel from any other is closed.
        if (provider != mProvider) {
            Nio.closeChannel(channel);
            return;
        }
        mProvider = null;
        if (channel == null) {
            sLogger.log("onProviderResult(). failed to connect");
            setState(ConnectionState.DISCONNECTED);
            return;
        }
        mWorker = new Worker() {
            @Override
            protected void onProgressUpdate(Void... values) {
                onWorkerStarted(this);
            }

            @Override
            protected void onPostExecute(Void result) {
                // The channel is closed before the identity check in onWorkerFinished, so even a
                // stale Worker releases it.
                Nio.closeChannel(channel);
                onWorkerFinished(this);
            }

            @Override
            protected void onCancelled(Void result) {
                // also reached when the worker was cancelled before it ran
                Nio.closeChannel(channel);
            }
        };
        mWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channel);
    }

    private void onWorkerStarted(Worker worker) {
        sLogger.log("onWorkerStarted()");
        MainThread.checkCurrent();
        // A replaced Worker's callbacks can still arrive after a new one exists, and matching
        // against mWorker keeps them from changing the state.
        if (worker != mWorker) {
            return;
        }
        setState(ConnectionState.CONNECTED);
    }

    private void onWorkerFinished(Worker worker) {
        sLogger.log("onWorkerFinished()");
        MainThread.checkCurrent();
        // Only the current Worker resets the state, so one that ends after being replaced cannot
        // mark the new link DISCONNECTED.
        if (worker != mWorker) {
            return;
        }
        mWorker = null;
        setState(ConnectionState.DISCONNECTED);
    }

    private void setState(int state) {
        sLogger.log("setState(). state=[" + state + "]");
        // Repeated states are not broadcast, so onDestroy after drop, or a second failed connect,
        // sends DISCONNECTED only once.
        if (mState == state) {
            return;
        }
        mState = state;
        broadcastState();
    }

    private void broadcastState() {
        sLogger.log("broadcastState()");
        final Intent intent = new Intent();
        intent.setAction(STATE_BROADCAST_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra(STATE_BROADCAST_EXTRA, mState);
        sendBroadcast(intent);
    }
}
