/*
 * Holds the server host and the reply timeout, loads them from private preferences and saves them
 * back, and compares two settings by value. A missing host stays null, and a missing timeout falls
 * back to 10 seconds.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public class ConnectionSettings {

    private static final String sPreferencesName = "ru.caldelia.nfcterminal.connection.ConnectionSettings.preferences";
    private static final String sHostKey = "host";
    private static final String sTimeoutKey = "timeout";
    private static final int sDefaultTimeout = 10; // seconds

    private final String mHost;
    private final long mTimeout;

    public ConnectionSettings(String host, int seconds) {
        mHost = host;
        // The int seconds widen to the long field. toPreferences narrows them back with a cast,
        // which is exact because every value started as an int.
        mTimeout = seconds;
    }

    // null until the user sets a host
    public String getHost() {
        return mHost;
    }

    // seconds
    public long getTimeout() {
        return mTimeout;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain
        // ConnectionSettings.
        if (obj.getClass() != getClass()) {
            return false;
        }
        final ConnectionSettings that = (ConnectionSettings) obj;
        // Objects.equals treats two null hosts as equal, so two unset settings with the same
        // timeout match.
        if (!Objects.equals(that.mHost, mHost)) {
            return false;
        }
        if (that.mTimeout != mTimeout) {
            return false;
        }
        return true;
    }

    public static ConnectionSettings fromPreferences(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
        final String host = preferences.getString(sHostKey, null);
        final int seconds = preferences.getInt(sTimeoutKey, sDefaultTimeout);
        return new ConnectionSettings(host, seconds);
    }

    public void toPreferences(Context context) {
        context.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE)
                .edit()
                .putString(sHostKey, mHost)
                .putInt(sTimeoutKey, (int) mTimeout)
                .apply();
    }
}
