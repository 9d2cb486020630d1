/*
 * Resolves a scanned card id to an employee from a Personal list passed to execute, loads that
 * employee's photo, and builds an entry result from the current offline session's user settings.
 * execute either finishes at once with ResultUnknownCard or starts a photo load. The load's result
 * comes back through a weak reference, and createResult then checks the session and works out
 * direction and access. mResult and mTask carry state between these steps, and each step asserts
 * that it runs on the main thread.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.log.Access;
import ru.caldelia.sphinxnfcterminal.log.Direction;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.session.Session;
import ru.caldelia.sphinxnfcterminal.session.SessionService;
import ru.caldelia.sphinxnfcterminal.session.User;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

abstract class RequestEmpOfflineTask extends RequestEmpTask<Object> {

	private static final Logger sLogger = new Logger(RequestEmpOfflineTask.class.getName());

	private Context mContext;
	/**
	 * Set by execute and read by the photo callback and createResult without a null check, so
	 * those steps rely on execute having found a match.
	 */
	private Personal.GetEmpResult mResult;
	/**
	 * The running photo load, kept so cancel can stop it; it stays null when no card matched.
	 */
	private LoadPhotoTask mTask;

	RequestEmpOfflineTask(Context context, ServiceConnection<ConnectionService> service, ServiceConnection<SessionService> sessionService) {
		super(context, service, sessionService);
		mContext = context;
	}

	@Override
	public void cancel() {
		sLogger.log("cancel()");
		MainThread.checkCurrent();
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	@Override
	public void execute(Object... args) {
		sLogger.log("execute()");
		MainThread.checkCurrent();
		// args must hold the card id bytes and then a Personal; a missing or wrongly typed element
		// throws before any lookup.
		byte[] id = (byte[]) args[0];
		Personal personal = (Personal) args[1];
		// A null list and a card that isn't on the list both finish as an unknown card.
		if (personal == null) {
			sLogger.log("execute(). personal is null");
			onResult(new ResultUnknownCard(id));
			return;
		}
		mResult = personal.getEmp(id);
		if (mResult == null) {
			sLogger.log("execute(). result is null");
			onResult(new ResultUnknownCard(id));
			return;
		}
		startLoadPhotoTask();
	}

	private void startLoadPhotoTask() {
		sLogger.log("startLoadPhotoTask()");
		MainThread.checkCurrent();
		// This is the nested LoadPhotoTask, which holds this task only weakly.
		mTask = new LoadPhotoTask(mContext, this);
		mTask.execute(mResult.emp);
	}

	private void onLoadPhotoTaskResult(LoadPhotoTask.Result result) {
		sLogger.log("onLoadPhotoTaskResult()");
		MainThread.checkCurrent();
		// A result is still built when the photo is missing or stale, just with a null photo; the
		// photo is used only when its version matches the employee's.
		if (result == null) {
			onResult(createResult(null));
			return;
		}
		if (mResult.emp.getPhotoVersion() != result.getVersion()) {
			onResult(createResult(null));
			return;
		}
		onResult(createResult(result.getPhoto()));
	}

	private Result createResult(byte[] photo) {
		sLogger.log("createResult()");
		MainThread.checkCurrent();
		// Each failed session check shows a toast and returns null, which the caller then passes
		// to onResult.
		if (mSessionService.getBinder() == null) {
			sLogger.log("createResult(). session binder is null");
			Toaster.show(R.string.error_action_unavailable, Toast.LENGTH_LONG);
			return null;
		}
		Session session = mSessionService.getBinder().getService().getSession();
		if (session == null) {
			sLogger.log("createResult(). session is null");
			Toaster.show(R.string.error_action_unavailable_session, Toast.LENGTH_LONG);
			return null;
		}
		if (session.getType() != Session.TYPE_OFFLINE_TERMINAL) {
			sLogger.log("createResult(). unsuitable session type");
			Toaster.show(R.string.error_action_unavailable_session_type, Toast.LENGTH_LONG);
			return null;
		}
		User user = session.getUser();
		if (user == null) {
			sLogger.log("createResult(). user is null");
			Toaster.show(R.string.error_action_unavailable_session, Toast.LENGTH_LONG);
			return null;
		}
		// Direction is fixed only when auto registration is on and exactly one of in and out is
		// enabled; for example, regAuto with only in gives IN, and regAuto with both gives N.
		final boolean actionRegAuto = user.getRegAuto();
		final boolean actionIn = user.getRegIn();
		final boolean actionOut = user.getRegOut();
		int direction;
		if (actionRegAuto && actionIn && !actionOut) {
			direction = Direction.IN;
		} else if (actionRegAuto && actionOut && !actionIn) {
			direction = Direction.OUT;
		} else {
			direction = Direction.N;
		}
		// Whether the presented card has expired
		boolean usbCardOnly;
		// The card that matched decides the expiry: an extra card's own exptime when extCardIdx is
		// set, otherwise the main card's; a null exptime never counts as expired.
		if (mResult.extCardIdx >= 0) {
			usbCardOnly = mResult.emp.getExtCards().get(mResult.extCardIdx).exptime != null &&
					mResult.emp.getExtCards().get(mResult.extCardIdx).exptime.before(new Date());
		} else {
			usbCardOnly = mResult.emp.getCard().exptime != null &&
					mResult.emp.getCard().exptime.before(new Date());
		}
		// Each side is NA when the user lacks that action, otherwise DENY_EXP for an expired card
		// and ALLOW for a valid one; for example, in enabled, out disabled and an expired card
		// give inAccess DENY_EXP and outAccess NA.
		int inAccess;
		if (actionIn) {
			if (usbCardOnly) {
				inAccess = Access.DENY_EXP;
			} else {
				inAccess = Access.ALLOW;
			}
		} else {
			inAccess = Access.NA;
		}
		int outAccess;
		if (actionOut) {
			if (usbCardOnly) {
				outAccess = Access.DENY_EXP;
			} else {
				outAccess = Access.ALLOW;
			}
		} else {
			outAccess = Access.NA;
		}
		// No denial rules are worked out here, so both lists are empty.
		String[] inDenialRules = new String[0];
		String[] outDenialRules = new String[0];
		return new ResultEmp(mResult, photo, direction, false, inAccess, outAccess, inDenialRules, outDenialRules);
	}

	/**
	 * Passes the base task's result to the outer task only while that task is still reachable;
	 * once the outer task has been collected, the result is dropped.
	 */
	private static class LoadPhotoTask extends ru.caldelia.sphinxnfcterminal.personal.LoadPhotoTask {

		private final WeakReference<RequestEmpOfflineTask> mReference;

		LoadPhotoTask(Context context, RequestEmpOfflineTask task) {
			super(context);
			mReference = new WeakReference<RequestEmpOfflineTask>(task);
		}

		@Override
		protected void onResult(Result result) {
			RequestEmpOfflineTask task = mReference.get();
			if (task != null) {
				task.onLoadPhotoTaskResult(result);
			}
		}

	}

}
