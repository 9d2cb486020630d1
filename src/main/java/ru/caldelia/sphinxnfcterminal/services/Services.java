/*
 * Retained headless fragment that owns the service lifecycle for its activity. onCreate starts the
 * connection, session, personal and log services and registers one receiver for their broadcasts,
 * and onDestroy undoes both. Broadcasts reach the host activity through Callback; while no
 * callback is attached they queue in arrival order and are flushed in onActivityCreated. The
 * static helpers bind or unbind a ServiceConnection to the service class it declares.
 */
package ru.caldelia.sphinxnfcterminal.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;
import java.util.Queue;

import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.log.LogService;
import ru.caldelia.sphinxnfcterminal.personal.PersonalService;
import ru.caldelia.sphinxnfcterminal.session.SessionService;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

public class Services extends Fragment {

    public interface Callback {
        void onServiceBroadcast(Intent intent);
    }

    /**
     * Flags 0 omit BIND_AUTO_CREATE, so the connection only arrives while the service is running,
     * which the start calls in onCreate provide. Returns the result of bindService; a null
     * argument throws IllegalArgumentException.
     */
    public static boolean bindService(Context context, ServiceConnection connection) {
        if (context == null) throw new IllegalArgumentException();
        if (connection == null) throw new IllegalArgumentException();
        Intent intent = new Intent(context, connection.getServiceClass());
        return context.bindService(intent, connection, 0);
    }

    public static void unbindService(Context context, ServiceConnection connection) {
        if (context == null) throw new IllegalArgumentException();
        if (connection == null) throw new IllegalArgumentException();
        context.unbindService(connection);
    }

    private static final Logger sLogger = new Logger(Services.class.getName());

    /**
     * Holds broadcasts while mCallback is null, and is touched only on the main thread.
     */
    private final Queue<Intent> mQueue = new LinkedList<>();
    private Callback mCallback;

    private BroadcastReceiver mReceiver;

    @Override
    public void onAttach(Context context) {
        sLogger.log("onAttach()");
        super.onAttach(context);

        // The host activity must implement Callback, otherwise this cast throws
        // ClassCastException.
        mCallback = (Callback)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sLogger.log("onCreate()");
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its queue and receiver, across configuration changes, so the
        // services are not stopped and started again when the activity is recreated.
        setRetainInstance(true);

        startService(ConnectionService.class);
        startService(SessionService.class);
        startService(PersonalService.class);
        startService(LogService.class);

        registerReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        sLogger.log("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Deliver broadcasts that arrived while no callback was attached
        for (;;) {
            Intent intent = mQueue.poll();
            if (intent == null) break;
            mCallback.onServiceBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        sLogger.log("onDestroy()");
        unregisterReceiver();

        // The services stop in the reverse of their start order.
        stopService(LogService.class);
        stopService(PersonalService.class);
        stopService(SessionService.class);
        stopService(ConnectionService.class);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        sLogger.log("onDetach()");
        // From here until the next attach, incoming broadcasts go to mQueue.
        mCallback = null;
        super.onDetach();
    }

    private void registerReceiver() {
        sLogger.log("registerReceiver()");
        MainThread.checkCurrent();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Services.this.onReceive(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action");
        filter.addAction("ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.action");
        filter.addAction("ru.caldelia.nfcterminal.newsession.sessionservice.handshakebroadcast.action");
        filter.addAction("ru.caldelia.nfcterminal.newpersonal.personalservice.statebroadcast.action");
        filter.addAction("ru.caldelia.nfcterminal.ACTION_PERSONAL_SERVICE_EMP_REQUEST_RESULT");
        filter.addAction("ru.caldelia.nfcterminal.newpersonal.personalservice.countbroadcast.action");
        filter.addAction("ru.caldelia.nfcterminal.ACTION_LOG");
        filter.addAction("ru.caldelia.coneservice.broadcast.PAC_BITS");
        // Registering on the application context lets the receiver outlive a recreated activity;
        // with no handler given, onReceive runs on the main thread.
        getContext().getApplicationContext().registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        sLogger.log("unregisterReceiver()");
        MainThread.checkCurrent();
        getContext().getApplicationContext().unregisterReceiver(mReceiver);
    }

    private void onReceive(Intent intent) {
        sLogger.log("onReceive()");
        MainThread.checkCurrent();
        Callback callback = mCallback;
        if (callback != null) {
            callback.onServiceBroadcast(intent);
        } else {
            // A broadcast received while detached is stored here and replayed by
            // onActivityCreated.
            mQueue.offer(intent);
        }
    }

    private void startService(Class<? extends BoundService> cls) {
        sLogger.log("startService(). cls=[" + cls.getName() + "]");
        MainThread.checkCurrent();
        // The application context starts and stops the service, so the service is not tied to the
        // activity instance.
        Context context = getContext().getApplicationContext();
        Intent intent = new Intent(context, cls);
        context.startService(intent);
    }

    private void stopService(Class<? extends BoundService> cls) {
        sLogger.log("stopService(). cls=[" + cls.getName() + "]");
        MainThread.checkCurrent();
        Context context = getContext().getApplicationContext();
        Intent intent = new Intent(context, cls);
        context.stopService(intent);
    }
}
