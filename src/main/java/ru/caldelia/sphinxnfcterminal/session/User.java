/*
 * Holds one user's login and password plus three registration flags, and converts them to and from
 * a JSON object under the same five keys. Instances can be created only through fromJson, and are
 * immutable. Both fromJson and the constructor reject a null login or password, and a reg_auto
 * flag that is set while reg_in and reg_out are both false.
 */
package ru.caldelia.sphinxnfcterminal.session;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	static final String sLoginKey = "login";
	static final String sPasswordKey = "password";
	static final String sRegAutoKey = "reg_auto";
	static final String sRegInKey = "reg_in";
	static final String sRegOutKey = "reg_out";
	private final String mLogin;
	private final String mPassword;
	private final boolean mRegAuto;
	private final boolean mRegIn;
	private final boolean mRegOut;

	public String getLogin() {
		return mLogin;
	}

	public String getPassword() {
		return mPassword;
	}

	public boolean getRegAuto() {
		return mRegAuto;
	}

	public boolean getRegIn() {
		return mRegIn;
	}

	public boolean getRegOut() {
		return mRegOut;
	}
    
	/**
	 * JSONException from put is rethrown unchecked, so callers get the object without a checked
	 * exception.
	 */
	public JSONObject toJson() {
    	final JSONObject object;
    	try {
        	object = new JSONObject();
			object.put(sLoginKey, mLogin);
			object.put(sPasswordKey, mPassword);
			object.put(sRegAutoKey, mRegAuto);
			object.put(sRegInKey, mRegIn);
			object.put(sRegOutKey, mRegOut);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
    	return object;
    }

	/**
	 * Two users are equal only when the class matches exactly and all five fields match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		final User that = (User) obj;
		if (!that.mLogin.equals(mLogin)) {
			return false;
		}
		if (!that.mPassword.equals(mPassword)) {
			return false;
		}
		if (that.mRegAuto != mRegAuto) {
			return false;
		}
		if (that.mRegIn != mRegIn) {
			return false;
		}
		if (that.mRegOut != mRegOut) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return  "login=[" + mLogin + "]. password=[" + mPassword + "]";
	}

	/**
	 * A missing key or a value of the wrong type makes the getters throw JSONException. The checks
	 * below repeat the constructor's rules, so invalid data fails as JSONException instead of
	 * IllegalArgumentException. For example, reg_auto=true with reg_in=false and reg_out=false
	 * throws "invalid flags".
	 */
	public static User fromJson(JSONObject object) throws JSONException {
		final String login = object.getString(sLoginKey);
		final String password = object.getString(sPasswordKey);
		final boolean regAuto = object.getBoolean(sRegAutoKey);
		final boolean regIn = object.getBoolean(sRegInKey);
		final boolean regOut = object.getBoolean(sRegOutKey);
		if (login == null) {
			throw new JSONException("login is null");
		}
		if (password == null) {
			throw new JSONException("password is null");
		}
		if (regAuto) {
			if (!regIn && !regOut) {
				throw new JSONException("invalid flags");
			}
		}
		return new User(login, password, regAuto, regIn, regOut);
	}

	/**
	 * The same invariants are enforced again here, so no instance can exist that breaks them.
	 */
	private User(String login, String password, boolean regAuto, boolean regIn, boolean regOut) {
		if (login == null) {
			throw new IllegalArgumentException();
		}
		if (password == null) {
			throw new IllegalArgumentException();
		}
		if (regAuto) {
			if (!regIn && !regOut) {
				throw new IllegalArgumentException();
			}
		}
		mLogin = login;
		mPassword = password;
		mRegAuto = regAuto;
		mRegIn = regIn;
		mRegOut = regOut;
	}
}
