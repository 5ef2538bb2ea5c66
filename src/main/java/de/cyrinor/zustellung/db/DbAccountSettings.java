/*
 * Gives the create and drop statements for the accounts table, plus its column names. The _id
 * primary key comes from BaseColumns.
 */
package de.cyrinor.zustellung.db;

import android.provider.BaseColumns;

public class DbAccountSettings {

    static final String SQL_CREATE_ACCOUNT = "CREATE TABLE " +
            DbAccountEntry.TABLE + "(" +
            DbAccountEntry._ID + " INTEGER PRIMARY KEY," +
            DbAccountEntry.COL_DATE + " INT NOT NULL," +
            DbAccountEntry.COL_Amount + " INT," +
            DbAccountEntry.COL_Weekly + " INT" +
            ")";


    /**
     * Dropping the table discards every stored row, and IF EXISTS makes the drop safe to repeat.
     */
    static final String SQL_DELETE_ACCOUNT =
            "DROP TABLE IF EXISTS " + DbAccountEntry.TABLE;


    public static class DbAccountEntry implements BaseColumns {
        static final String TABLE = "accounts";
        static final String COL_DATE = "date";
        static final String COL_Amount = "amount";
        static final String COL_Weekly = "weekly";
    }
}
