/*
 * Holds a signed duration as a count of minutes and offers arithmetic, comparison and text output
 * on it. Hour and minute pairs and packed TTimeOfDay values are turned into minutes by the private
 * encode methods. getHour and getMinute split the absolute value back, so the sign lives only in
 * the stored count. add and sub skip an invalid time of day, while set turns it into 00:00.
 */
package de.cyrinor.zustellung.time;

import java.util.Locale;

public class TTime {

    /**
     * Signed total of minutes, and the only state. Every setter and arithmetic method writes here,
     * and construction or set() leaves it at 0.
     */
    private int mTime;        // minutes

    public TTime() {
        mTime = 0;
    }

    private int decodeHour(int time) {
        return Math.abs(time) / 60;
    }

    /**
     * Minute part of the absolute value, e.g. -90 gives 30. Together with decodeHour, -90 reads as
     * 1 and 30.
     */
    private int decodeMinute(int time) {
        time = Math.abs(time);
        return time - (time / 60) * 60;
    }

    public TTime(TTimeOfDay timeOfDay) {
        set(timeOfDay);
    }

    public TTime(TTime time) {
        set(time);
    }

    public TTime(int minutes) {
        set(minutes);
    }

    public TTime(int hour, int minute) {
        set(hour, minute);
    }

    public void set() {
        mTime = 0;
    }

    /**
     * Takes a raw minute count, unlike set(int, int), which converts an hour and minute pair
     * first.
     */
    void set(int time) {
        mTime = time;
    }

    public void set(int hour, int minute) {
        mTime = encode(hour, minute);
    }

    public void set(TTime time) {
        mTime = time.getValue();
    }

    public void set(TTimeOfDay timeOfDay) {
        if (timeOfDay.isValid())
            mTime = encode(timeOfDay);
        else mTime = encode(0, 0);
    }

    /**
     * getHour() and getMinute() are unsigned, so the sign is put back after rebuilding.
     */
    public void setMinute(int minute) {
        mTime = (mTime < 0 ? -1 : 1) * encode(getHour(), minute);
    }

    public void setHour(int hour) {
        // Example: -90 (-1:30) with setHour(2) rebuilds 2*60+30 = 150, and the sign makes it -150.
        mTime = (mTime < 0 ? -1 : 1) * encode(hour, getMinute());
    }

    /**
     * Unpacks the hour from bits 8..15 and the minute from bits 0..7, e.g. 0x0A1E gives 10 and 30,
     * so 630 minutes. A negative packed value, which TTimeOfDay returns when invalid, becomes 0.
     */
    private int encode(TTimeOfDay timeOfDay) {
        int time = timeOfDay.getValue();
        int hour = 0, minute = 0;
        if (time >= 0) {
            hour = (time >>> 8) & 0xFF;
            minute = time & 0xFF;
        }
        return encode(hour, minute);
    }

    public void sub(TTimeOfDay timeOfDay) {
        if (timeOfDay.isValid())
            mTime = mTime - encode(timeOfDay);
    }

    public void sub(TTime time) {
        mTime = mTime - time.getValue();
    }


    public void add(int hour, int minute) {
        mTime = mTime + encode(hour, minute);
    }

    void add(TTimeOfDay timeOfDay) {
        if (timeOfDay.isValid())
            mTime = mTime + encode(timeOfDay);
    }

    public void add(TTime time) {
        mTime = mTime + time.getValue();
    }

    boolean isnotnull() {
        return mTime != 0;
    }

    public boolean isNegative() {
        return mTime < 0;
    }

    /**
     * true makes the value negative; false makes it non-negative.
     */
    public void setSign(boolean negative) {
        // The non-negative case reuses normalize, which takes the absolute value.
        if (negative) mTime = -Math.abs(mTime);
        else normalize();
    }

    public void negate() {
        mTime *= -1;
    }

    void normalize() {
        mTime = Math.abs(mTime);
    }

    /**
     * Returns 1 when this time is later than the argument, -1 when earlier and 0 when equal,
     * comparing signed minute counts.
     */
    int compare(TTimeOfDay timeOfDay) {
        int time = encode(timeOfDay);
        return (time > mTime) ? -1 : (time < mTime) ? 1 : 0;
    }

    public int compare(TTime time) {
        int compare = time.getValue();
        return (compare > mTime) ? -1 : (compare < mTime) ? 1 : 0;
    }

    public int compare(int hour, int minute) {
        int time = encode(hour, minute);
        return (time > mTime) ? -1 : (time < mTime) ? 1 : 0;
    }

    public int getValue() {
        return mTime;
    }

    // hours: decimal hours (e.g. "1,50"), otherwise "HH:mm" with optional sign
    public String getTimeString(boolean hours, boolean suppressSign) {
        if (hours) {
            // Minutes are scaled to hundredths of an hour, e.g. 105 minutes gives 1 and 45, then
            // 75, printed as "1,75". Both parts come from the absolute value, so a negative time
            // prints without a sign.
            double f = (float) getMinute();
            f = f * 100.0 / 60.0;
            return String.format(Locale.GERMANY, "%d,%02.0f", getHour(), f);
        } else return getTimeString(suppressSign);
    }

    public String getTimeString() {
        return getTimeString(false);
    }

    // suppressSign: suppress the minus sign for negative times
    public String getTimeString(boolean suppressSign) {
        // Both parts come from the absolute value, so -90 prints as "-01:30", or as "01:30" when
        // suppressSign is set.
        long h = decodeHour(mTime);
        long m = decodeMinute(mTime);
        if (mTime >= 0) return String.format(Locale.GERMANY, "%02d:%02d", h, m);
        else if (suppressSign)
            return String.format(Locale.GERMANY, "%02d:%02d", h, m);
        else return String.format(Locale.GERMANY, "-%02d:%02d", h, m);
    }

    public int getMinute() {
        return decodeMinute(mTime);
    }

    public int getHour() {
        return decodeHour(mTime);
    }

    public String getMinuteString() {
        // Prints the whole signed count, e.g. -90 gives "-90" and 630 gives "630".
        long m = mTime;
        if (m < 0) return String.format(Locale.GERMANY, "-%d", Math.abs(m));
        else return String.format(Locale.GERMANY, "%d", m);
    }

    /**
     * The sign is taken from the hour alone: -1 and 30 give -(60+30) = -90. 0 and -30 give -30
     * through plain addition, because a zero hour has no sign to carry.
     */
    private int encode(int hour, int minute) {
        boolean sign = false;
        if (hour < 0) {
            sign = true;
            hour = hour * -1;
        }
        int time = hour * 60 + minute;
        if (sign) time = time * (-1);
        return time;
    }
}
