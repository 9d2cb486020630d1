/*
 * Base for services that are both started and bound; the final overrides give every client one
 * shared ServiceBinder and prevent automatic restarts.
 */
package ru.caldelia.sphinxnfcterminal.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class BoundService extends Service {

    private ServiceBinder mBinder;

    @Override
    public final IBinder onBind(Intent intent) {
        if (mBinder == null) {
            mBinder = new ServiceBinder(this);
        }
        return mBinder;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A killed service is not recreated by the system.
        return START_NOT_STICKY;
    }
}
