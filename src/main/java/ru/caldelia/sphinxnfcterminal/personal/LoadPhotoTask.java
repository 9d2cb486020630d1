/*
 * Reads the locally stored photo file for one Emp in the background and delivers its version and
 * decrypted photo to onResult on the main thread. The file named after the id holds a 4-byte
 * version followed by encrypted bytes. A missing file, a file shorter than four bytes, or an
 * IOException yields a null Result instead.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.util.Logger;

abstract class LoadPhotoTask extends AsyncTask<Emp, Void, LoadPhotoTask.Result> {
    private static final Logger sLogger = new Logger(LoadPhotoTask.class.getName());

    private final Context mContext;

    /**
     * The photo is null when the file holds only the version.
     */
    public static class Result {
        private final byte[] mPhoto;
        private final int mVersion;

        private Result(byte[] aPhoto, int aVersion) {
            mPhoto = aPhoto;
            mVersion = aVersion;
        }

        public byte[] getPhoto() {
            return mPhoto;
        }

        public int getVersion() {
            return mVersion;
        }
    }

    public LoadPhotoTask(Context aContext) {
        mContext = aContext;
    }

    protected abstract void onResult(Result aResult);

    @Override
    protected final Result doInBackground(Emp... aEmp) {
        // Only the first Emp argument is used.
        int id = aEmp[0].getId();

        File file = mContext.getFileStreamPath(filename(id));
        if (!file.exists()) {
            sLogger.log("doInBackground(). file does not exist");
            return null;
        }

        int len = (int) file.length();
        // Integer.SIZE / Byte.SIZE is 32 / 8 = 4, the size of the version prefix, so a shorter
        // file cannot be parsed.
        if (len < Integer.SIZE / Byte.SIZE) {
            sLogger.log("doInBackground(). file corrupted");
            return null;
        }

        byte[] fileBuf = new byte[len];
        FileInputStream fis = null;
        try {
            try {
                fis = mContext.openFileInput(filename(id));
                fis.read(fileBuf);

                final byte[] photo;

                // File layout: 4-byte photo version followed by the encrypted photo.
                ByteBuffer buf = ByteBuffer.allocate(len);
                buf.put(fileBuf);
                // flip sets the position to 0 and the limit to len, so getInt reads bytes 0 to 3
                // in the buffer's default big-endian order. For example, a 10-byte file gives a
                // version and 6 encrypted bytes.
                buf.flip();
                int version = buf.getInt();
                if (buf.hasRemaining()) {
                    byte[] crypto = new byte[buf.remaining()];
                    buf.get(crypto);
                    photo = Crypto.decrypt(crypto);
                } else {
                    // Don't fail if no photo yet.
                    sLogger.log("doInBackground(). no photo");
                    photo = null;
                }

                return new Result(photo, version);
            } catch (IOException e) {
                sLogger.log("doInBackground(). got io exception", e);
            }
        } finally {
            // The stream is closed on every path, including the early return, and errors from
            // close are ignored.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Result aResult) {
        onResult(aResult);
    }

    private String filename(int aId) {
        return "emp" + aId;
    }
}
