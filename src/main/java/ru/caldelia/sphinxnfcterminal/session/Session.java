/*
 * Immutable login session made of the user, a type that must be one of the three TYPE constants,
 * and a non-negative expiry-check value. toJson and fromJson convert it to and from an object with
 * the keys user, type and exptime_check, the shape that LoadTask parses and LoginTask returns.
 */
package ru.caldelia.sphinxnfcterminal.session;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    static final String sUserKey = "user";
    static final String sTypeKey = "type";
    static final String sExptimeCheckKey = "exptime_check";

    public static final int TYPE_ONLINE_TERMINAL = 1; // Терминал
    public static final int TYPE_OFFLINE_TERMINAL = 2;
    public static final int TYPE_ONLINE_PAYDESK = 3; // Оплата

    private final User mUser;
    public User getUser() {
        return mUser;
    }
    private final int mType;
    public int getType() {
        return mType;
    }
    private final long mExptimeCheck;
    public long getExptimeCheck() {
        return mExptimeCheck;
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put(sUserKey, mUser.toJson());
            json.put(sTypeKey, mType);
            json.put(sExptimeCheckKey, mExptimeCheck);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (o.getClass() != getClass()) return false;
        Session that = (Session)o;
        // Sessions are equal only when user, type and expiry-check value all match.
        if (!that.mUser.equals(mUser)) return false;
        if (that.mType != mType) return false;
        if (that.mExptimeCheck != mExptimeCheck) return false;
        return true;
    }

    /**
     * A missing or mistyped key throws JSONException; User.fromJson reads the nested user object.
     */
    public static Session fromJson(JSONObject data) throws JSONException {
        User user = User.fromJson(data.getJSONObject(sUserKey));
        int type = data.getInt(sTypeKey);
        long exptimeCheck = data.getLong(sExptimeCheckKey);
        return new Session(user, type, exptimeCheck);
    }

    /**
     * Returns null for null input, for text that is not valid JSON, or when a key is missing. A
     * type outside 1 to 3 or a negative exptime_check still throws IllegalArgumentException from
     * the constructor.
     */
    public static Session fromJsonString(String stringData) {
        if (stringData == null) return null;
        try {
            JSONObject json = new JSONObject(stringData);
            return Session.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private Session(User user, int type, long exptimeCheck) {
        if (user == null) throw new IllegalArgumentException();
        // For example, type 2 passes, while type 0 or 4 throws.
        if (type != TYPE_ONLINE_TERMINAL && type != TYPE_OFFLINE_TERMINAL && type != TYPE_ONLINE_PAYDESK) throw new IllegalArgumentException();
        if (exptimeCheck < 0) throw new IllegalArgumentException();

        mUser = user;
        mType = type;
        mExptimeCheck = exptimeCheck;
    }
}
