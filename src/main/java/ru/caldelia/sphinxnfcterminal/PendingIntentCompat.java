package ru.caldelia.sphinxnfcterminal;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentCompat {

    // PendingIntent.FLAG_MUTABLE exists from API 31; before it every PendingIntent is mutable
    public static final int FLAG_MUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE : 0;

    private PendingIntentCompat() {
    }
}
