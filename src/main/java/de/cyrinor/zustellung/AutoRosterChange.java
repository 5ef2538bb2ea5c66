/*
 * Holds one automatic roster change: a date and two times, amount and actual. The fields are
 * created once in the constructor, the setters pass values into them via set, and the getters
 * return those same objects, not copies.
 */
package de.cyrinor.zustellung;

class AutoRosterChange
{
    private TDate mDate;
    private TTime mAmount;
    private TTime mActual;

    AutoRosterChange()
    {
        mDate = new TDate();
        mAmount = new TTime();
        mActual = new TTime();
    }

    void setDate(TDate date)
    {
        mDate.set(date);
    }

    void setAmount(TTime amount)
    {
        mAmount.set(amount);
    }

    void setActual(TTime actual)
    {
        mActual.set(actual);
    }

    TDate getDate()
    {
        return mDate;
    }

    TTime getAmount()
    {
        return mAmount;
    }

    TTime getActual()
    {
        return mActual;
    }
}
