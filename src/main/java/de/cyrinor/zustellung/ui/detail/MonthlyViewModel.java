/*
 * Holds a selected date and a date period as LiveData. Getters lazily create, store and return a
 * default object. Setters copy values into the stored object and call setValue, so observers are
 * notified while the instance stays the same.
 */
package de.cyrinor.zustellung.ui.detail;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.date.TDatePeriod;

public class MonthlyViewModel extends ViewModel {

    private static final String DTAG = "zu_MonthlyV";
    private static final String DPAT = "yyyy-MM-dd";

    /***
     * current date (selected date)
     */
    private final MutableLiveData<TDate> currentDate = new MutableLiveData<>();
    /**
     * current date
     * @return livedata
     */
    MutableLiveData<TDate> currentDate() { return currentDate; }
    /**
     * get the selected date, if available
     * @return selected date
     */
    TDate getCurrentDate() {
        TDate curDate = currentDate().getValue();
        if ( curDate == null ) {
            curDate = new TDate();
            currentDate().setValue( curDate );
        }
        return curDate;
    }
    /**
     * store the selected date
     * @param date value of selected date
     */
    void setCurrentDate( TDate date ) {
        // Going through getCurrentDate ensures a stored instance exists before set copies into it,
        // so a first call on empty LiveData still works.
        TDate curDate = getCurrentDate();
        curDate.set( date );
        currentDate().setValue( curDate );
    }

    private final MutableLiveData<TDatePeriod> datePeriod = new MutableLiveData<>();

    MutableLiveData<TDatePeriod> datePeriod() { return datePeriod; }
    /**
     * Returns a new TDatePeriod, published at once, when nothing was set yet.
     */
    TDatePeriod getDatePeriod() {
        TDatePeriod curPeriod = datePeriod().getValue();
        if ( curPeriod == null ) {
            curPeriod = new TDatePeriod();
            datePeriod().setValue( curPeriod );
        }
        return curPeriod;
    }
    void setDatePeriod( TDatePeriod datePeriod ) {
        TDatePeriod curPeriod = getDatePeriod();
        // Only begin and end are copied; the passed period object itself is never stored.
        curPeriod.set( datePeriod.getBegin(), datePeriod.getEnd() );
        datePeriod().setValue( curPeriod );
    }
}
