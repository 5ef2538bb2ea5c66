/*
 * Holds one ResetAccount in LiveData shared by the list and edit fragments. getResetAccount
 * creates a default on first use; setResetAccount copies into that same instance, then republishes
 * it. Both call setValue, so they must run on the main thread.
 */
package de.cyrinor.zustellung.ui.resets;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.tracking.ResetAccount;

public class ResetAccountViewModel extends ViewModel {

    private final static String DTAG = "zu_ResetViewModel";

    private final MutableLiveData<ResetAccount> mResetAccount = new MutableLiveData<>();

    MutableLiveData<ResetAccount> resetAccount() {
        return mResetAccount;
    }

    public ResetAccount getResetAccount() {
        ResetAccount resetAccount = resetAccount().getValue();
        if( resetAccount == null) {
            resetAccount = new ResetAccount();
            resetAccount().setValue( resetAccount);
        }
        return resetAccount;
    }

    public void setResetAccount( ResetAccount newAccount) {
        ResetAccount resetAccount = getResetAccount();
        Log.d( DTAG, "setResetAccount() set to " + newAccount.toString());
        // Copying into the existing object keeps references held elsewhere current; setValue
        // afterwards notifies observers.
        resetAccount.set( newAccount);
        Log.d( DTAG, "setResetAccount() set done " + resetAccount.toString());
        resetAccount().setValue( resetAccount);
    }
}
