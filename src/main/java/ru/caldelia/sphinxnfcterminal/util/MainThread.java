/*
 * Tells whether the caller runs on the main looper's thread. checkCurrent throws
 * IllegalStateException naming the current thread otherwise.
 */
package ru.caldelia.sphinxnfcterminal.util;

import android.os.Looper;

public class MainThread {

    private MainThread() {
    }

    public static boolean isCurrent() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void checkCurrent() {
        if (!isCurrent()) {
            throw new IllegalStateException("not on the main thread. thread=[" + Thread.currentThread().getName() + "]");
        }
    }
}
