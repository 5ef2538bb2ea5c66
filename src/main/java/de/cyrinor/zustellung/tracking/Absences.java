/*
 * Keeps an ordered list of absence kinds paired with German display labels, and maps between kind,
 * list position and label. The constructor fills the list in enum order, so for the default
 * entries the position equals the enum ordinal. add appends further pairs after them. The getters
 * hand out copies of the entries, and lookups by kind scan those copies from the start.
 */
package de.cyrinor.zustellung.tracking;

import java.util.ArrayList;

public class Absences {

    public enum ABSENCES {
        TTAbsenceNone,
        TTAbsenceRestDay,
        TTAbsenceSunday,
        TTAbsenceVacation,
        TTAbsenceIllness,
        TTAbsenceHoliday,
        TTAbsenceTimeAccount,
        TTAbsenceSpecialLeave,
        TTAbsenceReliefTime,
        TTAbsenceFurtherEducation,
        TTAbsenceOvertime
    }

    /**
     * A position in this list is the index that get(ABSENCES) returns and get(int) accepts.
     */
    private final ArrayList<Absence> mAbsences = new ArrayList<>();

    public static Absences newInstance() {
        return new Absences();
    }

    public Absences() {
        mAbsences.clear();
        mAbsences.add(new Absence(ABSENCES.TTAbsenceNone, "keine"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceRestDay, "Ruhetag"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceSunday, "Sonntag"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceVacation, "Erholungsurlaub"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceIllness, "Krankheit"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceHoliday, "Feiertag"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceTimeAccount, "Ist-Zeit"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceSpecialLeave, "Sonderurlaub"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceReliefTime, "Entlastungszeit"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceFurtherEducation, "Fortbildung/Dienstreise"));
        mAbsences.add(new Absence(ABSENCES.TTAbsenceOvertime, "Überzeit"));
    }

    public void add(Absence absence) {
        mAbsences.add(absence);
    }

    /**
     * Returns fresh Absence objects, so callers cannot reach the stored pairs through the returned
     * list.
     */
    public ArrayList<Absence> get() {
        ArrayList<Absence> absences = new ArrayList<>();
        for (Absence absence : mAbsences)
            absences.add(new Absence(absence.getAbsence(), absence.getText()));
        return absences;
    }

    /**
     * Linear search that returns the first matching position, or -1 when the kind is not listed.
     * get() is called again on each step, copying the list each time.
     */
    public int get(ABSENCES absence) {
        int result = -1;
        int length = get().size();
        for (int i = 0; i < length; i++)
            if (get().get(i).getAbsence() == absence) {
                result = i;
                break;
            }
        return result;
    }

    public ABSENCES get(int index) {
        ArrayList<Absence> absences = get();
        // An index at or past the end falls back to the first entry, TTAbsenceNone in the default
        // list. A negative index goes straight to ArrayList.get and throws
        // IndexOutOfBoundsException.
        Absence absence = absences.get(0);
        if (index < absences.size()) absence = absences.get(index);
        return absence.getAbsence();
    }

    public String description(ABSENCES absence) {
        // The kind must be in the list. A missing kind makes get return -1, and ArrayList.get(-1)
        // throws.
        return mAbsences.get(get(absence)).getText();
    }

    /**
     * Immutable pair of an absence kind and its label.
     */
    public static class Absence {

        private final ABSENCES mAbsence;
        private final String mAbsenceText;

        Absence(ABSENCES absence, String description) {
            mAbsence = absence;
            mAbsenceText = description;
        }

        ABSENCES getAbsence() {
            return mAbsence;
        }

        public String getText() {
            return mAbsenceText;
        }
    }
}
