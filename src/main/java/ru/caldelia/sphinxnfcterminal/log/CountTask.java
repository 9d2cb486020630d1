/*
 * Counts the stored rows through SqlHelper on a background thread and hands the number to the
 * subclass's onResult back on the main thread; the constructor itself must be called on the main
 * thread.
 */
package ru.caldelia.sphinxnfcterminal.log;

import android.content.Context;
import android.os.AsyncTask;

import ru.caldelia.sphinxnfcterminal.util.MainThread;

abstract class CountTask extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;

    public CountTask(Context context) {
        MainThread.checkCurrent();

        mContext = context.getApplicationContext();
    }

    @Override
    protected final Integer doInBackground(Void... params) {
        SqlHelper sqlHelper = new SqlHelper(mContext);

        return sqlHelper.count();
    }

    @Override
    protected final void onPostExecute(Integer count) {
        onResult(count);
    }

    protected abstract void onResult(int count);
}
