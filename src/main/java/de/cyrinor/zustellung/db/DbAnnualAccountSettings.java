/*
 * Gives the create and drop statements for the annual accounts table, plus its column names. All
 * three data columns are NOT NULL.
 */
package de.cyrinor.zustellung.db;

import android.provider.BaseColumns;

public class DbAnnualAccountSettings extends DbBaseSettings {

    /**
     * The schema has no UNIQUE constraint on year, so two rows for the same year are accepted.
     */
    static final String SQL_CREATE_ANNUAL_ACCOUNTS = "CREATE TABLE " +
            DbAnnualAccountEntry.TABLE + " (" +
            DbAnnualAccountEntry._ID + " INTEGER PRIMARY KEY," +
            DbAnnualAccountEntry.COL_VacationDays + " INT NOT NULL," +
            DbAnnualAccountEntry.COL_ReliefTime + " INT NOT NULL," +
            DbAnnualAccountEntry.COL_Year + " INT NOT NULL" +
            ")";


    static final String SQL_DELETE_ANNUAL_ACCOUNTS =
            "DROP TABLE IF EXISTS " + DbAnnualAccountEntry.TABLE;

    static class DbAnnualAccountEntry implements BaseColumns{
        static final String TABLE = "annual_accounts";
        static final String COL_VacationDays = "vacation_days";
        static final String COL_ReliefTime = "relief_time";
        static final String COL_Year = "year";
    }


}
