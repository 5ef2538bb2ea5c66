/*
 * Holds one year's account values (the year, the relief time and the number of vacation days), and
 * set copies all three from another instance.
 */
package de.cyrinor.zustellung;

class AnnualAccounts
{
    /**
     * Final, so setYear changes it through TDate.set, while setReliefTime replaces reliefTime with
     * the caller's object.
     */
    private final TDate year;
    private TTime reliefTime;
    private int vacationDays;

    AnnualAccounts()
    {
        year = new TDate();

        reliefTime = new TTime();
        vacationDays = 0;
    }

    void setReliefTime(TTime time)
    {
        reliefTime = time;
    }

    TTime getReliefTime()
    {
        return reliefTime;
    }

    void setVacationDays(int days)
    {
        vacationDays = days;
    }

    int getVacationDays()
    {
        return vacationDays;
    }

    void setYear(TDate date)
    {
        year.set(date);
    }

    void set(AnnualAccounts annualAccounts)
    {
        setVacationDays(annualAccounts.getVacationDays());
        setReliefTime(annualAccounts.getReliefTime());
        setYear(annualAccounts.getYear());
    }

    TDate getYear()
    {
        return this.year;
    }
}
