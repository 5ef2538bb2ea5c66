/*
 * Holds one year's account of relief time, vacation days and a validity flag. The stored year is
 * always normalised to 1 January, whichever setter is used. Both getters for the date and time
 * return newly constructed objects, so callers cannot change the internal fields through them.
 * set(AnnualAccount) takes over all four values from another account.
 */
package de.cyrinor.zustellung.personal;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.time.TTime;

import java.util.Locale;

public class AnnualAccount
{
    //{{Data
    private final TDate   mYear = new TDate();
    private final TTime   mReliefTime = new TTime();
    private       int     mVacationDays = 0;
    private       boolean mIsValid = false;
    //}}Data

    //{{Methods
    public void setReliefTime(TTime time)
    {
        mReliefTime.set(time);
    }

    public TTime getReliefTime()
    {
        return new TTime(mReliefTime);
    }

    public void setVacationDays(int vacationDays)
    {
        mVacationDays = vacationDays;
    }

    public int getVacationDays()
    {
        return mVacationDays;
    }

    public void setYear(TDate year)
    {
        // Only the year of the argument is kept, and month and day are forced to 1 January; a date
        // in mid-August 2020 becomes 1 January 2020.
        mYear.set(year.getYear(), TDate.JANUARY, 1);
    }

    public void setYear(int year)
    {
        mYear.set(year, TDate.JANUARY, 1);
    }

    public void set(AnnualAccount annualAccount)
    {
        setVacationDays(annualAccount.getVacationDays());
        setReliefTime(annualAccount.getReliefTime());
        setYear(annualAccount.getYear());
        setValid(annualAccount.isValid());
    }

    public void setValid(boolean valid)
    {
        mIsValid = valid;
    }

    public boolean isValid()
    {
        return mIsValid;
    }

    public TDate getYear()
    {
        return new TDate(mYear);
    }

    @Override
    public String toString()
    {
        // Because of that normalisation, the year part always prints ending in -01-01.
        return String.format(Locale.GERMANY, "AnnualAccount year=%s, relieftime=%s, vacationdays=%d",
                getYear().getDateString("yyyy-MM-dd"),
                getReliefTime().getTimeString(),
                getVacationDays());
    }
    //}}Methods
}
