/*
 * Gives the create, drop and upgrade statements for the time_tracking table, plus its column
 * names. Each row is keyed by a required date. The begin and end pairs are optional INT columns,
 * ordered in the table as PBegin, DBegin, ZBegin, ZEnd, DEnd, PEnd, and comment, delivery area,
 * absence and options follow.
 */
package de.cyrinor.zustellung.db;

import android.provider.BaseColumns;

public class DbTrackingSettings {
    static final String SQL_CREATE_TIME_TRACKING = "CREATE TABLE " +
            DbTrackingEntry.TABLE + " (" +
            DbTrackingEntry._ID + " INTEGER PRIMARY KEY," +
            DbTrackingEntry.COL_DATE + " INT NOT NULL," +
            DbTrackingEntry.COL_PBegin + " INT," +
            DbTrackingEntry.COL_DBegin + " INT," +
            DbTrackingEntry.COL_ZBegin + " INT," +
            DbTrackingEntry.COL_ZEnd + " INT," +
            DbTrackingEntry.COL_DEnd + " INT," +
            DbTrackingEntry.COL_PEnd + " INT," +
            DbTrackingEntry.COL_Comment + " TEXT," +
            DbTrackingEntry.COL_DeliveryArea + " TEXT," +
            DbTrackingEntry.COL_Absence + " INT," +
            DbTrackingEntry.COL_Options + " INT" +
            ")";


    static final String SQL_DELETE_TIME_TRACKING =
            "DROP TABLE IF EXISTS " + DbTrackingEntry.TABLE;

    /**
     * Adds the options column to an existing table. SQLite rejects it on a table created by
     * SQL_CREATE_TIME_TRACKING, which already includes options.
     */
    static final String SQL_UPGRADE_TIME_TRACKING_V13 = "ALTER TABLE " +
            DbTrackingEntry.TABLE + " ADD COLUMN " +
            DbTrackingEntry.COL_Options + " INT;";


    /* Inner class that defines the table contents */
    public static class DbTrackingEntry implements BaseColumns {
        /**
         * The table's column order comes from the create statement, not from the order of these
         * constants.
         */
        static final String TABLE = "time_tracking";
        static final String COL_DATE = "date";
        static final String COL_DBegin = "dbegin";
        static final String COL_PBegin = "pbegin";
        static final String COL_ZBegin = "zbegin";
        static final String COL_ZEnd = "zend";
        static final String COL_DEnd = "dend";
        static final String COL_PEnd = "pend";
        static final String COL_Comment = "comment";
        static final String COL_DeliveryArea = "deliveryarea";
        static final String COL_Absence = "absence";
        static final String COL_Options = "options";
    }
}
