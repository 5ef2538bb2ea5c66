package de.cyrinor.zustellung.roster;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.time.TTimeOfDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/***
 *
 * Dienstplan
 *
 *  Ein Dienstplan (Roster) wird immer für einen bestimmten Zustellbereich und ein bestimmtes Startdatum
 *  bezüglich der täglichen Arbeitszeiten angelegt. Gelten für einen späteren Zeitraum andere Arbeitszeiten,
 *  so wird ein neuer Dienstplan mit gleichem Zustellbereich und anderem Datum angelegt.
 *
 */
public class Roster
{
    //{{Roster
    /****
     *
     * TimeElement
     *
     *  Datencontainer für ein Zeitelement des Enums TimeFields als Kind und einem Start- oder Endezeitpunkt.
     *
     */
    private static class TimeElement
    {
        // {{Data
        private final TTimeOfDay time;
        /**
         * Kind of the element, such as RTMondayBegin; Roster keeps at most one element per kind.
         */
        private final TimeFields kind;
        // }}

        // {{Methods
        /***
         * Konstruktor des Zeitdatenelements.
         *
         * @param kind Art des Zeitdatenelements, typischerweise von TimeFields.RTMondayBegin bis TimeFields.RTSundayEnd.
         */
        public TimeElement(TimeFields kind, TTimeOfDay time)
        {
            // The element owns its own time object, so later changes to the caller's object do not
            // reach it.
            this.time = new TTimeOfDay();
            this.kind = kind;

            this.time.set(time);
        }

        /*** Gibt die Art des Zeitelements zurück.
         *
         * @return Art des Zeitelements, typischerweise von TimeFields.RTMondayBegin bis TimeFields.RTSundayEnd.
         */
        @SuppressWarnings("SpellCheckingInspection")
        TimeFields getKind()
        {
            return kind;
        }

        /***
         * Gibt die Zeit des Zeitelements zurück.
         *
         * @return Zeit, wie sie in diesem Element verwaltet wird.
         */
        TTimeOfDay getTime()
        {
            return new TTimeOfDay(time);
        }

        /***
         * Setzt die Zeit, wie sie in diesem Element verwaltet werden soll.
         *
         * @param time Zeitdatenelement mit der Zeit, die das Element fortan verwalten soll.
         */
        void setTime(TTimeOfDay time)
        {
            this.time.set(time);
        }
        // }}
    }

    /****
     *
     * TimeFields
     *
     *  Enumeration zur Beschreibung der verschiedenen zeitlichen Elemente im Roster.
     *
     */
    public enum TimeFields
    {
        /**
         * Starts with Monday, while Calendar starts with SUNDAY; getId() handles the mapping, so
         * the constant order carries no meaning.
         */
        RTMondayBegin,
        RTMondayEnd,
        RTTuesdayBegin,
        RTTuesdayEnd,
        RTWednesdayBegin,
        RTWednesdayEnd,
        RTThursdayBegin,
        RTThursdayEnd,
        RTFridayBegin,
        RTFridayEnd,
        RTSaturdayBegin,
        RTSaturdayEnd,
        RTSundayBegin,
        RTSundayEnd,
    }

    // {{Data
    private ArrayList<TimeElement> mTimeElements;
    private DeliveryArea           mDeliveryArea;
    private TDate                  mStartDate;
    private boolean                mModified;
    // }}

    // {{Methods
    /**
     * Konstruktor für Rosterobjekte ohne weitere Zuweisungen.
     */
    public Roster()
    {
        // A new roster counts as modified until setUnchanged() is called.
        mDeliveryArea = new DeliveryArea();
        mStartDate = new TDate();
        mTimeElements = new ArrayList<>();

        mModified = true;
    }

    /**
     * Konstruktor für Rosterobjekte mit Zuweisung eines Zustellbereichs und eines Startdatums.
     *
     * @param deliveryArea Zustellbereich des Dienstplans.
     * @param startDate    Datum, ab dem der Dienstplan gilt.
     */
    public Roster(DeliveryArea deliveryArea, TDate startDate)
    {
        // Both arguments go into new objects, so the roster shares no state with the caller's area
        // or date.
        mDeliveryArea = new DeliveryArea(deliveryArea);
        mStartDate = new TDate(startDate);
        mTimeElements = new ArrayList<>();

        mModified = true;
    }

    /**
     * Kopierkonstruktor.
     *
     * @param roster     Dienstplan, welcher kopiert werden soll.
     */
    public Roster(Roster roster)
    {
        // The getters return new objects and a duplicated element list, so this copy shares no
        // mutable state with the source. The modified flag is carried over unchanged.
        mDeliveryArea = roster.getDeliveryArea();
        mStartDate = roster.getStartDate();
        mTimeElements = roster.getTimeElements();

        mModified = roster.isModified();
    }

    /**
     * Dupliziert die Zeitelementliste.
     *
     * @return Eine Liste, welche die Daten der Originalliste nochmals enthält.
     */
    private ArrayList<TimeElement> getTimeElements()
    {
        // A deep copy: each element is rebuilt from its kind and a new time object.
        ArrayList<TimeElement> timeElements = new ArrayList<>();
        for (TimeElement timeElement : mTimeElements)
            timeElements.add(new TimeElement(timeElement.getKind(), timeElement.getTime()));

        return timeElements;
    }

    /**
     * Kopiert die Daten von roster in diesen Dienstplan.
     *
     * @param roster     Dienstplan, der kopiert werden soll.
     */
    public void set(Roster roster)
    {
        // Same copying as the copy constructor. A null roster throws a NullPointerException.
        mDeliveryArea = roster.getDeliveryArea();
        mStartDate = roster.getStartDate();
        mTimeElements = roster.getTimeElements();

        mModified = roster.isModified();
    }

    /**
     * Setzt oder erzeugt den gewünschen Zeitwert auf time
     *
     * @param kind Zeitelement, welches geändert werden soll.
     * @param time   Zeit, welche für das Element anzuwenden ist
     */
    public void setTime(TimeFields kind, TTimeOfDay time)
    {
        // Keeps at most one element per kind: an existing one is updated, otherwise a new one is
        // appended. List order is therefore insertion order, not enum order.
        boolean found = false;
        for (TimeElement timeElement : mTimeElements)
            if (timeElement.getKind() == kind)
            {
                timeElement.setTime(time);
                found = true;
                break;
            }

        if (!found)
            mTimeElements.add(new TimeElement(kind, time));

        // Set even if the new time equals the old one.
        mModified = true;
    }

    /**
     * Ordnet einem Wochentag (Calendar.SUNDAY bis Calendar.SATURDAY) das Zeitelement für Beginn oder Ende zu.
     *
     * @return Das Zeitelement oder null bei ungültigem Wochentag.
     */
    private TimeFields getId(int dayOfWeek, boolean isBegin)
    {
        // Only Calendar.SUNDAY to Calendar.SATURDAY map to a kind; every other value gives null.
        TimeFields result = null;
        switch (dayOfWeek)
        {
            case Calendar.MONDAY:
                result = isBegin?
                        TimeFields.RTMondayBegin:
                        TimeFields.RTMondayEnd;
                break;
            case Calendar.TUESDAY:
                result = isBegin?
                        TimeFields.RTTuesdayBegin:
                        TimeFields.RTTuesdayEnd;
                break;
            case Calendar.WEDNESDAY:
                result = isBegin?
                        TimeFields.RTWednesdayBegin:
                        TimeFields.RTWednesdayEnd;
                break;
            case Calendar.THURSDAY:
                result = isBegin?
                        TimeFields.RTThursdayBegin:
                        TimeFields.RTThursdayEnd;
                break;
            case Calendar.FRIDAY:
                result = isBegin?
                        TimeFields.RTFridayBegin:
                        TimeFields.RTFridayEnd;
                break;
            case Calendar.SATURDAY:
                result = isBegin?
                        TimeFields.RTSaturdayBegin:
                        TimeFields.RTSaturdayEnd;
                break;
            case Calendar.SUNDAY:
                result = isBegin?
                        TimeFields.RTSundayBegin:
                        TimeFields.RTSundayEnd;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Gibt die Zeit, die in diesem Dienstplan für das Kind (z.B. RTMondayBegin) hinterlegt ist, zurück.
     * Wird die Zeit nicht gefunden, so wird diese neu erzeugt.
     *
     * @param kind Kind, welches als Objekt abgefragt wird und typischerweise zu dem Enum TimeFields gehört.
     * @return Zeit, welche zu diesem Element gehört.
     */
    public TTimeOfDay getTime(TimeFields kind)
    {
        // A read can change the roster: a missing kind is added with the value from
        // TTimeOfDay.set(), and the roster is marked modified.
        boolean      found = false;
        TTimeOfDay   time  = null;
        for (TimeElement timeElement : mTimeElements)
            if (timeElement.getKind() == kind)
            {
                time  = timeElement.getTime();
                found = true;

                break;
            }

        // Neues Zeitelement eintragen.
        if (!found)
        {
            time = new TTimeOfDay();
            time.set();

            mTimeElements.add(new TimeElement(kind, time));
            mModified = true;
        }

        // Returns a new object, so changing it does not alter the stored element; use setTime()
        // for that.
        return new TTimeOfDay(time);
    }

    /**
     * Gibt die Zeit, die in diesem Dienstplan für den Wochentag hinterlegt ist, zurück.
     * Wird die Zeit nicht gefunden, so wird diese neu erzeugt.
     *
     * @param dayOfWeek of which to get the time info.
     * @param isBegin true für den Beginn, false für das Ende.
     * @return Zeit, welche zu diesem Element gehört.
     */
    public TTimeOfDay getTime(int dayOfWeek, boolean isBegin)
    {
        return getTime(getId(dayOfWeek, isBegin));
    }

    /**
     * Setzt den Zustellbereich dieses Dienstplans.
     *
     * @param deliveryArea   Zustellbereich, der übernommen werden soll.
     */
    public void setDeliveryArea(DeliveryArea deliveryArea)
    {
        // Copies the name and the entry count; an invalid name is stored as null. A null argument
        // leaves the area unchanged but still sets the modified flag.
        mDeliveryArea.set(deliveryArea);
        mModified = true;
    }

    /**
     * Gibt den Zustellbereichsidentifier zurück.
     *
     * @return Der Zustellbereichsidentifier.
     */
    public DeliveryArea getDeliveryArea()
    {
        return new DeliveryArea(mDeliveryArea);
    }

    /**
     * Setzt das Startdatum, ab dem dieser Dienstplan seine Gültigkeit erhält.
     *
     * @param date the date, which is to be set as start of validation of this Roster.
     */
    public void setStartDate(TDate date)
    {
        mStartDate.set(date);
        mModified = true;
    }

    /**
     * Gibt des Startzeitpunkts dieses Dienstplans zurück.
     *
     * @return Startzeitpunkt dieses Dienstplans.
     */
    public TDate getStartDate()
    {
        return new TDate(mStartDate);
    }

    /**
     * Löscht das Modifiziert-Flag, welches beim Erzeugen oder Ändern des Roster gesetzt wird.
     */
    public void setUnchanged()
    {
        // Only this method clears the flag. Every setter, both non-copy constructors and getTime()
        // on a missing kind set it again.
        mModified = false;
    }

    /**
     * Gibt zurück, ob der Dienstplan geändert wurde.
     *
     * @return der Wert des Modifiziert-Flags
     */
    public boolean isModified()
    {
        return mModified;
    }

    /**
     * Gibt einen String zurück, welcher Beginn und Ende einer Zeit in "hh:mm - hh:mm Uhr" zurückgibt.
     *
     * @param begin Anfangszeitdatenelement des Tages.
     * @param end   Endezeitdatenelement des Tages.
     * @return String mit Beginn und Ende, wie im Beschreibungstext angegeben.
     */
    public static String getDayInfoText(TTimeOfDay begin, TTimeOfDay end)
    {
        // Joins both times as "<begin> - <end> Uhr", formatted with a fixed German locale.
        return String.format(Locale.GERMANY, "%s - %s Uhr", begin.getTimeString(), end.getTimeString());
    }

    public void setErasable()
    {
    }

    // }}Methods
}
