/*
 * Records an account reset or update: its date, the account balance, the previous balance and the
 * date of the last zero crossing, tagged with a TYPE. set copies all five values from another
 * instance one field at a time. The getters return new TDate and TTime objects rather than the
 * stored fields. toString gives a one-line summary, which set writes to the debug log.
 */
package de.cyrinor.zustellung.tracking;

import android.util.Log;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.time.TTime;

public class ResetAccount {

    private static final String DTAG = "zu_Reset";

    public enum TYPE {
        Invalid(0), Reset(1), Update(2);

        private final int type;

        TYPE(int value) {
            type = value;
        }

        /**
         * Maps stored integers back to constants. 0 and any unknown value give Invalid, e.g.
         * type(5) is Invalid.
         */
        public static TYPE type(int value) {
            TYPE type = Invalid;
            switch (value) {
                case 1:
                    type = Reset;
                    break;
                case 2:
                    type = Update;
                    break;
            }
            return type;
        }

        public int value() {
            return type;
        }
    }

    /**
     * A new instance starts as Reset, not Invalid.
     */
    TYPE mType = TYPE.Reset;
    private final TDate mDate = new TDate();
    private final TTime mAccount = new TTime();
    private final TTime mLastAccount = new TTime();
    /**
     * Reachable only through the private accessors and set(ResetAccount), which copies it across.
     */
    private final TDate mLastZeroCrossing = new TDate();

    private void setLastZeroCrossing(TDate zeroCrossing) {
        mLastZeroCrossing.set(zeroCrossing);
    }

    private TDate getLastZeroCrossing() {
        return new TDate(mLastZeroCrossing);
    }

    public void set(ResetAccount resetAccount) {

        Log.d(DTAG, "set() " + resetAccount.toString());

        setDate(resetAccount.getDate());
        setAccount(resetAccount.getAccount());
        setLastAccount(resetAccount.getLastAccount());
        setLastZeroCrossing(resetAccount.getLastZeroCrossing());
        setType(resetAccount.getType());
    }

    public void setDate(TDate date) {
        mDate.set(date);
    }

    public void setAccount(TTime account) {
        mAccount.set(account);
    }

    /**
     * Sets the balance to zero minutes. setLastAccount() does the same for the previous balance.
     */
    public void setAccount() {
        mAccount.set();
    }

    public void setLastAccount(TTime lastAccount) {
        mLastAccount.set(lastAccount);
    }

    public void setLastAccount() {
        mLastAccount.set();
    }

    public void setType(TYPE type) {
        mType = type;
    }

    public TDate getDate() {
        return new TDate(mDate);
    }

    public TTime getAccount() {
        return new TTime(mAccount);
    }

    public TTime getLastAccount() {
        return new TTime(mLastAccount);
    }

    public TYPE getType() {
        return mType;
    }

    @Override
    public String toString() {
        // Prints the type name, the date as yyyy-MM-dd and the balance as signed HH:mm, e.g. -90
        // minutes as -01:30.
        return String.format("type %s, date: %s, amount %s",
                getType().toString(), getDate().getDateString("yyyy-MM-dd"),
                getAccount().getTimeString());
    }
}
