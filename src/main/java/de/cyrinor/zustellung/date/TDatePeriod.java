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

    /**
     * A null argument keeps the current value. An end before the begin is moved up to the begin.
     * Only the values are copied into the period.
     */
    public void set(TDate date1, TDate date2){
        if (date2 == null)
            date2 = new TDate(mEnd);
        if (date1 == null)
            date1 = new TDate(mBegin);

        if (date2.before(date1)) {
            date2 = date1;
        }

        mBegin.set(date1);
        mEnd.set(date2);
    }

    public void setBegin(final TDate tDate){
        set(tDate, null);
    }

    public void setEnd(final TDate tDate) {
        set(null, tDate);
    }

    /**
     * Returns a copy, so changing it does not alter the period.
     */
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
