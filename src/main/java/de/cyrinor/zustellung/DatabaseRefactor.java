package de.cyrinor.zustellung;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * Makes three passes over the time tracking table. First it reads every record whose absence is
 * not None. Then it corrects or logs those records and writes roster changes for Sunday absences.
 * Last it checks every day from the first entry to tLastDate for a missing or invalid entry.
 */
class DatabaseRefactor extends DatabaseAccess {

    //**************************************************************************
    // internal class RefactorInfo - Records the result of a run
    //**************************************************************************
    static class RefactorInfo {

        /**
         * One entry for each record that could not be handled automatically. It keeps the record
         * type, the cause and the day of the record.
         */
        static class FaultyRecord {
            //******************************************************************
            // enum RECORD_TYPE - Indicates which type of the record failed
            //******************************************************************
            enum RECORD_TYPE {
                Ignore,
                TimeTracking,
                MissingTimeTracking,
                RosterChange
            }
            //******************************************************************
            // enum RECORD_FAIL - Indicates the cause of failure
            //******************************************************************
            enum RECORD_FAIL {
                None,
                MissingRelatedData,
                InvalidRecord,
                RequiredManualData
            }
            private RECORD_TYPE type;
            private RECORD_FAIL fail;
            private TDate date = new TDate();
            FaultyRecord(RECORD_TYPE pType,RECORD_FAIL pFail,TDate pDate) {
                type = pType;
                fail = pFail;
                // The record keeps its own TDate instance and fills it with set, rather than
                // holding on to the caller's pDate reference.
                date.set(pDate);
            }

            public RECORD_TYPE getType() { return type; }
            /**
             * Returns a new TDate on each call, so callers never get the stored instance.
             */
            public TDate getDate() { return new TDate(date); }
        }

        private int affectedTimeTracking;
        private void addAffectedTimeTracking() { ++affectedTimeTracking; }
        private int affectedRosterChange;
        private void addAffectedRosterChange() { ++affectedRosterChange; }
        private int readCountTimeTracking;
        void addReadCountTimeTracking() { ++readCountTimeTracking; }
        private int missingTimeTracking;
        void addMissingTimeTracking() { ++missingTimeTracking; }
        /**
         * Filled only through addFaultyRecord, so every entry has a type, a cause and a date.
         */
        private ArrayList<FaultyRecord> faultyRecords;
        private void addFaultyRecord(FaultyRecord.RECORD_TYPE pType,FaultyRecord.RECORD_FAIL pFail,TDate pDate) {
            FaultyRecord tFaultyRecord = new FaultyRecord(pType,pFail,pDate);
            faultyRecords.add(tFaultyRecord);
        }
        RefactorInfo() {
            affectedTimeTracking = 0;
            affectedRosterChange = 0;
            readCountTimeTracking = 0;
            missingTimeTracking = 0;
            faultyRecords = new ArrayList<>();
        }
        int getReadCountTimeTracking() { return readCountTimeTracking; }
        int getAffectedTimeTrackings() { return affectedTimeTracking; }
        int getAffectedRosterChanges() { return affectedRosterChange; }
        int getMissingTimeTracking() { return missingTimeTracking; }
        /**
         * Returns the live list, not a copy. A listener holding it sees later additions, and
         * changes made by callers alter the run result.
         */
        ArrayList<FaultyRecord> getFaultyRecords() { return faultyRecords; }

    } // internal class RefactorInfo - Records the result of a run

    //**************************************************************************
    // interface DatabaseRefactorListener - Provides feedback of current job
    //**************************************************************************
    public interface DatabaseRefactorListener {
        void RefactorReadAbsencesCount(int pCount);
        void RefactorReadAbsences(int pCount);
        void RefactorCount(int pCount);
        void RefactorTrace(int pPos);
        void OnCheckTimeTrackingBegin();
        /**
         * pData is the TimeTracking when pType is TimeTracking, and the checked TDate when pType
         * is MissingTimeTracking.
         */
        void OnCheckTimeTrackingFault(RefactorInfo pRefactorInfo, RefactorInfo.FaultyRecord.RECORD_TYPE pType, Object pData);
        void OnCheckTimeTrackingDone(RefactorInfo pRefactorInfo);
    }

    /**
     * May stay null. Every callback below is guarded, so a run without a listener only returns the
     * RefactorInfo.
     */
    private DatabaseRefactorListener listener = null;
    void setDatabaseRefactorListener(final DatabaseRefactorListener pListener) { listener = pListener; }

    //**************************************************************************
    // Ctor
    //**************************************************************************
    DatabaseRefactor(final Context pContext) {
        super(pContext);
    }

    //**************************************************************************
    // Check and refactor existing database
    // Return the collected results of the run
    //**************************************************************************
    RefactorInfo doRefactor() {
        // RefactorInfo will record the results
        RefactorInfo tRefactorInfo = new RefactorInfo();
        // Build a list of all time tracking records that need refactoring
        ArrayList<TimeTracking> refactorTimeTrackingList = new ArrayList<TimeTracking>();
        // The first phase only reads. The list is complete and the database closed before any
        // write in the second phase.
        SQLiteDatabase tDatabase = this.getReadableDatabase();
        Cursor tCursor = null;
        try {
            // Rows come in ascending date order, so later phases and progress positions follow the
            // calendar.
            tCursor = tDatabase.query("time_tracking",null,"absence <> ?",new String[]{String.valueOf(Absences.ABSENCES.TTAbsenceNone)},
                    null,null,"date ASC",null);

            // Progress positions are 1-based, so the last position reported equals the count given
            // to RefactorReadAbsencesCount.
            int tPos = 1;
            // If no row matches, no count is reported and the list stays empty. The later phases
            // still run.
            if ((tCursor != null) && (tCursor.moveToFirst())) {

                // Get the total number of all not-None absences
                if (listener != null) { listener.RefactorReadAbsencesCount(tCursor.getCount()); }

                // Iterate through all records
                while (!tCursor.isAfterLast()) {

                    // Create a temporary tracking instance
                    TimeTracking tTimeTracking = new TimeTracking();

                    // Import the current record
                    moveCursor(tCursor,tTimeTracking,hasV4());
                    // Add the time period to the list
                    if (tTimeTracking.getAbsence() != Absences.ABSENCES.TTAbsenceNone) {
                        // Keeps None absences out of the list whatever value moveCursor produces,
                        // independently of the SQL filter.
                        refactorTimeTrackingList.add(tTimeTracking);
                    }
                    // Indicator update
                    if (listener != null) { listener.RefactorReadAbsences(tPos); }
                    tCursor.moveToNext();
                    // Counts every row read, including rows that the check above leaves out of the
                    // list.
                    tRefactorInfo.addReadCountTimeTracking();
                    ++tPos;
                }
            }
        }
        finally {
            // Finished using cursor
            if (tCursor != null) tCursor.close();
        }
        // Finished using database
        tDatabase.close();

        // Process all time tracking records that need refactoring
        if (listener != null) { listener.RefactorCount(refactorTimeTrackingList.size()); }
        // The progress counter restarts at 1 for this phase.
        int tPos = 1;
        for (TimeTracking tTimeTracking : refactorTimeTrackingList) {
            // Do not process time tracking with absence None, sunday or RestDay
            if ((tTimeTracking.getAbsence() != Absences.ABSENCES.TTAbsenceNone)
            && (tTimeTracking.getAbsence() != Absences.ABSENCES.TTAbsenceSunday)
            && (tTimeTracking.getAbsence() != Absences.ABSENCES.TTAbsenceRestDay)) {
                // Now find out if the raw delivery area is assigned correctly
                {
                    // A record with no past delivery area for its date is skipped entirely. It is
                    // neither changed nor logged as faulty.
                    DeliveryArea tDeliveryArea = getPastDeliveryArea(tTimeTracking.accessDate());
                    if (tDeliveryArea != null) {
                        // Find out if the entry has a roster and an employment contract
                        Roster tRoster = getRoster(tDeliveryArea, tTimeTracking.accessDate());
                        EmploymentContract tEmploymentContract = getEmploymentContract(tTimeTracking.accessDate());
                        {
                            // Both the roster and the contract are needed. Lacking either, the
                            // record is logged as MissingRelatedData.
                            if ((tRoster != null) && (tEmploymentContract != null)) {
                                // We appear to have all data needed to process an automatic alteration
                                // The employment contract could be RosterEmployment or ReplacementEmployment
                                if (tEmploymentContract.getAsReplacement()) {
                                    // The employed was employed as replacement and required to
                                    // deliver in areas changing dependent on the need of
                                    // replacing holidays
                                    // This is fixable since we can move the entry to the
                                    // delivery area which was on this roster for this day.
                                    tTimeTracking.setDeliveryArea(tDeliveryArea);
                                    // We also need to adjust the times
                                    tTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).set(
                                            tRoster.accessTime(tTimeTracking.accessDate().dayOfWeek(), true));
                                    // Begin and end come from the roster for the record's weekday,
                                    // true selecting begin and false selecting end.
                                    tTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).set(
                                            tRoster.accessTime(tTimeTracking.accessDate().dayOfWeek(), false));
                                    // Write back the time tracking
                                    write(tTimeTracking);
                                    // Counted once for each written record, whether or not its
                                    // area or times actually differed.
                                    tRefactorInfo.addAffectedTimeTracking();
                                } else {
                                    // The employed was employed as roster employment and was
                                    // required to deliver in the same delivery area weekly.
                                    // An entry without delivery area can only be logged as failed.
                                    if (tTimeTracking.getDeliveryArea().isEmpty()) {
                                        // A roster employment record that has an area is left
                                        // untouched. Only an empty area is logged, and it needs
                                        // manual input.
                                        tRefactorInfo.addFaultyRecord(RefactorInfo.FaultyRecord.RECORD_TYPE.TimeTracking,
                                                RefactorInfo.FaultyRecord.RECORD_FAIL.RequiredManualData,
                                                tTimeTracking.getDate());
                                    }
                                }
                            } else {
                                // Missing data prevents taking action
                                tRefactorInfo.addFaultyRecord(RefactorInfo.FaultyRecord.RECORD_TYPE.TimeTracking,
                                        RefactorInfo.FaultyRecord.RECORD_FAIL.MissingRelatedData,
                                        tTimeTracking.getDate());
                                // This counter is also raised for days without any entry (see the
                                // third phase). The total therefore mixes both cases.
                                tRefactorInfo.addMissingTimeTracking();
                            }
                        }
                    }
                }
            }

            // Now check if the week needs adjustment
            {
                // Remember the date
                TDate tDate = tTimeTracking.accessDate();
                // RWWT?
                if (tTimeTracking.getAbsence() == Absences.ABSENCES.TTAbsenceSunday) {
                    {
                        // Reached only for Sunday absences, which the correction block above
                        // skips. One roster change per Sunday record carries the week's time
                        // account.
                        TTime tTotalAmount = timeAccountForWeek(tDate);
                        // Create an auto roster amount
                        AutoRosterChange tAutoRosterChange = new AutoRosterChange();
                        // Update adjustment
                        tAutoRosterChange.setDate(tDate);
                        tAutoRosterChange.setAmount(tTotalAmount);
                        write(tAutoRosterChange);
                        tRefactorInfo.addAffectedRosterChange();
                    }
                }
            }
            // Reported for every list entry, whether or not it was changed.
            if (listener != null) { listener.RefactorTrace(tPos); }
            ++tPos;
        }

        // Check for missing time tracking entries
        {
            // The database was closed after the first phase, so it is opened again for the
            // day-by-day check.
            tDatabase = this.getReadableDatabase();
            // Keeps its constructed value if the table has no rows at all.
            TDate tFrstDate = new TDate();
            TDate tLastDate = new TDate();
            try {
                // Use query to get the very first time tracking entry
                tCursor = tDatabase.query("time_tracking", null, null, null, null, null, "date ASC","1");

                // There should be just one row
                if ((tCursor != null) && (tCursor.moveToFirst())) {
                    TimeTracking tTTFirst = new TimeTracking();
                    moveCursor(tCursor,tTTFirst,hasV4());
                    Log.d("zust_refa","very first entry: " + tTTFirst.accessDate().getShortDateString());
                    tFrstDate.set(tTTFirst.accessDate());
                }
            }
            finally {
                // Finished using cursor
                if (tCursor != null) tCursor.close();
            }
            // Finished using database
            tDatabase.close();

            // Claculate difference from first entry to today
            if (listener != null) {
                // The loop below includes both end dates and positions start at 0. For example, a
                // distance of 2 produces trace positions 0, 1 and 2.
                listener.RefactorCount(tLastDate.diffDays(tFrstDate));
                listener.OnCheckTimeTrackingBegin();
            }

            // Start with the date of the first entry
            TDate tCheckDate = new TDate(tFrstDate);
            int tCheckPos = 0;
            // The check includes tLastDate itself.
            while (!tCheckDate.after(tLastDate)) {
                // Try to read the time tracking entry
                TimeTracking tTT = readTimeTracking(tCheckDate);
                if (listener != null) { listener.RefactorTrace(tCheckPos);  }
                if (tTT != null) {
                    // An entry that exists but fails its own check() is logged as InvalidRecord.
                    if (!tTT.check()) {
                        Log.d("zust_refa","fail entry: " + tTT.accessDate().getShortDateString());
                        tRefactorInfo.addFaultyRecord(RefactorInfo.FaultyRecord.RECORD_TYPE.TimeTracking,
                                RefactorInfo.FaultyRecord.RECORD_FAIL.InvalidRecord,
                                tTT.getDate());
                        if (listener != null) { listener.OnCheckTimeTrackingFault(tRefactorInfo, RefactorInfo.FaultyRecord.RECORD_TYPE.TimeTracking, tTT); }
                    }
                }
                else {
                    // Could not read
                    tRefactorInfo.addMissingTimeTracking();
                    // Hands over the live loop date, which is advanced right after. A listener
                    // that keeps it must copy it.
                    if (listener != null) { listener.OnCheckTimeTrackingFault(tRefactorInfo, RefactorInfo.FaultyRecord.RECORD_TYPE.MissingTimeTracking, tCheckDate); }
                }
                tCheckDate.addDay();
                ++tCheckPos;
            }
        }
        // Called once, after all three phases, with the same RefactorInfo that is returned.
        if (listener != null) { listener.OnCheckTimeTrackingDone(tRefactorInfo); }
        return tRefactorInfo;
    }

}
