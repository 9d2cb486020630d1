/*
 * Runs one payment for a cart on a bound PersonalService and reports it through two LiveData
 * values. beginPayment first registers a receiver for the payment result broadcast, then binds the
 * service, and once connected asks the service to start the payment. The receiver and the
 * connection are held in fields shared by these callbacks and onCleared. Whichever path ends the
 * payment (a result broadcast, a refused start, or the model being cleared) unbinds and
 * unregisters whatever is still held.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ru.caldelia.sphinxnfcterminal.R;
import ru.caldelia.sphinxnfcterminal.personal.PaymentTask;
import ru.caldelia.sphinxnfcterminal.personal.PersonalService;
import ru.caldelia.sphinxnfcterminal.services.BoundService;
import ru.caldelia.sphinxnfcterminal.services.ServiceBinder;
import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

public class CartViewModel extends AndroidViewModel {
    private static final Logger sLogger = new Logger(CartViewModel.class.getName());

    /**
     * Set while a payment waits for its result broadcast; null when none is pending or after it
     * has been unregistered.
     */
    @Nullable
    private BroadcastReceiver mPaymentReceiver;
    /**
     * Stored only after bindService succeeds and cleared when the payment ends, so the receiver
     * and onCleared unbind only a connection that is still held.
     */
    @Nullable
    private ServiceConnection mPayServiceConnection;
    private final MutableLiveData<Boolean> mPaymentInProgress;
    private final MutableLiveData<PaymentTask.Result> mPaymentResult;

    public CartViewModel(@NonNull Application application) {
        super(application);
        mPaymentInProgress = new MutableLiveData<>();
        mPaymentInProgress.setValue(false);
        mPaymentResult = new MutableLiveData<>();
    }

    /**
     * empId and cart are captured by the connection callback and reach the service only after
     * binding completes, not when this method is called.
     */
    public void beginPayment(final int empId, final SparseIntArray cart) {
        sLogger.log("beginPayment(); cart=" + cart);
        MainThread.checkCurrent();

        IntentFilter filter = new IntentFilter("ru.caldelia.nfcterminal.ACTION_PERSONAL_SERVICE_PAYMENT_RESULT");
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores any intent whose action is not the payment result action.
                if (!"ru.caldelia.nfcterminal.ACTION_PERSONAL_SERVICE_PAYMENT_RESULT".equals(intent.getAction())) {
                    return;
                }

                PaymentTask.Result result = intent.getParcelableExtra("ru.caldelia.nfcterminal.EXTRA_PERSONAL_SERVICE_PAYMENT_RESULT");
                if (mPayServiceConnection != null)
                    getApplication().unbindService(mPayServiceConnection);
                // The binding and receiver are released before the result is posted, so an
                // observer reacting to the result finds no payment still held.
                mPaymentReceiver = null;
                getApplication().unregisterReceiver(this);
                mPayServiceConnection = null;
                mPaymentResult.postValue(result);
                mPaymentInProgress.postValue(false);
            }
        };
        Intent serviceIntent = new Intent(getApplication(), PersonalService.class);
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                sLogger.log("onServiceConnected(); ComponentName=" + name);
                // The binder must be a ServiceBinder that wraps a PersonalService; anything else
                // throws.
                if (!(binder instanceof ServiceBinder))
                    throw new IllegalStateException("Unknown binder: " + binder);
                BoundService service = ((ServiceBinder)binder).getService();
                if (!(service instanceof PersonalService))
                    throw new IllegalStateException("Unknown service: " + service);
                PersonalService ps = (PersonalService)service;
                // When the service returns false, the code treats the payment as not started: it
                // drops the binding and receiver at once and sets the progress flag back to false.
                if (!ps.beginPayment(empId, cart)) {
                    sLogger.log("onServiceConnected(); beginPayment returned false. Unbinding service.");
                    getApplication().unbindService(this);
                    if (mPaymentReceiver != null)
                        getApplication().unregisterReceiver(mPaymentReceiver);
                    mPayServiceConnection = null;
                    mPaymentReceiver = null;
                    mPaymentInProgress.postValue(false);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                sLogger.log("onServiceDisconnected() ComponentName=" + name);
            }
        };

        // The receiver is registered before binding, so it is already listening when the service
        // starts the payment; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        ContextCompat.registerReceiver(getApplication(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mPaymentReceiver = receiver;
        // If binding fails, the receiver is dropped, a toast is shown, and the progress flag never
        // becomes true.
        if (!getApplication().bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
            getApplication().unregisterReceiver(mPaymentReceiver);
            Toast.makeText(getApplication(), R.string.error_action_unavailable, Toast.LENGTH_LONG).show();
            mPaymentReceiver = null;
        } else {
            mPayServiceConnection = conn;
            mPaymentInProgress.postValue(true);
        }
    }

    public LiveData<Boolean> isPaymentInProgress() {
        return mPaymentInProgress;
    }

    public LiveData<PaymentTask.Result> getPaymentResult() {
        return mPaymentResult;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // If the model is cleared mid-payment, this releases the binding and receiver so they do
        // not outlive it.
        if (mPayServiceConnection != null)
            getApplication().unbindService(mPayServiceConnection);
        if (mPaymentReceiver != null)
            getApplication().unregisterReceiver(mPaymentReceiver);
    }

}
