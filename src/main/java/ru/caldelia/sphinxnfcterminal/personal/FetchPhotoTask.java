/*
 * Fetches and stores photos for a list of ids one at a time, with every step driven from the main
 * thread. execute keeps an iterator over the ids. processNextId takes the next id and starts a
 * RequestPhotoTask on the caller's executor; its result feeds a SavePhotoTask, whose completion
 * calls processNextId again. The chain ends through onResult when the ids run out, when a request
 * fails to send or times out, or when a request yields a null result. mRequestTask and mSaveTask
 * hold the most recently started tasks so that cancel can reach them.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

class FetchPhotoTask {
    private static final Logger sLogger = new Logger(FetchPhotoTask.class.getName());

    private final Context mContext;
    private final ServiceConnection<ConnectionService> mConnection;
    private final boolean mShowToasts;

    private RequestPhotoTask mRequestTask;
    private SavePhotoTask mSaveTask;

    private Iterator<Integer> mIds;
    private Executor mExecutor;

    public FetchPhotoTask(ServiceConnection<ConnectionService> aConnection, Context aContext,
                          boolean aShowToasts) {
        mConnection = aConnection;
        mContext = aContext;
        mShowToasts = aShowToasts;
    }

    /**
     * Must be called on the main thread with a non-null, non-empty list. The executor is kept and
     * used for every request in the run.
     */
    public void execute(Executor aExecutor, List<Integer> aIds) {
        sLogger.log("execute()");

        MainThread.checkCurrent();
        if (aIds == null) {
            throw new IllegalArgumentException();
        }
        if (aIds.isEmpty()) {
            throw new IllegalArgumentException();
        }

        mIds = aIds.iterator();
        mExecutor = aExecutor;
        processNextId();
    }

    /**
     * Cancels only the latest request task and the latest save task; either field is still null if
     * no such task has been started.
     */
    public void cancel() {
        sLogger.log("cancel()");

        if (mRequestTask != null) {
            mRequestTask.cancel();
        }
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }
    }

    /**
     * Subclass hook, empty here, called when the run stops for any of the reasons listed above.
     */
    protected void onResult() {
    }

    private void processNextId() {
        sLogger.log("processNextId()");

        MainThread.checkCurrent();
        if (!mIds.hasNext()) {
            // There are no more IDs to process.
            sLogger.log("processNextId(). no more id");
            onResult();
            return;
        }

        int id = mIds.next();
        startRequestTask(id);
    }

    private void startRequestTask(final int id) {
        sLogger.log("startRequestTask(). id=" + id);

        MainThread.checkCurrent();
        // The anonymous subclass captures id so that its callbacks can log it and pass it on.
        mRequestTask = new RequestPhotoTask(mConnection, mShowToasts) {
            @Override
            protected void onSendError() {
                sLogger.log("startRequestTask(). id=" + id + ". request failed to be sent");
                if (FetchPhotoTask.this.mShowToasts) {
                    Toaster.show(R.string.error_request_failed_to_be_sent, Toast.LENGTH_LONG);
                }
                // A send failure or a timeout ends the whole run, and later ids are not requested.
                FetchPhotoTask.this.onResult();
            }

            @Override
            protected void onTimeout() {
                sLogger.log("startRequestTask(). id=" + id + ". request timed out");

                if (FetchPhotoTask.this.mShowToasts) {
                    Toaster.show(R.string.error_request_timed_out, Toast.LENGTH_LONG);
                }
                FetchPhotoTask.this.onResult();
            }

            @Override
            protected void onProgress() {
            }

            @Override
            protected void onResult(Result aResult) {
                onRequestTaskResult(id, aResult);
            }
        };
        mRequestTask.executeOnExecutor(mExecutor, id);
    }

    private void onRequestTaskResult(int id, RequestPhotoTask.Result aResult) {
        sLogger.log("onRequestTaskResult(). id=" + id);

        MainThread.checkCurrent();
        if (aResult == null) {
            sLogger.log("onRequestTaskResult(). id=" + id + ". result is null");
            onResult();
            return;
        }

        // The version and crypto bytes from the request result are handed to the save task
        // unchanged.
        startSaveTask(id, aResult.getPhotoVersion(), aResult.getPhotoCrypto());
    }

    private void startSaveTask(final int id, final int version, byte[] crypto) {
        sLogger.log("startSaveTask(). id=" + id + ". photo version = " + version);

        MainThread.checkCurrent();
        mSaveTask = new SavePhotoTask(mContext) {
            @Override
            protected void onPostExecute(Boolean result) {
                onSaveTaskResult(id, result);
            }
        };
        mSaveTask.execute(id, version, crypto);
    }

    private void onSaveTaskResult(int id, Boolean aResult) {
        sLogger.log("onSaveTaskResult(). id=" + id + ". result=" + aResult);

        MainThread.checkCurrent();
        // The next id is processed whatever the save result, so a failed save does not stop the
        // run.
        processNextId();
    }
}
