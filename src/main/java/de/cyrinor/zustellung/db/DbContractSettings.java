/*
 * Gives the create and drop statements for the employment contracts table, plus its column names.
 * Every data column is NOT NULL, so an insert must supply date, amount and as_replacement.
 */
package de.cyrinor.zustellung.db;

import android.provider.BaseColumns;

public class DbContractSettings extends DbBaseSettings {

    static final String SQL_CREATE_EMPLOYMENT_CONTRACTS = "CREATE TABLE " +
            DbEmploymentContractEntry.TABLE + " (" +
            DbEmploymentContractEntry._ID + " INTEGER PRIMARY KEY," +
            DbEmploymentContractEntry.COL_DATE + " INT NOT NULL," +
            DbEmploymentContractEntry.COL_AMOUNT + " INT NOT NULL," +
            DbEmploymentContractEntry.COL_AS_REPLACEMENT + " INT NOT NULL" +
            ")";


    static final String SQL_DELETE_EMPLOYMENT_CONTRACTS =
            "DROP TABLE IF EXISTS " + DbEmploymentContractEntry.TABLE;

    /**
     * These constants are public, unlike most other entry classes here, so code outside the
     * package can name the columns.
     */
    public static class DbEmploymentContractEntry implements BaseColumns {
        public static final String TABLE = "employment_contracts";
        public static final String COL_DATE = "date";
        public static final String COL_AS_REPLACEMENT = "as_replacement";
        public static final String COL_AMOUNT = "amount";
    }


}
