/*
 * Background load of the stored session: reads the private file "session" whole, decrypts it with
 * Crypto, parses the text as JSON and builds a Session. It returns null when the file is missing,
 * reading fails or the JSON is invalid; SaveTask writes the same file.
 */
package ru.caldelia.sphinxnfcterminal.session;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.util.Logger;

class LoadTask extends AsyncTask<Void, Void, Session> {

    private static final Logger sLogger = new Logger(LoadTask.class.getName());

    private Context mContext;

    private static final String filename = "session";

    public LoadTask(Context context) {
        // Only the application context is kept, so a running task does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Session doInBackground(Void... params) {
        File file = mContext.getFileStreamPath(filename);
        if (!file.exists()) {
            sLogger.log("doInBackground(). file does not exist");
            return null;
        }

        // The whole file goes into one buffer sized from its length.
        int size = (int)file.length();
        byte[] source = new byte[size];
        byte[] decrypted;

        FileInputStream inputStream = null;
        try {
            try {
                inputStream = openStream();
                inputStream.read(source);
            } catch (IOException e){
                sLogger.log("doInBackground(). got io exception", e);
                return null;
            }
        } finally {
            closeStream(inputStream);
        }

        decrypted = Crypto.decrypt(source);

        try {
            // Decoded with the default charset, matching the default-charset encoding used in
            // SaveTask.
            String string = new String(decrypted);
            JSONObject json;
            json = new JSONObject(string);
            return Session.fromJson(json);
        } catch (JSONException e) {
            sLogger.log("doInBackground(). got json exception", e);
            return null;
        }
    }

    private FileInputStream openStream() throws FileNotFoundException {
        return mContext.openFileInput(filename);
    }

    private void closeStream(FileInputStream inputStream) {
        // Close errors are ignored, since the read has already finished or failed by this point.
        if (inputStream == null) return;
        try {
            inputStream.close();
        } catch (IOException e) {
        }
    }
}
