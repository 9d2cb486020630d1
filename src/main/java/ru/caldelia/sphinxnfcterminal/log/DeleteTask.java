/*
 * Deletes, through SqlHelper on a background thread, the rows whose ids come in the first execute
 * argument, then calls the subclass's onResult on the main thread once done.
 */
package ru.caldelia.sphinxnfcterminal.log;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Set;

abstract class DeleteTask extends AsyncTask<Set<Integer>, Void, Void> {
    private final Context mContext;

    public DeleteTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected final Void doInBackground(Set<Integer>... params) {
        Set<Integer> logIds = params[0];

        SqlHelper sqlHelper = new SqlHelper(mContext);
        sqlHelper.delete(logIds);

        return null;
    }

    @Override
    protected final void onPostExecute(Void v) {
        onResult();
    }

    protected abstract void onResult();
}
