/*
 * Holds the state that the tracking fragments share at activity scope: the current tracking,
 * roster, roster tree, account balance and a first-start flag, each in a MutableLiveData. The
 * getters create and store an empty object when nothing is set, so callers never receive null. The
 * tracking and roster setters copy into the existing instance with set() and then set the LiveData
 * again so observers fire. The roster tree and account setters store a new copy and ignore null.
 * Because setValue is used, every setter and getter must be called on the main thread.
 */
package de.cyrinor.zustellung.ui.tracking;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.roster.RosterTree;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.tracking.Tracking;

public class TrackingViewModel extends ViewModel {
    private final MutableLiveData<Tracking> tracking = new MutableLiveData<>();
    private final MutableLiveData<Roster> roster = new MutableLiveData<>();
    private final MutableLiveData<RosterTree> rosterTree = new MutableLiveData<>();
    private final MutableLiveData<TTime> account = new MutableLiveData<>();
    private final MutableLiveData<Boolean> firstStart = new MutableLiveData<>();

    public TrackingViewModel() {
        firstStart.setValue(true);
    }

    MutableLiveData<Tracking> tracking() { return tracking; }

    /**
     * A caller often passes the very object getTracking returned, so set() copies it into itself.
     * The setValue call still notifies observers such as TrackingCommentFragment.refresh.
     */
    public void setTracking(Tracking value) {
        Tracking currentValue = getTracking();
        // Copying into the existing instance keeps references that callers obtained earlier from
        // getTracking pointing at the current data.
        currentValue.set(value);
        tracking().setValue(currentValue);
    }

    public Tracking getTracking() {
        Tracking currentValue = tracking().getValue();
        if (currentValue == null) {
            currentValue = new Tracking();
            tracking().setValue(currentValue);
        }
        return currentValue;
    }

    MutableLiveData<Roster> roster() { return roster; }

    /**
     * A non-null value is copied into the current roster. A null value replaces it with a new
     * empty Roster, so older references no longer see changes.
     */
    void setRoster(Roster value) {
        if (value != null) {
            Roster currentValue = getRoster();
            currentValue.set(value);
            roster.setValue(currentValue);
        } else {
            roster.setValue(new Roster());
        }
    }

    void setRoster() {
        setRoster(null);
    }

    Roster getRoster() {
        Roster currentValue = roster().getValue();
        if(currentValue == null) {
            currentValue = new Roster();
            roster.setValue(currentValue);
        }
        return currentValue;
    }

    MutableLiveData<RosterTree> rosterTree() { return rosterTree; }

    void setRosterTree(RosterTree value) {
        if (value != null) {
            // Unlike the roster, a fresh RosterTree receives the copy, so earlier references keep
            // the previous data.
            RosterTree currentValue = new RosterTree();
            currentValue.set(value);
            rosterTree.setValue(currentValue);
        }
    }

    RosterTree getRosterTree() {
        RosterTree currentValue = rosterTree().getValue();
        if(currentValue == null) {
            currentValue = new RosterTree();
            rosterTree().setValue(currentValue);
        }
        return currentValue;
    }

    MutableLiveData<TTime> account() { return account; }

    void setAccount(TTime value) {
        if (value != null) {
            TTime currentValue = new TTime(value);
            account.setValue(currentValue);
        }
    }

    TTime getAccount() {
        TTime currentValue = account.getValue();
        if (currentValue == null) {
            currentValue = new TTime();
            account.setValue(currentValue);
        }
        return currentValue;
    }

    MutableLiveData<Boolean> firstStart() { return firstStart; }

    /**
     * An unset flag counts as a first start. The constructor sets it to true, and nextStart sets
     * it to false.
     */
    boolean isFirstStart() {
        Boolean currentValue = firstStart.getValue();
        return currentValue == null ? true : currentValue;
    }

    public void nextStart() {
        firstStart.setValue(false);
    }
}
