/*
 * Keeps one process-wide list of absence kinds, each pairing an ABSENCES value with a German
 * display text, and converts between list positions and enum values. The static initializer
 * creates the empty list, the first constructor call fills it with ten entries, and every lookup
 * reads a fresh copy of it, so positions only mean anything once an instance has been built.
 */
package de.cyrinor.zustellung;

import java.util.ArrayList;

public class Absences
{
    public enum ABSENCES
    {
        TTAbsenceNone,
        TTAbsenceRestDay, // "Ruhetag",
        TTAbsenceSunday, // "Sonntag",
        TTAbsenceVacation, // "Erholungsurlaub",
        TTAbsenceIllness, // "Krankheit",
        TTAbsenceHoliday, // "Feiertag",
        TTAbsenceTimeAccount, // "Ist-Zeit",
        TTAbsenceSpecialLeave, // "Sonderurlaub",
        TTAbsenceRecoveryTime, // "Entlastungszeit",
        TTAbsenceFurtherEducation, // "Fortbildung/Dienstreise"
    }

    /**
     * Static, so all instances and the add method share one list; nothing in this class removes
     * entries.
     */
    private static final ArrayList<Absence> mAbsences;

    /**
     * The first instance appends all ten entries to the shared static list, later ones find them
     * there; list order, not enum order, decides the indices used by get(ABSENCES) and get(int).
     */
    Absences()
    {
        if (!mAbsences.isEmpty())
            return;
        mAbsences.add(new Absence(ABSENCES.TTAbsenceNone, "keine"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceRestDay, "Ruhetag"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceSunday, "Sonntag"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceVacation, "Erholungsurlaub"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceIllness, "Krankheit"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceHoliday, "Feiertag"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceTimeAccount, "Ist-Zeit"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceSpecialLeave, "Sonderurlaub"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceRecoveryTime, "Entlastungszeit"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceFurtherEducation, "Fortbildung/Dienstreise"));
    }

    /**
     * Appends to the shared list for every instance; a duplicate enum value gets a later position,
     * and get(ABSENCES) keeps returning the first one.
     */
    public void add(Absence absence)
    {
        mAbsences.add(absence);
    }

    ArrayList<Absence> get()
    {
        return new ArrayList<>(mAbsences);
    }

    /**
     * Linear search that returns the position of the first entry with this value, or -1 when none
     * matches, for example before any instance has filled the list. With the default fill,
     * TTAbsenceIllness gives 4.
     */
    int get(ABSENCES absence)
    {
        int result = -1;
        int num = get().size();
        for(int i = 0; i < num; ++i) {
            if(get().get(i).getAbsence() == absence) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Reverse of get(ABSENCES); an index outside 0 to size-1 makes the list copy throw
     * IndexOutOfBoundsException.
     */
    ABSENCES get(int index)
    {
        return get().get(index).getAbsence();
    }

    public static class Absence {

        private ABSENCES mAbsence;
        private String mAbsenceText;

        Absence(ABSENCES absence, String absenceText)
        {
            mAbsence = absence;
            mAbsenceText = absenceText;
        }

        ABSENCES getAbsence()
        {
            return mAbsence;
        }

        public String getText()
        {
            return mAbsenceText;
        }
    }

    static {
        mAbsences = new ArrayList<>();
    }
}
