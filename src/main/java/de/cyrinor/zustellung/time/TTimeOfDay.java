/*
 * Represents a clock time of day as separate hour and minute fields, with -1 in both marking an
 * invalid or unset time. isValid checks the 0..23 and 0..59 ranges and also resets the fields to
 * -1 when they fail. Any setter that calls it therefore leaves the object either in range or
 * invalid. A time can also travel as one packed int, which getValue produces, set(int) reads back
 * and TTime converts to minutes.
 */
package de.cyrinor.zustellung.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TTimeOfDay {

    /**
     * -1 in both fields marks an invalid time. Otherwise each field lies in its clock range once
     * isValid has run.
     */
    private int tHour, tMinute;

    public TTimeOfDay() {
        tHour = -1;
        tMinute = -1;
    }

    public TTimeOfDay(int value) {
        set(value);
    }

    public TTimeOfDay(int hour, int minute) {
        set(hour, minute);
    }

    public TTimeOfDay(TTimeOfDay timeOfDay) {
        tHour = -1;
        tMinute = -1;
        if (timeOfDay != null) {
            if (timeOfDay.isValid()) {
                tMinute = timeOfDay.getMinute();
                tHour = timeOfDay.getHour();
            }
            isValid();
        }
    }

    public void set(int hour, int minute) {
        tMinute = minute;
        tHour = hour;
        // Out-of-range input, e.g. 24:00, is turned into the invalid state here.
        isValid();
    }

    public void set() {
        tMinute = -1;
        tHour = -1;
    }

    // packed value: hour in bits 8..15, minute in bits 0..7
    void set(int value) {
        // Negative values, such as the -1 that getValue returns, make the time invalid. The
        // unpacked fields are range-checked only by a later isValid call.
        if (value >= 0) {
            tHour = (value >>> 8) & 0xFF;
            tMinute = value & 0xFF;
        } else invalid();
    }

    /**
     * Compares the hour first, then the minute. An invalid time holds -1 in both fields and so
     * counts as earlier than any valid one.
     */
    public boolean isLater(TTimeOfDay timeOfDay) {
        return ((getHour() > timeOfDay.getHour())
                || ((getHour() == timeOfDay.getHour()) && (getMinute() > timeOfDay.getMinute())));
    }

    public boolean isEarlier(TTimeOfDay timeOfDay) {
        return ((getHour() < timeOfDay.getHour())
                || (getHour() == timeOfDay.getHour()) && (getMinute() < timeOfDay.getMinute()));
    }

    public boolean isSame(TTimeOfDay timeOfDay) {
        return (getHour() == timeOfDay.getHour() && getMinute() == timeOfDay.getMinute());
    }

    public void setNow() {
        Calendar cal = Calendar.getInstance();
        set(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Has a side effect: a time that fails the check is reset to -1/-1, which the getters then
     * report.
     */
    public boolean isValid() {
        if (tHour >= 0 && tHour < 24) {
            if (tMinute >= 0 && tMinute < 60)
                return true;
        }
        tHour = -1;
        tMinute = -1;
        return false;
    }

    public int getHour() {
        return tHour;
    }

    public int getMinute() {
        return tMinute;
    }

    public int getValue() {
        int value;
        if (isValid()) {
            value = 0;
            // Example: 10:30 packs to (10 << 8) | 30 = 0x0A1E = 2590.
            value |= (getHour() & 0xFF) << 8;
            value |= (getMinute() & 0xFF);
        } else value = -1;
        return value;
    }

    public void set(TTimeOfDay timeOfDay) {
        if (timeOfDay.isValid()) set(timeOfDay.getValue());
        else invalid();
    }

    public void invalid() {
        tHour = -1;
        tMinute = -1;
    }

    public String getTimeString() {
        if (isValid()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            // The calendar keeps today's date and the current seconds. Only the hour and minute
            // reach the HH:mm output.
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, getHour());
            time.set(Calendar.MINUTE, getMinute());
            return dateFormat.format(time.getTime());
        } else return "--:--";
    }
}
