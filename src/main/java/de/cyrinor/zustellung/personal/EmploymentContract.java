package de.cyrinor.zustellung.personal;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.time.TTime;

public class EmploymentContract
{
    // {{Data
    /**
     *
     * date is a TDate object set to the day when this employment contract comes into effect.
     *
     */
    private final TDate   mDate          = new TDate();
    /**
     *
     * amount holds the working time of this employment contract. Since its value represents a time
     * this is set in a TTime object.
     *
     */
    private final TTime   mAmount        = new TTime();
    /**
     *
     * asReplacement holds the boolean value which indicates if true that this employment contract
     * is of the type "worker is replacement".
     *
     */
    private       boolean mAsReplacement = false;
    // }}Data

    // {{Methods
    public EmploymentContract()
    {
    }

    /**
     * The final fields are filled via set(), so this contract keeps its own date and amount
     * objects, separate from the source's.
     */
    public EmploymentContract(EmploymentContract contract)
    {
        set(contract);
    }

    public void set(TDate date)
    {
        mDate.set(date);
    }

    public void set(TTime time)
    {
        mAmount.set(time);
    }

    public void set(boolean asReplacement)
    {
        mAsReplacement = asReplacement;
    }

    /**
     * Maps a stored integer flag: only 0 gives false; any other value, including negatives, gives
     * true.
     */
    public void set(int asReplacement)
    {
        if (asReplacement == 0)
            set(false);
        else
            set(true);
    }

    /**
     * The three fields are independent, so the order of these calls does not matter.
     */
    void set(TDate date, TTime duration, boolean asReplacement)
    {
        set(date);
        set(duration);
        set(asReplacement);
    }

    /**
     * A null contract throws a NullPointerException.
     */
    public void set(EmploymentContract contract)
    {
        set(contract.getDate(), contract.getAmount(), contract.getAsReplacement());
    }

    public TDate getDate()
    {
        return new TDate(mDate);
    }

    public TTime getAmount()
    {
        return new TTime(mAmount);
    }

    public boolean getAsReplacement()
    {
        return mAsReplacement;
    }
    // }}Methods
}
