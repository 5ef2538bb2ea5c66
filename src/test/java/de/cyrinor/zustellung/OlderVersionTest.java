/*
 * Exercises the older, non-UI classes that sit in the test's own package. The tests check that the
 * absence list does not grow with extra instances, and how RosterChange maps an index to a type.
 * They also check how TTime keeps its sign when hour or minute parts are set, and that
 * DatabaseAccess stores automatic and manual account changes and counts them per month.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older version's non-UI classes that compile in. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {

    @Test
    public void absencesAreListedOnceHoweverManyInstances() {
        // Two instances are created first, so the count checks that the list is built once however
        // many instances exist.
        new Absences();
        new TimeTracking();
        assertEquals(10, new Absences().get().size());
    }

    @Test
    public void rosterChangeTypesAndAmounts() {
        // Index 2 must map to the zero-crossing information type.
        assertEquals(RosterChange.ROSTERCHANGE_TYPES.RCT_INFORM_ZEROCROSSING, new RosterChange().getType(2));
        TTime amount = new TTime();
        // Setting the minute keeps the negative sign: −1:30 becomes −1:15, which is −75. Setting
        // hour 2 then gives −2:15, which is −135.
        amount.set(-90);
        amount.setMinute(15);
        assertEquals(-75, amount.getValue());
        amount.setHour(2);
        assertEquals(-135, amount.getValue());
    }

    @Test
    public void accountChangesAreStoredAndCounted() {
        DatabaseAccess db = new DatabaseAccess(RuntimeEnvironment.getApplication());
        EmploymentContract contract = new EmploymentContract();
        contract.set(new TDate(2025, 2, 1), new TTime(), true);
        db.write(contract);
        TimeTracking sunday = new TimeTracking(new TDate(2025, 2, 2));
        sunday.setAbsence(Absences.ABSENCES.TTAbsenceSunday);
        db.write(sunday);
        // Writing a Sunday absence after the contract must leave exactly one row in
        // auto_roster_changes.
        try (Cursor c = db.getReadableDatabase().query("auto_roster_changes", null, null, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        RosterChange update = new RosterChange();
        update.setType(RosterChange.ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT);
        update.setDate(new TDate(2025, 3, 1));
        TTime amount = new TTime();
        amount.set(45);
        update.setAmount(amount);
        db.write(update);
        // A 45-minute update stored on one day is counted in the account of the month containing
        // the queried day.
        assertEquals(45, db.timeAccountForMonth(new TDate(2025, 3, 15)).getValue());
    }
}
