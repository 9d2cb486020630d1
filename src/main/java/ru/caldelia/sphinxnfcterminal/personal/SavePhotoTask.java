/*
 * Stores one employee's photo in the private file emp<id> as a 4-byte big-endian version followed
 * by the photo bytes. SyncPhotoTask's version check reads back this layout. Returns true on
 * success and false when writing fails.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import ru.caldelia.sphinxnfcterminal.util.Logger;

class SavePhotoTask extends AsyncTask<Object, Void, Boolean>
{
	private static final Logger sLogger = new Logger(SavePhotoTask.class.getName());

	private Context mContext;

	public SavePhotoTask(Context context)
	{
		mContext = context;
	}

	@Override
	protected final Boolean doInBackground(Object... params)
	{
		// Params must be, in order, the employee id, the photo version and the byte array, which
		// may be null. Values of any other type throw ClassCastException.
		final int empId = (int) params[0];
		final int photoVersion = (int) params[1];
		final byte[] photoCrypto = (byte[]) params[2];

		// For example, version 3 with a 100-byte photo gives a 104-byte file, while a null photo
		// writes only the 4 version bytes.
		final int bufferCapacity = 4 + (photoCrypto != null ? photoCrypto.length : 0);
		final ByteBuffer buffer = ByteBuffer.allocate(bufferCapacity).putInt(photoVersion);

		if (photoCrypto != null)
			buffer.put(photoCrypto);

		buffer.flip();

		final byte[] data = new byte[buffer.remaining()];
		buffer.get(data);

		FileOutputStream stream = null;

		try {
			stream = mContext.openFileOutput("emp" + empId, Context.MODE_PRIVATE);
			stream.write(data);

			return true;
		} catch (IOException e) {
			sLogger.log("doInBackground(). got io exception", e);
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
