/*
 * Binder that lets clients in the same process reach the bound service object directly.
 */
package ru.caldelia.sphinxnfcterminal.services;

import android.os.Binder;

import java.lang.ref.WeakReference;

import ru.caldelia.sphinxnfcterminal.util.MainThread;

public class ServiceBinder<T extends BoundService> extends Binder {

    /**
     * The reference is weak, so getService may return null once the service has been collected.
     */
    private final WeakReference<T> mService;

    public ServiceBinder(T service) {
        mService = new WeakReference<>(service);
    }

    public T getService() {
        MainThread.checkCurrent();
        return mService.get();
    }
}
