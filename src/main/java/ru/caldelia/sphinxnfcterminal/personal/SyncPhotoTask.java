/*
 * Finds the employees whose locally stored photo does not match the version listed in a Personal.
 * For each Emp, checkEmp reads the first 4 bytes of the file emp<id>, in the layout SavePhotoTask
 * writes, and compares them with getPhotoVersion. The ids that fail are returned in list order.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import ru.caldelia.sphinxnfcterminal.util.Logger;

class SyncPhotoTask extends AsyncTask<Personal, Void, List<Integer>>
{
	private static final Logger sLogger = new Logger(SyncPhotoTask.class.getName());

	private final Context mContext;

	public SyncPhotoTask(Context context)
	{
		mContext = context;
	}

	@Override
	protected final List<Integer> doInBackground(Personal... params)
	{
		final Personal personal = params[0];

		List<Emp> list = personal.list();

		sLogger.log("doInBackground(). list size = " + list.size());

		List<Integer> outdated = new LinkedList<>();

		for (Emp emp : list) {
			if (checkEmp(emp))
				continue;

			outdated.add(emp.getId());
		}

		return outdated;
	}

	private boolean checkEmp(final Emp emp)
	{
		final int photoVersion = emp.getPhotoVersion();
		// Employees with a version of 0 or less count as up to date and need no file.
		if (photoVersion <= 0)
			return true; // это не ошибка

		final String filename = "emp" + emp.getId();
		final File file = mContext.getFileStreamPath(filename);

		if (!file.exists()) {
			sLogger.log("checkEmp(). " + filename + ". file does not exist");
			return false;
		}

		// A file shorter than 4 bytes cannot hold the version prefix, so it is treated as
		// outdated.
		final int fileLength = (int)file.length();
		if (fileLength < 4) {
			sLogger.log("checkEmp(). " + filename + ". file corrupted");
			return false;
		}

		FileInputStream stream = null;

		final byte[] data = new byte[4];

		try {
			stream = mContext.openFileInput(filename);
			stream.read(data);
		} catch (IOException e) {
			sLogger.log("checkEmp(). " + filename + ". got io exception", e);
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}

		final ByteBuffer buffer = (ByteBuffer) ByteBuffer.allocate(4)
				.put(data)
				.flip();

		// ByteBuffer reads big-endian, which matches how SavePhotoTask wrote the version. For
		// example, a stored 5 against a listed 6 marks the employee outdated.
		final int version = buffer.getInt();

		sLogger.log("checkEmp(). photo version = " + version);

		return version == photoVersion;
	}
}
