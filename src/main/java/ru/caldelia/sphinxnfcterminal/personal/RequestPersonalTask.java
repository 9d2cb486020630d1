/*
 * Asks the server over a ConnectionService connection for an encrypted payload and returns its raw
 * bytes. createRequest builds a request with code 195 and a single int 3. parseResponse checks the
 * reply header and reads a status int. Only when the status is 0 does it read a length int
 * followed by that many bytes. Any nonzero status or a negative length is logged, optionally shown
 * as a Toast, and turned into a null result, so callers treat null as failure.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.widget.Toast;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.InPacket;
import ru.caldelia.sphinxnfcterminal.connection.Request;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.RequestTask;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

abstract class RequestPersonalTask extends RequestTask<Void, byte[]>
{
	private static final Logger sLogger = new Logger(RequestPersonalTask.class.getName());

	/**
	 * When false, failures are only logged and no Toast appears, so the task can run without
	 * disturbing the screen.
	 */
	private final boolean mShowToasts;

	RequestPersonalTask(final ServiceConnection<ConnectionService> serviceConnection, boolean showToasts)
	{
		super(serviceConnection);

		mShowToasts = showToasts;
	}

	@Override
	protected Request createRequest(Void... params)
	{
		Request request = new Request(195);
		request.putInt(3);

		return request;
	}

	@Override
	protected byte[] parseResponse(InPacket packet)
	{
		// A null packet, a type other than 2 or a code other than 196 does not answer this
		// request, so it is rejected with an exception instead of a null result.
		if (packet == null)
			throw  new IllegalArgumentException();

		if (packet.getType() != 2)
			throw  new IllegalArgumentException();

		if (packet.getCode() != 196)
			throw  new IllegalArgumentException();

		// The packet is consumed in order, so the status must be read before the length and data
		// below.
		final int errCode = packet.extractInt();

		if (errCode == 11) {
			sLogger.log("parseResponse(). licence violation error");

			if (mShowToasts)
				Toaster.show(R.string.error_licence_violation, Toast.LENGTH_LONG);

			return null;
		}

		// Status 1 and status 10 log different lines but show the same wrong-request-type message.
		if (errCode == 1) {
			sLogger.log("parseResponse(). wrong request error");

			if (mShowToasts)
				Toaster.show(R.string.error_wrong_request_type, Toast.LENGTH_LONG);

			return null;
		}

		if (errCode == 10) {
			sLogger.log("parseResponse(). wrong request type error");

			if (mShowToasts)
				Toaster.show(R.string.error_wrong_request_type, Toast.LENGTH_LONG);

			return null;
		}

		if (errCode == 2) {
			sLogger.log("parseResponse(). db error");

			if (mShowToasts)
				Toaster.show(R.string.error_db, Toast.LENGTH_LONG);

			return null;
		}

		if (errCode == 3) {
			sLogger.log("parseResponse(). unknown terminal error");

			if (mShowToasts)
				Toaster.show(R.string.error_unknown_terminal, Toast.LENGTH_LONG);

			return null;
		}

		if (errCode == 4) {
			sLogger.log("parseResponse(). unknown user error");

			if (mShowToasts)
				Toaster.show(R.string.error_unknown_user, Toast.LENGTH_LONG);

			return null;
		}

		if (errCode == 5) {
			sLogger.log("parseResponse(). user access error");

			if (mShowToasts)
				Toaster.show(R.string.error_user_access, Toast.LENGTH_LONG);

			return null;
		}

		if (errCode == 6) {
			sLogger.log("parseResponse(). user flags error");

			if (mShowToasts)
				Toaster.show(R.string.error_user_flags, Toast.LENGTH_LONG);

			return null;
		}

		if (errCode == 9) {
			sLogger.log("parseResponse(). access policy error");

			if (mShowToasts)
				Toaster.show(R.string.error_access_policy, Toast.LENGTH_LONG);

			return null;
		}

		// Any other nonzero status, for example 7 or 8, falls through to the generic unknown-error
		// message.
		if (errCode != 0) {
			sLogger.log("parseResponse(). unknown error");

			if (mShowToasts)
				Toaster.show(R.string.error_unknown, Toast.LENGTH_LONG);

			return null;
		}

		// A length of 0 passes and yields an empty array, not null. For example, a reply of status
		// 0, length 3 and three bytes returns exactly those three bytes.
		final int dataLength = packet.extractInt();

		if (dataLength < 0) {
			sLogger.log("parseResponse(). incorrect data length");

			if (mShowToasts)
				Toaster.show(R.string.error_wrong_response, Toast.LENGTH_LONG);

			return null;
		}

		final byte[] data = new byte[dataLength];
		packet.extractBytes(data);

		return data;
	}
}
