/*
 * Holds a person's first and last name, birth date and a concern ID string that is parsed into a
 * numeric id whenever it is set. set(Person) copies every field from another person, while
 * set(null) or set() resets them all to empty values.
 */
package de.cyrinor.zustellung.personal;

import android.util.Log;

import de.cyrinor.zustellung.date.TDate;

/**
 * Verwaltet die persönlichen Daten einer Person.
 */
public class Person
{
    // {{Data
    private       long    id         = 0L;
    private       String  mFirstname = "";
    private       String  mLastname  = "";
    private final TDate   mBirthdate = new TDate();
    private       String  mConcernID;

    // }}Data

    // {{Methods
    public Person()
    {
        // A fresh Person runs through the failed-parse path below, so its id starts as -1 rather
        // than 0.
        setConcernID("");
    }

    public void setFirstName(String name)
    {
        mFirstname = name;
    }

    public void setFirstName(CharSequence name)
    {
        setFirstName(name.toString());
    }

    public void setLastName(String name)
    {
        mLastname = name;
    }

    public void setLastName(CharSequence name)
    {
        setLastName(name.toString());
    }

    public void setConcernID(String ID)
    {
        try
        {
            mConcernID = ID;
            // The string is kept only if Long.parseLong accepts it, so "12345" gives id 12345.
            // "12a", "" and null all throw NumberFormatException and fall into the catch.
            id         = Long.parseLong(mConcernID);
        }
        catch (NumberFormatException e)
        {
            // Both fields are reset together, so a rejected ID leaves an empty string paired with
            // id -1.
            mConcernID = "";
            id         = -1L;
        }

        Log.d("zu_Person", "setConcernID() str=" + mConcernID + " long=" + id);
    }

    public void setConcernID(CharSequence id)
    {
        setConcernID(id.toString());
    }

    public void setBirthDate(TDate date)
    {
        mBirthdate.set(date);
    }

    public void set(Person person)
    {
        if (person != null)
        {
            setFirstName(person.getFirstName());
            setLastName(person.getLastName());
            setConcernID(person.getConcernID());
            setBirthDate(person.getBirthDate());
        }
        else
        {
            setFirstName("");
            setLastName("");
            setBirthDate(new TDate());
            setConcernID("");
        }
    }

    public void set()
    {
        set(null);
    }

    public String getFirstName()
    {
        return mFirstname;
    }

    public String getLastName()
    {
        return mLastname;
    }

    public String getConcernID()
    {
        return mConcernID;
    }

    public TDate getBirthDate()
    {
        return new TDate(mBirthdate);
    }

    // }}Methods
}
