/*
 * Stores a date as year, zero-based month and day fields. Arithmetic and weekday logic load those
 * fields into a German-locale Calendar, let it normalize the result, and copy it back through set.
 * getValue packs a date into one int, and set(int) unpacks it; same, before and set(TDate) rely on
 * this pair. The week helpers build on each other: dayOfWeek feeds diffDayOfWeek, weekBegin steps
 * back to Monday, and weekEnd adds six days to that Monday.
 */
package de.cyrinor.zustellung.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TDate {
    /**
     * These month values match Calendar's zero-based months, so a month can be passed straight to
     * Calendar.set and read back from Calendar.MONTH without conversion.
     */
    public static final int JANUARY = 0;
    public static final int FEBRUARY = 1;
    public static final int MARCH = 2;
    public static final int APRIL = 3;
    public static final int MAY = 4;
    public static final int JUNE = 5;
    public static final int JULY = 6;
    public static final int AUGUST = 7;
    public static final int SEPTEMBER = 8;
    public static final int OCTOBER = 9;
    public static final int NOVEMBER = 10;
    public static final int DECEMBER = 11;

    /**
     * The fields are stored exactly as given and never validated. An out-of-range day or month is
     * only normalized once a method round-trips the date through a Calendar.
     */
    private int tYear;
    private int tDay;
    private int tMonth;

    public TDate(){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public TDate(final int year, final int month, final int day){
        this.tYear = year;
        this.tMonth = month;
        this.tDay = day;
    }

    /**
     * With true the date becomes 1970-01-01; with false it is today. Only year, month and day are
     * copied out, so the time of day is dropped.
     */
    public TDate(boolean epoch) {
        Calendar cal = Calendar.getInstance(Locale.GERMANY);
        if (epoch) {
            cal.set(1970, JANUARY, 1);
        }
        set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    }

    /**
     * Expects the packed form that getValue produces.
     */
    public TDate(final int date){
        set(date);
    }

    public TDate(final TDate tDate){
        tDay = tDate.tDay;
        tMonth = tDate.tMonth;
        tYear = tDate.tYear;
    }

    /**
     * The Calendar carries overflow across month and year ends, so 31 December 2024 plus 1 gives 1
     * January 2025. A negative count moves backward.
     */
    public void addDay(final int days){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.DATE, days);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void addDay(){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    void addYear(){
        addYear(1);
    }

    void addYear(final int years){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.YEAR, years);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void addMonth(){
        addMonth(1);
    }
    /**
     * When the target month is shorter, the day is pinned to its last day, so 31 January 2024 plus
     * one month gives 29 February 2024.
     */
    public void addMonth(final int months){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.MONTH, months);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void subDay(final int days){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.DAY_OF_MONTH, days * -1);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void subDay(){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());
        calendar.add(Calendar.DATE, -1);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Compares full Calendar instants built from both dates rather than packed values.
     */
    public boolean after(final TDate tDate){
        final Calendar one = Calendar.getInstance(Locale.GERMANY);
        one.set(getYear(), getMonth(), getDay());
        final Calendar two = Calendar.getInstance(Locale.GERMANY);
        two.set(tDate.getYear(), tDate.getMonth(), tDate.getDay());

        return one.after(two);
    }

    public boolean before(final TDate tDate){
        return getValue() < tDate.getValue();   // the dates alone, as in same()
    }

    public boolean same(final TDate tDate) {
        return getValue() == tDate.getValue();
    }

    /**
     * The year goes in bits 16 and up, the month in bits 8 to 15 and the day in bits 0 to 7.
     * Comparing the packed ints therefore orders dates by year, then month, then day. Example:
     * 2024, MARCH (2), 15 gives 132644864 + 512 + 15 = 132645391.
     */
    public int getValue() {
        return (getYear() << 16) | (getMonth() << 8) | getDay();
    }

    public int getDay() {
        return tDay;
    }

    public int getMonth(){
        return tMonth;
    }

    public int getYear() {
        return tYear;
    }

    /**
     * Example: any day in FEBRUARY 2024 yields 29.
     */
    public int getDaysOfMonth(){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(tYear, tMonth, tDay);

        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // Nominiere maximum days of month as number
    }

    /**
     * The week number follows the German locale's week rules, which the Calendar applies.
     */
    int getWeekOfYear(){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(tYear, tMonth, tDay);

        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public void set(
            final int year,
            final int month,
            final int day) {
        tDay = day;
        tMonth = month;
        tYear = year;
    }

    /**
     * Reverses getValue by masking each bit field, for example 132645391 unpacks to 2024, 2 and
     * 15. The year is limited to its low 16 bits.
     */
    public void set(final int date) {
        final int year = (date >>> 16) & 0xFFFF;
        final int month = (date & 0xFF00) >>> 8;
        final int day = date & 0x00FF;

        set(year,month,day);

    }

    /**
     * Copies by packing and unpacking rather than field by field.
     */
    public void set(final TDate tDate){
        set(tDate.getValue());
    }

    public void setToToday(){

        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * set replaces only year, month and day, so the Calendar keeps the current time of day. Any
     * time fields in the pattern show the moment of the call.
     */
    public String getDateString(final String format){
        final SimpleDateFormat  sdf = new SimpleDateFormat(format, Locale.GERMANY);
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(getYear(), getMonth(), getDay());

        return sdf.format(calendar.getTime());
    }

    /**
     * Uses the default-locale Calendar and keeps the current clock time, so the result is this
     * date at the time of the call.
     */
    public long getTimeInMillis(){
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, getDay());
        calendar.set(Calendar.MONTH, getMonth());
        calendar.set(Calendar.YEAR, getYear());
        return calendar.getTimeInMillis();
    }

    public String getDateString(){
        // Produces German long form, for example "Mittwoch, 13. März 2024".
        return getDateString("EEEE, dd. MMMM yyyy"); // DEFAULT
    }

    /**
     * Returns Calendar constants, from SUNDAY = 1 to SATURDAY = 7.
     */
    public int dayOfWeek(){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(tYear, tMonth, tDay);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public boolean isSunday(){
        final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        calendar.set(tYear, tMonth, tDay);

        return (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
    }

    /**
     * Because addDay normalizes, 31 December followed by 1 January counts as the next day.
     */
    public boolean isNextDay(final TDate tDate){
        final TDate tNext = new TDate();
        tNext.set(this);
        tNext.addDay();

        return tNext.same(tDate);
    }

    /*
     * Anzahl der Tage seit dem Montag der Woche:
     * Montag => 0 ... Sonntag => 6
     */

    private int diffDayOfWeek(final TDate tDate){
        // Monday has no case of its own and falls to the default.
        final int dayOfWeek = tDate.dayOfWeek();

        switch (dayOfWeek){
            case Calendar.SUNDAY: return 6;
            case Calendar.TUESDAY: return 1;
            case Calendar.WEDNESDAY: return 2;
            case Calendar.THURSDAY: return 3;
            case Calendar.FRIDAY: return 4;
            case Calendar.SATURDAY: return 5;
            default: return 0;
        }
    }

    /*
     *  Bestimme den Montag von der Woche des angegeben Datumes
     */

    public TDate weekBegin(){
        // new TDate() reads today only for set to overwrite it.
        final TDate week = new TDate();
        week.set(this);

        // Example: Wednesday 13 March 2024 gives a difference of 2, so the result is Monday 11
        // March 2024.
        week.subDay(diffDayOfWeek(this));
        return week;
    }

    /*
     *  Bestimme den Sonntag von der Woche des angegeben Datumes
     */

    public TDate weekEnd(){
        final TDate week = weekBegin();
       // Six days after Monday is Sunday, for example 11 March to 17 March 2024.
       week.addDay(6);

       return week;
    }

}
