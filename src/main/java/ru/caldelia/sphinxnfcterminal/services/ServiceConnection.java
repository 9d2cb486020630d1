/*
 * Typed connection that records which BoundService class to bind. Once connected, it casts the
 * received binder to ServiceBinder so callers reach the service object, and subclasses react in
 * onConnected.
 */
package ru.caldelia.sphinxnfcterminal.services;

import android.content.ComponentName;
import android.os.IBinder;

import java.lang.reflect.ParameterizedType;

import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

public abstract class ServiceConnection<T extends BoundService> implements android.content.ServiceConnection {

    private static final Logger sLogger = new Logger(ServiceConnection.class.getName());

    private final Class<T> mServiceClass;
    private ServiceBinder<T> mBinder;

    /**
     * The class comes from the direct superclass's type argument, so instances must be created
     * from a subclass that names a concrete class, such as an anonymous
     * ServiceConnection<ConnectionService>; otherwise a cast here throws.
     */
    public ServiceConnection() {
        //noinspection unchecked
        mServiceClass = (Class<T>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    Class<T> getServiceClass() {
        return mServiceClass;
    }

    public ServiceBinder<T> getBinder() {
        MainThread.checkCurrent();
        return mBinder;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sLogger.log("onServiceConnected(). name=[" + name.toString() + "]");
        //noinspection unchecked
        mBinder = (ServiceBinder<T>)service;
        onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        sLogger.log("onServiceDisconnected(). name=[" + name.toString() + "]");
        mBinder = null;
    }

    protected abstract void onConnected();
}
