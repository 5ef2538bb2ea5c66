/*
 * ViewModel holding TimeDialog's picked time and the caller's tag as two LiveData values, so both
 * survive recreation of the dialog; TimeDialog fills and observes them.
 */
package de.cyrinor.zustellung.ui.dialogs;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.time.TTimeOfDay;

public class TimeDialogViewModel extends ViewModel
{
    /**
     * Starts without a value; TimeDialog.onCreate puts the first object in.
     */
    private MutableLiveData<TTimeOfDay> timeOfDay = new MutableLiveData<>();
    private MutableLiveData<Object> dataTag = new MutableLiveData<>();

    public TimeDialogViewModel()
    {
    }

    MutableLiveData<TTimeOfDay> timeOfDay()
    {
        return timeOfDay;
    }

    MutableLiveData<Object> dataTag()
    {
        return dataTag;
    }

    @Override
    protected void onCleared()
    {
        super.onCleared();
    }
}
