package de.cyrinor.zustellung;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TTimeOfDay {

    /**
     * Both fields are -1 when invalid. Otherwise tHour is 0..23 and tMinute is 0..59.
     */
    private int tHour;
    private int tMinute;

    // class initi with invalid values
    TTimeOfDay() {
        tHour=-1;
        tMinute=-1;
    }

    //class init with defined values
    TTimeOfDay(int hour, int minute) {
        set(hour, minute);
    }

    TTimeOfDay(TTimeOfDay otrDonor){
        tMinute=-1;
        tHour=-1;
        if (otrDonor != null) {
            if (otrDonor.isValid()){
                tMinute=otrDonor.getMinute();
                tHour=otrDonor.getHour();
            }
            // isValid() resets out-of-range fields to -1, so the copy is valid or fully invalid.
            isValid();  // ensure that broken donors produce usable output
        }
    }


    public void set(int hour, int minute) {
        tMinute = minute;
        tHour = hour;

        // Out-of-range input such as 24:00 or 10:60 leaves the object invalid (-1/-1).
        this.isValid();
    }

    void set(){
        tHour = -1;
        tMinute = -1;
    }

    void set(int input){
        if (input >= 0) {
            // Stores the fields unchecked: a low byte of 0xFF gives minute 255 until the next
            // isValid() call resets it.
            tHour = input >>> 8;
            tHour = tHour & 0xFF;

            tMinute = input & 0xFF;
        } else {
            invalid();
        }
    }
    // compare times in respect to earlier, same, later
    boolean isLater(TTimeOfDay otr) {
        // Compares raw fields, so an invalid time (-1) sorts earlier than any valid one.
        return (getHour() > otr.getHour() || getHour() == otr.getHour() && getMinute() > otr.getMinute());
    }
    boolean isEarlier(TTimeOfDay otr) {
        return (getHour() < otr.getHour() || getHour() == otr.getHour() && getMinute() < otr.getMinute());
    }
    boolean isSame(TTimeOfDay otr) {
        return (getHour() == otr.getHour() && getMinute() ==  otr.getMinute());
    }

    // set to system time
    void setNow() {
        Calendar cal = Calendar.getInstance();
        this.set(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    // set to system time, if value is not defined
    void setNowIfInvalid() {
        if(!isValid()) {
            setNow();
        }
    }


    // check for valid TTimeOfDay. Force invalid TTimeOfDay if not valid
    boolean isValid() {
        // This check has a side effect: a failed check leaves both fields at -1.
        boolean result = (tHour >= 0 && tHour < 24 &&
                tMinute >=0 && tMinute < 60);
        if (!result) {
            tHour=-1;
            tMinute=-1;
        }
        return result;
    }

    // getting daytime
    int getHour() {
        return tHour;
    }
    int getMinute() { return tMinute; }

    // encoded as INT: hours in bits 8-15, minutes in bits 0-7; -1 if invalid
    int getValue() {
        int rtc = -1;
        if (this.isValid()) {
            rtc = 0;
            // 10:30 packs to (10 << 8) | 30 = 2590 (0x0A1E). Values range 0..0x173B.
            rtc |= (this.getHour() & 0xff) << 8;
            rtc |= (this.getMinute() & 0xff);
        }
        return rtc;
    }


    public void set(TTimeOfDay otr) {
        if (otr.isValid()) {
            set(otr.getValue());
        } else {
            invalid();
        }
    }

    // set time instance to invalid-state
    private void invalid() {
        tHour=-1;
        tMinute=-1;
    }

    boolean diffs(TTimeOfDay otrTimeOfDay) {
        // Compares encoded values, so any two invalid times count as equal.
        return this.getValue() != otrTimeOfDay.getValue();
    }

    String getTimeString() {
        if (this.isValid()) {
            SimpleDateFormat formator = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, getHour());
            cal.set(Calendar.MINUTE, getMinute());
            return formator.format(cal.getTime());
        } else {
            return "--:--";
        }
    }
}
