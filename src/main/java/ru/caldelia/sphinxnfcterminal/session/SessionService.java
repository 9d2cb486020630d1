/*
 * Keeps the terminal's current login session in a bound Android service and runs every step of it
 * on the main thread. At creation it binds to ConnectionService, listens for its state broadcasts
 * and loads the stored session. Whenever a loaded session with a user exists and the connection
 * reports CONNECTED, it silently logs in again with the stored credentials. Callers can also ask
 * for a handshake (a user list) or an explicit login. Login results replace the in-memory session,
 * are handed to SaveTask and are announced by a package-only session broadcast.
 */
package ru.caldelia.sphinxnfcterminal.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldelia.sphinxnfcterminal.DeviceId;
import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionService;
import ru.caldelia.sphinxnfcterminal.connection.ConnectionState;
import ru.caldelia.sphinxnfcterminal.services.BoundService;
import ru.caldelia.sphinxnfcterminal.services.ServiceConnection;
import ru.caldelia.sphinxnfcterminal.services.Services;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

public class SessionService extends BoundService {
	public static final String ACTION_ERROR_BROADCAST = "ru.caldelia.nfcterminal.session.ACTION_ERROR_BROADCAST";
	public static final String EXTRA_ERROR_BROADCAST = "ru.caldelia.nfcterminal.session.EXTRA_ERROR_BROADCAST";
	private static final Logger sLogger = new Logger(SessionService.class.getName());
	public static final String HANDSHAKE_BROADCAST_ACTION = "ru.caldelia.nfcterminal.newsession.sessionservice.handshakebroadcast.action";
	public static final String HANDSHAKE_BROADCAST_EXTRA_USERS = "ru.caldelia.nfcterminal.newsession.sessionservice.handshakebroadcast.extra.users";
	public static final String HANDSHAKE_BROADCAST_EXTRA_SESSION = "ru.caldelia.nfcterminal.newsession.sessionservice.handshakebroadcast.extra.session";
	public static final String SESSION_BROADCAST_ACTION = "ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.action";
	public static final String SESSION_BROADCAST_EXTRA = "ru.caldelia.nfcterminal.newsession.sessionservice.sessionbroadcast.extra";
	/**
	 * Bound in onCreate and unbound in onDestroy; its binder is null until the connection service
	 * is attached, which checkSession guards against.
	 */
	private ServiceConnection<ConnectionService> mConnection;
	private BroadcastReceiver mReceiver;
	private LoadTask mLoadTask;
	private SaveTask mSaveTask;
	private HandshakeTask mHandshakeTask;
	private LoginTask mLoginTask;
	/**
	 * Current session, or null when nothing was loaded or the last login produced no usable
	 * session.
	 */
	private Session mSession;

	/**
	 * Binding, the receiver and the load task all start here. Either the binding callback or the
	 * load result can finish first, and both paths end in checkSession, so an automatic login
	 * happens once both are ready.
	 */
	@Override
	public void onCreate() {
		sLogger.log("onCreate()");
		super.onCreate();
		mConnection = new ServiceConnection<ConnectionService>() {
			@Override
			protected void onConnected() {
				onConnectionServiceConnected();
			}
		};
		Services.bindService(getApplicationContext(), mConnection);
		registerReceiver();
		startLoadTask();
	}

	/**
	 * Login, handshake and load tasks are cancelled before the receiver is removed and the
	 * connection unbound.
	 */
	@Override
	public void onDestroy() {
		sLogger.log("onDestroy()");
		cancelLoginTask();
		cancelHelloTask();
		cancelLoadTask();
		unregisterReceiver();
		Services.unbindService(getApplicationContext(), mConnection);
		super.onDestroy();
	}
	
	/**
	 * May return null, for example before the load task has finished.
	 */
	public Session getSession() {
		sLogger.log("getSession()");
		MainThread.checkCurrent();
		return mSession;
	}
	
	public void requestHandshake() {
		sLogger.log("requestHandshake()");
		MainThread.checkCurrent();
		startHelloTask();
	}

	/**
	 * Passes notifyErrors as true, so send failures and timeouts show a toast. The automatic login
	 * from checkSession passes false and fails silently.
	 */
	public void requestLogin(String login, String password) {
		sLogger.log("requestLogin()");
		MainThread.checkCurrent();
		startLoginTask(login, password, true);
	}
	
	/**
	 * Reads the current state at bind time, because a CONNECTED broadcast sent before registration
	 * or binding would otherwise be missed.
	 */
	private void onConnectionServiceConnected() {
		sLogger.log("onConnectionServiceConnected()");
		MainThread.checkCurrent();
		handleConnectionState(mConnection.getBinder().getService().getState());
	}

	private void registerReceiver() {
		sLogger.log("registerReceiver()");
		MainThread.checkCurrent();
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SessionService.this.onReceive(intent);
			}
		};
		final IntentFilter filter = new IntentFilter();
		filter.addAction("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action");
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * A broadcast without the state extra counts as DISCONNECTED, which handleConnectionState
	 * ignores.
	 */
	private void onReceive(Intent intent) {
		sLogger.log("onReceive()");
		MainThread.checkCurrent();
		final String action = intent.getAction();
		if (!"ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.action".equals(action)) {
			return;
		}
		final int state = intent.getIntExtra("ru.caldelia.nfcterminal.newconnection.connectionservice.statebroadcast.extra", ConnectionState.DISCONNECTED);
		handleConnectionState(state);
	}

	private void unregisterReceiver() {
		sLogger.log("unregisterReceiver()");
		MainThread.checkCurrent();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * DISCONNECTED leaves the session untouched, and other state values are ignored. Only
	 * CONNECTED can trigger a login.
	 */
	private void handleConnectionState(int state) {
		sLogger.log("handleConnectionState()");
		MainThread.checkCurrent();
		switch (state) {
		case ConnectionState.DISCONNECTED:
			break;
		case ConnectionState.CONNECTED:
			checkSession();
			break;
		}
	}

	/**
	 * When both sessions are null, or both are equal, the existing instance is kept. Any other
	 * case replaces it, including replacing a session with null.
	 */
	private void setSession(Session session) {
		sLogger.log("setSession()");
		MainThread.checkCurrent();
		if (mSession == null && session == null) {
			return;
		}
		if (mSession != null && session != null && mSession.equals(session)) {
			return;
		}
		mSession = session;
	}
	
	/**
	 * Logs in again only when all four conditions hold: a session exists, it has a user, the
	 * binder is attached and the state is CONNECTED. For example, a load that finishes before
	 * binding stops at the binder check, and the later bind callback retries.
	 */
	private void checkSession() {
		sLogger.log("checkSession()");
		MainThread.checkCurrent();
		if (mSession == null) {
			return;
		}
		final User user = mSession.getUser();
		if (user == null) {
			return;
		}
		if (mConnection.getBinder() == null) {
			return;
		}
		if (mConnection.getBinder().getService().getState() != ConnectionState.CONNECTED) {
			return;
		}
		startLoginTask(user.getLogin(), user.getPassword(), false);
	}

	private void cancelLoadTask() {
		sLogger.log("cancelLoadTask()");
		MainThread.checkCurrent();
		if (mLoadTask == null) {
			return;
		}
		mLoadTask.cancel(true);
	}
	
	/**
	 * Any earlier load task is cancelled first, so only the newest one delivers a result.
	 */
	private void startLoadTask() {
		sLogger.log("startLoadTask()");
		MainThread.checkCurrent();
		cancelLoadTask();
		mLoadTask = new LoadTask(getApplicationContext()) {
			@Override
			protected void onPostExecute(Session session) {
				onLoadTaskResult(session);
			}
		};
		mLoadTask.execute();
	}
	
	/**
	 * The session is broadcast even when the load returned null, so listeners learn that no stored
	 * session exists.
	 */
	private void onLoadTaskResult(Session session) {
		sLogger.log("onLoadTaskResult()");
		MainThread.checkCurrent();
		setSession(session);
		broadcastSession();
		checkSession();
	}
	
	private void cancelSaveTask() {
		sLogger.log("cancelSaveTask()");
		MainThread.checkCurrent();
		if (mSaveTask == null) {
			return;
		}
		mSaveTask.cancel(true);
	}

	/**
	 * sessionJson is null when the login returned nothing or its JSON failed to parse, so SaveTask
	 * receives null in those cases.
	 */
	private void startSaveTask(JSONObject sessionJson) {
		sLogger.log("startSaveTask()");
		MainThread.checkCurrent();
		cancelSaveTask();
		mSaveTask = new SaveTask(getApplicationContext());
		mSaveTask.execute(sessionJson);
	}

	private void cancelHelloTask() {
		sLogger.log("cancelHelloTask()");
		MainThread.checkCurrent();
		if (mHandshakeTask == null) {
			return;
		}
		mHandshakeTask.cancel();
	}

	/**
	 * Both failure paths report a null user list. The handshake broadcast then carries no users
	 * extra, which is how receivers can tell a failure from a result.
	 */
	private void startHelloTask() {
		sLogger.log("startHelloTask()");
		MainThread.checkCurrent();
		cancelHelloTask();
		mHandshakeTask = new HandshakeTask(mConnection) {
			@Override
			protected void onSendError() {
				Toaster.show(R.string.error_request_failed_to_be_sent, Toast.LENGTH_LONG);
				onHelloTaskResult(null);
			}

			@Override
			protected void onTimeout() {
				Toaster.show(R.string.error_request_timed_out, Toast.LENGTH_LONG);
				onHelloTaskResult(null);
			}

			@Override
			protected void onProgress() {
			}

			@Override
			protected void onResult(List<String> users) {
				onHelloTaskResult(users);
			}
		};
		mHandshakeTask.execute();
	}

	private void onHelloTaskResult(List<String> users) {
		sLogger.log("onHelloTaskResult()");
		MainThread.checkCurrent();
		broadcastHandshake(users);
	}

	private void cancelLoginTask() {
		sLogger.log("cancelLoginTask()");
		MainThread.checkCurrent();
		if (mLoginTask == null) {
			return;
		}
		mLoginTask.cancel();
	}

	/**
	 * Restarting cancels any login still running, so a manual request replaces a pending automatic
	 * one. The device id is sent as the third argument with the credentials.
	 */
	private void startLoginTask(String login, String password, final boolean notifyErrors) {
		sLogger.log("startLoginTask()");
		MainThread.checkCurrent();
		cancelLoginTask();
		mLoginTask = new LoginTask(mConnection) {
			@Override
			protected void onSendError() {
				if (notifyErrors) {
					Toaster.show(R.string.error_request_failed_to_be_sent, Toast.LENGTH_LONG);
				}
				onLoginTaskSendError();
			}

			@Override
			protected void onTimeout() {
				if (notifyErrors) {
					Toaster.show(R.string.error_request_timed_out, Toast.LENGTH_LONG);
				}
				onLoginTaskTimeout();
			}

			@Override
			protected void onProgress() {
			}

			@Override
			protected void onResult(JSONObject sessionJson) {
				onLoginTaskResult(sessionJson);
			}
		};
		mLoginTask.execute(login, password, DeviceId.get(getApplicationContext()));
	}

	/**
	 * The session is unchanged, but broadcasting it means each login attempt, failed or not, ends
	 * with a session broadcast.
	 */
	private void onLoginTaskSendError() {
		sLogger.log("onLoginTaskSendError()");
		MainThread.checkCurrent();
		broadcastSession();
	}
	
	private void onLoginTaskTimeout() {
		sLogger.log("onLoginTaskTimeout()");
		MainThread.checkCurrent();
		broadcastSession();
	}
	
	/**
	 * A null result or unparsable JSON clears the session. For example, if Session.fromJson
	 * throws, a toast is shown, mSession becomes null, null is passed to SaveTask and the
	 * broadcast carries a null session extra.
	 */
	private void onLoginTaskResult(JSONObject sessionJson) {
		sLogger.log("onLoginTaskResult()");
		MainThread.checkCurrent();
		Session session = null;
		if (sessionJson != null) {
			try {
				session = Session.fromJson(sessionJson);
			} catch (JSONException e) {
				sLogger.log("onLoginTaskResult(). got json exception", e);
				Toaster.show(R.string.error_json, Toast.LENGTH_LONG);
				sessionJson = null;
			}
		}
		setSession(session);
		startSaveTask(sessionJson);
		broadcastSession();
	}

	/**
	 * setPackage limits delivery to this app's own receivers. The current session is attached
	 * alongside the user list.
	 */
	private void broadcastHandshake(List<String> users) {
		sLogger.log("broadcastHandshake()");
		MainThread.checkCurrent();
		final Intent intent = new Intent();
		intent.setAction(HANDSHAKE_BROADCAST_ACTION);
		intent.setPackage(getPackageName());
		intent.putStringArrayListExtra(HANDSHAKE_BROADCAST_EXTRA_USERS, usersToExtra(users));
		intent.putExtra(HANDSHAKE_BROADCAST_EXTRA_SESSION, sessionToExtra());
		sendBroadcast(intent);
	}
	
	private void broadcastSession() {
		sLogger.log("broadcastSession()");
		MainThread.checkCurrent();
		final Intent intent = new Intent();
		intent.setAction(SESSION_BROADCAST_ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra(SESSION_BROADCAST_EXTRA, sessionToExtra());
		sendBroadcast(intent);
	}
	
	/**
	 * Copies into an ArrayList because putStringArrayListExtra needs that type. Null stays null.
	 */
	private ArrayList<String> usersToExtra(List<String> users) {
		sLogger.log("usersToExtra()");
		MainThread.checkCurrent();
		if (users == null) {
			return null;
		}
		return new ArrayList<String>(users);
	}
	
	/**
	 * The session is sent as a JSON string, or as null when there is none.
	 */
	private String sessionToExtra() {
		sLogger.log("sessionToExtra()");
		MainThread.checkCurrent();
		if (mSession == null) {
			return null;
		}
		final JSONObject sessionJson = mSession.toJson();
		return sessionJson.toString();
	}
}
