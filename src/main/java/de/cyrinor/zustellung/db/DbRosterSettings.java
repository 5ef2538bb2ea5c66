/*
 * Gives the create and drop statements for the rosters table, plus its column names. Each row
 * holds a name, a start date, and a begin and end column for each weekday from Monday to Sunday.
 */
package de.cyrinor.zustellung.db;

import android.provider.BaseColumns;

public class DbRosterSettings extends DbBaseSettings {

    /**
     * AUTOINCREMENT makes SQLite never reuse an _id, even after rows are deleted. Only startdate
     * is required, and every weekday begin and end column may be NULL.
     */
    static final String SQL_CREATE_ROSTERS = "CREATE TABLE " +
            DbRosterEntry.TABLE + " (" +
            DbRosterEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            DbRosterEntry.COL_ROSTERNAME + " TEXT," +
            DbRosterEntry.COL_STARTDATE + " INT NOT NULL," +
            DbRosterEntry.COL_MondayBegin + " INT," +
            DbRosterEntry.COL_MondayEnd + " INT," +
            DbRosterEntry.COL_TuesdayBegin + " INT," +
            DbRosterEntry.COL_TuesdayEnd + " INT," +
            DbRosterEntry.COL_WednesdayBegin + " INT," +
            DbRosterEntry.COL_WednesdayEnd + " INT," +
            DbRosterEntry.COL_ThursdayBegin + " INT," +
            DbRosterEntry.COL_ThursdayEnd + " INT," +
            DbRosterEntry.COL_FridayBegin + " INT," +
            DbRosterEntry.COL_FridayEnd + " INT," +
            DbRosterEntry.COL_SaturdayBegin + " INT," +
            DbRosterEntry.COL_SaturdayEnd + " INT," +
            DbRosterEntry.COL_SundayBegin + " INT," +
            DbRosterEntry.COL_SundayEnd + " INT" +
            ")";


    static final String SQL_DELETE_ROSTERS =
            "DROP TABLE IF EXISTS " + DbRosterEntry.TABLE;

    public static class DbRosterEntry implements BaseColumns {
        static final String TABLE = "rosters";

        static final String COL_STARTDATE = "startdate";

        /**
         * The roster name is stored in a column named deliveryarea, the same column name that the
         * time tracking table uses.
         */
        static final String COL_ROSTERNAME = "deliveryarea";

        /**
         * Every weekday follows the same pattern: a three-letter prefix with _begin and _end
         * suffixes.
         */
        static final String COL_MondayBegin = "mon_begin";
        static final String COL_MondayEnd = "mon_end";

        static final String COL_TuesdayBegin = "tue_begin";
        static final String COL_TuesdayEnd = "tue_end";

        static final String COL_WednesdayBegin = "wed_begin";
        static final String COL_WednesdayEnd = "wed_end";

        static final String COL_ThursdayBegin = "thu_begin";
        static final String COL_ThursdayEnd = "thu_end";

        static final String COL_FridayBegin = "fri_begin";
        static final String COL_FridayEnd = "fri_end";

        static final String COL_SaturdayBegin = "sat_begin";
        static final String COL_SaturdayEnd = "sat_end";

        static final String COL_SundayBegin = "sun_begin";
        static final String COL_SundayEnd = "sun_end";

    }


}
