/*
 * Holds the selected date and an annual account as LiveData for screen observers. Each getter
 * creates and publishes a default object when none is stored yet. Each setter copies the given
 * values into that same stored object and republishes it, so observers keep one instance and are
 * notified on every change.
 */
package de.cyrinor.zustellung.ui.annual;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.personal.AnnualAccount;

public class AnnualViewModel extends ViewModel {
    private final MutableLiveData<TDate> currentDate = new MutableLiveData<>();

    MutableLiveData<TDate> currentDate() { return currentDate; }
    TDate getCurrentDate() {
        TDate curDate = currentDate().getValue();
        if (curDate == null) {
            curDate = new TDate();
            currentDate().setValue(curDate);
        }
        return curDate;
    }
    /**
     * setValue after the in-place copy is what notifies observers, and it must run on the main
     * thread.
     */
    void setCurrentDate( TDate date ) {
        TDate curDate = getCurrentDate();
        curDate.set(date);
        currentDate().setValue(curDate);    }

    private final MutableLiveData<AnnualAccount> annualAccount = new MutableLiveData<>();

    MutableLiveData<AnnualAccount> annualAccount() { return annualAccount; }
    AnnualAccount getAnnualAccount() {
        AnnualAccount annualAcc = annualAccount().getValue();
        if (annualAcc == null) {
            annualAcc = new AnnualAccount();
            annualAccount().setValue(annualAcc);
        }
        return annualAcc;
    }
    void setAnnualAccount(AnnualAccount annACC ) {
        AnnualAccount curACC = getAnnualAccount();
        curACC.set(annACC);
        annualAccount().setValue(curACC);    }

}
