/*
 * Shows toasts from any thread, keeping at most one visible because each new toast cancels the
 * previous one. init must be called on the main thread first: it stores the context and a Handler
 * bound to that thread's looper, and calls from other threads post their work to that Handler.
 */
package ru.caldelia.sphinxnfcterminal.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class Toaster {

    private static Context sContext = null;
    private static Handler sHandler = null;
    private static Toast sToast = null;

    public static void init(Context context) {
        MainThread.checkCurrent();
        sContext = context;
        sHandler = new Handler();
    }

    public static void show(int resId, int duration) {
        if (MainThread.isCurrent()) {
            showImpl(resId, duration);
        } else {
            sHandler.post(() -> showImpl(resId, duration));
        }
    }

    public static void show(CharSequence text, int duration) {
        if (MainThread.isCurrent()) {
            showImpl(text, duration);
        } else {
            sHandler.post(() -> showImpl(text, duration));
        }
    }

    private static void showImpl(int resId, int duration) {
        MainThread.checkCurrent();

        // Cancelling the last toast keeps rapid calls from queuing toasts one behind another.
        if (sToast != null) {
            sToast.cancel();
        }

        sToast = Toast.makeText(sContext, resId, duration);
        sToast.show();
    }

    private static void showImpl(CharSequence text, int duration) {
        MainThread.checkCurrent();

        if (sToast != null) {
            sToast.cancel();
        }

        sToast = Toast.makeText(sContext, text, duration);
        sToast.show();
    }
}
