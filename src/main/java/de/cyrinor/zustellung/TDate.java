/*
 * Holds a calendar day as year, zero-based month and day, the numbering java.util.Calendar uses.
 * All arithmetic, comparison and formatting loads these fields into a German-locale Calendar and
 * reads the result back. Calendar normalises the results, so day or month overflow rolls into the
 * next month or year. getValue and set(int) pack the date into one int and unpack it again, which
 * is how RosterDialog stores dates in a Bundle and how set(TDate) copies them. Weeks are counted
 * from Monday.
 */
package de.cyrinor.zustellung;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

class TDate {
    /**
     * tMonth follows Calendar numbering: 0 is January and 11 is December.
     */
    private int tDay;
    private int tMonth;
    private int tYear;

    public TDate() {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    /**
     * Takes a value packed by getValue.
     */
    public TDate(int value) {
        set(value);
    }

    public TDate(TDate d) {
        tDay = d.tDay;
        tMonth = d.tMonth;
        tYear = d.tYear;
    }

    public TDate(int year, int month, int day) {
        tDay = day;
        tMonth = month;
        tYear = year;
    }

    /**
     * true gives day 1 of month 0 of 1970 and false gives today; only the date fields of the
     * Calendar are read.
     */
    TDate(boolean minimalDate) {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        if (minimalDate) {
            calendar.set(1970,0,1);
        }
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    /**
     * Calendar.add normalises the result: adding 1 to day 31 of month 0 gives day 1 of month 1,
     * and a negative step goes back.
     */
    void addDay(int step) {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.DATE, step);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    void addDay() {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.DATE, 1);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    void addYear() {
        addYear(1);
    }

    void addYear(int step) {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.YEAR, step);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    void addMonth() {
        addMonth(1);
    }

    /**
     * Calendar.add keeps the day inside the target month, so one month after day 31 of month 0 is
     * the last day of month 1, either 28 or 29.
     */
    void addMonth(int step) {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.MONTH, step);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    private void subDay(int step) {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.DATE, -1 * step);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    void subDay() {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.DATE, -1);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    boolean after(TDate other) {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        // clear zeroes the time fields. Without it, each Calendar would carry the current time
        // taken at a slightly different moment, and the result of before, after and equals would
        // depend on milliseconds.
        calendar.clear();
        calendar.set(getYear(), getMonth(), getDay());
        Calendar otherCalendar = Calendar.getInstance(Locale.GERMANY);
        otherCalendar.clear();
        otherCalendar.set(other.getYear(), other.getMonth(), other.getDay());
        return calendar.after(otherCalendar);
    }

    boolean before(TDate other) {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.clear();
        calendar.set(getYear(), getMonth(), getDay());
        Calendar otherCalendar = Calendar.getInstance(Locale.GERMANY);
        otherCalendar.clear();
        otherCalendar.set(other.getYear(), other.getMonth(), other.getDay());
        return calendar.before(otherCalendar);
    }

    /**
     * This overloads Object.equals rather than overriding it, so it runs only when the argument's
     * static type is TDate. Collections and Objects.equals use Object.equals instead.
     */
    boolean equals(TDate other) {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.clear();
        calendar.set(getYear(), getMonth(), getDay());
        Calendar otherCalendar = Calendar.getInstance(Locale.GERMANY);
        otherCalendar.clear();
        otherCalendar.set(other.getYear(), other.getMonth(), other.getDay());
        return calendar.equals(otherCalendar);
    }

    // packs the date as year (upper 16 bits), month and day (8 bits each)
    int getValue() {
        // Months run 0 to 11 and days 1 to 31, so both fit in 8 bits. For example, month 11 and
        // day 31 give the low 16 bits (11 << 8) | 31 = 2847.
        return (getYear() << 16) | (getMonth() << 8) | getDay();
    }

    int getDay() {
        return tDay;
    }

    int getMonth() {
        return tMonth;
    }

    int getYear() {
        return tYear;
    }

    int getDaysOfMonth() {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(tYear, tMonth, tDay);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * A German-locale Calendar starts weeks on Monday and counts week 1 as the first week with at
     * least four days.
     */
    int getWeekOfYear() {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(tYear, tMonth, tDay);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public void set(int year, int month, int day) {
        tDay = day;
        tMonth = month;
        tYear = year;
    }

    public void set(int date) {
        int year, month, day;
        // The unsigned shift and the mask give a year from 0 to 65535, and the month and day bytes
        // are read back exactly as getValue wrote them.
        year = (date >>> 16) & 0xffff;
        month = (date & 0x0000ff00) >>> 8;
        day = date & 0x000000ff;
        set(year, month, day);
    }

    /**
     * Copies through the packed form.
     */
    public void set(TDate date) {
        set(date.getValue());
    }

    void set() {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    /**
     * getDaysOfMonth asks Calendar for the month's length, so month 1 gets 28 or 29 depending on
     * the year.
     */
    void setToLastDayOfMonth() {
            int day = getDaysOfMonth();
            int month = getMonth();
            set(getYear(), month, day);
    }

    void setToFirstDayOfMonth() {
            int month = getMonth();
            set(getYear(), month, 1);
    }

    int diffDays(TDate other) {
        Date first, second;
        // The earlier date is taken first, so the result is never negative and the argument order
        // does not matter; equal dates give 0.
        if (before(other)) {
            first = new GregorianCalendar(getYear(), getMonth(), getDay(), 23, 59).getTime();
            second = new GregorianCalendar(other.getYear(), other.getMonth(), other.getDay(), 23, 59).getTime();
        } else {
            first = new GregorianCalendar(other.getYear(), other.getMonth(), other.getDay(), 23, 59).getTime();
            second = new GregorianCalendar(getYear(), getMonth(), getDay(), 23, 59).getTime();
        }
        // rounded, since a daylight saving change makes a day 23 or 25 hours long
        return (int) Math.round((second.getTime() - first.getTime()) / 86400000.0);
    }

    /**
     * Day and month names come out in German because the formatter uses Locale.GERMANY.
     */
    String getDateString(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.GERMANY);
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        Date d = calendar.getTime();
        return sdf.format(d);
    }

    String getDateString() { return getDateString("EEEE, dd. MMMM yyyy"); }

    String getShortDateString() { return getDateString("dd. MMMM yyyy"); }

    /**
     * Returns Calendar's constants, from 1 for Sunday to 7 for Saturday.
     */
    int dayOfWeek() {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(tYear, tMonth, tDay);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    boolean isSunday() {
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(tYear, tMonth, tDay);
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    // number of days since the preceding Monday
    private int diffDayOfWeek(TDate day) {
        int diff = 0;
        int d = day.dayOfWeek();

        switch (d) {
            case Calendar.MONDAY:
                break;
            case Calendar.TUESDAY:
                diff = 1;
                break;
            case Calendar.WEDNESDAY:
                diff = 2;
                break;
            case Calendar.THURSDAY:
                diff = 3;
                break;
            case Calendar.FRIDAY:
                diff = 4;
                break;
            case Calendar.SATURDAY:
                diff = 5;
                break;
            case Calendar.SUNDAY:
                diff = 6;
                break;
        }
        return diff;
    }

    /**
     * The today value from the constructor is overwritten by set(this). A Monday gives a copy of
     * itself, and a Sunday goes back 6 days.
     */
    TDate weekBegin() {
        TDate tDate = new TDate();
        tDate.set(this);
        tDate.subDay(diffDayOfWeek(this));
        return tDate;
    }

    /**
     * Returns seven days after weekBegin, which is the Monday after the week rather than its
     * Sunday.
     */
    TDate weekEnd() {
        TDate tDate = new TDate();
        tDate.set(this);
        tDate.subDay(diffDayOfWeek(this));
        tDate.addDay(7);
        return tDate;
    }
}
