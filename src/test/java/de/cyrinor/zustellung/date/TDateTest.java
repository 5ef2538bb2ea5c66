/*
 * Checks that TDate.before returns false for equal days and for an earlier day, and true for a
 * later day. Also checks that TDatePeriod.set, given an end before its start, yields a one-day
 * period while the end date passed in keeps its value.
 */
package de.cyrinor.zustellung.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TDateTest {

    @Test
    public void beforeComparesTheDatesAlone() {
        TDate day = new TDate(2024, TDate.MARCH, 5);
        // Many freshly built equal dates must each compare as not before.
        for (int i = 0; i < 1000; i++) {
            assertFalse(day.before(new TDate(2024, TDate.MARCH, 5)));
        }
        assertTrue(day.before(new TDate(2024, TDate.MARCH, 6)));
        assertFalse(day.before(new TDate(2024, TDate.MARCH, 4)));
    }

    @Test
    public void periodMovesAnEarlyEndButNotTheCallersDate() {
        TDatePeriod period = new TDatePeriod();
        TDate end = new TDate(2024, TDate.MARCH, 1);
        period.set(new TDate(2024, TDate.MARCH, 5), end);
        assertTrue(period.isSame());
        assertEquals(new TDate(2024, TDate.MARCH, 1).getValue(), end.getValue());
    }
}
