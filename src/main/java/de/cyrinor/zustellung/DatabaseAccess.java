package de.cyrinor.zustellung;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * DatabaseAccess stellt alle Funktionen zur Verfuegung um mit der Datenbank in
 * Kontakt zu treten, die Datenbank zu pflegen bzw. die Daten aus der Datenbank 
 * zu lesen.
 */
class DatabaseAccess extends SQLiteOpenHelper {
    /**
     * Raising this value runs onUpgrade on existing databases. Lowering it runs onDowngrade, which
     * erases all data. Every method opens its own database handle and closes it before returning.
     */
    private static final int    DATABASE_VERSION    = 10;
    /**
     * importDB and exportDB spell this file name out in their paths, so all three must match.
     */
    private static final String DATABASE_NAME       = "Zustellung.db";

    private Context context;

    /**
     * write(PersonalInformation) keeps at most one row in this table by deleting before it
     * inserts.
     */
    private static final String SQL_CREATE_PERSONAL_INFORMATION =
            "CREATE TABLE personal_information (" +
                    "_id" +             " INTEGER PRIMARY KEY," +
                    "last_name" +       " TEXT," +
                    "first_name" +      " TEXT," +
                    "employee_number" + " TEXT" + ")";
    /**
     * There is no unique constraint on date. One row per date is kept only by the
     * update-then-insert in write(TimeTracking). Dates are stored as TDate.getValue() integers and
     * queried by range, so a later date must give a larger value.
     */
    private static final String SQL_CREATE_TIME_TRACKING =
            "CREATE TABLE time_tracking (" +
                    "_id" +                 " INTEGER PRIMARY KEY," +
                    "date" +                " INT NOT NULL," +
                    "pbegin" +              " INT," +
                    "dbegin" +              " INT," +
                    "zbegin" +              " INT," +
                    "zend" +                " INT," +
                    "dend" +                " INT," +
                    "pend" +                " INT," +
                    "comment" +             " TEXT," +
                    "deliveryarea" +        " TEXT," +
                    "absence" +             " INT," +
                    "mod_timetracking" +    " INT" + ")";
    /**
     * A roster is identified by deliveryarea plus startdate. Only write(Roster) enforces this, not
     * the schema.
     */
    private static final String SQL_CREATE_ROSTERS =
            "CREATE TABLE rosters (" +
                    "_id" +             " INTEGER PRIMARY KEY," +
                    "deliveryarea" +    " TEXT," +
                    "startdate" +       " INT NOT NULL," +
                    "mon_begin" +       " INT," +
                    "mon_end" +         " INT," +
                    "tue_begin" +       " INT," +
                    "tue_end" +         " INT," +
                    "wed_begin" +       " INT," +
                    "wed_end" +         " INT," +
                    "thu_begin" +       " INT," +
                    "thu_end" +         " INT," +
                    "fri_begin" +       " INT," +
                    "fri_end" +         " INT," +
                    "sat_begin" +       " INT," +
                    "sat_end" +         " INT," +
                    "sun_begin" +       " INT," +
                    "sun_end" +         " INT" + ")";
    /**
     * type holds a ROSTERCHANGE_TYPES value(). write and remove key on date alone, so there is one
     * row per date across all types.
     */
    private static final String SQL_CREATE_ROSTER_CHANGES =
            "CREATE TABLE roster_changes (" +
                    "_id" +     " INTEGER PRIMARY KEY," +
                    "type" +    " INT NOT NULL," +
                    "date" +    " INT NOT NULL," +
                    "amount" +  " INT NOT NULL," +
                    "actual" +  " INT NOT NULL" + ")";
    private static final String SQL_CREATE_EMPLOYMENT_CONTRACTS =
            "CREATE TABLE employment_contracts (" +
                    "_id" +             " INTEGER PRIMARY KEY," +
                    "date" +            " INT NOT NULL," +
                    "amount" +          " INT NOT NULL," +
                    "as_replacement" +  " INT NOT NULL" + ")";
    /**
     * Kept at one row per date by write(AutoRosterChange).
     */
    private static final String SQL_CREATE_AUTO_ROSTER_CHANGES =
            "CREATE TABLE auto_roster_changes (" +
                    "_id" +     " INTEGER PRIMARY KEY," +
                    "date" +    " INT NOT NULL," +
                    "amount" +  " INT NOT NULL," +
                    "actual" +  " INT NOT NULL" + ")";
    /**
     * Kept at one row per year by write(AnnualAccounts). year holds the plain year number, not a
     * date value.
     */
    private static final String SQL_CREATE_ANNUAL_ACCOUNTS =
            "CREATE TABLE annual_accounts (" +
                    "_id" +             " INTEGER PRIMARY KEY," +
                    "vacation_days" +   " INT NOT NULL," +
                    "relief_time" +     " INT NOT NULL," +
                    "year" +            " INT NOT NULL" + ")";
    private static final String SQL_DELETE_PERSONAL_INFORMATION =
            "DROP TABLE IF EXISTS personal_information";
    private static final String SQL_DELETE_TIME_TRACKING =
            "DROP TABLE IF EXISTS time_tracking";
    private static final String SQL_DELETE_ROSTERS =
            "DROP TABLE IF EXISTS rosters";
    private static final String SQL_DELETE_ROSTER_CHANGES =
            "DROP TABLE IF EXISTS roster_changes";
    private static final String SQL_DELETE_EMPLOYMENT_CONTRACTS =
            "DROP TABLE IF EXISTS employment_contracts";
    private static final String SQL_DELETE_AUTO_ROSTER_CHANGES =
            "DROP TABLE IF EXISTS auto_roster_changes";
    private static final String SQL_DELETE_ANNUAL_ACCOUNTS =
            "DROP TABLE IF EXISTS annual_accounts";
    private static final String SQL_DELETE_EVALUATED_TIMES =
            "DROP TABLE IF EXISTS evaluated_times";
    /**
     * Used only by the upgrade steps; the create statements already contain the absence and actual
     * columns.
     */
    private static final String SQL_V4_UPGRADE_TIME_TRACKING =
            "ALTER TABLE time_tracking ADD COLUMN absence INT;";
    private static final String SQL_V6_UPGRADE_ROSTER_CHANGES =
            "ALTER TABLE roster_changes ADD COLUMN actual INT;";

    /**
     * Both flags stay false until the database has been opened through this instance. A call to
     * hasV4() or hasV6() made before any getReadableDatabase or getWritableDatabase sees false.
     */
    private boolean hasv4 = false;
    private boolean hasv6 = false;

    /**
     * Konstruktor
     * @param context
     */
    DatabaseAccess(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * onCreate
     * Legt die Datenbank an
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_PERSONAL_INFORMATION);
        db.execSQL(SQL_CREATE_TIME_TRACKING);
        db.execSQL(SQL_CREATE_ROSTERS);
        db.execSQL(SQL_CREATE_ROSTER_CHANGES);
        db.execSQL(SQL_CREATE_EMPLOYMENT_CONTRACTS);
        db.execSQL(SQL_CREATE_AUTO_ROSTER_CHANGES);
        db.execSQL(SQL_CREATE_ANNUAL_ACCOUNTS);
    }

    /**
     * Prueft beim Oeffnen der Datenbank, solange noch nicht bestaetigt, ob die Spalten
     * der Versionen 4 (absence) und 6 (actual) vorhanden sind.
     * @param db
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // The flags are cached per helper instance and rechecked on every open until both columns
        // are found. onOpen runs after onCreate and onUpgrade, so the flags reflect the upgraded
        // schema.
        super.onOpen(db);

        if ((!hasv4 || !hasv6) && db != null) {
            hasv4 = existsColumnInTable(db, "time_tracking", "absence");
            hasv6 = existsColumnInTable(db, "roster_changes", "actual");
        }
    }

    /**
     * onUpgrade
     * Aktualisiert die Datenbank
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The ifs are not chained with else, so every step from oldVersion up to the current
        // version runs, in ascending order. upgradeVn moves the schema from version n to n+1. For
        // example, a database at version 7 runs upgradeV7, upgradeV8 and upgradeV9. A new schema
        // version needs both a new step here and a higher DATABASE_VERSION.
        if (oldVersion < 4)
            upgradeV3(db);
        if (oldVersion < 5)
            upgradeV4(db);
        if (oldVersion < 6)
            upgradeV5(db);
        if (oldVersion < 7)
            upgradeV6(db);
        if (oldVersion < 8)
            upgradeV7(db);
        if (oldVersion < 9)
            upgradeV8(db);
        if (oldVersion < 10)
            upgradeV9(db);
    }

    /**
     * onDowngrade
     * Downgrades fuehren zu einem Reset der Datenbank
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade discards all data: every table is dropped and recreated empty.
        // evaluated_times is not in this list; only upgradeV6 drops it.
        db.execSQL(SQL_DELETE_PERSONAL_INFORMATION);
        db.execSQL(SQL_DELETE_TIME_TRACKING);
        db.execSQL(SQL_DELETE_ROSTERS);
        db.execSQL(SQL_DELETE_ROSTER_CHANGES);
        db.execSQL(SQL_DELETE_EMPLOYMENT_CONTRACTS);
        db.execSQL(SQL_DELETE_AUTO_ROSTER_CHANGES);
        db.execSQL(SQL_DELETE_ANNUAL_ACCOUNTS);
        onCreate(db);
    }

    /**
     * folderName
     * Erzeugt den Ordnernamen fuer Im- und Export
     * @return Pfad des Ordners
     */
    static String folderName() {
        // Public Downloads folder plus "Zustellung", ending in a separator so a file name can be
        // appended directly. exportDB builds the same path itself.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                        File.separator + "Zustellung" + File.separator;
    }

    /**
     * importDB
     * kopiert die uebergebene Datei als Datenbankdatei in das Datenverzeichnis der App
     * @param context mit Info zum Arbeitsverzeichnis (fuer App)
     * @param file zu importierende Datei
     */
    void importDB(final Context context, File file) {
        // Overwrites the app's database file with the given file. A missing file does nothing and
        // shows no message; an IOException is only printed.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if (file.exists()) {
                File dataDir = Environment.getDataDirectory();
                // Built under the system data directory as data/<package>/databases/Zustellung.db,
                // the file this helper opens.
                String dbPath =
                        "/data/" + context.getPackageName() + "/databases/Zustellung.db";
                File data = new File(dataDir, dbPath);
                try (FileChannel source = new FileInputStream(file).getChannel();
                     FileChannel destination = new FileOutputStream(data).getChannel()) {
                    // Copies source.size() bytes starting at position 0. FileOutputStream
                    // truncates the target first, so a shorter import leaves no old tail.
                    destination.transferFrom(source, 0, source.size());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle("Fehlende Berechtigung");
            adb.setMessage("Die Berechtigung zum Lesen externer Daten wurde nicht erteilt. Bitte " +
                    "erteilen Sie diese Berechtigung in den Systemeinstellungen f\u00fcr diese App!");
            adb.setPositiveButton("weiter", null);
            adb.show();
        }
    }

    /**
     * exportDB
     * kopiert die Datenbankdatei in den Download-Ordner
     * @param context mit Info zum Arbeitsverzeichnis (fuer App)
     */
    void exportDB(final Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            String pname =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                            File.separator + "Zustellung" + File.separator;
            TDate date = new TDate();
            PersonalInformation pi = new PersonalInformation();
            readPersonalInformation(pi);
            // The name is built from the date of new TDate(), the last name and the first name,
            // such as "yyyy-MM-dd-Lastname-Firstname" with no extension. A second export on the
            // same day with the same names overwrites the first.
            String fname = date.getDateString("yyyy-MM-dd-") + pi.getPiLastname() + "-"
                    + pi.getPiFirstname();

            File path = new File(pname);
            // mkdir creates only the last folder. If that fails, the export stops without a
            // message.
            if (!path.exists())
                if (!path.mkdir())
                    return;
            File dataDir = Environment.getDataDirectory();
            String dbPath = "/data/" + context.getPackageName() + "/databases/Zustellung.db";
            File data = new File(dataDir, dbPath);
            File file = new File(path, fname);
            try (FileChannel source = new FileInputStream(data).getChannel();
                 FileChannel destination = new FileOutputStream(file).getChannel()) {
                destination.transferFrom(source, 0, source.size());

                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle("Datenbank exportieren");
                adb.setMessage("Die Datenbankdatei wurde im Ordner\n\n"
                        + pname + "\n\nmit dem Namen \"" + fname + "\" abgelegt.");
                adb.setPositiveButton("weiter", null);
                adb.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle("Fehlende Berechtigung");
            adb.setMessage("Die Berechtigung zum Schreiben externer Daten wurde nicht erteilt. Bitte " +
                    "erteilen Sie diese Berechtigung in den Systemeinstellungen f\u00fcr diese App!");
            adb.setNegativeButton("weiter", null);
            adb.show();
        }
    }

    /**
     * upgradeV3
     * fuegt der Tabelle time_tracking eine Spalte mit Abwesenheitsgruenden hinzu
     * @param db greift auf die Datenbank zu
     */
    private void upgradeV3(SQLiteDatabase db) {
        db.execSQL(SQL_V4_UPGRADE_TIME_TRACKING);
    }

    /**
     * upgradeV4
     * fuegt eine Tabelle hinzu um Tourenaenderungen sammeln zu koennen
     * @param db greift auf die Datenbank zu
     */
    private void upgradeV4(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ROSTER_CHANGES);
    }

    /**
     * upgradeV5
     * fuegt der Tabelle die Spalte Actual hinzu um den aktuellen Zeitkonto zu hinterlegen
     * @param db greift auf die Datenbank zu
     */
    private void upgradeV5(SQLiteDatabase db) {
        db.execSQL(SQL_V6_UPGRADE_ROSTER_CHANGES);
    }

    /**
     * upgradeV6
     * Entfernt Tabelle mit  Evaluierte Zeiten
     * @param db greift auf die Datenbank zu
     */
    private void upgradeV6(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_EVALUATED_TIMES);
    }

    /**
     * upgradeV7
     * Die Tabelle für Arbeitsverträge wird eingefügt
     * @param db greift auf die Datenbank zu
     */
    private void upgradeV7(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_EMPLOYMENT_CONTRACTS);
    }

    /**
     * upgradeV8
     * Die Tabelle für Automatische Zeitkonto Änderungen wird eingefügt
     * @param db greift auf die Datenbank zu
     */
    private void upgradeV8(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_AUTO_ROSTER_CHANGES);
    }

    /**
     * upgradeV9
     * Die Tabelle für Jahreskonten
     * @param db greift auf die Datenbank zu
     */
    private void upgradeV9(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ANNUAL_ACCOUNTS);
    }

    /**
     * getVersion
     * Ermittelt die Versionsnummer der Datenbank
     * @return gibt die Versionsnummer zurueck
     */
    int getVersion() {
        int version;
        SQLiteDatabase db = getReadableDatabase();

        // Opening may first run onCreate or onUpgrade, so after a successful open this is
        // DATABASE_VERSION.
        version = db.getVersion();
        db.close();
        return version;
    }

    /**
     * write
     * Schreibt ein Jahreskonto in die Tabelle annual_accounts
     * @param annualAccounts
     */
    void write(AnnualAccounts annualAccounts) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("year",
                annualAccounts.getYear().getYear());
        values.put("vacation_days",
                annualAccounts.getVacationDays());
        values.put("relief_time",
                annualAccounts.getReliefTime().getValue());

        // Update first and insert only when no row matched, which keeps one row per year.
        int count = db.update("annual_accounts",
                values,
                "year=?",
                new String[] {String.valueOf(annualAccounts.getYear().getYear())});
        if (count == 0)
            db.insert("annual_accounts", null, values);
        db.close();
    }

    /**
     * write
     * Schreibt einen Datenbanksatz in die Tabelle auto_roster_changes
     * @param autoRosterChange
     */
    void write(AutoRosterChange autoRosterChange) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date",
                autoRosterChange.getDate().getValue());
        values.put("amount",
                autoRosterChange.getAmount().getValue());
        values.put("actual",
                autoRosterChange.getActual().getValue());

        // One row per date: an existing automatic change on that date is replaced.
        int count = db.update("auto_roster_changes",
                values,
                "date=?",
                new String[] {String.valueOf(autoRosterChange.getDate().getValue())});
        if (count == 0)
            db.insert("auto_roster_changes", null, values);
        db.close();
    }

    /**
     * write
     * Schreibt einen Datenbanksatz in die Tabelle roster_changes
     * @param rosterChange
     */
    void write(RosterChange rosterChange) {
        // The database is opened before the hasV6() check, so onOpen has set the flag by the time
        // it is read.
        SQLiteDatabase db = getWritableDatabase();
        if (hasV6()) {
            ContentValues values = new ContentValues();
            values.put("date",
                    rosterChange.getDate().getValue());
            values.put("type",
                    rosterChange.getType().value());
            values.put("amount",
                    rosterChange.getAmount().getValue());
            values.put("actual",
                    rosterChange.getLastTimeAccount().getValue());

            // Keyed on date only, so a change of another type on the same date is overwritten.
            // Without the actual column nothing is written and no error is reported.
            int count = db.update("roster_changes",
                    values,
                    "date=?",
                    new String[] {String.valueOf(rosterChange.getDate().getValue())});
            if (count == 0)
                db.insert("roster_changes", null, values);
        }
        db.close();
    }

    /**
     * write
     * fuegt der Tabelle Rosters einen neuen Eintrag hinzu oder updatet die Daten
     * @param roster
     * @return true, wenn der Eintrag noch nicht existierte
     */
    boolean write(Roster roster) {
        boolean isnew = true;
        if (null != roster) {
            // Evaluated before the write, so the return value tells whether this call created the
            // row. With a null roster nothing is written and true is returned. checkRoster opens
            // and closes its own handle before the writable one is taken.
            isnew = !checkRoster(roster.getDeliveryArea(), roster.rosterDate().getValue());
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("deliveryarea",
                    roster.getDeliveryArea());
            values.put("startdate",
                    roster.rosterDate().getValue());
            values.put("mon_begin",
                    roster.accessTime(Roster.ROSTER_TIMES.RTMondayBegin).getValue());
            values.put("mon_end",
                    roster.accessTime(Roster.ROSTER_TIMES.RTMondayEnd).getValue());
            values.put("tue_begin",
                    roster.accessTime(Roster.ROSTER_TIMES.RTTuesdayBegin).getValue());
            values.put("tue_end",
                    roster.accessTime(Roster.ROSTER_TIMES.RTTuesdayEnd).getValue());
            values.put("wed_begin",
                    roster.accessTime(Roster.ROSTER_TIMES.RTWednesdayBegin).getValue());
            values.put("wed_end",
                    roster.accessTime(Roster.ROSTER_TIMES.RTWednesdayEnd).getValue());
            values.put("thu_begin",
                    roster.accessTime(Roster.ROSTER_TIMES.RTThursdayBegin).getValue());
            values.put("thu_end",
                    roster.accessTime(Roster.ROSTER_TIMES.RTThursdayEnd).getValue());
            values.put("fri_begin",
                    roster.accessTime(Roster.ROSTER_TIMES.RTFridayBegin).getValue());
            values.put("fri_end",
                    roster.accessTime(Roster.ROSTER_TIMES.RTFridayEnd).getValue());
            values.put("sat_begin",
                    roster.accessTime(Roster.ROSTER_TIMES.RTSaturdayBegin).getValue());
            values.put("sat_end",
                    roster.accessTime(Roster.ROSTER_TIMES.RTSaturdayEnd).getValue());
            values.put("sun_begin",
                    roster.accessTime(Roster.ROSTER_TIMES.RTSundayBegin).getValue());
            values.put("sun_end",
                    roster.accessTime(Roster.ROSTER_TIMES.RTSundayEnd).getValue());

            // Update first and insert only when no row matched, which keeps one row per area and
            // start date.
            int count = db.update("rosters",
                    values,
                    "deliveryarea=? AND startdate=?",
                    new String[] {roster.getDeliveryArea(), String.valueOf(roster.rosterDate().getValue())});
            if (count == 0)
                db.insert("rosters", null, values);
            db.close();
        }
        return isnew;
    }

    /**
     * write
     * fuegt der Tabelle fuer Zeiterfassung einen neuen Eintrag hinzu oder updatet die Daten
     * @param tracking Objekt welches in die Datenbank eingetragen oder upgedatet werden soll
     */
    void write(TimeTracking tracking) {
        // erzeugt ein AutoRosterChange objekt wenn es sich um einen Sonntagseintrag handelt
        if (hasV4() && tracking.getAbsence() == Absences.ABSENCES.TTAbsenceSunday) {
            if (tracking.accessDate().isSunday()) {
                EmploymentContract contract = getEmploymentContract(tracking.accessDate());
                if (contract != null) {
                    AutoRosterChange autoRosterChange = new AutoRosterChange();
                    autoRosterChange.setDate(tracking.accessDate());
                    autoRosterChange.setAmount(timeAccountForWeek(tracking.accessDate()));
                    write(autoRosterChange);
                }
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date",
                   tracking.accessDate().getValue());
        values.put("pbegin",
                   tracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getValue());
        values.put("dbegin",
                   tracking.accessTime(TimeTracking.TRACKING_TIMES.TDBegin).getValue());
        values.put("zbegin",
                   tracking.accessTime(TimeTracking.TRACKING_TIMES.TZBegin).getValue());
        values.put("zend",
                   tracking.accessTime(TimeTracking.TRACKING_TIMES.TZEnd).getValue());
        values.put("dend",
                   tracking.accessTime(TimeTracking.TRACKING_TIMES.TDEnd).getValue());
        values.put("pend",
                   tracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getValue());
        values.put("comment",
                   tracking.getComment());
        values.put("deliveryarea",
                   tracking.getDeliveryArea());
        // The absence column is written only if it exists. On an older schema the absence reason
        // is dropped.
        if (hasV4())
            values.put("absence",
                       tracking.getAbsencePosition());

        // One row per date: an existing entry for the day is replaced as a whole.
        int count = db.update("time_tracking",
                values,
                "date=?",
                new String[] {String.valueOf(tracking.accessDate().getValue())});
        if (count == 0)
            db.insert("time_tracking", null, values);
        db.close();
    }

    /**
     * write
     * Schreibt die Personaldaten in die Datenbank
     * @param pi dieses Objekt wird geschrieben
     */
    void write(PersonalInformation pi)  {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting all rows first leaves exactly one row after the insert.
        db.delete("personal_information", null, null);
        ContentValues values = new ContentValues();
        values.put("last_name", pi.getPiLastname());
        values.put("first_name", pi.getPiFirstname());
        values.put("employee_number",   pi.getPiEmployeeNumer());
        db.insert("personal_information", null, values);
        db.close();
    }

    /**
     * write
     * Schreibt einen Eintrag in die Tabelle Employment Contracts
     * @param employmentContract
     */
    void write(EmploymentContract employmentContract) {
        SQLiteDatabase db = getWritableDatabase();
        // Written only when the actual column of roster_changes exists, like write(RosterChange).
        // Keyed on contract date.
        if (hasV6()) {
            ContentValues values = new ContentValues();
            values.put("date",
                    employmentContract.getDate().getValue());
            values.put("amount",
                    employmentContract.getAmount().getValue());
            values.put("as_replacement",
                    employmentContract.getAsReplacement());

            int count = db.update("employment_contracts",
                    values,
                    "date=?",
                    new String[]{String.valueOf(employmentContract.getDate().getValue())});
            if (count == 0)
                db.insert("employment_contracts", null, values);
        }
        db.close();
    }

    /**
     * rosterChangeForWeek
     * Berechnet das Soll für eine Woche unter Berücksichtigung der Begründung für Abwesenheit
     * @param date Datum aus der betreffenden Woche
     * @return die Gesamtzeit für die Woche
     */
    TTime rosterChangeForWeek(TDate date) {
        // Bestimmt den Montag der betroffenen Woche und das Sonntag am Ende der Woche
        TTime sollAccount = new TTime();
        SQLiteDatabase db= getReadableDatabase();

        // Without the absence column the result is always zero.
        if (hasV4()) {
            // The week runs from weekBegin() through six days later, both ends inclusive.
            TDate lowerBound = date.weekBegin();
            TDate ubdate = new TDate();
            ubdate.set(lowerBound);
            ubdate.addDay(6);

            Cursor c = null;
            try{
                c = db.query("time_tracking",
                        null,
                        "date >= ? AND date <= ?",
                        new String[]{String.valueOf(lowerBound.getValue()), String.valueOf(ubdate.getValue())},
                        null,
                        null,
                        null,
                        null);
                // A sum is produced only when all seven days have an entry; otherwise the result
                // stays zero.
                if (c.getCount() == 7) {
                    int countNoAbsence = 0;
                    TimeTracking tracking = new TimeTracking();
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            moveCursor(c, tracking, hasV4());
                            // countNoAbsence counts the days without an absence reason.
                            if (tracking.getAbsence() == Absences.ABSENCES.TTAbsenceNone)
                                countNoAbsence++;

                            sollAccount.add(tracking.wazWorkingTime());
                            c.moveToNext();
                        }
                    }
                    // If none of the seven days is such a day, the sum is reset to zero. Example:
                    // seven entries all marked with an absence give zero, whatever wazWorkingTime
                    // returns.
                    if (countNoAbsence == 0)
                        sollAccount.set();
                }
            } finally {
                if (c != null) c.close();
            }
            db.close();
        }
        return sollAccount;
    }

    /**
     * timeAccountForMonth
     * Erstmittelt das Zeitkonto für einen Monat bis zum aktuellen Tag bzw. dem letzten Tag des
     * Monats.
     * Basiert auf Zeiterfassungseinträgen und ggf. Tourenänderungen
     * @param date belibiges Datum aus dem betreffenden Monat
     * @return Zeitkontostand für den ganzen Monat
     */
    TTime timeAccountForMonth(TDate date) {
        // Bestimmt den Monatsanfang und das Monatsende fuer das angeforderte Datum
        TTime timeAccount = new TTime();
        TDate today = new TDate();

        TDate lbound = new TDate(date);
        lbound.setToFirstDayOfMonth();
        // A month that starts after today yields zero without querying.
        if (!lbound.after(today)) {
            TDate ubound = new TDate(date);
            ubound.setToLastDayOfMonth();
            // The upper bound is clamped to today. For the current month with today being the
            // 15th, only entries from the 1st to the 15th count.
            if (ubound.after(today)) {
                ubound.set(today);
            }

            ArrayList<TimeTracking> trackings = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try{
                c = db.query("time_tracking",
                        null,
                        "date >= ? AND date <= ?",
                        new String[]{String.valueOf(lbound.getValue()), String.valueOf(ubound.getValue())},
                        null,
                        null,
                        null,
                        null);
                if (null != c && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        TimeTracking tt = new TimeTracking();
                        moveCursor(c, tt, hasV4());
                        trackings.add(tt);
                        c.moveToNext();
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            db.close();

            // Bestimmt alle Tourenänderungen im Monat
            ArrayList<RosterChange> transactions = new ArrayList<>();
            db = getReadableDatabase();
            c = null;
            try{
                // The whole month counts, as for tracking and automatic changes. Only
                // RCT_UPDATE_TIMEACCOUNT rows are added; RCT_SET_TIMEACCOUNT rows serve as
                // baselines elsewhere.
                c = db.query("roster_changes",
                        null,
                        "type = ? AND date >= ? AND date <= ?",
                        new String[] {String.valueOf(RosterChange.ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT.value()),
                                String.valueOf(lbound.getValue()),
                                String.valueOf(ubound.getValue())},
                        null,
                        null,
                        null,
                        null);
                if (null != c && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        RosterChange rt = new RosterChange();
                        moveCursor(c, rt);
                        transactions.add(rt);
                        c.moveToNext();
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            db.close();

            // Bestimmt alle Arbeitnehmerdarlehen im Monat
            ArrayList<AutoRosterChange> autoransactions = new ArrayList<>();
            db = getReadableDatabase();
            c = null;
            try{
                c = db.query("auto_roster_changes",
                        null,
                        "date >= ? AND date <= ?",
                        new String[] {String.valueOf(lbound.getValue()),
                                String.valueOf(ubound.getValue())},
                        null,
                        null,
                        null,
                        null);
                if (null != c && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        AutoRosterChange rct = new AutoRosterChange();
                        moveCursor(c, rct);
                        autoransactions.add(rct);
                        c.moveToNext();
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            db.close();

            // Alle Trackingeintraege werden nun auf das Zeitkonto angerechnet
            for (TimeTracking el : trackings) {
                timeAccount.add(el.timeAccount(this));
            }

            // Es wird nun z.b. bei einem Tourenwechsel innerhalb eines Monats der Tausch der Touren eingearbeitet
            for (RosterChange trans: transactions) {
                timeAccount.add(trans.getAmount());
            }

            // Die automatischen Zeitkontoaenderungen werden eingearbeitet
            for (AutoRosterChange trans: autoransactions) {
                timeAccount.add(trans.getAmount());
            }
        }
        return timeAccount;
    }

    /**
     * timeAccountSinceRosterChange
     * Erstmittelt die Ueberstunden seit der letzten Aenderung der Tour
     * @param date Datum fuer die Ueberstundenberechnung
     * @return Zeit: Zeitkontostand der Ueberstunden
     */
    TTime timeAccountSinceRosterChange(TDate date) {
        TDate today = new TDate();

        // The upper bound becomes the earlier of today and date.
        if (date.before(today)) {
            today.set(date);
        }

        // Die aktuelle Tour wird bestimmt, darüber das Datum der letzten Aenderung
        TTime timeAccount = new TTime();
        RosterChange transaction = getRosterChange(date);
        TDate lbound = new TDate(transaction.getDate());
        lbound.addDay();
        // Starts from the amount of the latest RCT_SET_TIMEACCOUNT change before date. If there is
        // none, getRosterChange returns a prefilled default.
        timeAccount.set(transaction.getAmount());

        // Bestimmt alle Zeiterfassungseintraege nach diesem Zeitpunkt
        ArrayList<TimeTracking> trackings = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try{
            // All three queries exclude the change's own date and include the upper bound.
            c = db.query("time_tracking",
                    null,
                    "date > ? AND date <= ?",
                    new String[]{String.valueOf(transaction.getDate().getValue()),
                            String.valueOf(today.getValue())},
                    null,
                    null,
                    null,
                    null);
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    TimeTracking tt = new TimeTracking();
                    moveCursor(c, tt, hasV4());
                    trackings.add(tt);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();

        // Bestimmt alle Tourenänderungen nach diesem Zeitpunkt
        ArrayList<RosterChange> transactions = new ArrayList<>();
        db = getReadableDatabase();
        c = null;
        try{
            c = db.query("roster_changes",
                    null,
                    "type = ? AND date > ? AND date <= ?",
                    new String[] {String.valueOf(RosterChange.ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT.value()),
                            String.valueOf(transaction.getDate().getValue()),
                            String.valueOf(today.getValue())},
                    null,
                    null,
                    null,
                    null);
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    RosterChange rt = new RosterChange();
                    moveCursor(c, rt);
                    transactions.add(rt);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();

        // Bestimmt alle Arbeitnehmerdarlehen nach diesem Zeitpunkt
        ArrayList<AutoRosterChange> autoransactions = new ArrayList<>();
        db = getReadableDatabase();
        c = null;
        try{
            c = db.query("auto_roster_changes",
                    null,
                    "date > ? AND date <= ?",
                    new String[] {String.valueOf(transaction.getDate().getValue()),
                            String.valueOf(today.getValue())},
                    null,
                    null,
                    null,
                    null);
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    AutoRosterChange rct = new AutoRosterChange();
                    moveCursor(c, rct);
                    autoransactions.add(rct);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();

        // Es wird nun das Zeitkonto berechnet
        for (TimeTracking tt : trackings) {
            timeAccount.add(tt.timeAccount(this));
        }
        // Es wird nun ggf. ein Tourenwechsel nach dem Zeitpunkt der letzten Tourenänderung verrechnet
        for (RosterChange trans: transactions) {
            timeAccount.add(trans.getAmount());
        }

        // Die automatischen Zeitkontoaenderungen werden eingearbeitet
        for (AutoRosterChange trans: autoransactions) {
            timeAccount.add(trans.getAmount());
        }
        return timeAccount;
    }

    /**
     * timeAccountForWeek
     * Checkt beim Arbeitsvertrag ob AN-Darlehen gefordert ist und zieht dann die
     * Vertragszeit vom Wochensoll ab
     * @param date Datum aus der betreffenden Woche
     * @return Zeitkontoaenderung fuer die Woche
     */
    TTime timeAccountForWeek(TDate date) {
        TTime timeAccount = new TTime();
        EmploymentContract contract = getEmploymentContract(date);
        // Only a contract marked as replacement produces a change; otherwise the result is zero.
        if (null != contract && contract.getAsReplacement()) {
            timeAccount.set(rosterChangeForWeek(date));
            // A zero week sum from an incomplete week or a week with no working day stays zero
            // instead of becoming the negative contract amount. Example: a week total of 40h
            // against a contract amount of 30h gives +10h.
            if (timeAccount.isnotnull()) {
                timeAccount.sub(contract.getAmount());
            }
        }
        return timeAccount;
    }

    /**
     * reliefTime
     * Berechnet die Verfügungszeit für ein Kalenderjahr
     * @param curdate Datum aus dem betreffenden Jahr
     * @param alltracking nimmt, falls nicht null, die betreffenden Zeiterfassungseintraege auf
     * @return verbleibende Verfuegungszeit
     */
    TTime reliefTime(TDate curdate, ArrayList<TimeTracking> alltracking) {
        TTime timeAccount = new TTime();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor c = null;
        try {
            c = readableDatabase.query("annual_accounts",
                    null,
                    "year = ?",
                    new String[] {String.valueOf(curdate.getYear())},
                    null,
                    null,
                    null,
                    null);
            AnnualAccounts annualAccounts = new AnnualAccounts();
            if (c != null && c.moveToFirst()) {
                moveCursor(c, annualAccounts);
                // Starts at the stored relief_time of the year, or at zero when there is no annual
                // account.
                timeAccount.set(annualAccounts.getReliefTime());
            }
        } finally {
            if (c != null) c.close();
        }
        readableDatabase.close();

        // Bestimmt alle Zeiterfassungseintraege des Kalenderjahres
        SQLiteDatabase db = getReadableDatabase();
        // initial kalenderjahranfang
        TDate lbound = new TDate();
        // Months count from 0, so (0, 1) and (11, 31) are the first and last day of the year.
        lbound.set(curdate.getYear(), 0, 1);
        // endedatum ist das kalenderjahrende
        TDate ubound = new TDate();
        ubound.set(curdate.getYear(), 11, 31);

        c = null;
        try{
            c = db.query("time_tracking",
                    null,
                    "date >= ? AND date <= ?",
                    new String[]{String.valueOf(lbound.getValue()), String.valueOf(ubound.getValue())},
                    null,
                    null,
                    null,
                    null);
            TimeTracking trackabsences = new TimeTracking();
            // The list is cleared only once the query has run.
            if (null != alltracking)
                alltracking.clear();
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    moveCursor(c, trackabsences, hasV4());
                    // Each recovery-time day subtracts its planned working time. The result is not
                    // clamped and can go negative.
                    if (trackabsences.getAbsence() == Absences.ABSENCES.TTAbsenceRecoveryTime) {
                        timeAccount.sub(trackabsences.planWorkingTime());
                        if (null != alltracking) {
                            // trackabsences is reused for every row, so a fresh object is filled
                            // for the list.
                            TimeTracking tracking = new TimeTracking();
                            moveCursor(c, tracking, hasV4());
                            alltracking.add(tracking);
                        }
                    }
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();

        return timeAccount;
    }

    /**
     * vacationDays
     * Berechnet die verbleibenden Urlaubstage für ein Kalenderjahr
     * @param curdate Datum aus dem betreffenden Jahr
     * @param alltracking nimmt, falls nicht null, die Urlaubseintraege auf
     * @return verbleibende Urlaubstage, mindestens 0
     */
    int vacationDays(TDate curdate, ArrayList<TimeTracking> alltracking) {
        int vacations = 0;
        if (null != alltracking)
            alltracking.clear();

        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor c = null;
        try {
            c = readableDatabase.query("annual_accounts",
                    null,
                    "year = ?",
                    new String[] {String.valueOf(curdate.getYear())},
                    null,
                    null,
                    null,
                    null);
            AnnualAccounts annualAccounts = new AnnualAccounts();
            if (c != null && c.moveToFirst()) {
                moveCursor(c, annualAccounts);
                vacations = annualAccounts.getVacationDays();
            }
        } finally {
            if (c != null) c.close();
        }
        readableDatabase.close();

        SQLiteDatabase db = getReadableDatabase();
        // initial kalenderjahranfang
        TDate lbound = new TDate();
        lbound.set(curdate.getYear(), 0, 1);
        // endedatum ist das kalenderjahrende
        TDate ubound = new TDate();
        ubound.set(curdate.getYear(), 11, 31);

        c = null;
        try{
            c = db.query("time_tracking",
                    null,
                    "date >= ? AND date <= ?",
                    new String[]{String.valueOf(lbound.getValue()), String.valueOf(ubound.getValue())},
                    null,
                    null,
                    "date ASC",
                    null);
            TimeTracking trackabsences = new TimeTracking();
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    moveCursor(c, trackabsences, hasV4());
                    if (trackabsences.getAbsence() == Absences.ABSENCES.TTAbsenceVacation) {
                        // Each vacation entry uses exactly one day, whatever its times.
                        vacations--;
                        if (null != alltracking) {
                            TimeTracking tracking = new TimeTracking();
                            moveCursor(c, tracking, hasV4());
                            alltracking.add(tracking);
                        }
                    }
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();

        // Clamped at zero. For example, 30 days with 32 vacation entries return 0.
        vacations = vacations >= 0 ? vacations : 0;
        return vacations;
    }

    /**
     * moveCursor
     * Uebertraegt die Daten der aktuellen Cursorzeile in einen Zeiterfassungseintrag
     * @param c cursor from database select
     * @param tt destination
     * @param hasAbsenceReason ob die Spalte absence gelesen werden kann
     */
    void moveCursor(Cursor c, TimeTracking tt, boolean hasAbsenceReason) {
        tt.accessDate().set(c.getInt(c.getColumnIndex("date")));
        tt.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).
                set(c.getInt(c.getColumnIndex("pbegin")));
        tt.accessTime(TimeTracking.TRACKING_TIMES.TDBegin).
                set(c.getInt(c.getColumnIndex("dbegin")));
        tt.accessTime(TimeTracking.TRACKING_TIMES.TZBegin).
                set(c.getInt(c.getColumnIndex("zbegin")));
        tt.accessTime(TimeTracking.TRACKING_TIMES.TZEnd).
                set(c.getInt(c.getColumnIndex("zend")));
        tt.accessTime(TimeTracking.TRACKING_TIMES.TDEnd).
                set(c.getInt(c.getColumnIndex("dend")));
        tt.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).
                set(c.getInt(c.getColumnIndex("pend")));
        tt.setComment(c.getString(c.getColumnIndex("comment")));
        tt.setDeliveryArea(c.getString(c.getColumnIndex("deliveryarea")));
        // Without the absence column every entry reads as TTAbsenceNone and is treated as a
        // working day.
        if (hasAbsenceReason) {
            tt.setAbsence(c.getInt(c.getColumnIndex("absence")));
        }else
            tt.setAbsence(Absences.ABSENCES.TTAbsenceNone);
    }

    /**
     * moveCursor
     * @param c
     * @param rt
     */
    private void moveCursor(Cursor c, RosterChange rt) {
        int t = c.getInt(c.getColumnIndex("type"));
        // Any stored type other than the two known values becomes RCT_INVALID.
        RosterChange.ROSTERCHANGE_TYPES type = RosterChange.ROSTERCHANGE_TYPES.RCT_INVALID;
        if (t == RosterChange.ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT.value())
            type = RosterChange.ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT;
        if (t == RosterChange.ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT.value())
            type = RosterChange.ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT;
        rt.setType(type);
        TDate date = new TDate(c.getInt(c.getColumnIndex("date")));
        rt.setDate(date);
        TTime time = new TTime();
        time.set(c.getInt(c.getColumnIndex("amount")));
        rt.setAmount(time);
        time.set(c.getInt(c.getColumnIndex("actual")));
        rt.setLastTimeAccount(time, false);
    }

    /**
     * moveCursor
     * @param c
     * @param rct
     */
    private void moveCursor(Cursor c, AutoRosterChange rct) {
        TDate date = new TDate(c.getInt(c.getColumnIndex("date")));
        rct.setDate(date);
        TTime time = new TTime();
        time.set(c.getInt(c.getColumnIndex("amount")));
        rct.setAmount(time);
        time.set(c.getInt(c.getColumnIndex("actual")));
        rct.setActual(time);
    }

    /**
     * moveCursor
     * @param c
     * @param r
     */
    private void moveCursor(Cursor c, Roster r) {
        int si = c.getInt(c.getColumnIndex("startdate"));
        r.rosterDate().set(si);

        r.setDeliveryArea(c.getString(c.getColumnIndex("deliveryarea")));

        r.accessTime(Roster.ROSTER_TIMES.RTMondayBegin).
                set(c.getInt(c.getColumnIndex("mon_begin")));
        r.accessTime(Roster.ROSTER_TIMES.RTMondayEnd).
                set(c.getInt(c.getColumnIndex("mon_end")));

        r.accessTime(Roster.ROSTER_TIMES.RTTuesdayBegin).
                set(c.getInt(c.getColumnIndex("tue_begin")));
        r.accessTime(Roster.ROSTER_TIMES.RTTuesdayEnd).
                set(c.getInt(c.getColumnIndex("tue_end")));

        r.accessTime(Roster.ROSTER_TIMES.RTWednesdayBegin).
                set(c.getInt(c.getColumnIndex("wed_begin")));
        r.accessTime(Roster.ROSTER_TIMES.RTWednesdayEnd).
                set(c.getInt(c.getColumnIndex("wed_end")));

        r.accessTime(Roster.ROSTER_TIMES.RTThursdayBegin).
                set(c.getInt(c.getColumnIndex("thu_begin")));
        r.accessTime(Roster.ROSTER_TIMES.RTThursdayEnd).
                set(c.getInt(c.getColumnIndex("thu_end")));

        r.accessTime(Roster.ROSTER_TIMES.RTFridayBegin).
                set(c.getInt(c.getColumnIndex("fri_begin")));
        r.accessTime(Roster.ROSTER_TIMES.RTFridayEnd).
                set(c.getInt(c.getColumnIndex("fri_end")));

        r.accessTime(Roster.ROSTER_TIMES.RTSaturdayBegin).
                set(c.getInt(c.getColumnIndex("sat_begin")));
        r.accessTime(Roster.ROSTER_TIMES.RTSaturdayEnd).
                set(c.getInt(c.getColumnIndex("sat_end")));

        r.accessTime(Roster.ROSTER_TIMES.RTSundayBegin).
                set(c.getInt(c.getColumnIndex("sun_begin")));
        r.accessTime(Roster.ROSTER_TIMES.RTSundayEnd).
                set(c.getInt(c.getColumnIndex("sun_end")));
    }

    /**
     * moveCursor
     * @param c
     * @param ec
     */
    private void moveCursor(Cursor c, EmploymentContract ec) {
        int ci = c.getInt(c.getColumnIndex("date"));
        TDate date = new TDate();
        date.set(ci);
        ec.set(date);

        ci = c.getInt(c.getColumnIndex("amount"));
        TTime amount = new TTime();
        amount.set(ci);
        ec.set(amount);

        int replace = c.getInt(c.getColumnIndex("as_replacement"));
        // Any non-zero value counts as true.
        boolean asreplace = replace != 0;
        ec.set(asreplace);
    }

    /**
     * moveCursor
     * @param c
     * @param ac
     */
    private void moveCursor(Cursor c, AnnualAccounts ac) {
        int ci = c.getInt(c.getColumnIndex("year"));
        // The column holds only the year number, which is restored as January 1 of that year.
        ac.getYear().set(ci, 0, 1);
        ci = c.getInt(c.getColumnIndex("vacation_days"));
        ac.setVacationDays(ci);
        ci = c.getInt(c.getColumnIndex("relief_time"));
        ac.getReliefTime().set(ci);
    }

    /**
     * getRosterChanges
     * liest alle Tourenaenderungen (optional nur eines Typs) aufsteigend nach Datum
     * @param type Typ der Tourenaenderung oder null fuer alle
     * @return Liste der gefundenen Eintraege
     */
    ArrayList<RosterChange> getRosterChanges(final RosterChange.ROSTERCHANGE_TYPES type) {
        ArrayList<RosterChange> arTrans = new ArrayList<>();

        String statement = null;
        String[] where = null;
        // if paramter is set we want only transactions of this type
        if (null != type) {
            // build the statment and the where clause
            where = new String[] {String.valueOf(type.value())};
            statement = "type=?";	// start with type
        }

        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("roster_changes",
                null,
                statement,
                where,
                null,
                null,
                "date ASC")) {
            if (null != c && c.moveToFirst()){
                while(!c.isAfterLast()){
                    RosterChange rt = new RosterChange();
                    moveCursor(c, rt);
                    arTrans.add(rt);
                    c.moveToNext();
                }
            }
        }
        db.close();
        return arTrans;
    }

    /**
     * getRosterChanges
     * @param type Typ der Tourenaenderung oder null fuer alle
     * @param lbound untere Datumsgrenze
     * @param ubound obere Datumsgrenze
     * @return Liste der gefundenen Eintraege
     */
    ArrayList<RosterChange> getRosterChanges(final RosterChange.ROSTERCHANGE_TYPES type, TDate lbound, TDate ubound) {
        ArrayList<RosterChange> arTrans = new ArrayList<>();

        // if paramter is set we want only transactions of this type
        // build the statment and the where clause
        String[] where;
        String statement;
        // Both date bounds are inclusive.
        if (null != type) {
            where = new String[] {String.valueOf(type.value()),
                    String.valueOf(lbound.getValue()),
                    String.valueOf(ubound.getValue())};
            // string implementation
            statement = "type=? AND " +
                    "date>=? AND " +
                    "date<=?";
        }else {
            where = new String[] {String.valueOf(lbound.getValue()),
                    String.valueOf(ubound.getValue())};
            statement = "date>=? AND " +
                    "date<=?";
        }

        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("roster_changes",
                null,
                statement,
                where,
                null,
                null,
                "date ASC")) {
            if (null != c && c.moveToFirst()){
                while(!c.isAfterLast()){
                    RosterChange rt = new RosterChange();
                    moveCursor(c, rt);
                    arTrans.add(rt);
                    c.moveToNext();
                }
            }
        }
        db.close();
        return arTrans;
    }

    /**
     * getEmploymentContractList
     * @return alle Arbeitsvertraege absteigend nach Datum
     */
    ArrayList<EmploymentContract> getEmploymentContractList() {
        ArrayList<EmploymentContract> employmentList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try{
            c = db.query("employment_contracts",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "date DESC");
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    EmploymentContract ec = new EmploymentContract();
                    moveCursor(c, ec);
                    employmentList.add(ec);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return employmentList;
    }

    /**
     * Es werden alle Tourentauschtransaktionen ausgewaehlt (ASC) und anhand
     * der Zeiterfassungseintraege deren Zeitkonto vom Start bis zur aktuellen
     * Zeittransaktion bestimmt und in der TourentauschTransaktion hinterlegt.
     * Anschliessend werden alle Transaktionen in die Datenbank geschrieben.
     */
    void validateRosterChanges() {
        // lesen aller RosterHistoryTransactions aufsteigend (ASC)
        ArrayList<RosterChange> rosterchanges = getRosterChanges(RosterChange.ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT);

        // Chains the RCT_SET_TIMEACCOUNT changes in ascending date order. Each change's stored
        // actual value is the previous change's amount plus the tracking in the range from the
        // previous change's date up to, but not including, its own date. The first range starts at
        // TDate(true) with an account of zero.
        TTime timeAccount = new TTime();
        TDate lbound = new TDate(true);
        int rosterchangecount = rosterchanges.size();
        timeAccount.set(0,0);

        Cursor c = null;
        for (int i = 0; i < rosterchangecount; i++) {
            RosterChange tran = rosterchanges.get(i);

            // bestimmt anhand der betreffenden TAnfangdatum und Endedatum die
            // Zeiterfassungseintraege
            SQLiteDatabase db = getReadableDatabase();
            try{
                // The lower bound is inclusive and the upper bound exclusive. An entry on a
                // change's own date therefore belongs to the range that starts at that change.
                c = db.query("time_tracking",
                        null,
                        "date >= ? AND date < ?",
                        new String[]{String.valueOf(lbound.getValue()), String.valueOf(tran.getDate().getValue())},
                        null,
                        null,
                        null,
                        null);
                TTime rtTime = new TTime();
                rtTime.set(timeAccount);
                TimeTracking tt = new TimeTracking();
                if (null != c && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        moveCursor(c, tt, hasV4());
                        rtTime.add(tt.timeAccount(this));
                        c.moveToNext();
                    }
                }
                // Example: change A with amount 5h is followed by change B. B's actual becomes 5h
                // plus the sum of the entries from A's date through the day before B.
                tran.setLastTimeAccount(rtTime, true);
                // Advancing lbound and the baseline after the query is what links the ranges.
                // Doing it before the query would make the range empty, from a date to itself.
                lbound.set(tran.getDate());
                timeAccount.set(tran.getAmount());

            } finally {
                if (null != c) c.close();
            }
            db.close();
        }

        // am ende werden alle transaktionen noch mal aktualisiert
        for (int i = 0; i < rosterchangecount; i++) {
            write(rosterchanges.get(i));
        }
    }

    /**
     * remove
     * loescht eine Tourenaenderung aus der Datenbank
     * @param rosterChange loescht den Eintrag anhand dieses Suchobjekts (datum)
     */
    void remove(RosterChange rosterChange) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row with this date, whatever its type.
        db.delete("roster_changes",
                "date=?",
                new String[] {String.valueOf(rosterChange.getDate().getValue())});
        db.close();
    }

    /**
     * remove
     * loescht einen Eintrag aus der Tabelle
     * @param roster loescht den Eintrag anhand dieses Suchobjekts (strasse, datum)
     */
    void remove(Roster roster) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Keyed by area and start date, as in write(Roster).
        db.delete("rosters",
                "deliveryarea=? AND startdate=?",
                new String[] {roster.getDeliveryArea(), String.valueOf(roster.rosterDate().getValue())});
        db.close();
    }

    /**
     * remove
     * Loescht einen Eintrag aus Tabelle
     * @param tt loescht den Eintrag anhand dieses Suchobjekts (datum)
     */
    void remove(TimeTracking tt) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("time_tracking",
                "date=?",
                new String[] {String.valueOf(tt.accessDate().getValue())});
        db.close();
    }

    /**
     * remove
     * @param contract loescht den Eintrag anhand dieses Suchobjekts (datum)
     */
    void remove(EmploymentContract contract) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("employment_contracts",
                "date=?",
                new String[] {String.valueOf(contract.getDate().getValue())});
        db.close();
    }

    /**
     * getDeliveryAreas
     * liest alle existierenden zustellbereiche aus der tour-Table
     * @param areas in die tabelklasse
     */
    void getDeliveryAreas(List<DeliveryArea> areas) {
        areas.clear();

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("rosters",
                null,
                null,
                null,
                null, null, null, null);

        String areaName;
        DeliveryArea da;
        if (null != c && c.moveToFirst()){
            while(!c.isAfterLast()){
                areaName = c.getString(c.getColumnIndex("deliveryarea"));
                da = new DeliveryArea();
                da.set(areaName);
                // Invalid names are skipped. Duplicates are dropped by name, keeping the order of
                // first occurrence.
                if (da.isValid()){
                    if (!areas.isEmpty()) {
                        boolean firstuse = true;
                        for (DeliveryArea el: areas) {
                            if (el.getName().equals(da.getName())) firstuse = false;
                        }
                        if (firstuse)
                            areas.add(da);
                    }else
                        areas.add(da);
                }
                c.moveToNext();
            }
        }
        if (null != c) c.close();
        db.close();
    }

    /**
     * getYears
     * Liest alle Jahreszahlen aus dem Tracking aus
     * @return Liste der Jahreszahlen
     */
    ArrayList<String> getYears() {
        ArrayList<String> years = new ArrayList<>();
        getYears(years);
        return years;
    }

    /**
     * getYears
     * liest alle existierenden Jahreszahlen in der Tracking-Table, dazu das naechste und das aktuelle Jahr
     * @param years nimmt die Jahreszahlen auf
     */
    private void getYears(ArrayList<String> years) {
        if (null != years) {
            years.clear();

            TimeTracking tt = new TimeTracking();
            TDate ed = new TDate();
            // The list begins with next year and the current year, followed by the years found in
            // time_tracking, newest first and without duplicates.
            ed.addYear();
            years.add(ed.getDateString("yyyy"));
            ed.set();
            years.add(ed.getDateString("yyyy"));

            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query("time_tracking",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "date DESC");

            String ystr;
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    moveCursor(c, tt, hasV4());
                    ystr = tt.accessDate().getDateString("yyyy");

                    if (!years.isEmpty()) {
                        boolean firstuse = true;
                        for (String el : years) {
                            if (el.contentEquals(ystr)) firstuse = false;
                        }
                        if (firstuse)
                            years.add(ystr);
                    } else
                        years.add(ystr);
                    c.moveToNext();
                }
            }
            if (null != c) c.close();
            db.close();
        }
    }

    /**
     * getRosters
     * gets all Rosters for a sepcific Delivery Area from the Database
     * @param rosters database content strored in the vector param, may be null
     * @param deliveryArea delivery area whose rosters are read
     * @return the number of entries found
     */
    int getRosters(List<Roster> rosters, DeliveryArea deliveryArea) {
        if (null != rosters)
            rosters.clear();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("rosters",
                null,
                "deliveryarea=?",
                new String[] {deliveryArea.getName()},
                null, null,
                "startdate ASC", null);

        int count = 0;
        if (null != c && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                // rosters may be null to count matching rows without building objects.
                if (null != rosters) {
                    Roster roster = new Roster();
                    moveCursor(c, roster);
                    rosters.add(roster);
                }
                count++;
                c.moveToNext();
            }
        }
        if (null != c) c.close();
        db.close();
        return count;
    }

    /**
     * getAvailableRosters
     * liest die Namen aller gueltigen Zustellbezirke aus der Tabelle rosters,
     * beginnend mit einem leeren Eintrag
     * @param tours
     */
    void getAvailableRosters(ArrayList<String> tours) {
        tours.clear();
        // Index 0 is a blank placeholder of spaces. Valid area names follow in ascending order
        // without duplicates.
        tours.add("              ");

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("rosters",
                null,
                null,
                null,
                null,
                null,
                "deliveryarea ASC",
                null);

        String areaName;
        if (null != c && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                areaName = c.getString(c.getColumnIndex("deliveryarea"));
                if (DeliveryArea.check(areaName)) {
                    if (!tours.isEmpty()) {
                        boolean firstuse = true;
                        for (String el: tours) {
                            if (el.equals(areaName)) {
                                firstuse = false;
                                break;
                            }
                        }
                        if (firstuse)
                            tours.add(areaName);
                    }else
                        tours.add(areaName);
                }
                c.moveToNext();
            }
        }
        if (null != c) c.close();
        db.close();
    }

    /**
     * getPastDeliveryArea
     * bestimmt den letzten zustellbezirk vor einem beliebigen Datum
     * @param date
     * @return der letzte gueltige Zustellbezirk oder null
     */
    DeliveryArea getPastDeliveryArea(TDate date) {
        DeliveryArea deliverArea = null;
        TimeTracking trackAbsence = new TimeTracking();
        EmploymentContract ec = getEmploymentContract(date);
        // Only replacement contracts look back for an area; otherwise the result is null.
        if (null != ec && ec.getAsReplacement()) {
            SQLiteDatabase db = getReadableDatabase();
            // Entries strictly before date, newest first.
            Cursor c = db.query("time_tracking",
                    null,
                    "date<?",
                    new String[]{String.valueOf(date.getValue())},
                    null, null,
                    "date DESC",
                    null);
            if (null != c && c.moveToFirst()) {
                boolean found = false;
                while (!found) {
                    if (!c.isAfterLast()) {
                        moveCursor(c, trackAbsence, hasV4());
                        // Absent days and invalid areas are skipped. The loop ends at the first
                        // match or at the end of the cursor, leaving null.
                        if (trackAbsence.getAbsence() == Absences.ABSENCES.TTAbsenceNone) {
                            deliverArea = new DeliveryArea();
                            deliverArea.set(trackAbsence.getDeliveryArea());
                            // bei einem nicht leeren eintrag wird der letzte zustellbezirk zurückgegeben
                            if (deliverArea.isValid())
                                found = true;
                            else
                                deliverArea = null;
                        }
                    } else
                        found = true;
                    c.moveToNext();
                }
            }
            if (null != c) c.close();
            db.close();
        }
        return deliverArea;
    }

    /**
     * getRoster
     * This function is an encapsulation for getRoster(String deliveryArea, TDate rosterDate)
     * @param deliveryArea delivery area of the roster
     * @param rosterDate date on which a roster must be valid
     * @return the valid roster
     */
    Roster getRoster(DeliveryArea deliveryArea, TDate rosterDate) {
        Roster roster = null;
        // An invalid area returns null without a query.
        if (deliveryArea.isValid())
            roster = getRoster(deliveryArea.getName(), rosterDate);
        return roster;
    }

    /**
     * getRoster
     * getRoster gets the actual roster for a and deliveryArea and a rosterDate
     * @param deliveryArea name of the delivery area
     * @param rosterDate date on which a roster must be valid
     * @return the valid roster
     */
    private Roster getRoster(String deliveryArea, TDate rosterDate) {
        int sd;
        int lsd = 0;
        Roster roster = null;
        int rd = null != rosterDate ? rosterDate.getValue() : 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("rosters",
                null,
                "deliveryarea=?",
                new String[]{deliveryArea},
                null, null, null, null);
        if (null != c && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                sd = c.getInt(c.getColumnIndex("startdate"));

                // Keeps the roster with the greatest startdate not after rosterDate; with equal
                // start dates the first row wins. Example: start dates 100, 200 and 300 with rd
                // 250 give the roster starting at 200. A null rosterDate gives rd 0, and since
                // startdate must exceed 0, no roster is found.
                if (sd <= rd && sd > lsd) {
                    roster = new Roster();
                    moveCursor(c, roster);
                    lsd = sd;
                }
                c.moveToNext();
            }
        }
        if (null != c) c.close();
        db.close();
        return roster;
    }

    /**
     * readTimeTracking
     * retrieves tracking data for a given date from the database
     * @param date is a key to find the right database entry
     */
    TimeTracking readTimeTracking(TDate date) {
        TimeTracking tt = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try{
            c = db.query("time_tracking",
                    null,
                    "date=?",
                    new String[] {String.valueOf(date.getValue())},
                    null, null, null, null);

            if (null != c && c.moveToFirst()) {
                tt = new TimeTracking();
                moveCursor(c, tt, hasV4());
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return tt;
    }

    /**
     * readPersonalInformation
     * Funktion liest Pesonaldaten aus Datenbank
     * @param pi gibt die gefundene Information zurueck
     * @return die _id des Eintrags oder -1
     */
    long readPersonalInformation(PersonalInformation pi) {
        // pi is cleared even when no row exists, and -1 is returned in that case.
        pi.clear();
        long rval = -1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try{
            c = db.query("personal_information",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (null != c && c.moveToFirst()) {
                pi.setPiLastname(c.getString(c.getColumnIndex("last_name")));
                pi.setPiFirstname(c.getString(c.getColumnIndex("first_name")));
                pi.setPiEmployeeNumer(c.getString(c.getColumnIndex("employee_number")));
                rval = c.getLong(c.getColumnIndex("_id"));
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return rval;
    }

    /**
     * readRosterChange
     * Sucht eine Zeitkontoaktualisierung mit diesem Datum
     * @param date
     * @return der gefundene Eintrag oder null
     */
    RosterChange readRosterChange(final TDate date) {
        RosterChange rht = null;

        SQLiteDatabase db= getReadableDatabase();
        try(Cursor  c = db.query("roster_changes",
                null,
                "type = ? AND date = ?",
                new String[]{String.valueOf(RosterChange.ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT.value()),
                        String.valueOf(date.getValue())},
                null,
                null,
                null)) {

            if (null != c && c.moveToFirst()) {
                rht = new RosterChange();
                moveCursor(c, rht);
            }
        }
        db.close();
        return rht;
    }

    /**
     * getRosterChange
     * Sucht den letzten Eintrag vom Typ RCT_SET_TIMEACCOUNT vor diesem Datum
     * @param date
     * @return der gefundene oder ein vorbelegter Eintrag
     */
    RosterChange getRosterChange(final TDate date) {
        TDate minimalDate = new TDate(true);
        // einen gefuellten initialisieren (leeren gibts nicht)
        RosterChange rosterChange = new RosterChange();
        // When no earlier change exists, this default of type RCT_SET_TIMEACCOUNT dated
        // TDate(true) is returned.
        rosterChange.setType(RosterChange.ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT);
        rosterChange.setDate(minimalDate);

        SQLiteDatabase db= getReadableDatabase();
        try(Cursor  c = db.query("roster_changes",
                null,
                "type = ? AND date < ?",
                new String[]{String.valueOf(RosterChange.ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT.value()),
                        String.valueOf(date.getValue())},
                null,
                null,
                "date DESC")) {

            if (null != c && c.moveToFirst()) {
                moveCursor(c, rosterChange);
            }
        }
        db.close();
        return rosterChange;
    }

    /**
     * Gibt den Arbeitsvertrag für ein bestimmtes Datum wieder
     * @param date
     * @return der gueltige Arbeitsvertrag oder null
     */
    EmploymentContract getEmploymentContract(TDate date) {
        EmploymentContract employmentContract = null;

        EmploymentContract workContract = new EmploymentContract();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            // Contracts dated on or before date, newest first. The loop keeps the latest date, and
            // with equal dates the first row wins. workContract is reused, so the result is copied
            // into a separate object.
            c = db.query("employment_contracts",
                    null,
                    "date <= ?",
                    new String[]{String.valueOf(date.getValue())},
                    null, null,
                    "date DESC");
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    moveCursor(c, workContract);
                    if (null != employmentContract) {
                        if (workContract.getDate().after(employmentContract.getDate())) {
                            employmentContract.set(workContract);
                        }
                    } else {
                        employmentContract = new EmploymentContract();
                        employmentContract.set(workContract);
                    }
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return employmentContract;
    }

    /**
     * readAnnualAccounts
     * Sucht das Jahreskonto fuer das Jahr dieses Datums
     * @param date
     * @return das Jahreskonto oder null
     */
    AnnualAccounts readAnnualAccounts(TDate date) {
        AnnualAccounts annualAccounts = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("annual_accounts",
                    null,
                    "year = ?",
                    new String[] {String.valueOf(date.getYear())},
                    null,
                    null,
                    null);
            if (null != c && c.moveToFirst()) {
                // Null when no account exists for that year.
                if (!c.isAfterLast()) {
                    annualAccounts = new AnnualAccounts();
                    moveCursor(c, annualAccounts);
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return annualAccounts;
    }

    /**
     * Gibt eine Liste mit alle Jahreskonten zurück
     * @param annualAccountsList
     * @return Liste der Jahreskonten absteigend nach Jahr
     */
    ArrayList<AnnualAccounts> getAnnualAccountsList(ArrayList<AnnualAccounts> annualAccountsList) {
        // erzeugt ein neues Array wenn Null
        if (null == annualAccountsList)
            annualAccountsList = new ArrayList<>();
        else
            annualAccountsList.clear();

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("annual_accounts",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "year DESC");
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    AnnualAccounts ac = new AnnualAccounts();
                    moveCursor(c, ac);
                    annualAccountsList.add(ac);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return annualAccountsList;
    }

    /**
     * getFirstEntry
     * erzeugt das Datum des ersten Eintrages aus der Zeiterfassung
     * @return Datum des ersten Eintrags, sonst der Monatserste
     */
    TDate getFirstEntry() {
        TDate date = new TDate();
        // Without any tracking entry the first day of the current month is returned.
        date.setToFirstDayOfMonth();

        SQLiteDatabase db= getReadableDatabase();
        TimeTracking timeTracking;
        Cursor c = null;
        try {
            c = db.query("time_tracking",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "date ASC",
                    "1");

            if (null != c && c.moveToFirst()) {
                if (!c.isAfterLast()) {
                    timeTracking = new TimeTracking();
                    moveCursor(c, timeTracking, hasV4());
                    date.set(timeTracking.accessDate());
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return date;
    }

    /**
     * getLastEntry
     * erzeugt das Datum des letzten Eintrages aus der Zeiterfassung
     * @return Datum des letzten Eintrags, sonst der Monatsletzte
     */
    TDate getLastEntry() {
        TDate date = new TDate();
        // Without any tracking entry the last day of the current month is returned.
        date.setToLastDayOfMonth();

        SQLiteDatabase db= getReadableDatabase();
        TimeTracking timeTracking;
        Cursor c = null;
        try {
            c = db.query("time_tracking",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "date DESC",
                    "1");

            if (null != c && c.moveToFirst()) {
                if (!c.isAfterLast()) {
                    timeTracking = new TimeTracking();
                    moveCursor(c, timeTracking, hasV4());
                    date.set(timeTracking.accessDate());
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return date;
    }

    /**
     * getZeroCrossing
     * Bestimmt das Datum des letzten Vorzeichenwechsels des Zeitkontos seit der
     * letzten Zeitkontosetzung bis zu diesem Datum
     * @param date
     * @return Datum des letzten Vorzeichenwechsels oder null
     */
    TDate getZeroCrossing(TDate date) {
        // Collects every date on which the running time account changes sign and returns only the
        // last one. The baseline is the amount of the latest RCT_SET_TIMEACCOUNT change before
        // date. Only tracking entries after that change's date, up to and including date, are
        // walked in ascending order.
        final ArrayList<TDate> zerodate = new ArrayList<>();
        ArrayList<TimeTracking> tracking = new ArrayList<>();

        RosterChange lasttransaction = getRosterChange(date);

        SQLiteDatabase db= getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("time_tracking",
                    null,
                    "date > ? AND date <= ?",
                    new String[]{String.valueOf(lasttransaction.getDate().getValue()),
                            String.valueOf(date.getValue())},
                    null,
                    null,
                    "date ASC");
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    TimeTracking trackingTrans = new TimeTracking();
                    moveCursor(c, trackingTrans, hasV4());
                    tracking.add(trackingTrans);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();

        // Bestimmt alle Arbeitnehmerdarlehen im Zeitraum
        ArrayList<AutoRosterChange> autoransactions = new ArrayList<>();
        db = getReadableDatabase();
        c = null;
        try{
            c = db.query("auto_roster_changes",
                    null,
                    "date > ? AND date <= ?",
                    new String[] {String.valueOf(lasttransaction.getDate().getValue()),
                            String.valueOf(date.getValue())},
                    null,
                    null,
                    "date ASC",
                    null);
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    AutoRosterChange rct = new AutoRosterChange();
                    moveCursor(c, rct);
                    autoransactions.add(rct);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();

        ArrayList<RosterChange> rostertransactions =
                getRosterChanges(RosterChange.ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT,
                lasttransaction.getDate(),
                date);

        // now checking each tracking entry with timetracking and tourtausch/wechsel
        TTime timeAccount = new TTime();

        if (tracking.size() > 0) {

            TimeTracking firsttrackingelement = tracking.get(0);
            // The starting sign is the baseline plus the first entry's own time account, taken
            // before any roster or automatic change of that day. A flip caused by the first entry
            // alone is therefore not counted. Example: a baseline of -2h with entries of +1h, +3h
            // and -4h starts at -1h (negative), reaches +2h (flip) and then -2h (flip), so the
            // third entry's date is returned.
            TTime rosteramount = new TTime(firsttrackingelement.timeAccount(this));
            rosteramount.add(lasttransaction.getAmount());

            // Vorzeichen des Zeitkontos nach dem ersten Eintrag als Ausgangswert
            boolean hasNegativeUeberstunden = rosteramount.isNegative();
            timeAccount.set(lasttransaction.getAmount());

            // hier erfolgt die auswertung der einzelnen Zeiterfassungeintraege
            for (TimeTracking tt: tracking) {
                timeAccount.add(tt.timeAccount(this));

                // Only the first RCT_UPDATE_TIMEACCOUNT change whose date equals the entry's date
                // is added, because of the break. Changes on dates without a tracking entry are
                // never applied here. The change list includes the baseline date, but no tracking
                // entry can have that date, so a change on it is not counted.
                for (RosterChange rt: rostertransactions) {
                    // hat der wechsel das eintragsdatum vom ueberstundeneintrag, dann
                    // wird dessen zeitkontoumbuchung verrechnet
                    if (rt.getDate().equals(tt.getDate())) {
                        timeAccount.add(rt.getAmount());
                        break;
                    }
                }

                // Automatic changes follow the same rule: at most one per entry date, and only on
                // dates that have a tracking entry.
                for (AutoRosterChange autoRosterChange: autoransactions) {
                    if (autoRosterChange.getDate().equals(tt.getDate())) {
                        timeAccount.add(autoRosterChange.getAmount());
                        break;
                    }
                }

                // Every flip is recorded and the stored sign follows the account, so a return to
                // the old sign counts as a new crossing.
                if (timeAccount.isNegative() != hasNegativeUeberstunden) {
                    zerodate.add(new TDate(tt.getDate()));
                    hasNegativeUeberstunden = timeAccount.isNegative();
                }
            }
        }

        TDate zeroCrossingDate = null;
        // Null when there are no tracking entries or the sign never changes.
        if (!zerodate.isEmpty()) {
            zeroCrossingDate = new TDate(zerodate.get(zerodate.size() - 1));
        }

        if (null != zeroCrossingDate)
            Log.d("zust_dbac", "zerocrossing " + zeroCrossingDate.getDateString() +
                    "(" + zerodate.size() + ")");
        else
            Log.d("zust_dbac", "no zerocrossing");
        return zeroCrossingDate;
    }

    /**
     * Die Funktion bestimmt ausgehend vom juengsten Eintrag den ersten Vorzeichenwechsel
     * des Zeitkontos seit der letzten Zeitkontosetzung.
     * @param date
     * @return Datum des Vorzeichenwechsels oder null
     */
    TDate getZeroCrossingOld(TDate date) {
        // Walks the entries from newest to oldest and returns at the first sign change, which is
        // the one nearest to date. Unlike getZeroCrossing, the lower bound includes the change
        // date, automatic changes are left out, and every roster change with a matching date is
        // added.
        ArrayList<TimeTracking> tracking = new ArrayList<>();

        RosterChange lasttransaction = getRosterChange(date);

        SQLiteDatabase db= getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("time_tracking",
                    null,
                    "date >= ? AND date <= ?",
                    new String[]{String.valueOf(lasttransaction.getDate().getValue()),
                            String.valueOf(date.getValue())},
                    null,
                    null,
                    "date DESC");
            if (null != c && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    TimeTracking trackingTrans = new TimeTracking();
                    moveCursor(c, trackingTrans, hasV4());
                    tracking.add(trackingTrans);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        db.close();
        ArrayList<RosterChange> rostertransactions =
                getRosterChanges(RosterChange.ROSTERCHANGE_TYPES.RCT_UPDATE_TIMEACCOUNT,
                        lasttransaction.getDate(),
                        date);

        // now checking each tracking entry with timetracking and tourtausch/wechsel
        TTime timeAccount = new TTime();
        // no elements means no failure
        if (tracking.size() > 0) {
            TimeTracking firsttrackingelement = tracking.get(0);
            // inialisieren der vergleichsgrenze null fuer positiv
            boolean hasNegativeUeberstunden =
                    firsttrackingelement.timeAccount(this).isNegative();

            // hier erfolgt die auswertung der einzelnen Zeiterfassungeintraege
            for (TimeTracking tt: tracking) {
                timeAccount.add(tt.timeAccount(this));

                for (RosterChange rt: rostertransactions) {
                    // hat der wechsel das eintragsdatum vom ueberstundeneintrag, dann
                    // wird dessen zeitkontoumbuchung verrechnet
                    if (rt.getDate().equals(tt.getDate())) {
                        timeAccount.add(rt.getAmount());
                    }
                }
                // beim ersten vorzeichenwechsel wird dessen datum zurueckgegeben
                if (timeAccount.isNegative() != hasNegativeUeberstunden) {
                    TDate retdate = new TDate();
                    retdate.set(tt.getDate());
                    Log.d("zust_dbac", "zerocrossing " + retdate.getDateString());
                    return retdate;
                }
            }
        }
        Log.d("zust_dbac", "no zerocrossing");
        return null;
    }

    /**
     * checkRoster
     * checkt ob in der roster-Table ein Eintrag zu einem bestimmten
     * datum und einer lieferstrasse ex. oder nicht
     * @param dArea
     * @param startdate
     * @return true, wenn ein Eintrag existiert
     */
    private boolean checkRoster(String dArea, int startdate) {
        boolean found = false;
        SQLiteDatabase db= getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("rosters",
                    null,
                    "deliveryarea=? AND startdate=?",
                    new String[]{dArea, String.valueOf(startdate)},
                    null, null, null, null);

            // moveToFirst succeeding already means at least one row matched.
            if (null != c && c.moveToFirst())
                if (c.getCount() > 0) found = true;
        } finally {
            if (c != null) c.close();
        }
        db.close();
        return found;
    }

    /**
     * Überprüft ob eine Spalte in einer Tabelle existiert
     * @param db
     * @param tableName
     * @param columnName
     * @return true, wenn die Spalte existiert; bei Fehlern false
     */
    private static boolean existsColumnInTable(SQLiteDatabase db, String tableName, String columnName) {
        // LIMIT 0 returns no rows but still carries the column names. Any exception, such as a
        // missing table, yields false.
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null)) {
            return cursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gibt zurück ob die Abwesenheitsgründe existieren (ab Version 4)
     * @return true, wenn die Spalte absence existiert
     */
    boolean hasV4() {
        return hasv4;
    }

    /**
     * Gibt zurück ob die Änderungseinträge die Spalte haben (ab Version 6)
     * @return true, wenn die Spalte actual existiert
     */
    private boolean hasV6() {
        return hasv6;
    }
}
