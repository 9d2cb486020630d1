/*
 * Loads the "personal" file from app-private storage in the background, decrypts the whole file,
 * parses it with Personal.fromJson and passes the result to onResult on the main thread. A missing
 * file, an IOException or a JSONException each produce null.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.util.Logger;

abstract class LoadTask extends AsyncTask<Void, Void, Personal> {

    private static final Logger sLogger = new Logger(LoadTask.class.getName());
    private static final String sFilename = "personal";

    private final Context mContext;

    public LoadTask(Context aContext) {
        mContext = aContext;
    }

    @Override
    protected final Personal doInBackground(Void... aEmpty) {
        File file = mContext.getFileStreamPath(sFilename);
        if (!file.exists()) {
            sLogger.log("doInBackground(). file does not exist");
            return null;
        }

        // The buffer is sized from the file length before the file is opened. The entire content,
        // with no version prefix, is treated as ciphertext.
        byte[] fileBuf = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            try {
                fis = mContext.openFileInput(sFilename);
                fis.read(fileBuf);
            } catch (IOException e) {
                sLogger.log("doInBackground(). got io exception", e);
                return null;
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        fileBuf = Crypto.decrypt(fileBuf);
        // The decrypted bytes are decoded with the platform default charset.
        String json = new String(fileBuf);
        try {
            return Personal.fromJson(json);
        } catch (JSONException e) {
            sLogger.log("doInBackground(). got json exception", e);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Personal aPersonal) {
        onResult(aPersonal);
    }

    protected abstract void onResult(Personal aPersonal);
}
