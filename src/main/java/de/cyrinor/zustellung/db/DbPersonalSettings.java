/*
 * Gives the create, drop and upgrade statements for the personal information table, plus its
 * public column names. The private constructor keeps the holder from being instantiated.
 */
package de.cyrinor.zustellung.db;

import android.provider.BaseColumns;

public class DbPersonalSettings extends DbBaseSettings {

    /**
     * All four data columns are nullable TEXT.
     */
    static final String SQL_CREATE_PERSONAL_INFORMATION = "CREATE TABLE " +
            DbPersonalEntry.TABLE + " (" +
            DbPersonalEntry._ID + " INTEGER PRIMARY KEY," +
            DbPersonalEntry.COL_LASTNAME + " TEXT," +
            DbPersonalEntry.COL_FIRSTNAME + " TEXT," +
            DbPersonalEntry.COL_CONCERN_ID + " TEXT," +
            DbPersonalEntry.COL_BIRTHDATE + " TEXT" +
            ")";


    static final String SQL_DELETE_PERSONAL_INFORMATION =
            "DROP TABLE IF EXISTS " + DbPersonalEntry.TABLE;

    /**
     * Adds birth_date with INT affinity. SQLite rejects this on a table built by
     * SQL_CREATE_PERSONAL_INFORMATION, because that column already exists there.
     */
    public static final String SQL_V11_UPGRADE_PERSONAL_INFORMATION = "ALTER TABLE " + DbPersonalEntry.TABLE + " ADD COLUMN " + DbPersonalEntry.COL_BIRTHDATE + " INT;";

    private DbPersonalSettings(){

    }

    public static class DbPersonalEntry implements BaseColumns {
        public static final String TABLE = "personal_information";
        /*COLUMNS*/

        public static final String COL_LASTNAME = "last_name";
        public static final String COL_FIRSTNAME = "first_name";
        public static final String COL_CONCERN_ID = "employee_number";
        public static final String  COL_BIRTHDATE = "birth_date";
    }
}
