/*
 * Stores and loads the app's personal data, rosters, daily time tracking, employment contracts,
 * account resets, weekly account entries and annual accounts in one SQLite database, and computes
 * time-account balances from them. Each domain object has a private setupWriteData builder for its
 * table columns and a moveCursorData method that fills an existing object from a cursor row, and
 * the public read and write overloads pair these with queries. Almost every public method opens
 * the database, works and closes it again, and most are synchronized on this helper. The balance
 * and refactor methods are built on top of the single-row reads, so they open and close the
 * database many times per call. Three schema flags, set on upgrade or by probing columns on open,
 * decide whether the optional tracking options column is read and written.
 */
package de.cyrinor.zustellung.db;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.date.TDatePeriod;
import de.cyrinor.zustellung.personal.AnnualAccount;
import de.cyrinor.zustellung.personal.EmploymentContract;
import de.cyrinor.zustellung.personal.Person;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.roster.RosterTree;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.Absences;
import de.cyrinor.zustellung.tracking.AccountEntry;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.tracking.Tracking;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * SQLiteOpenHelper for the app database. No table has a unique constraint besides _id, so the
 * write methods keep one row per key by trying an update on the key columns first and inserting
 * only when no row matched.
 */
public class DbAccess extends SQLiteOpenHelper {
    private static final String DTAG = "zu_DbAccess";
    /**
     * Bit flags for write(AccountEntry, int): amount is bit 1, weekly is bit 2, and the value 3
     * sets both bits and means every column is taken from the caller's entry.
     */
    public static final int ACCOUNTENTRY_Update_Weekly = 2;
    static final int ACCOUNTENTRY_Update_All = 3;
    static final int ACCOUNTENTRY_Update_Amount = 1;
    /**
     * Schema-level markers for versions 11 to 13. They are set by the upgrade steps or by the
     * column probes in onOpen and has_V13, and once true they are never reset.
     */
    private boolean has_v11 = false;
    private boolean has_v12 = false;
    private boolean has_v13 = false;

    /**
     * Opens the app's default database file by name in the app's database directory.
     */
    public DbAccess(Context context) {
        super(context, "Zustellung.db", null, DbBaseSettings.DB_VERSION);
    }

    /**
     * Opens a database at an arbitrary file path with the same schema version, so the upgrade and
     * create logic also applies to that file.
     */
    public DbAccess(Context context, File file) {
        super(context, file.getAbsolutePath(), null, DbBaseSettings.DB_VERSION);
    }

    /**
     * Reports the schema version stored in the opened database file. Opening it may run onCreate
     * or onUpgrade first.
     */
    public synchronized int version() {
        SQLiteDatabase SQLDB = getReadableDatabase();
        int i = SQLDB.getVersion();
        SQLDB.close();
        return i;
    }

    /**
     * Probes a table with a query that returns no rows but still carries the column names, so the
     * cursor's column index tells whether the column exists. Any exception, for example on a
     * missing table, leaves the result at false.
     */
    private static synchronized boolean existsColumnInTable(SQLiteDatabase sqldb, String tablename, String columnname) {
        boolean exists = false;
        try {
            Cursor cursor = sqldb
                    .rawQuery("SELECT * FROM " + tablename + " LIMIT 0", null);
            if (cursor != null) {
                // getColumnIndex returns -1 for an unknown column, which is the only case reported
                // as absent.
                exists = cursor.getColumnIndex(columnname) != -1;
                cursor.close();
            }
        } catch (Exception ignored) {
            //  ignored
        }
        return exists;
    }

    /**
     * Builds the same Downloads/Zustellung path that exportDB writes into, ending with a separator
     * so a file name can be appended directly.
     */
    public static String folderName() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + File.separator + "Zustellung" + File.separator;
    }

    /**
     * Copies the given file's bytes over the app's database file, which is replaced wholesale with
     * no schema or content check. Without read permission only a dialog is shown, and if the file
     * does not exist nothing happens.
     */
    public synchronized void importDB(Context context, File file) {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (file.exists()) {
                File imported = file;
                File current = context.getDatabasePath("Zustellung.db");

                // Both channels are opened in try-with-resources, so they are closed even when the
                // transfer fails. An IOException is only printed and the method returns normally.
                try (FileChannel src = new FileInputStream(imported).getChannel();
                     FileChannel dst = new FileOutputStream(current).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle("Fehlende Berechtigung");
            adb.setMessage("Die Berechtigung zum Lesen externer Daten wurde nicht erteilt. Bitte erteilen Sie diese Berechtigung in den Systemeinstellungen für diese App!");
            adb.setPositiveButton("weiter", null);
            adb.show();
        }
    }

    /**
     * Copies the live database file into Downloads/Zustellung under a name made from today's date
     * and the stored employee number. It refuses to export when no personal record can be read,
     * and shows a dialog for each outcome except an IOException, which is only printed.
     */
    public synchronized void exportDB(Context context) {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String folder_name = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + "Zustellung" + File.separator;
            TDate today = new TDate();
            Person person = new Person();
            // read(Person) opens and closes the database itself, so this call happens before the
            // file copy and does not hold the database open during it.
            if (read(person)) {
                // The file name follows the pattern "yyyy-MM-dd-" followed by the employee number,
                // so two exports on the same day overwrite each other.
                String filename = today.getDateString("yyyy-MM-dd-") + person.getConcernID();
                File folder = new File(folder_name);
                // mkdir creates only the last folder level; if it fails and the folder does not
                // exist, the export silently does nothing.
                if (folder.exists() || folder.mkdir()) {
                    File current = context.getDatabasePath("Zustellung.db");
                    File exported = new File(folder, filename);

                    try (FileChannel src = new FileInputStream(current).getChannel();
                         FileChannel dst = new FileOutputStream(exported).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle("Datenbank exportieren");
                        adb.setMessage("Die Datenbankdatei wurde im Ordner\n\n" + folder_name +
                                "\n\nmit dem Namen \"" + filename + "\" abgelegt.");
                        adb.setPositiveButton("weiter", null);
                        adb.show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle("Datenbank unvollständig");
                adb.setMessage("Die persönlichen Angaben in der Datenbank fehlen. es wird nichts gesichert.");
                adb.setNegativeButton("weiter", null);
                adb.show();
            }
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle("Fehlende Berechtigung");
            adb.setMessage("Die Berechtigung zum Schreiben externer Daten wurde nicht erteilt. Bitte erteilen Sie diese Berechtigung in den Systemeinstellungen für diese App!");
            adb.setNegativeButton("weiter", null);
            adb.show();
        }
    }

    /**
     * Maps a Person onto the personal_information columns. The birth date goes in as its numeric
     * TDate value.
     */
    private ContentValues setupWriteData(Person person) {
        ContentValues values = new ContentValues();
        values.put("last_name", person.getLastName());
        values.put("first_name", person.getFirstName());
        values.put("employee_number", person.getConcernID());
        values.put("birth_date", person.getBirthDate().getValue());

        return values;
    }

    /**
     * Maps a Roster onto one rosters row: the area name, the start date, and a begin and end time
     * for each weekday, all stored as the numeric values of the time objects.
     */
    private ContentValues setupWriteData(Roster roster) {
        ContentValues values = new ContentValues();
        values.put("deliveryarea", roster.getDeliveryArea().getName());
        values.put("startdate", roster.getStartDate().getValue());
        values.put("mon_begin", roster.getTime(Roster.TimeFields.RTMondayBegin).getValue());
        values.put("mon_end", roster.getTime(Roster.TimeFields.RTMondayEnd).getValue());
        values.put("tue_begin", roster.getTime(Roster.TimeFields.RTTuesdayBegin).getValue());
        values.put("tue_end", roster.getTime(Roster.TimeFields.RTTuesdayEnd).getValue());
        values.put("wed_begin", roster.getTime(Roster.TimeFields.RTWednesdayBegin).getValue());
        values.put("wed_end", roster.getTime(Roster.TimeFields.RTWednesdayEnd).getValue());
        values.put("thu_begin", roster.getTime(Roster.TimeFields.RTThursdayBegin).getValue());
        values.put("thu_end", roster.getTime(Roster.TimeFields.RTThursdayEnd).getValue());
        values.put("fri_begin", roster.getTime(Roster.TimeFields.RTFridayBegin).getValue());
        values.put("fri_end", roster.getTime(Roster.TimeFields.RTFridayEnd).getValue());
        values.put("sat_begin", roster.getTime(Roster.TimeFields.RTSaturdayBegin).getValue());
        values.put("sat_end", roster.getTime(Roster.TimeFields.RTSaturdayEnd).getValue());
        values.put("sun_begin", roster.getTime(Roster.TimeFields.RTSundayBegin).getValue());
        values.put("sun_end", roster.getTime(Roster.TimeFields.RTSundayEnd).getValue());

        return values;
    }

    /**
     * Maps a Tracking onto a time_tracking row keyed by its date value. The six time fields are
     * written in the same column names that moveCursorData reads back.
     */
    private ContentValues setupWriteData(Tracking tracking) {
        ContentValues values = new ContentValues();
        values.put("date", tracking.getDate().getValue());
        values.put("deliveryarea", tracking.getDeliveryArea().getName());
        values.put("pbegin", tracking.getTime(Tracking.TimeFields.TPBegin).getValue());
        values.put("dbegin", tracking.getTime(Tracking.TimeFields.TDBegin).getValue());
        values.put("zbegin", tracking.getTime(Tracking.TimeFields.TZBegin).getValue());
        values.put("zend", tracking.getTime(Tracking.TimeFields.TZEnd).getValue());
        values.put("dend", tracking.getTime(Tracking.TimeFields.TDEnd).getValue());
        values.put("pend", tracking.getTime(Tracking.TimeFields.TPEnd).getValue());
        values.put("comment", tracking.getComment());
        Absences absences = new Absences();
        // The absence is stored as the integer that Absences.get returns for the tracking's
        // absence, and moveCursorData hands that integer back to setAbsence.
        values.put("absence", absences.get(tracking.getAbsence()));
        // The options column exists only in schema version 13; putting it into ContentValues on an
        // older table would make the insert or update fail, so it is left out there.
        if (has_V13()) {
            values.put("options", tracking.getOptions());
            Log.d(DTAG, "setupWriteData(Tracking) options prepared " + tracking.getOptions());
        } else {
            Log.d(DTAG, "setupWriteData(Tracking) not v13");
        }

        return values;
    }

    /**
     * Maps a contract onto employment_contracts. Its date is also the key that write and remove
     * use.
     */
    private ContentValues setupWriteData(EmploymentContract contract) {
        ContentValues values = new ContentValues();
        values.put("date", contract.getDate().getValue());
        values.put("amount", contract.getAmount().getValue());
        values.put("as_replacement", contract.getAsReplacement());

        return values;
    }

    /**
     * Maps a ResetAccount onto roster_changes. The numeric type value lets the queries filter
     * Reset rows apart from Update rows.
     */
    private ContentValues setupWriteData(ResetAccount reset) {
        ContentValues values = new ContentValues();
        values.put("date", reset.getDate().getValue());
        values.put("amount", reset.getAccount().getValue());
        values.put("actual", reset.getLastAccount().getValue());
        // TYPE.value() is reversed by TYPE.type(int) in moveCursorData, so these two must stay in
        // step.
        values.put("type", reset.getType().value());

        return values;
    }

    private ContentValues setupWriteData(AccountEntry account) {
        ContentValues values = new ContentValues();
        values.put("date", account.getDate().getValue());
        values.put("amount", account.getAmount().getValue());
        values.put("weekly", account.getWeekly().getValue());

        return values;
    }

    private ContentValues setupWriteData(AnnualAccount account) {
        ContentValues values = new ContentValues();
        values.put("year", account.getYear().getYear());
        values.put("relief_time", account.getReliefTime().getValue());
        values.put("vacation_days", account.getVacationDays());

        return values;
    }

    /**
     * Fills an existing Person from the current cursor row. The caller must already have moved the
     * cursor onto a row.
     */
    private void moveCursorData(Cursor cursor, Person person) {
        person.setConcernID(cursor.getString(cursor.getColumnIndex("employee_number")));
        person.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        person.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        person.setBirthDate(new TDate(cursor.getInt(cursor.getColumnIndex("birth_date"))));
    }

    /**
     * Loads every roster column into the given roster, overwriting any values it held.
     */
    private void moveCursorData(Cursor cursor, Roster roster) {
        roster.setStartDate(new TDate(cursor.getInt(cursor.getColumnIndex("startdate"))));
        roster.setDeliveryArea(new DeliveryArea(cursor.getString(cursor.getColumnIndex("deliveryarea"))));
        roster.setTime(Roster.TimeFields.RTMondayBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("mon_begin"))));
        roster.setTime(Roster.TimeFields.RTMondayEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("mon_end"))));
        roster.setTime(Roster.TimeFields.RTTuesdayBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("tue_begin"))));
        roster.setTime(Roster.TimeFields.RTTuesdayEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("tue_end"))));
        roster.setTime(Roster.TimeFields.RTWednesdayBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("wed_begin"))));
        roster.setTime(Roster.TimeFields.RTWednesdayEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("wed_end"))));
        roster.setTime(Roster.TimeFields.RTThursdayBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("thu_begin"))));
        roster.setTime(Roster.TimeFields.RTThursdayEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("thu_end"))));
        roster.setTime(Roster.TimeFields.RTFridayBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("fri_begin"))));
        roster.setTime(Roster.TimeFields.RTFridayEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("fri_end"))));
        roster.setTime(Roster.TimeFields.RTSaturdayBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("sat_begin"))));
        roster.setTime(Roster.TimeFields.RTSaturdayEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("sat_end"))));
        roster.setTime(Roster.TimeFields.RTSundayBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("sun_begin"))));
        roster.setTime(Roster.TimeFields.RTSundayEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("sun_end"))));
        // Marks the freshly loaded roster as unmodified, so loading itself does not count as a
        // change.
        roster.setUnchanged();
    }

    /**
     * Fills the given tracking from the current row. Date, area, comment and absence are set
     * before the times, and the six times are applied in the order begin-to-end that the tracking
     * fields follow.
     */
    private void moveCursorData(Cursor cursor, Tracking tracking) {
        tracking.set(new Tracking());   // start empty: setTime refuses times out of order with old ones
        tracking.setDate(new TDate(cursor.getInt(cursor.getColumnIndex("date"))));
        tracking.setDeliveryArea(new DeliveryArea(cursor.getString(cursor.getColumnIndex("deliveryarea"))));
        tracking.setComment(cursor.getString(cursor.getColumnIndex("comment")));
        tracking.setAbsence(cursor.getInt(cursor.getColumnIndex("absence")));
        tracking.setTime(Tracking.TimeFields.TPBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("pbegin"))));
        tracking.setTime(Tracking.TimeFields.TDBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("dbegin"))));
        tracking.setTime(Tracking.TimeFields.TZBegin, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("zbegin"))));
        tracking.setTime(Tracking.TimeFields.TZEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("zend"))));
        tracking.setTime(Tracking.TimeFields.TDEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("dend"))));
        tracking.setTime(Tracking.TimeFields.TPEnd, new TTimeOfDay(cursor.getInt(cursor.getColumnIndex("pend"))));
        // The options value is read only when the column exists; otherwise the tracking keeps the
        // options of the empty Tracking it was reset to.
        if (has_V13()) {
            tracking.setOptions(cursor.getInt(cursor.getColumnIndex("options")));
        }
    }

    /**
     * EmploymentContract exposes overloaded set methods chosen by argument type: a TDate sets the
     * date, a TTime the amount, and an int the replacement flag.
     */
    private void moveCursorData(Cursor cursor, EmploymentContract contract) {
        contract.set(new TDate(cursor.getInt(cursor.getColumnIndex("date"))));
        contract.set(new TTime(cursor.getInt(cursor.getColumnIndex("amount"))));
        contract.set(cursor.getInt(cursor.getColumnIndex("as_replacement")));
    }

    private void moveCursorData(Cursor cursor, ResetAccount resetAccount) {
        resetAccount.setDate(new TDate(cursor.getInt(cursor.getColumnIndex("date"))));
        resetAccount.setAccount(new TTime(cursor.getInt(cursor.getColumnIndex("amount"))));
        resetAccount.setLastAccount(new TTime(cursor.getInt(cursor.getColumnIndex("actual"))));
        // Turns the stored integer back into the ResetAccount.TYPE that setupWriteData wrote with
        // value().
        resetAccount.setType(ResetAccount.TYPE.type(cursor.getInt(cursor.getColumnIndex("type"))));
    }

    private void moveCursorData(Cursor cursor, AccountEntry account) {
        account.setDate(new TDate(cursor.getInt(cursor.getColumnIndex("date"))));
        account.setAmount(new TTime(cursor.getInt(cursor.getColumnIndex("amount"))));
        account.setWeekly(new TTime(cursor.getInt(cursor.getColumnIndex("weekly"))));
    }

    private void moveCursorData(Cursor cursor, AnnualAccount account) {
        account.setYear(cursor.getInt(cursor.getColumnIndex("year")));
        account.setReliefTime(new TTime(cursor.getInt(cursor.getColumnIndex("relief_time"))));
        account.setVacationDays(cursor.getInt(cursor.getColumnIndex("vacation_days")));
    }

    /**
     * Loads the first personal_information row into person and returns true only if a row existed.
     * A null person returns false without opening the database, and query errors are printed and
     * give false.
     */
    public synchronized boolean read(Person person) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = null;
        boolean flag = false;

        if (person != null) {
            SQLDB = getReadableDatabase();
            try {
                // write(Person) keeps this table at one row by deleting before inserting, so
                // taking the first row is enough here.
                cursor = SQLDB.query("personal_information", null, null, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        moveCursorData(cursor, person);
                        flag = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            SQLDB.close();
        }

        return flag;
    }

    /**
     * Finds the roster of the given area that was in force at atDate, meaning the row with the
     * latest start date not after that date. A null date means today; a null roster or area
     * returns false without any query.
     */
    public synchronized boolean read(Roster roster, DeliveryArea deliveryArea, TDate atDate) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = null;
        boolean flag = false;
        int findValue;
        TDate findDate = atDate;

        if (roster != null && deliveryArea != null) {
            if (findDate == null) {
                findDate = new TDate();
            }
            SQLDB = getReadableDatabase();
            findValue = findDate.getValue();
            try {
                // The rows come ascending by start date, so each qualifying row overwrites the
                // roster and the last one loaded is the latest start date not after the search
                // date.
                cursor = SQLDB.query("rosters", null, "deliveryarea = ?", new String[]{deliveryArea.getName()}, null, null, "startdate ASC", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int date = 0;
                        while (!cursor.isAfterLast()) {
                            int startDate = cursor.getInt(cursor.getColumnIndex("startdate"));
                            // Example: start dates 100, 200 and 300 with a search value of 250
                            // load 100, then 200, and skip 300, leaving the 200 roster. A start
                            // date of 0 or below never passes the check against the initial 0.
                            if (startDate <= findValue) {
                                if (startDate > date) {
                                    date = startDate;
                                    moveCursorData(cursor, roster);
                                    flag = true;
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            SQLDB.close();
        }

        return flag;
    }

    /**
     * Adds to deliveryAreas each area name that has a roster starting on or before atDate and is
     * not already in the list; existing entries are kept. The result is true when any such roster
     * row exists, even if every name was already present.
     */
    public synchronized boolean read(TDate atDate, ArrayList<CharSequence> deliveryAreas) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = getReadableDatabase();
        boolean flag = false;
        try {
            cursor = SQLDB.query("rosters", null, "startdate <= ?", new String[]{String.valueOf(atDate.getValue())}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Roster roster;
                    while (!cursor.isAfterLast()) {
                        // The flag is set for every row read, not only when a new name is added.
                        flag = true;
                        roster = new Roster();
                        moveCursorData(cursor, roster);
                        boolean found = false;
                        for (CharSequence deliveryArea : deliveryAreas) {
                            if (deliveryArea.toString().equals(roster.getDeliveryArea().getName())) {
                                found = true;
                                break;
                            }
                        }
                        // The linear search keeps names unique even when an area has several
                        // rosters.
                        if (!found) {
                            deliveryAreas.add(roster.getDeliveryArea().getName());
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        return flag;
    }

    /**
     * Loads the first time_tracking row for exactly that date. The tracking is left untouched and
     * false is returned when there is none.
     */
    public synchronized boolean read(Tracking tracking, TDate date) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = getReadableDatabase();
        boolean flag = false;

        try {
            cursor = SQLDB.query("time_tracking", null, "date = ?", new String[]{String.valueOf(date.getValue())}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    moveCursorData(cursor, tracking);
                    flag = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        return flag;
    }

    /**
     * Clears the list and refills it with trackings from fromDate through toDate, both inclusive,
     * in date order, optionally only those with the given absence type. Any null list or date
     * leaves the list as it was and returns false.
     */
    public synchronized boolean read(ArrayList<Tracking> trackings, TDate fromDate, TDate toDate, Absences.ABSENCES absenceType) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = null;
        boolean flag = false;

        if (trackings != null && fromDate != null && toDate != null) {
            trackings.clear();
            SQLDB = getReadableDatabase();

            String[] args = {String.valueOf(fromDate.getValue()), String.valueOf(toDate.getValue())};
            try {
                cursor = SQLDB.query("time_tracking", null, "date>=? AND date<=?", args, null, null, "date ASC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            Tracking tracking = new Tracking();
                            moveCursorData(cursor, tracking);
                            // A null absence type means no filter; otherwise only trackings whose
                            // absence equals it are kept.
                            if (absenceType == null)
                                trackings.add(tracking);
                            else if (absenceType == tracking.getAbsence())
                                trackings.add(tracking);

                            cursor.moveToNext();
                        }
                        // True means rows existed in the range, even when the absence filter left
                        // the list empty.
                        flag = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            SQLDB.close();
        }

        return flag;
    }

    /**
     * Adds every stored roster to the tree without clearing it first, in the order the query
     * returns them. The result is true if at least one roster was read.
     */
    public synchronized boolean read(RosterTree rosterTree) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = getReadableDatabase();
        boolean flag = false;

        try {
            cursor = SQLDB.query("rosters", null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        flag = true;
                        Roster roster = new Roster();
                        moveCursorData(cursor, roster);
                        rosterTree.add(roster);
                        Log.d("zu_dbRead", "read: " + roster.getDeliveryArea().getName());
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        return flag;
    }

    /**
     * Clears the list and fills it with all contracts, newest date first. A null list returns
     * false without touching the database.
     */
    public synchronized boolean readContracts(ArrayList<EmploymentContract> employmentContracts) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = null;
        boolean flag = false;

        if (employmentContracts != null) {
            employmentContracts.clear();
            SQLDB = getReadableDatabase();
            try {
                // Descending order puts the most recent contract at index 0.
                cursor = SQLDB.query("employment_contracts", null, null, null, null, null, "date DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            flag = true;
                            EmploymentContract contract = new EmploymentContract();
                            moveCursorData(cursor, contract);
                            employmentContracts.add(contract);
                            cursor.moveToNext();
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            SQLDB.close();
        }

        return flag;
    }

    /**
     * Loads the contract in force at the given date: the one with the latest date not after it.
     * False leaves the contract unchanged.
     */
    public synchronized boolean read(EmploymentContract contract, TDate date) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = getReadableDatabase();
        boolean flag = false;

        try {
            // With date DESC and date <= ?, the first row is the newest qualifying contract; all
            // later rows are ignored.
            cursor = SQLDB.query("employment_contracts", null, "date <= ?", new String[]{String.valueOf(date.getValue())}, null, null, "date DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    moveCursorData(cursor, contract);
                    flag = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        return flag;
    }

    /**
     * Finds the latest roster_changes row strictly before beforeDate, optionally limited to one
     * type, and copies it into account. If no row matches, account still receives a fresh
     * ResetAccount dated at the earliest tracking day, and the result is false.
     */
    public synchronized boolean read(ResetAccount account, TDate beforeDate, ResetAccount.TYPE type) {
        Cursor cursor = null;
        // minTracking opens and closes the database on its own before this method opens it.
        TDate beforeThat = new TDate(this.minTracking());
        ResetAccount resetAccount = new ResetAccount();
        resetAccount.setDate(beforeThat);

        SQLiteDatabase SqlDB = getReadableDatabase();
        boolean flag = false;

        try {
            if (type == null) {
                cursor = SqlDB.query("roster_changes", null, "date<?", new String[]{String.valueOf(beforeDate.getValue())}, null, null, "date DESC");
            } else {
                cursor = SqlDB.query("roster_changes", null, "type=? AND date<?", new String[]{String.valueOf(type.value()), String.valueOf(beforeDate.getValue())}, null, null, "date DESC");
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    moveCursorData(cursor, resetAccount);
                    flag = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SqlDB.close();

        // The copy happens on both outcomes, so the caller cannot use the account's contents alone
        // to see whether a row was found.
        if (account != null)
            account.set(resetAccount);

        return flag;
    }

    /**
     * With bBeforeDate set, the call goes to the strictly-before search above; otherwise only a
     * row dated exactly atDate matches. On no match the account is overwritten with a fresh
     * ResetAccount.
     */
    public synchronized boolean read(ResetAccount account, TDate atDate, ResetAccount.TYPE type, boolean bBeforeDate) {
        if (bBeforeDate)
            return read(account, atDate, type);

        ResetAccount resetAccount = new ResetAccount();
        Cursor cursor = null;
        SQLiteDatabase SqlDB = getReadableDatabase();
        boolean flag = false;

        try {
            if (type == null) {
                // No ordering is given, so if several rows share the date, which one the first row
                // is depends on SQLite.
                cursor = SqlDB.query("roster_changes", null, "date=?", new String[]{String.valueOf(atDate.getValue())}, null, null, null);
            } else {
                cursor = SqlDB.query("roster_changes", null, "type=? AND date=?", new String[]{String.valueOf(type.value()), String.valueOf(atDate.getValue())}, null, null, null);
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    moveCursorData(cursor, resetAccount);
                    flag = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SqlDB.close();

        if (account != null)
            account.set(resetAccount);

        return flag;
    }

    /**
     * Clears and refills the list with roster_changes rows, all types or just one, sorted by date
     * in the requested direction. The result is true only when at least one row was read, and a
     * null list returns false.
     */
    public synchronized boolean readResetAccounts(ArrayList<ResetAccount> resetAccounts, ResetAccount.TYPE type, boolean bAscending) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = null;
        boolean flag = false;
        String order = " DESC";

        if (bAscending)
            order = " ASC";

        if (resetAccounts != null) {
            resetAccounts.clear();
            SQLDB = getReadableDatabase();

            try {
                if (type == null)
                    cursor = SQLDB.query("roster_changes", null, null, null, null, null, "date" + order);
                else
                    cursor = SQLDB.query("roster_changes", null, "type=?", new String[]{String.valueOf(type.value())}, null, null, "date" + order);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            ResetAccount account = new ResetAccount();
                            moveCursorData(cursor, account);
                            resetAccounts.add(account);
                            cursor.moveToNext();
                        }
                        flag = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            SQLDB.close();

            return flag;
        }
        return false;
    }

    /**
     * Loads the accounts row for exactly atDate; null arguments return false without a query.
     */
    public synchronized boolean read(AccountEntry entry, TDate atDate) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = null;
        boolean flag = false;

        if (entry != null && atDate != null) {
            SQLDB = getReadableDatabase();

            try {
                cursor = SQLDB.query("accounts", null, "date=?", new String[]{String.valueOf(atDate.getValue())}, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        moveCursorData(cursor, entry);
                        flag = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            SQLDB.close();
        }

        return flag;
    }

    /**
     * Selects the annual account by the year of atDate, so any date in that year finds the same
     * row. A null annualAccount returns false; atDate has no null check and must be given.
     */
    public synchronized boolean read(AnnualAccount annualAccount, TDate atDate) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = null;
        boolean flag = false;

        if (annualAccount != null) {
            SQLDB = getReadableDatabase();

            try {
                // The year is compared as a string argument against the INT column, which SQLite
                // converts for the comparison.
                cursor = SQLDB.query("annual_accounts", null, "year=?", new String[]{String.valueOf(atDate.getYear())}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        moveCursorData(cursor, annualAccount);
                        flag = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            SQLDB.close();
        }

        return flag;
    }

    /**
     * Clears and refills the list with all annual accounts, newest year first.
     */
    synchronized boolean readAnnualAccounts(ArrayList<AnnualAccount> annualAccounts) {
        Cursor cursor = null;
        SQLiteDatabase SQLDB = null;

        if (annualAccounts != null) {
            annualAccounts.clear();
            SQLDB = getReadableDatabase();

            try {
                cursor = SQLDB.query("annual_accounts", null, null, null, null, null, "year DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            AnnualAccount account = new AnnualAccount();
                            moveCursorData(cursor, account);
                            annualAccounts.add(account);
                            cursor.moveToNext();
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            SQLDB.close();
        }

        // The return value is false in every case, so callers can only tell the outcome from the
        // list's contents.
        return false;
    }

    /**
     * Replaces the whole personal_information table with this single person, which is why the
     * readers can take the first row.
     */
    public synchronized void write(Person person) {
        SQLiteDatabase SQLDB = getWritableDatabase();

        String table = "personal_information";
        SQLDB.delete(table, null, null);
        SQLDB.insert(table, null, setupWriteData(person));
        SQLDB.close();
    }

    /**
     * Upserts a roster keyed by delivery area plus start date: the row is updated when it exists,
     * otherwise inserted.
     */
    public synchronized void write(Roster roster) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "rosters";

        ContentValues values = setupWriteData(roster);
        int count = SQLDB.update(table, values, "deliveryarea=? AND startdate=?",
                new String[]{roster.getDeliveryArea().getName(), String.valueOf(roster.getStartDate().getValue())});
        if (count == 0) {
            SQLDB.insert(table, null, values);
        }
        SQLDB.close();
    }

    /**
     * Upserts the tracking for its date, so each day holds at most one row as long as rows are
     * written through here.
     */
    public synchronized void write(Tracking tracking) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "time_tracking";

        ContentValues values = setupWriteData(tracking);
        int count = SQLDB.update(table, values, "date=?", new String[]{String.valueOf(tracking.getDate().getValue())});
        if (count == 0) {
            SQLDB.insert(table, null, values);
        }
        SQLDB.close();
    }

    /**
     * Upserts a contract keyed by its date, so a second contract on the same day replaces the
     * first.
     */
    public synchronized void write(EmploymentContract contract) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "employment_contracts";

        ContentValues values = setupWriteData(contract);
        int count = SQLDB.update(table, values, "date=?", new String[]{String.valueOf(contract.getDate().getValue())});
        if (count == 0) {
            SQLDB.insert(table, null, values);
        }
        SQLDB.close();
    }

    /**
     * Upserts a reset keyed only by date, so a Reset and an Update on the same day cannot both be
     * stored; the later write overwrites the earlier one.
     */
    public synchronized void write(ResetAccount resetAccount) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "roster_changes";

        ContentValues values = setupWriteData(resetAccount);
        int count = SQLDB.update(table, values, "date = ?", new String[]{String.valueOf(resetAccount.getDate().getValue())});
        if (count == 0) {
            SQLDB.insert(table, null, values);
        }
        SQLDB.close();
    }

    /**
     * Upserts an account entry but, unless whichFields is ACCOUNTENTRY_Update_All, first copies
     * the unselected field from the stored row into entry, so that column keeps its stored value.
     * The entry object itself is changed by this. Unlike the other writers this method is not
     * synchronized; the reads it calls are.
     */
    public void write(AccountEntry entry, int whichFields) {
        AccountEntry readAccount = new AccountEntry();

        // fields not selected for update keep their stored values
        if (whichFields != ACCOUNTENTRY_Update_All) {
            // Example: whichFields 2 (weekly) matches this test and copies the stored amount into
            // entry, while 2 & 1 is 0, so the stored weekly is not copied and the caller's weekly
            // is written. When no row exists for the date, nothing is copied.
            if ((whichFields & ACCOUNTENTRY_Update_Weekly) == ACCOUNTENTRY_Update_Weekly)
                if (read(readAccount, entry.getDate()))
                    entry.setAmount(readAccount.getAmount());

            if ((whichFields & ACCOUNTENTRY_Update_Amount) == ACCOUNTENTRY_Update_Amount)
                if (read(readAccount, entry.getDate()))
                    entry.setWeekly(readAccount.getWeekly());
        }

        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "accounts";

        ContentValues values = setupWriteData(entry);
        int count = SQLDB.update(table, values, "date=?", new String[]{String.valueOf(entry.getDate().getValue())});
        if (count == 0) {
            SQLDB.insert(table, null, values);
        }
        Log.d(DTAG, "write AccountEntry: " +
                "date=" + entry.getDate().getDateString() +
                " amount=" + entry.getAmount().getTimeString() +
                " weekly=" + entry.getWeekly().getTimeString());
        SQLDB.close();
    }

    /**
     * Upserts all columns of the entry by date with no merging, the same as
     * ACCOUNTENTRY_Update_All in the two-argument version.
     */
    public synchronized void write(AccountEntry entry) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "accounts";

        ContentValues values = setupWriteData(entry);
        int count = SQLDB.update(table, values, "date=?", new String[]{String.valueOf(entry.getDate().getValue())});
        if (count == 0) {
            SQLDB.insert(table, null, values);
        }
        SQLDB.close();
    }

    /**
     * Upserts the annual account keyed by its year.
     */
    public synchronized void write(AnnualAccount annualAccount) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "annual_accounts";

        ContentValues values = setupWriteData(annualAccount);
        int count = SQLDB.update(table, values, "year=?", new String[]{String.valueOf(annualAccount.getYear().getYear())});
        if (count == 0) {
            SQLDB.insert(table, null, values);
        }
        SQLDB.close();
    }

    /**
     * Deletes the roster with exactly this area and start date; other rosters of the area stay.
     */
    public synchronized void remove(Roster roster) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "rosters";
        SQLDB.delete(table, "deliveryarea = ? AND startdate = ?", new String[]{roster.getDeliveryArea().getName(), String.valueOf(roster.getStartDate().getValue())});
        SQLDB.close();
    }

    /**
     * Deletes every contract stored on this date.
     */
    public synchronized void remove(EmploymentContract contract) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "employment_contracts";
        SQLDB.delete(table, "date = ?", new String[]{String.valueOf(contract.getDate().getValue())});
        SQLDB.close();
    }

    /**
     * Deletes every roster_changes row on this date, whatever its type.
     */
    public synchronized void remove(ResetAccount account) {
        SQLiteDatabase SQLDB = getWritableDatabase();
        String table = "roster_changes";
        SQLDB.delete(table, "date = ?", new String[]{String.valueOf(account.getDate().getValue())});
        SQLDB.close();
    }

    /**
     * Walks the Reset-type changes in date order and, for each span between consecutive reset
     * dates, sums the account of every tracking that has a roster in force. The sums only go to
     * the log; nothing is written back to the database.
     */
    public synchronized void refactorResetAccount() {
        Log.d(DTAG, "refactorResetAccount(init)");
        ArrayList<ResetAccount> readAccounts = new ArrayList<>();
        SQLiteDatabase SQLDB = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = SQLDB.query("roster_changes", null,
                    "type=?", new String[]{String.valueOf(ResetAccount.TYPE.Reset.value())},
                    null, null, "date ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ResetAccount account = new ResetAccount();
                        moveCursorData(cursor, account);
                        Log.d(DTAG, "refactorResetAccount(read) " + account.toString());
                        readAccounts.add(account);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        if (readAccounts.size() > 0) {
            TDate lastDate = new TDate(true);
            for (ResetAccount account : readAccounts) {
                Log.d(DTAG, "refactorResetAccount(loop) " + account.toString());

                TDate stopDate = account.getDate();
                ArrayList<Tracking> trackings = new ArrayList<>();
                // A reset not later than the previous one is skipped, and lastDate stays where it
                // was.
                if (stopDate.after(lastDate)) {
                    SQLiteDatabase SQLDB2 = getReadableDatabase();
                    Cursor cursor2 = null;
                    try {
                        cursor2 = SQLDB2.query("time_tracking", null,
                                "date>=? AND date<?",
                                new String[]{String.valueOf(lastDate.getValue()), String.valueOf(stopDate.getValue())},
                                null, null, "date ASC");
                        int count = 0;
                        if (cursor2 != null) {
                            if (cursor2.moveToFirst()) {
                                while (!cursor2.isAfterLast()) {
                                    Tracking tracking = new Tracking();
                                    moveCursorData(cursor2, tracking);
                                    trackings.add(tracking);
                                    count++;
                                    cursor2.moveToNext();
                                }
                            }
                        }
                        Log.d(DTAG, "trackings read=" + count);
                    } finally {
                        if (cursor2 != null) {
                            cursor2.close();
                        }
                    }
                    SQLDB2.close();

                    // Each tracking's account is taken against the roster in force on its own date
                    // and area; trackings without a roster add nothing.
                    TTime amount = new TTime();
                    for (Tracking tracking : trackings) {
                        Roster roster = new Roster();
                        if (read(roster, tracking.getDeliveryArea(), tracking.getDate())) {
                            amount.add(tracking.account(roster));
                        }
                    }
                    Log.d(DTAG, String.format("account: trackings: #%d, begin %s, end (one day before) %s, amount: %s", trackings.size(), lastDate.getDateString("dd.MM.yyyy"), stopDate.getDateString("dd.MM.yyyy"), amount.getTimeString()));

                    // The next span starts on this reset's date, and the query's date>= bound
                    // includes it.
                    lastDate.set(stopDate);
                }
            }
        }
        Log.d(DTAG, "refactorResetAccount(done)");
    }

    /**
     * Checks every day from the earliest tracking up to today and returns one FaultEntry per day
     * that has no tracking, an invalid tracking, or no roster for its area and date. Along the way
     * it recomputes each week's weekly account and stores it on Sundays. The running account total
     * is only accumulated here and is not returned.
     */
    public synchronized ArrayList<FaultEntry> refactor() {
        ArrayList<FaultEntry> faultEntries = new ArrayList<>();

        SQLiteDatabase SQLDB = getReadableDatabase();
        Cursor cursor = null;
        ArrayList<ResetAccount> rsResetAccounts = new ArrayList<>();
        try {
            cursor = SQLDB.query("roster_changes", null,
                    "type=?",
                    new String[]{String.valueOf(ResetAccount.TYPE.Reset.value())},
                    null, null, "date ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ResetAccount account = new ResetAccount();
                        moveCursorData(cursor, account);
                        rsResetAccounts.add(account);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        // The walk starts at the earliest stored tracking, or at today when the table is empty.
        TDate minTracking = minTracking();
        TDate maxTracking = new TDate();
        TDate itDate = new TDate(minTracking);

        TTime account = new TTime();
        for (ResetAccount rsAccount : rsResetAccounts) {
            Log.d(DTAG, "refactor() handle ResetAccount " + rsAccount.toString());
            // itDate is shared by all reset spans and the final loop, so each day is visited once:
            // a span only moves it up to its reset date, and a reset that is not after itDate runs
            // no days.
            while (itDate.before(rsAccount.getDate())) {
                Log.d(DTAG, "refactor() " + itDate.getDateString("yyyy-MM-dd"));
                Tracking tracking = new Tracking();
                if (read(tracking, itDate)) {
                    Roster roster = new Roster();
                    if (tracking.isValid()) {
                        if (read(roster, tracking.getDeliveryArea(), tracking.getDate())) {
                            account.add(tracking.account(roster));
                        } else {
                            faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingNoRoster, itDate));
                        }
                    } else {
                        faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingInvalid, itDate));
                    }
                } else {
                    faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingMissing, itDate));
                }
                itDate.addDay();
            }
        }

        // check trackings between ResetAccount and today
        Log.d(DTAG, "refactor() handle rest until today");
        // This loop runs through today inclusive, because it stops only when itDate is after
        // today's date.
        while (!itDate.after(maxTracking)) {
            Log.d(DTAG, "refactor() " + itDate.getDateString("yyyy-MM-dd"));
            Tracking tracking = new Tracking();
            if (read(tracking, itDate)) {
                Roster roster = new Roster();
                if (tracking.isValid()) {
                    if (read(roster, tracking.getDeliveryArea(), tracking.getDate())) {
                        account.add(tracking.account(roster));
                    } else {
                        faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingNoRoster, itDate));
                    }
                } else {
                    faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingInvalid, itDate));
                }
            } else {
                // A missing day still gets its date set, so the Sunday check below also fires for
                // weeks whose Sunday has no tracking.
                tracking.setDate(itDate);
                faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingMissing, itDate));
            }
            // save weekly account
            if (tracking.getDate().isSunday()) {
                AccountEntry weeklyAccount = new AccountEntry();
                weeklyAccount.setDate(tracking.getDate());
                weeklyAccount.setWeekly(weeklyAccount(tracking.getDate()));
                Log.d(DTAG, "refactor() weekly=" + weeklyAccount.getWeekly().getTimeString());
                // Only the weekly column is taken from the new entry; write copies any stored
                // amount for that Sunday back in, so the amount survives the recomputation.
                write(weeklyAccount, ACCOUNTENTRY_Update_Weekly);
            }
            itDate.addDay();
        }
        return faultEntries;
    }


    /**
     * Computes one week's balance: the planned working time of every tracked day from the week
     * begin through six days later, minus the contract amount. It gives zero when no contract is
     * in force at the week's last day or that contract's as_replacement flag is false.
     */
    private TTime weeklyAccount(TDate atDate) {
        TDate date = atDate.weekBegin();
        TDate until = new TDate(date);
        until.addDay(6);
        TTime weeklyAmount = new TTime();
        boolean bAmountDebitagble = true;
        Tracking tracking = new Tracking();
        EmploymentContract contract = new EmploymentContract();
        // The contract is looked up at the week's last day, so a contract starting mid-week
        // already applies to the whole week.
        if (read(contract, until)) {
            bAmountDebitagble = contract.getAsReplacement();
            if (bAmountDebitagble) {
                // The same Tracking object is reused for each day; moveCursorData empties it on
                // each successful read, and days without a row are skipped because read returns
                // false.
                while (!date.after(until)) {
                    if (read(tracking, date)) {
                        weeklyAmount.add(tracking.planWorkingTime(tracking.planAttendanceTime()));
                    }
                    date.addDay();
                }
                // Example: planned times summing to 40:00 against a contract amount of 38:00 leave
                // 2:00; with no tracked days the result is simply minus the contract amount.
                weeklyAmount.sub(contract.getAmount());
            }
        }
        return weeklyAmount;
    }


    /**
     * Earlier form of the consistency check that appends faults to the caller's list and always
     * returns true. Between consecutive Reset dates it reads the trackings in each range and
     * reports the gaps before each stored day as missing, plus invalid or roster-less trackings.
     */
    public synchronized boolean refactor_old(ArrayList<FaultEntry> faultEntries) {
        SQLiteDatabase SQLDB = getReadableDatabase();
        ArrayList<ResetAccount> rsResetAccounts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = SQLDB.query("roster_changes", null,
                    "type=?",
                    new String[]{String.valueOf(ResetAccount.TYPE.Reset.value())},
                    null, null, "date ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ResetAccount account = new ResetAccount();
                        moveCursorData(cursor, account);
                        rsResetAccounts.add(account);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        TDate minTracking = minTracking();
        TDate maxTracking = new TDate();
        TDate lastDate = new TDate(minTracking);

        if (rsResetAccounts.size() > 0) {
            for (ResetAccount rsAccount : rsResetAccounts) {
                TDate stopDate = rsAccount.getDate();
                ArrayList<Tracking> trackings = new ArrayList<>();
                // A reset not after the current start runs no check, but lastDate is still moved
                // to its date below.
                if (stopDate.after(lastDate)) {
                    SQLiteDatabase SQLDB2 = getReadableDatabase();
                    Cursor cursor2 = null;
                    try {
                        cursor2 = SQLDB2.query("time_tracking", null,
                                "date>=? AND date<?",
                                new String[]{String.valueOf(lastDate.getValue()), String.valueOf(stopDate.getValue())},
                                null, null, "date ASC");
                        Log.d(DTAG, "refactor() from " + lastDate.getDateString("yyyy-MM-dd") + " to " + stopDate.getDateString("yyyy-MM-dd"));
                        if (cursor2 != null) {
                            if (cursor2.moveToFirst()) {
                                while (!cursor2.isAfterLast()) {
                                    Tracking tracking = new Tracking();
                                    moveCursorData(cursor2, tracking);
                                    trackings.add(tracking);
                                    cursor2.moveToNext();
                                }
                            }
                        }
                    } finally {
                        if (cursor2 != null) {
                            cursor2.close();
                        }
                    }
                    SQLDB2.close();

                    TDate actual = new TDate(lastDate);
                    TTime account = new TTime();
                    for (Tracking tracking : trackings) {
                        // actual walks one day at a time from the span start; every day before the
                        // next stored tracking's date is reported as missing.
                        while (actual.before(tracking.getDate())) {
                            Tracking trackingDummy = new Tracking();
                            trackingDummy.setDate(actual);
                            faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingMissing, trackingDummy.getDate()));
                            Log.d(DTAG, "refactor() not exist " + tracking.getDate().getDateString("yyyy-MM-dd"));
                            actual.addDay();
                        }
                        if (tracking.isValid()) {
                            Roster roster = new Roster();
                            if (read(roster, tracking.getDeliveryArea(), tracking.getDate())) {
                                account.add(tracking.account(roster));
                            } else {
                                faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingNoRoster, tracking.getDate()));
                            }
                        } else {
                            faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingInvalid, tracking.getDate()));
                        }
                        actual.addDay();
                    }
                }
                // The next range starts at this reset's date whether or not the range was checked.
                lastDate.set(rsAccount.getDate());
            }
        }

        SQLiteDatabase SQLDB2 = getReadableDatabase();
        ArrayList<Tracking> rsTrackings = new ArrayList<>();
        Cursor cursor3 = null;
        try {
            // The last range ends before today, since the upper bound is date < today.
            cursor3 = SQLDB2.query("time_tracking", null,
                    "date>=? AND date<?",
                    new String[]{String.valueOf(lastDate.getValue()), String.valueOf(maxTracking.getValue())},
                    null, null, "date ASC");
            Log.d(DTAG, "refactor() from " + lastDate.getDateString("yyyy-MM-dd") + " to " + maxTracking.getDateString("yyyy-MM-dd"));
            if (cursor3 != null) {
                if (cursor3.moveToFirst()) {
                    while (!cursor3.isAfterLast()) {
                        Tracking tracking = new Tracking();
                        moveCursorData(cursor3, tracking);
                        rsTrackings.add(tracking);
                        cursor3.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor3 != null) {
                cursor3.close();
            }
        }
        SQLDB2.close();

        TDate actual = new TDate(lastDate);
        TTime account = new TTime();
        for (Tracking tracking : rsTrackings) {
            while (actual.before(tracking.getDate())) {
                Tracking trackingDummy = new Tracking();
                trackingDummy.setDate(actual);
                faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingMissing, trackingDummy.getDate()));
                Log.d(DTAG, "refactor() not exist " + tracking.getDate().getDateString("yyyy-MM-dd"));
                actual.addDay();
            }
            if (tracking.isValid()) {
                Roster roster = new Roster();
                if (read(roster, tracking.getDeliveryArea(), tracking.getDate())) {
                    account.add(tracking.account(roster));
                } else {
                    faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingNoRoster, tracking.getDate()));
                }
            } else {
                faultEntries.add(new FaultEntry(FaultEntry.ERROR.TrackingInvalid, tracking.getDate()));
            }
            actual.addDay();
        }

        // The result is true in every case; the findings are only in faultEntries.
        return true;
    }

    /**
     * Tells whether a roster with exactly this area and start date is stored, for example before
     * writing a new one. Query errors are printed and give false.
     */
    public synchronized boolean check(Roster roster) {
        Cursor cursor = null;
        SQLiteDatabase SqlDB = getReadableDatabase();
        boolean flag = false;

        try {
            cursor = SqlDB.query("rosters", null, "deliveryarea = ? AND startdate = ?", new String[]{roster.getDeliveryArea().getName(), String.valueOf(roster.getStartDate().getValue())}, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    flag = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SqlDB.close();

        return flag;
    }


    /**
     * Sums, for the week containing the given date, worked time minus rostered time for each
     * tracked day that has a roster in force. Only a week with exactly seven stored rows is
     * counted; any other count gives zero.
     */
    public synchronized TTime accountForWeek(TDate week) {
        TTime minusTotal = new TTime();
        Cursor cursor = null;
        ArrayList<Tracking> trackings = new ArrayList<>();
        TDate begin = week.weekBegin();
        TDate until = new TDate(begin);
        until.addDay(6);

        SQLiteDatabase SQLDB = getReadableDatabase();
        try {
            cursor = SQLDB.query("time_tracking", null,
                    "date>=? AND date<=?",
                    new String[]{String.valueOf(begin.getValue()), String.valueOf(until.getValue())},
                    null, null, "date ASC");
            if (cursor != null) {
                // getCount is checked before reading, so a week with a missing day, or with an
                // extra duplicate row, leaves the list empty.
                if (cursor.getCount() == 7) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            Tracking tracking = new Tracking();
                            moveCursorData(cursor, tracking);
                            trackings.add(tracking);
                            cursor.moveToNext();
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();
        Log.d(DTAG, "accountForWeek() count=" + trackings.size());

        for (Tracking tracking : trackings) {
            Roster roster = new Roster();
            if (read(roster, tracking.getDeliveryArea(), tracking.getDate())) {
                // Example: 8:30 worked on a day rostered 6:00 to 14:00 adds 8:30 and subtracts the
                // roster's working time for that span as Tracking.workingTime computes it, leaving
                // the difference.
                minusTotal.add(tracking.workWorkingTime(tracking.workAttendanceTime()));
                minusTotal.sub(
                        Tracking.workingTime(
                                roster.getTime(tracking.getDate().dayOfWeek(), true),
                                roster.getTime(tracking.getDate().dayOfWeek(), false)));
                Log.d(DTAG, "accountForWeek() " +
                        tracking.getDate().getDateString("yyyy-MM-dd") +
                        " account=" + tracking.workWorkingTime(tracking.workAttendanceTime()).getTimeString() +
                        " rosteraccount=" + Tracking.workingTime(
                        roster.getTime(tracking.getDate().dayOfWeek(), true),
                        roster.getTime(tracking.getDate().dayOfWeek(), false)).getTimeString());
            }
        }

        return minusTotal;
    }

    /**
     * Adds up the account changes in the range after from through until: each non-busy tracking's
     * account against its roster, every Update-type reset amount, and the weekly value of each
     * account entry whose contract in force has as_replacement set. The result starts from amount,
     * or zero when amount is null.
     */
    public synchronized TTime account(TDate from, TDate until, TTime amount) {
        TTime total = amount == null ? new TTime() : amount;
        TTime retval = new TTime(total);

        SQLiteDatabase SQLDB = getReadableDatabase();

        // Tracking
        ArrayList<Tracking> trackings = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The from date is excluded and the until date included, the same in all three
            // queries, so a reset dated from is not counted twice when it supplies the starting
            // amount.
            cursor = SQLDB.query("time_tracking", null,
                    "date>? AND date<=?",
                    new String[]{String.valueOf(from.getValue()), String.valueOf(until.getValue())},
                    null, null, "date ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Tracking tracking = new Tracking();
                        moveCursorData(cursor, tracking);
                        trackings.add(tracking);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        for (Tracking tracking : trackings) {
            Roster roster = new Roster();
            if (read(roster, tracking.getDeliveryArea(), tracking.getDate())) {
                Log.d(DTAG, "add (tracking): "
                        + tracking.getDate().getDateString("yyyy-MM-dd") + " "
                        + tracking.account(roster).getTimeString() + " (" + retval.getTimeString() + ") "
                        + tracking.getDeliveryArea().getName()
                );
                // The log line above computes the account for busy trackings too, but only
                // non-busy ones change the result.
                if (!tracking.isBusy()) {
                    retval.add(tracking.account(roster));
                }
            }
        }

        // ResetAccounts
        ArrayList<ResetAccount> resetAccounts = new ArrayList<>();
        SQLiteDatabase SQLDB2 = getReadableDatabase();
        Cursor cursor2 = null;
        try {
            // Only Update-type resets are added here; Reset-type rows instead supply the starting
            // amount in account(TDate).
            cursor2 = SQLDB2.query("roster_changes", null,
                    "date>? AND date<=? AND type=?",
                    new String[]{String.valueOf(from.getValue()), String.valueOf(until.getValue()),
                            String.valueOf(ResetAccount.TYPE.Update.value())},
                    null, null, "date ASC");
            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    while (!cursor2.isAfterLast()) {
                        ResetAccount account = new ResetAccount();
                        moveCursorData(cursor2, account);
                        resetAccounts.add(account);
                        cursor2.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        SQLDB2.close();

        for (ResetAccount resetAccount : resetAccounts) {
            Log.d(DTAG, "add (resetaccount): "
                    + resetAccount.getDate().getDateString("yyyy-MM-dd") + " "
                    + resetAccount.getAccount().getTimeString() + " (" + retval.getTimeString() + ") "
            );
            retval.add(resetAccount.getAccount());
        }


        // AccountEntries
        ArrayList<AccountEntry> accountEntries = new ArrayList<>();
        SQLiteDatabase SQLDB3 = getReadableDatabase();
        Cursor cursor3 = null;
        try {
            cursor3 = SQLDB3.query("accounts", null,
                    "date>? AND date<=?",
                    new String[]{String.valueOf(from.getValue()), String.valueOf(until.getValue())},
                    null, null, "date ASC");
            if (cursor3 != null) {
                if (cursor3.moveToFirst()) {
                    while (!cursor3.isAfterLast()) {
                        AccountEntry account = new AccountEntry();
                        moveCursorData(cursor3, account);
                        accountEntries.add(account);
                        cursor3.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor3 != null) {
                cursor3.close();
            }
        }
        SQLDB3.close();

        for (AccountEntry accountEntry : accountEntries) {
            EmploymentContract contract = new EmploymentContract();
            // The contract is chosen per entry date, so weekly values count only in weeks covered
            // by a contract with as_replacement set.
            if (read(contract, accountEntry.getDate() )) {
                if (contract.getAsReplacement()) {
                    Log.d(DTAG, "add (weekly account): "
                            + accountEntry.getDate().getDateString("yyyy-MM-dd") + " "
                            + accountEntry.getWeekly().getTimeString() + " (" + retval.getTimeString() + ") "
                    );
                    retval.add(accountEntry.getWeekly());
                }
            }

        }
        return retval;
    }


    /**
     * Balance at a given date: starts from the latest Reset strictly before until, using its
     * stored account as the opening amount, and adds everything after that reset's date through
     * until.
     */
    public synchronized TTime account(TDate until) {
        ResetAccount resetAccount = new ResetAccount();
        TDatePeriod fromUntil = new TDatePeriod();
        fromUntil.setBegin(minTracking());
        fromUntil.setEnd(until);
        TTime amount = new TTime();

        // Without such a reset the range starts at the earliest tracking day with an amount of
        // zero, and because the range excludes its begin date, that first day is not counted.
        if (read(resetAccount, until, ResetAccount.TYPE.Reset, true)) {
            fromUntil.setBegin(resetAccount.getDate());
            amount.set(resetAccount.getAccount());
        }

        // fromUntil only carries the two dates; the summing is done by the three-argument account.
        return account(fromUntil.getBegin(), fromUntil.getEnd(), amount);
    }

    /**
     * Earliest date in time_tracking, or today when the table is empty. It serves as the default
     * start for the balance and refactor walks.
     */
    public synchronized TDate minTracking() {
        TDate retdate = new TDate();
        Cursor cursor = null;
        SQLiteDatabase SQLDB = getReadableDatabase();

        try {
            // An aggregate query always yields one row. On an empty time_tracking table MIN(date)
            // is NULL, and the result stays at the TDate() default (today).
            cursor = SQLDB.rawQuery("SELECT MIN(date) AS minTracking FROM time_tracking;", null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    retdate.set(cursor.getInt(cursor.getColumnIndex("minTracking")));
                    Log.d(DTAG, "minTracking() " + retdate.getDateString("yyyy-MM-dd"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        return retdate;
    }

    /**
     * Latest date in time_tracking, or today when the table is empty.
     */
    public synchronized TDate maxTracking() {
        TDate retdate = new TDate();
        Cursor cursor = null;
        SQLiteDatabase SQLDB = getReadableDatabase();

        try {
            // As in minTracking(), an empty table gives one row with NULL, which keeps today.
            cursor = SQLDB.rawQuery("SELECT MAX(date) AS maxTracking FROM time_tracking;", null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    retdate.set(cursor.getInt(cursor.getColumnIndex("maxTracking")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLDB.close();

        return retdate;
    }

    /**
     * Creates the full current schema in one step, so a fresh install never runs the upgrade
     * steps. All dates and times are stored as integers produced by the TDate and TTime getValue
     * methods.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase SQLDB) {
        SQLDB.execSQL("CREATE TABLE personal_information (_id INTEGER PRIMARY KEY,last_name TEXT,first_name TEXT,employee_number TEXT,birth_date TEXT)");
        // Rosters are looked up by deliveryarea and startdate, which write and check treat
        // together as the key.
        SQLDB.execSQL("CREATE TABLE rosters (_id INTEGER PRIMARY KEY AUTOINCREMENT,deliveryarea TEXT,startdate INT NOT NULL,mon_begin INT,mon_end INT,tue_begin INT,tue_end INT,wed_begin INT,wed_end INT,thu_begin INT,thu_end INT,fri_begin INT,fri_end INT,sat_begin INT,sat_end INT,sun_begin INT,sun_end INT)");
        SQLDB.execSQL("CREATE TABLE time_tracking (_id INTEGER PRIMARY KEY,date INT NOT NULL,pbegin INT,dbegin INT,zbegin INT,zend INT,dend INT,pend INT,comment TEXT,deliveryarea TEXT,absence INT,options INT)");
        SQLDB.execSQL("CREATE TABLE employment_contracts (_id INTEGER PRIMARY KEY,date INT NOT NULL,amount INT NOT NULL,as_replacement INT NOT NULL)");
        SQLDB.execSQL("CREATE TABLE roster_changes (_id INTEGER PRIMARY KEY,type INT NOT NULL,date INT NOT NULL,amount INT NOT NULL,actual INT NOT NULL)");
        SQLDB.execSQL("CREATE TABLE accounts(_id INTEGER PRIMARY KEY,date INT NOT NULL,amount INT,weekly INT)");
        SQLDB.execSQL("CREATE TABLE annual_accounts (_id INTEGER PRIMARY KEY,vacation_days INT NOT NULL,relief_time INT NOT NULL,year INT NOT NULL)");
    }

    /**
     * Applies each upgrade step whose version is above oldVersion, in ascending order. Example:
     * oldVersion 11 runs the version-12 and version-13 steps, while oldVersion 10 runs all three.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase SQLDB, int oldVersion, int newVersion) {
        // The step for version 11 adds the birth date column to existing personal data.
        if (oldVersion < 11) {
            upgrade_V10(SQLDB);
        }

        if (oldVersion < 12) {
            upgrade_V11(SQLDB);
        }

        if (oldVersion < 13) {
            upgrade_V12(SQLDB);
        }
    }

    @Override
    public synchronized void onDowngrade(SQLiteDatabase SQLDB, int oldVersion, int newVersion) {
        super.onDowngrade(SQLDB, oldVersion, newVersion);
    }

    /**
     * After the framework's own open handling, probes the schema for each flag still false, so a
     * database that arrives already upgraded, such as an imported file, is recognised too.
     */
    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        if (db.isDbLockedByCurrentThread()) {
            Log.d(DTAG, "database is already open!");
        }
        super.onOpen(db);
        if (db != null) {
            // Each probe looks for the column or table that one upgrade step adds.
            if (!has_v11)
                has_v11 = existsColumnInTable(db, "personal_information", "birth_date");
            if (!has_v12)
                has_v12 = existsColumnInTable(db, "accounts", "date");
            if (!has_v13)
                has_v13 = existsColumnInTable(db, "time_tracking", "options");
        }
    }

    /**
     * Adds the birth_date column that version 11 introduced.
     */
    private void upgrade_V10(SQLiteDatabase SQLDB) {
        SQLDB.execSQL("ALTER TABLE personal_information ADD COLUMN birth_date INT;");
        has_v11 = true;
    }

    /**
     * Creates the accounts table of version 12. Reaching this step means the version-11 column is
     * in place as well, so both flags are set.
     */
    private void upgrade_V11(SQLiteDatabase SQLDB) {
        SQLDB.execSQL("CREATE TABLE accounts(_id INTEGER PRIMARY KEY,date INT NOT NULL,amount INT,weekly INT)");
        has_v11 = true;
        has_v12 = true;
    }

    /**
     * Adds the options column of version 13 to time_tracking.
     */
    private void upgrade_V12(SQLiteDatabase SQLDB) {
        SQLDB.execSQL("ALTER TABLE time_tracking ADD COLUMN options INT;");
        has_v13 = true;
    }

    /**
     * Returns whether time_tracking has the options column, probing the open database only while
     * the flag is still false. The tracking row mapping relies on it to decide whether to touch
     * that column.
     */
    boolean has_V13() {
        if (!has_v13)
            has_v13 = existsColumnInTable(getReadableDatabase(), "time_tracking", "options");
        return has_v13;
    }

    /**
     * One finding of the refactor checks: the day it concerns and what was wrong with it.
     */
    public static class FaultEntry {
        private final TDate mErrorDate = new TDate();
        private ERROR mError;

        public FaultEntry(ERROR error, TDate date) {
            mErrorDate.set(date);
            mError = error;
        }

        /**
         * Hands out a new TDate built from the stored date rather than the field itself.
         */
        TDate getErrorDate() {
            return new TDate(mErrorDate);
        }

        ERROR getErrorType() {
            return mError;
        }

        /**
         * refactor and refactor_old report TrackingMissing for a day without a row,
         * TrackingInvalid for a row whose tracking is not valid, and TrackingNoRoster when no
         * roster is in force for the tracking's area and date.
         */
        enum ERROR {
            None,
            TrackingNoRoster,
            TrackingInvalid,
            TrackingMissing,
        }
    }
}
