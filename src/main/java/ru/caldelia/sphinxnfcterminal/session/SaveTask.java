/*
 * Background store of a session JSON object: its text is encrypted with Crypto and written to the
 * private file "session" that LoadTask reads, replacing the earlier content. A null object deletes
 * the file instead.
 */
package ru.caldelia.sphinxnfcterminal.session;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.util.Logger;

class SaveTask extends AsyncTask<JSONObject, Void, Void> {

    private static final Logger logger = new Logger(SaveTask.class.getName());

    private final Context mContext;

    private static final String filename = "session";

    public SaveTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(JSONObject... params) {
        // A null session removes the stored file
        if (params[0] == null) {
            mContext.deleteFile(filename);
            return null;
        }

        // Encoded with the default charset, which the decoding in LoadTask matches.
        byte[] encrypted = Crypto.encrypt(params[0].toString().getBytes());

        FileOutputStream fos = null;
        try {
            fos = openStream();
            try {
                fos.write(encrypted);
            } catch (IOException e) {
                // A write failure is only logged, and the task still completes normally.
                logger.log("doInBackground(). got io exception", e);
            }
        } finally {
            closeStream(fos);
        }

        return null;
    }

    private FileOutputStream openStream() {
        try {
            // MODE_PRIVATE truncates any existing file, so each save replaces the whole session; a
            // failure to open becomes IllegalStateException.
            return mContext.openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void closeStream(FileOutputStream fos) {
        if (fos == null) return;
        try {
            fos.close();
        } catch (IOException e) {
        }
    }
}
