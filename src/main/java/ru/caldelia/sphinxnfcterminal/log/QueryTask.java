/*
 * Reverses InsertTask off the main thread: each hex string that SqlHelper.query returns is turned
 * back into bytes, decrypted through Crypto and parsed from JSON into a Log. The map goes to
 * onResult on the main thread keyed by row id, and LogService later hands those ids to DeleteTask.
 * Null means SqlHelper returned no map or an entry could not be parsed.
 */
package ru.caldelia.sphinxnfcterminal.log;

import android.content.Context;
import android.os.AsyncTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.util.Common;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

abstract class QueryTask extends AsyncTask<Void, Void, Map<Integer, Log>> {
    private static final Logger sLogger = new Logger(QueryTask.class.getName());

    private final Context mContext;

    public QueryTask(Context context) {
        MainThread.checkCurrent();

        mContext = context.getApplicationContext();
    }

    @Override
    protected final Map<Integer, Log> doInBackground(Void... params) {
        SqlHelper sqlHelper = new SqlHelper(mContext);
        Map<Integer, String> encryptedLogs = sqlHelper.query();

        if (encryptedLogs == null) {
            sLogger.log("doInBackground(). map is null");
            return null;
        }

        // LinkedHashMap keeps the entries in the order the query map yields them.
        Map<Integer, Log> result = new LinkedHashMap<Integer, Log>();
        for (Map.Entry<Integer, String> e : encryptedLogs.entrySet()) {
            int id = e.getKey();
            String s = e.getValue();

            sLogger.log("doInBackground(). log=[" + s + "]");
            sLogger.log("doInBackground(). log length = " + s.length());

            byte[] input = Common.hexStringToBytes(s);

            sLogger.log("doInBackground(). input=[" + Common.bytesToHexString(input) + "]");
            sLogger.log("doInBackground(). input length = " + input.length);
            byte[] output = Crypto.decrypt(input);

            try {
                // Decodes with the platform default charset, matching String.getBytes in
                // InsertTask.
                String json = new String(output);
                Log log = LogKt.logFromJson(new JSONObject(json));
                result.put(id, log);
            } catch (JSONException e1) {
                sLogger.log("doInBackground(). got json exception", e1);
                // One unparsable entry discards the whole batch; LogService treats null like an
                // empty result and only recounts.
                return null;
            }
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Map<Integer, Log> map) {
        onResult(map);
    }

    protected abstract void onResult(Map<Integer, Log> map);
}
