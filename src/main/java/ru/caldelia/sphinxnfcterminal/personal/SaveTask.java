/*
 * Decrypts a received personal payload in the background and parses it as JSON into a Personal.
 * Only if parsing succeeds does it store the still-encrypted bytes in the private file personal. A
 * parse failure deletes any stored copy. Both a parse failure and a write failure deliver null to
 * onResult on the UI thread.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

import ru.caldelia.sphinxnfcterminal.Crypto;
import ru.caldelia.sphinxnfcterminal.util.Common;
import ru.caldelia.sphinxnfcterminal.util.Logger;

abstract class SaveTask extends AsyncTask<byte[], Void, Personal>
{
	private static final String sFilename = "personal";

	private static final Logger sLogger = new Logger(SaveTask.class.getName());

	private final Context mContext;

	public SaveTask(Context context)
	{
		// Keeps the application context, so the running task does not hold on to an Activity.
		mContext = context.getApplicationContext();
	}

	@Override
	protected final Personal doInBackground(byte[]... params)
	{
		final byte[] crypto = params[0];

		final byte[] plain = Crypto.decrypt(crypto);

		// The decrypted bytes are decoded with the platform default charset.
		final String json = new String(plain);

		Personal personal;

		try {
			personal = Personal.fromJson(json);
		} catch (JSONException e) {
			sLogger.log("doInBackground(). got json exception", e);
			sLogger.log("doInBackground(). json length = " + json.length());
			sLogger.log("doInBackground(). input length = " + crypto.length);
			sLogger.log("doInBackground(). input=[" + Common.bytesToHexString(crypto) + "]");
			sLogger.log("doInBackground(). output length = " + plain.length);
			personal = null;
		}

		if (personal == null) {
			mContext.deleteFile(sFilename);
			return null;
		}

		FileOutputStream fos = null;

		try {
			fos = mContext.openFileOutput(sFilename, Context.MODE_PRIVATE);
			// The encrypted input is written, not the plain JSON, so anything that reads the file
			// must decrypt it again.
			fos.write(crypto);

			return personal;
		} catch (IOException e) {
			sLogger.log("doInBackground(). got io exception", e);
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	protected final void onPostExecute(Personal result)
	{
		onResult(result);
	}

	protected abstract void onResult(Personal result);
}
