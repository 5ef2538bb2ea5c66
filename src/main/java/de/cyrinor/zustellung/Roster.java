/*
 * Holds a weekly work schedule: a delivery area, a start date, and a begin and end time of day for
 * each of the seven weekdays. The times can be reached either by a Calendar weekday constant plus
 * a begin/end flag, or by a ROSTER_TIMES value. Both routes return the stored objects themselves,
 * so callers edit the roster through them. validate checks the delivery area and the order of
 * begin and end for Monday to Saturday.
 */
package de.cyrinor.zustellung;

import java.util.Calendar;

class Roster
{
    /**
     * Created at declaration, so both constructors can call set on it; the no-argument constructor
     * leaves it at its default.
     */
    private DeliveryArea rsDeliveryArea = new DeliveryArea();
    private TDate  rsStartDate;
    private TTimeOfDay  rsMonBegin;
    private TTimeOfDay  rsMonEnd;
    private TTimeOfDay  rsTueBegin;
    private TTimeOfDay  rsTueEnd;
    private TTimeOfDay  rsWedBegin;
    private TTimeOfDay  rsWedEnd;
    private TTimeOfDay  rsThuBegin;
    private TTimeOfDay  rsThuEnd;
    private TTimeOfDay  rsFriBegin;
    private TTimeOfDay  rsFriEnd;
    private TTimeOfDay  rsSatBegin;
    private TTimeOfDay  rsSatEnd;
    private TTimeOfDay  rsSunBegin;
    private TTimeOfDay  rsSunEnd;

    /**
     * One value per weekday and edge, Monday to Sunday, with begin listed before end; the second
     * accessTime maps each value to its field.
     */
    public enum ROSTER_TIMES
    {
        RTMondayBegin,
        RTMondayEnd,
        RTTuesdayBegin,
        RTTuesdayEnd,
        RTWednesdayBegin,
        RTWednesdayEnd,
        RTThursdayBegin,
        RTThursdayEnd,
        RTFridayBegin,
        RTFridayEnd,
        RTSaturdayBegin,
        RTSaturdayEnd,
        RTSundayBegin,
        RTSundayEnd
    }

    Roster()
    {
        rsStartDate = new TDate();
        rsMonBegin  = new TTimeOfDay ();
        rsMonEnd    = new TTimeOfDay ();
        rsTueBegin  = new TTimeOfDay ();
        rsTueEnd    = new TTimeOfDay ();
        rsWedBegin  = new TTimeOfDay ();
        rsWedEnd    = new TTimeOfDay ();
        rsThuBegin  = new TTimeOfDay ();
        rsThuEnd    = new TTimeOfDay ();
        rsFriBegin  = new TTimeOfDay ();
        rsFriEnd    = new TTimeOfDay ();
        rsSatBegin  = new TTimeOfDay ();
        rsSatEnd    = new TTimeOfDay ();
        rsSunBegin  = new TTimeOfDay ();
        rsSunEnd    = new TTimeOfDay ();
    }

    /**
     * Monday to Saturday each get their own copy of the standard begin and end, so changing one
     * day leaves the others alone. Sunday keeps default times.
     */
    Roster (String deliveryArea, TTimeOfDay stdBegin, TTimeOfDay stdEnd)
    {
        rsDeliveryArea.set (deliveryArea);
        rsStartDate = new TDate ();
        rsMonBegin  = new TTimeOfDay (stdBegin);
        rsMonEnd    = new TTimeOfDay (stdEnd);
        rsTueBegin  = new TTimeOfDay (stdBegin);
        rsTueEnd    = new TTimeOfDay (stdEnd);
        rsWedBegin  = new TTimeOfDay (stdBegin);
        rsWedEnd    = new TTimeOfDay (stdEnd);
        rsThuBegin  = new TTimeOfDay (stdBegin);
        rsThuEnd    = new TTimeOfDay (stdEnd);
        rsFriBegin  = new TTimeOfDay (stdBegin);
        rsFriEnd    = new TTimeOfDay (stdEnd);
        rsSatBegin  = new TTimeOfDay (stdBegin);
        rsSatEnd    = new TTimeOfDay (stdEnd);
        rsSunBegin  = new TTimeOfDay ();
        rsSunEnd    = new TTimeOfDay ();
    }

    boolean validate()
    {
        // The TTimeOfDay values are compared through a TTime; each day's begin is copied into it
        // before it is compared with that day's end.
        TTime time = new TTime();
        boolean valid = rsDeliveryArea.isValid();
        // A day fails unless the comparison returns exactly -1. Any other result marks the roster
        // invalid, and one failing day is enough. Sunday is not checked.
        time.set (rsMonBegin); if (time.compare (rsMonEnd) != -1)  { valid = false; }
        time.set (rsTueBegin); if (time.compare (rsTueEnd) != -1)  { valid = false; }
        time.set (rsWedBegin); if (time.compare (rsWedEnd) != -1)  { valid = false; }
        time.set (rsThuBegin); if (time.compare (rsThuEnd) != -1)  { valid = false; }
        time.set (rsFriBegin); if (time.compare (rsFriEnd) != -1)  { valid = false; }
        time.set (rsSatBegin); if (time.compare (rsSatEnd) != -1)  { valid = false; }

        return valid;
    }

    TDate rosterDate()
    {
        // Returns the field itself, so a caller that changes it changes the roster's start date.
        return rsStartDate;
    }

    boolean checkDeliveryArea ()
    {
        return (rsDeliveryArea.isValid());
    }

    void  setDeliveryArea (String value)
    {
        rsDeliveryArea.set (value);
    }

    String getDeliveryArea()
    {
        return rsDeliveryArea.getName();
    }

    /**
     * dayOfWeek takes java.util.Calendar constants. For example, Calendar.FRIDAY with begin false
     * gives the Friday end, and any other number gives null.
     */
    TTimeOfDay accessTime (int dayOfWeek, boolean begin)
    {
        TTimeOfDay returnValue = null;

        switch (dayOfWeek)
        {
            case Calendar.MONDAY:    returnValue = (begin) ? rsMonBegin : rsMonEnd; break;
            case Calendar.TUESDAY:   returnValue = (begin) ? rsTueBegin : rsTueEnd; break;
            case Calendar.WEDNESDAY: returnValue = (begin) ? rsWedBegin : rsWedEnd; break;
            case Calendar.THURSDAY:  returnValue = (begin) ? rsThuBegin : rsThuEnd; break;
            case Calendar.FRIDAY:    returnValue = (begin) ? rsFriBegin : rsFriEnd; break;
            case Calendar.SATURDAY:  returnValue = (begin) ? rsSatBegin : rsSatEnd; break;
            case Calendar.SUNDAY:    returnValue = (begin) ? rsSunBegin : rsSunEnd; break;
        }
        return returnValue;
    }

    /**
     * Reaches the same objects as the weekday form; for example, RTFridayEnd and (Calendar.FRIDAY,
     * false) return one and the same field.
     */
    TTimeOfDay accessTime (ROSTER_TIMES rosterTime)
    {
        TTimeOfDay returnValue = null;

        switch (rosterTime)
        {
            case RTMondayBegin:   returnValue = rsMonBegin; break;
            case RTMondayEnd:     returnValue = rsMonEnd; break;
            case RTTuesdayBegin:  returnValue = rsTueBegin; break;
            case RTTuesdayEnd:    returnValue = rsTueEnd; break;
            case RTWednesdayBegin:returnValue = rsWedBegin;break;
            case RTWednesdayEnd:  returnValue = rsWedEnd; break;
            case RTThursdayBegin: returnValue = rsThuBegin;break;
            case RTThursdayEnd:   returnValue = rsThuEnd;  break;
            case RTFridayBegin:   returnValue = rsFriBegin;break;
            case RTFridayEnd:     returnValue = rsFriEnd;  break;
            case RTSaturdayBegin: returnValue = rsSatBegin;break;
            case RTSaturdayEnd:   returnValue = rsSatEnd;  break;
            case RTSundayBegin:   returnValue = rsSunBegin;break;
            case RTSundayEnd:     returnValue = rsSunEnd;  break;
        }

        return returnValue;
    }
}
