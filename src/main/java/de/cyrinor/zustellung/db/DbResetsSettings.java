/*
 * Gives the create and drop statements for the table named roster_changes, plus its column names.
 * All four data columns are NOT NULL.
 */
package de.cyrinor.zustellung.db;

import android.provider.BaseColumns;

public class DbResetsSettings {

    static final String SQL_CREATE_RESET = "CREATE TABLE " +
            DbResetEntry.TABLE + " (" +
            DbResetEntry._ID + " INTEGER PRIMARY KEY," +
            DbResetEntry.COL_Type + " INT NOT NULL," +
            DbResetEntry.COL_DATE + " INT NOT NULL," +
            DbResetEntry.COL_Amount + " INT NOT NULL," +
            DbResetEntry.COL_Actual + " INT NOT NULL" +
            ")";


    /**
     * Drops only roster_changes; other tables are unaffected.
     */
    static final String SQL_DELETE_RESET =
            "DROP TABLE IF EXISTS " + DbResetEntry.TABLE;


    static class DbResetEntry implements BaseColumns {
        static final String TABLE = "roster_changes";
        static final String COL_DATE = "date";
        static final String COL_Type = "type";
        static final String COL_Amount = "amount";
        static final String COL_Actual = "actual";
    }

}
