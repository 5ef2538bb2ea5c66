/*
 * Holds the single Roster being edited as LiveData. getRoster creates an empty one on first
 * access, and setRoster copies new content into that same instance before publishing it, so the
 * object the fragment holds stays current.
 */
package de.cyrinor.zustellung.ui.roster;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.roster.Roster;

public class RosterEditViewModel extends ViewModel {

    private MutableLiveData< Roster > mRoster;

    public RosterEditViewModel() {
        mRoster = new MutableLiveData<Roster>();
    }

    MutableLiveData< Roster >        roster() { return mRoster;}

    /**
     * pRoster may be the held instance itself, as in RosterEditFragment, and setValue still
     * notifies observers.
     */
    void setRoster(Roster pRoster) {
        // Den Inhalt in das vorhandene Roster übernehmen
        Roster roster = getRoster();
        roster.set(pRoster);
        // Absetzen...
        mRoster.setValue(roster);

    }
    /**
     * Creating and publishing here means the first read of a fresh ViewModel already notifies
     * active observers.
     */
    Roster getRoster(){
        Roster roster = mRoster.getValue();
        if( roster == null) {
            // Dann haste noch nichts
            roster = new Roster();
            mRoster.setValue(roster);
        }
        return roster;
    }
}
