/*
 * Holds the latest employee lookup result so that PaydeskFragment can observe it across
 * configuration changes.
 */
package ru.caldelia.sphinxnfcterminal.ui.paydesk;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.caldelia.sphinxnfcterminal.personal.RequestEmpTask;

public class PaydeskViewModel extends ViewModel {

    private MutableLiveData<RequestEmpTask.Result> mResult = new MutableLiveData<>();

    public void setResult(RequestEmpTask.Result result) {
        // postValue may be called from any thread and delivers on the main thread. If several
        // values are posted before delivery, only the last one arrives.
        mResult.postValue(result);
    }

    /**
     * Exposed read-only, so observers cannot change the value.
     */
    public LiveData<RequestEmpTask.Result> getResult() {
        return mResult;
    }
}
