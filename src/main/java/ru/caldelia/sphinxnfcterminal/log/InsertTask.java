/*
 * Stores one Log in the local database in encrypted form on a background thread: the first execute
 * argument is written to JSON, encrypted through Crypto, hex-encoded and inserted through
 * SqlHelper, and the row id reaches onResult on the main thread.
 */
package ru.caldelia.sphinxnfcterminal.log;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.util.Common;
import ru.caldelia.sphinxnfcterminal.util.Logger;

abstract class InsertTask extends AsyncTask<Log, Void, Long> {
    private static final Logger sLogger = new Logger(InsertTask.class.getName());

    private final Context mContext;

    public InsertTask(Context context) {
        mContext = context;
    }

    @Override
    protected final Long doInBackground(Log... params) {
        Log log = params[0];

        JSONObject object = new JSONObject();
        try {
            LogKt.toJson(log, object);
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked, so nothing is inserted for that log.
            throw new IllegalStateException(e);
        }

        String jsonString = object.toString();
        android.util.Log.d(getClass().getName(), "doInBackground(). json string length = " + jsonString.length());

        // Uses the platform default charset; QueryTask decodes with new String(byte[]), so both
        // sides must keep the same encoding.
        byte[] input = jsonString.getBytes();

        sLogger.log("doInBackground(). input=[" + Common.bytesToHexString(input) + "]");
        sLogger.log("doInBackground(). input length = " + input.length);
        byte[] output = Crypto.encrypt(input);
        sLogger.log("doInBackground(). output=[" + Common.bytesToHexString(output) + "]");
        sLogger.log("doInBackground(). output length = " + output.length);

        String s = Common.bytesToHexString(output);
        sLogger.log("doInBackground(). s=[" + s + "]");
        sLogger.log("doInBackground(). s length = " + s.length());

        SqlHelper sqlHelper = new SqlHelper(mContext);

        long id = sqlHelper.insert(s);

        // A negative id from the insert reaches onResult as null.
        if (id < 0) return null;

        return id;
    }

    @Override
    protected final void onPostExecute(Long id) {
        onResult(id);
    }

    protected abstract void onResult(Long id);
}
