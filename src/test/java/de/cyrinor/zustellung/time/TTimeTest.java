package de.cyrinor.zustellung.time;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TTimeTest {

    /** A negative amount stays negative through setSign(true) and through setting hour or minute. */
    @Test
    public void negativeAmountKeepsItsSign() {
        TTime amount = new TTime(-2, 15);
        amount.setSign(true);
        amount.setHour(3);
        amount.setMinute(45);
        assertEquals("-03:45", amount.getTimeString());
        amount.setSign(false);
        assertEquals("03:45", amount.getTimeString());
    }
}
