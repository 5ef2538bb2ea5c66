/*
 * Holds the RosterTree for RosterFragment as LiveData that starts empty; the fragment creates,
 * fills and republishes the tree, and the ViewModel keeps it across configuration changes.
 */
package de.cyrinor.zustellung.ui.roster;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.roster.RosterTree;

import java.util.HashMap;
import java.util.List;

public class RosterViewModel extends ViewModel {
    // Zu jedem Bezirk die Liste seiner Dienstpläne (derzeit ungenutzt)
    private MutableLiveData< HashMap <DeliveryArea, List < Roster> > >  rosterListHashMap;

    MutableLiveData< RosterTree > rosterTree() { return rosterTree;}

    // Member LiveData
    private MutableLiveData< RosterTree >  rosterTree;

    public RosterViewModel() {
        rosterTree = new MutableLiveData<RosterTree>();

    }
}
