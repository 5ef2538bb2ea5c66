/*
 * Keeps a begin and end date as private TDate copies and enforces that the end never lies before
 * the begin. Both setters go through set, which fills a null side from the current value, and both
 * getters return copies.
 */
package de.cyrinor.zustellung.date;

/**
 *
 * Represents a periode at two times: Begin and End.
 * Set any null value to itself.
 *
 */


public class TDatePeriod {
    TDate mBegin;
    TDate mEnd;

    public TDatePeriod(){
        mBegin = new TDate();
        mEnd = new TDate();
    }

    public void set(TDate begin, TDate end){
        if (end == null)
            end = new TDate(mEnd);
        if (begin == null)
            begin = new TDate(mBegin);

        // Example: with 10 to 12 March, setBegin(15 March) moves the end to 15 March.
        if (end.before(begin)) {
            end = begin;
        }

        mBegin.set(begin);
        mEnd.set(end);
    }

    public void setBegin(final TDate tDate){
        set(tDate, null);
    }

    public void setEnd(final TDate tDate) {
        set(null, tDate);
    }

    public TDate getBegin(){
        return new TDate(mBegin);
    }

    public TDate getEnd(){
        return new TDate(mEnd);
    }

    public boolean isSame(){
        return mBegin.same(mEnd);
    }

}
