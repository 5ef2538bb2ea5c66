/*
 * Describes one change to a roster's time account: its type, an amount, a date and the last time
 * account value. The nested RosterChangeType pairs each valid type with a German description. The
 * constructor fills the static list rcTypes with these pairs in enum order. getTypesList turns
 * that list into bold Spanned labels, and getType(position) maps a position in that list back to a
 * type, so a selection list built from the labels lines up with the types.
 */
package de.cyrinor.zustellung;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;

class RosterChange
{
    public enum ROSTERCHANGE_TYPES
    {
        RCT_INVALID            (0),
        RCT_SET_TIMEACCOUNT    (1),
        RCT_UPDATE_TIMEACCOUNT (2),
        RCT_INFORM_ZEROCROSSING(3);

        /**
         * Numeric code of each type; getType(position) matches the shifted position against these
         * codes.
         */
        private int type;
        ROSTERCHANGE_TYPES (int value)
        {
            type = value;
        }
        int value()
        {
            return type;
        }
    }

    private ROSTERCHANGE_TYPES rcType            = ROSTERCHANGE_TYPES.RCT_INVALID;
    private TTime   rcAmount          = new TTime();
    private TDate   rcDate            = new TDate ();
    private TTime   rcLastTimeAccount = new TTime();

    /**
     * Shared by all instances, and rebuilt from scratch whenever a RosterChange is constructed.
     */
    private static ArrayList<RosterChangeType> rcTypes;

    private static class RosterChangeType
    {
        private ROSTERCHANGE_TYPES rctType;
        private String                   rctDescription;

        RosterChangeType (ROSTERCHANGE_TYPES type)
        {
            set (type);
        }

        /**
         * Any type without a description, such as RCT_INVALID, is stored as RCT_INVALID with a
         * null description, and check then returns false.
         */
        void set (ROSTERCHANGE_TYPES type)
        {
            rctType = type;

            if (rctType == ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT) rctDescription = "Istzeitkonto zurücksetzen";
            else if (rctType == ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT) rctDescription = "Istzeitkonto verändern";
            else if (rctType == ROSTERCHANGE_TYPES.RCT_INFORM_ZEROCROSSING) rctDescription = "ein Nulldurchlauf hat stattgefunden";
            else
            {
                rctType = ROSTERCHANGE_TYPES.RCT_INVALID;
                rctDescription = null;
            }
        }

        String get()
        {
            return rctDescription;
        }

        boolean check()
        {
            return rctType != ROSTERCHANGE_TYPES.RCT_INVALID;
        }
    }

    RosterChange()
    {
        rcTypes = new ArrayList<>();
        for (ROSTERCHANGE_TYPES change : ROSTERCHANGE_TYPES.values())
        {
            // RCT_INVALID is skipped, so the list holds the three valid types at positions 0, 1
            // and 2, in the order getType(position) expects.
            if (change != ROSTERCHANGE_TYPES.RCT_INVALID)
            {
                RosterChangeType type = new RosterChangeType (change);
                if (type.check())
                {
                    rcTypes.add (type);
                }
            }
        }
    }

    ROSTERCHANGE_TYPES getType()
    {
        return rcType;
    }

    ROSTERCHANGE_TYPES getType (int position)
    {
        ROSTERCHANGE_TYPES returnValue = ROSTERCHANGE_TYPES.RCT_INVALID;

        // Turns a zero-based list position into a value: 0 gives 1 (SET_TIMEACCOUNT), 1 gives 2
        // (UPDATE_TIMEACCOUNT) and 2 gives 3 (INFORM_ZEROCROSSING). Any other value gives
        // RCT_INVALID.
        position++;
        if (position == ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT.value())            { returnValue = ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT; }
        else if (position == ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT.value())    { returnValue = ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT; }
        else if (position == ROSTERCHANGE_TYPES.RCT_INFORM_ZEROCROSSING.value())   { returnValue = ROSTERCHANGE_TYPES.RCT_INFORM_ZEROCROSSING; }

        return returnValue;
    }

    void setType (ROSTERCHANGE_TYPES type)
    {
        rcType = type;
    }

    /**
     * Without force, the value is stored only for RCT_SET_TIMEACCOUNT, so setType has to be called
     * first. Other types keep the previous value.
     */
    void setLastTimeAccount (TTime lastTime, boolean force)
    {
        if (force)
        {
            rcLastTimeAccount.set (lastTime);
        }
        else
        {
            if (rcType == ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT)
            {
                rcLastTimeAccount.set (lastTime);
            }
        }
    }

    // convenience methods

    ArrayList<Spanned> getTypesList ()
    {
        ArrayList<Spanned> spannedTypes = new ArrayList<> ();
        for (RosterChangeType type : rcTypes)
        {
            // Each description is wrapped in bold tags and converted with the one-argument
            // fromHtml on every release.
            spannedTypes.add (Html.fromHtml ("<b>" + type.get() + "</b>"));

        }
        return spannedTypes;
    }

    TDate getDate ()
    {
        return rcDate;
    }

    void setDate (TDate date)
    {
        // Copies the date's value into the existing field rather than keeping the passed object.
        rcDate.set (date.getValue());
    }

    TTime getAmount ()
    {
        // Returns the field itself, as getDate and getLastTimeAccount do, so changes made through
        // it change this instance.
        return (rcAmount);
    }

    void setAmount (TTime timeAccount)
    {
        rcAmount.set (timeAccount);
    }

    TTime getLastTimeAccount ()
    {
        return rcLastTimeAccount;
    }
}
