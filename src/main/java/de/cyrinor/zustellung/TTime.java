package de.cyrinor.zustellung;

import java.util.Locale;

        /* provides routines dealing with time
        most importantly: time values, that can be negative.
        */
public class TTime {
    /**
     * Signed total minutes: -90 means minus 1 h 30 min. The sign belongs to the whole value, not
     * to the hour part alone.
     */
    private int mTime;              // encoded time value (valued in minutes) - could hold negative time-values
    // Constructor returns initialized object with the respective time value
    // time_value init from scratch
    TTime() {
        mTime = 0;
    }

    // initi from timeofday
    TTime(TTimeOfDay t) {
        set(t);
    }

    // init from another tTime
    TTime(TTime t){
        set(t);
    }


    // set the class to a defined value
    public void set() {
        mTime = 0;
    }

    // copy the encoded time value into the class
    void set(int timeval) {
        mTime = timeval;
    }

    public void set(int hour, int minute) {
        mTime = encode(hour, minute);
    }

    public void set(TTime otr){
        mTime = otr.getValue();
    }

    public void set(TTimeOfDay otr) {
        if (otr.isValid()) {
            // An invalid time of day resets the value to 0 instead of keeping the old one.
            mTime = encode(otr);
        } else {
            set(0, 0); // clear the value
        }
    }

    // set time components; a negative value stays negative
    void setMinute(int minute) {
        mTime = (mTime < 0 ? -1 : 1) * encode(this.getHour(), minute);
    }

    void setHour(int hour) {
        mTime = (mTime < 0 ? -1 : 1) * encode(hour, this.getMinute());
    }

    // subtract time
    void sub(TTimeOfDay otr) {
        if (otr.isValid()) {
            // An invalid time of day is ignored, so the value stays unchanged.
            mTime = mTime - encode(otr);
        }
    }

    // subtract another tTime
    void sub(TTime otr) {
        mTime -= otr.getValue();
    }


    // add time
    void add(int hour, int minute) {
        mTime += encode(hour, minute);
    }

    void add(TTimeOfDay otr) {
        if (otr.isValid()) {
            mTime += encode(otr);
        }
    }

    // add another tTime-value
    void add(TTime otr) {
        mTime += otr.getValue();
    }

    // value != 0
    boolean isnotnull() {
        return mTime != 0;
    }

    boolean isNegative() { return mTime < 0; }

    void negate(){
        // Flips the sign of the whole value; hour and minute magnitudes stay the same.
        mTime = mTime * -1;
    }

    // turn any negative value into positive
    TTime normalize(){
        mTime = Math.abs(mTime);
        // Returns this, so calls can be chained.
        return this;
    }

    // negative, if given time is later
    int compare(TTimeOfDay otr) {
        // An invalid time of day encodes as 0 minutes, so it compares like 00:00.
        int oval = encode(otr);
        if (oval > mTime) {
            return -1;
        }
        if (oval < mTime) {
            return 1;
        }
        return 0;
    }

    /**
     * Result is -1 when otr is larger, 1 when smaller and 0 when equal.
     */
    int compare(TTime otr) {
        int oval = otr.getValue();
        if (oval > mTime) {
            return -1;
        }
        if (oval < mTime) {
            return 1;
        }
        return 0;
    }

    int compare(int otrHour, int otrMinute) {
        int oval = encode(otrHour, otrMinute);
        if (oval > mTime)
            return -1;
        if (oval < mTime)
            return 1;
        return 0;  // equality
    }

    // local getters
    int getValue() {
        return mTime;
    }

    String getTimeString(boolean decFormat, boolean suppressSign) {
        if (decFormat) {
            // Minutes become hundredths of an hour with a comma: 7:45 gives "7,75". getHour and
            // getMinute are magnitudes, so the sign of the value is not printed.
            return String.format(Locale.GERMANY, "%d,%02.0f", getHour(), (float)getMinute()*100.0 / 60.0);
        }
        return getTimeString(suppressSign);
    }

    String getTimeString() {
        return getTimeString(false);
    }

    String getTimeString(boolean suppressSign) {
        // hh and mm are magnitudes; any minus sign is added only by the format string.
        long hh = decodeHour(mTime);
        long mm = decodeMinute(mTime);
        if (mTime >= 0) {
            return String.format(Locale.GERMANY, "%02d:%02d", hh, mm);
        }
        if (suppressSign) {
            return String.format(Locale.GERMANY, "%02d:%02d", hh, mm);
        }
        return  String.format(Locale.GERMANY, "-%02d:%02d", hh, mm);
    }

    int getMinute() {
        return decodeMinute(mTime);
    }

    int getHour() {
        return decodeHour(mTime);
    }

    String getMinuteString() {
        // Prints total minutes, not hours: -90 gives "-90".
        long temp = mTime;
        if (mTime < 0) {
            temp = Math.abs(temp);
            return String.format(Locale.GERMANY, "-%d", temp);
        }
        return String.format(Locale.GERMANY, "%d", mTime);
    }

    // local encoder encodes an integer hours, integer minutes pair into a signed integer (-> minute values)
    // to get a signed time-value
    private int encode(int hh, int mm) {
        boolean isNegative = false;
        // Only the hour carries the sign. encode(-1, 30) is -(60+30) = -90, not -60+30.
        if (hh < 0) {
            isNegative = true;
            hh = hh * -1;
        }
        int result = hh*60 + mm;
        return isNegative ? result*-1 : result;
    }

    // encode a TTimeOfDay into a time value (minutes)
    private int encode(TTimeOfDay timeOfDay) {
        int mm = 0;
        int hh = 0;
        int donor = timeOfDay.getValue();
        if (donor >= 0) {
            // Unpacks the TTimeOfDay.getValue layout: 0x0A1E gives 10 h 30 min, which is 630
            // minutes. A negative (invalid) donor encodes as 0.
            hh = donor >>> 8;
            hh = hh & 0xff;
            mm = donor & 0xff;
        }
        return encode(hh, mm);
    }

    // local decoder, returns an absoulute value (!!!)
    private int decodeHour(int timeValue) {
        int rtc;
        // Both decoders work on the absolute value: -90 gives hour 1 and minute 30. Callers must
        // use isNegative() to get the sign.
        rtc = Math.abs(timeValue);
        return  rtc / 60;
    }

    private int decodeMinute(int timeValue) {
        int rtc;
        rtc = Math.abs(timeValue);
        rtc = rtc - (rtc / 60) * 60;
        return  rtc;
    }
}
