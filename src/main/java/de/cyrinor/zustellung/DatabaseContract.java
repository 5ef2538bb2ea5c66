/*
 * Names the SQLite tables and columns of the app's database, one nested class per table. Each
 * nested class implements BaseColumns and so also carries the _ID and _COUNT column names. Column
 * names are unique only within a table; "date" appears in four of them.
 */
package de.cyrinor.zustellung;

import android.provider.BaseColumns;

final class DatabaseContract
{
    /**
     * Private, so the class serves only as a namespace for its constants.
     */
    private DatabaseContract() {}

    /**
     * One row per tracked day, with begin and end columns under three prefixes (dbegin/dend,
     * zbegin/zend, pbegin/pend), plus a comment, a delivery area, an absence value and a
     * mod_timetracking column.
     */
    static class TimeTracking implements BaseColumns
    {
        static final String TABLE_NAME = "time_tracking";

        static final String ttDate = "date";
        static final String ttDBegin = "dbegin";
        static final String ttDEnd = "dend";
        static final String ttZBegin = "zbegin";
        static final String ttZEnd = "zend";
        static final String ttPBegin = "pbegin";
        static final String ttPEnd = "pend";
        static final String ttComment = "comment";
        static final String ttDeliveryArea = "deliveryarea";
        static final String ttAbsence = "absence";
        static final String ttModTimeTracking = "mod_timetracking";
    }

    /**
     * One row per roster start date and delivery area, with a begin and an end column for each
     * weekday from Monday to Sunday.
     */
    static class Roster implements BaseColumns
    {
        static final String TABLE_NAME = "rosters";

        static final String rStartDate = "startdate";
        static final String rDeliveryArea = "deliveryarea";
        static final String rMonBegin = "mon_begin";
        static final String rMonEnd = "mon_end";
        static final String rTueBegin = "tue_begin";
        static final String rTueEnd = "tue_end";
        static final String rWedBegin = "wed_begin";
        static final String rWedEnd = "wed_end";
        static final String rThuBegin = "thu_begin";
        static final String rThuEnd = "thu_end";
        static final String rFriBegin = "fri_begin";
        static final String rFriEnd = "fri_end";
        static final String rSatBegin = "sat_begin";
        static final String rSatEnd = "sat_end";
        static final String rSunBegin = "sun_begin";
        static final String rSunEnd = "sun_end";
    }

    /**
     * Marked deprecated; it keeps a month-year key with one time value.
     */
    @Deprecated
    static class EvaluatedTimes implements BaseColumns
    {
        static final String TABLE_NAME = "evaluated_times";

        static final String etMonthYear = "month_year";
        static final String etMonthTime = "month_time";
    }

    static class PersonalInformation implements BaseColumns
    {
        static final String TABLE_NAME = "personal_information";

        static final String piFirstName = "first_name";
        static final String piLastName = "last_name";
        static final String piEmployeeNumber = "employee_number";
    }

    /**
     * Dated contract amounts, plus an as_replacement column.
     */
    static class EmploymentContracts implements BaseColumns
    {
        static final String TABLE_NAME = "employment_contracts";

        static final String ecDate = "date";
        static final String ecAmount = "amount";
        static final String ecAsReplacement = "as_replacement";
    }

    /**
     * Same columns as auto_roster_changes, plus a type column.
     */
    static class RosterChanges implements BaseColumns
    {
        static final String TABLE_NAME = "roster_changes";

        static final String rcDate = "date";
        static final String rcAmount = "amount";
        static final String rcActual = "actual";
        static final String rcType = "type";
    }

    /**
     * The columns match the three fields of AutoRosterChange: date, amount and actual.
     */
    static class AutoRosterChanges implements BaseColumns
    {
        static final String TABLE_NAME = "auto_roster_changes";

        static final String arcDate = "date";
        static final String arcAmount = "amount";
        static final String arcActual = "actual";
    }

    /**
     * The columns match the fields of AnnualAccounts: year, relief time and vacation days.
     */
    static class AnnualAccounts implements BaseColumns
    {
        static final String TABLE_NAME = "annual_accounts";

        static final String aaYear = "year";
        static final String aaReliefTime = "relief_time";
        static final String aaVacationDays = "vacation_days";
    }
}
