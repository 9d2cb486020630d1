package ru.caldelia.sphinxnfcterminal;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

import ru.caldelia.sphinxnfcterminal.util.Common;

/**
 * This device's id: 16 random bytes as 32 lower-case hex digits, made on the first call and kept
 * in the app's preferences.
 */
public class DeviceId {

    private static final String sPreferencesName = "ru.caldelia.nfcterminal.DeviceId.preferences";
    private static final String sIdKey = "id";

    private DeviceId() {
    }

    public static String get(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
        String id = preferences.getString(sIdKey, null);
        if (id == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Common.bytesToHexString(bytes).toLowerCase(Locale.ROOT);
            preferences.edit().putString(sIdKey, id).apply();
        }
        return id;
    }
}
