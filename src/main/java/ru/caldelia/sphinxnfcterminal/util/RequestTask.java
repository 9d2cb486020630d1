/*
 * Sends a request through a bound connection service, waits for the reply off the main thread and
 * reports back on the main thread. execute must be called on the main thread: it builds the
 * request with createRequest and enqueues it, and if that fails it calls onSendError without
 * starting a task. Otherwise a background task first triggers onProgress, waits up to 30 seconds
 * for the response and parses it there. onResult receives the parsed value, while a timeout or
 * interrupt notifies the service and calls onTimeout.
 */
package ru.caldelia.sphinxnfcterminal.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.services.ServiceBinder;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;

public abstract class RequestTask<Param, Result> {

    private static final Logger sLogger = new Logger(RequestTask.class.getName());

    /**
     * One worker thread, with the 30-second idle timeout also applied to it, so tasks started
     * through execute run one after another and the thread ends when idle.
     */
    private static final Executor sExecutor;

    static {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "RequestTask Thread");
            }
        });
        executor.allowCoreThreadTimeOut(true);
        sExecutor = executor;
    }

    private final ServiceConnection<ConnectionService> mConnection;
    private AsyncTask<Request, Void, Result> mTask;
    /**
     * Set only when a response arrived, so a null parse result still goes to onResult and is not
     * treated as a timeout.
     */
    private boolean mResponse;

    public RequestTask(ServiceConnection<ConnectionService> connection) {
        MainThread.checkCurrent();
        mConnection = connection;
    }

    public void executeOnExecutor(Executor executor, Param... params) {
        sLogger.log("execute()");

        MainThread.checkCurrent();

        Request request = createRequest(params);

        if (!sendRequest(request)) {
            sLogger.log("execute(). send error");
            onSendError();
            return;
        }

        mTask = new AsyncTask<Request, Void, Result>() {

            @Override
            protected void onPreExecute() {
                mResponse = false;
            }

            @Override
            protected Result doInBackground(Request... requests) {
                // Triggers onProgress on the main thread once the wait begins.
                publishProgress();

                Request request = requests[0];

                InPacket response;

                try {
                    // Returns null when 30 seconds pass without a response; that case is handled
                    // below like an interrupt.
                    response = request.get(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    sLogger.log("doInBackground(). got interrupted exception");
                    return null;
                }

                if (response == null) {
                    sLogger.log("doInBackground(). timeout");
                    return null;
                }

                mResponse = true;

                return parseResponse(response);
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                onProgress();
            }

            @Override
            protected void onPostExecute(Result result) {
                // Runs on the main thread after the background wait finishes.
                if (!mResponse) {
                    if (mConnection.getBinder() != null) {
                        mConnection.getBinder().getService().notifyTimeout();
                    }

                    onTimeout();
                    return;
                }

                onResult(result);
            }
        };

        mTask.executeOnExecutor(executor, request);
    }

    public void execute(Param... params) {
        executeOnExecutor(sExecutor, params);
    }

    /**
     * Returns false before any task has started. cancel(true) interrupts the waiting thread, and a
     * cancelled AsyncTask skips onPostExecute, so neither onResult nor onTimeout follows.
     */
    public boolean cancel() {
        sLogger.log("cancel()");

        MainThread.checkCurrent();

        if (mTask == null)
            return false;

        return mTask.cancel(true);
    }

    /**
     * A missing connection, binder or service counts as a send failure; otherwise the result of
     * enqueuePacket decides.
     */
    private boolean sendRequest(Request request) {
        sLogger.log("sendRequest()");

        MainThread.checkCurrent();

        if (mConnection == null) {
            sLogger.log("sendRequest(). connection is null");
            return false;
        }

        ServiceBinder<ConnectionService> binder = mConnection.getBinder();

        if (binder == null) {
            sLogger.log("sendRequest(). binder is null");
            return false;
        }

        ConnectionService connection = binder.getService();

        if (connection == null) {
            sLogger.log("sendRequest(). service is null");
            return false;
        }

        return connection.enqueuePacket(request);
    }

    protected abstract Request createRequest(Param... params);

    /**
     * Runs on the background thread, while createRequest and the other callbacks run on the main
     * thread.
     */
    protected abstract Result parseResponse(InPacket response);

    protected abstract void onProgress();

    protected abstract void onTimeout();

    protected abstract void onResult(Result result);

    protected abstract void onSendError();
}
