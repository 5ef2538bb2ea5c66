/*
 * Bundles a date, a minute amount and a weekly time value into one record. Setters pass the given
 * values to the set methods of fields the entry owns. Getters return new TDate and TTime objects
 * built from those fields rather than the fields themselves.
 */
package de.cyrinor.zustellung.tracking;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.time.TTime;

public class AccountEntry {

    private final TDate mDate = new TDate();
    private final TTime mAmount = new TTime();      // minutes
    private final TTime mWeekly = new TTime();

    public void setDate(TDate date) {
        mDate.set(date);
    }

    public void setAmount(TTime amount) {
        mAmount.set(amount);
    }

    public void setWeekly(TTime value) {
        mWeekly.set(value);
    }

    /**
     * Copies another entry through its getters, one field after another.
     */
    void set(AccountEntry accountEntry) {
        set(accountEntry.getDate(), accountEntry.getAmount(), accountEntry.getWeekly());
    }

    void set(TDate date, TTime value, TTime weekly) {
        setDate(date);
        setAmount(value);
        setWeekly(weekly);
    }

    public TDate getDate() {
        return new TDate(mDate);
    }

    public TTime getAmount() {
        return new TTime(mAmount);
    }

    public TTime getWeekly() {
        return new TTime(mWeekly);
    }
}
