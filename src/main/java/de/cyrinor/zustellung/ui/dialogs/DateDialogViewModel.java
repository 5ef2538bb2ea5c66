/*
 * Holds the date shared by DateDialog instances of one activity. getDate creates and publishes a
 * new TDate when empty. setDate copies into that instance and republishes it, so observers such as
 * the dialog's refresh run.
 */
package de.cyrinor.zustellung.ui.dialogs;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.date.TDate;

public class DateDialogViewModel extends ViewModel {

    private final MutableLiveData<TDate> date = new MutableLiveData<>();

    MutableLiveData<TDate> date() { return date; }
    TDate getDate() {
        TDate curDate = date().getValue();
        if ( curDate == null ) {
            curDate = new TDate();
            date().setValue( curDate );
        }
        return curDate;
    }
    void setDate( TDate dateIn ) {
        TDate curDate = getDate();
        curDate.set( dateIn );
        date().setValue( curDate );
    }


}
