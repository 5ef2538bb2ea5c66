/*
 * Writes records through DbAccess on the Robolectric application and reads them back: a tracking
 * with area, times and comment, and reset accounts of two types. Each read fills an object passed
 * in and returns whether a matching record was found. minTracking and maxTracking report the
 * earliest and latest stored tracking dates.
 */
package de.cyrinor.zustellung.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.tracking.Tracking;

@RunWith(RobolectricTestRunner.class)
public class DbAccessTest {

    @Test
    public void trackingWrittenIsReadBackWithItsDateRange() {
        DbAccess db = new DbAccess(RuntimeEnvironment.getApplication());
        Tracking day = new Tracking();
        day.setDate(new TDate(2024, TDate.MARCH, 5));
        day.setDeliveryArea(new DeliveryArea("12345-01"));
        day.setTime(Tracking.TimeFields.TDBegin, new TTimeOfDay(6, 15));
        day.setTime(Tracking.TimeFields.TDEnd, new TTimeOfDay(14, 40));
        day.setComment("Umleitung");
        db.write(day);
        Tracking later = new Tracking();
        later.setDate(new TDate(2024, TDate.MARCH, 9));
        // A second tracking four days later, with no area or times, gives the stored range two
        // distinct ends.
        db.write(later);

        Tracking read = new Tracking();
        assertTrue(db.read(read, new TDate(2024, TDate.MARCH, 5)));
        assertEquals("12345-01", read.getDeliveryArea().getName());
        assertEquals(new TTimeOfDay(6, 15).getValue(), read.getTime(Tracking.TimeFields.TDBegin).getValue());
        assertEquals(new TTimeOfDay(14, 40).getValue(), read.getTime(Tracking.TimeFields.TDEnd).getValue());
        assertEquals("Umleitung", read.getComment());
        // A date between the two records has no tracking, so the read returns false.
        assertFalse(db.read(new Tracking(), new TDate(2024, TDate.MARCH, 6)));
        assertTrue(db.minTracking().same(new TDate(2024, TDate.MARCH, 5)));
        assertTrue(db.maxTracking().same(new TDate(2024, TDate.MARCH, 9)));
    }

    @Test
    public void resetAccountsAreListedByTheirType() {
        DbAccess db = new DbAccess(RuntimeEnvironment.getApplication());
        // This reset keeps its default type, so the query for Update below must leave it out.
        ResetAccount reset = new ResetAccount();
        reset.setDate(new TDate(2024, TDate.MARCH, 1));
        db.write(reset);
        ResetAccount update = new ResetAccount();
        update.setType(ResetAccount.TYPE.Update);
        update.setDate(new TDate(2024, TDate.MARCH, 8));
        db.write(update);

        ArrayList<ResetAccount> updates = new ArrayList<>();
        // Only the record of type Update is listed, so the list holds exactly one entry, dated the
        // day that record was written for.
        assertTrue(db.readResetAccounts(updates, ResetAccount.TYPE.Update, true));
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).getDate().same(new TDate(2024, TDate.MARCH, 8)));
    }
}
