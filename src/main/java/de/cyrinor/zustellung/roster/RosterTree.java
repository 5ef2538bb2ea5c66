package de.cyrinor.zustellung.roster;

import android.util.Log;

import de.cyrinor.zustellung.date.TDate;

import java.util.ArrayList;

/**
 *
 * Dienstpläne
 *
 *  Verwaltet die Liste aller Dienstpläne.
 *
 */
public class RosterTree
{
    /**
     *
     * Dienstplanelement
     *
     *  Ein Dienstplanelement beinhaltet einen Zustellbereich und ein ungeordnetes
     *  Array von Dienstplänen.
     *
     */
    private static class RosterElement
    {
        private final DeliveryArea        deliveryArea;
        private final ArrayList<Roster>   rosters;

        /***
         *
         * Konstruktor.
         *
         * @param deliveryArea Zustellbereich, den dieses Element abbildet.
         */
        public RosterElement(DeliveryArea deliveryArea)
        {
            // The element keeps its own copy of the area as the grouping key.
            this.deliveryArea = new DeliveryArea(deliveryArea);
            rosters           = new ArrayList<>();
        }

        /***
         *
         * Gibt den Zustellbereich zurück.
         *
         * @return Zustellbereich, den dieses Element abbildet.
         */
        public DeliveryArea getDeliveryArea()
        {
            // Returns the stored object itself; get() passes it on uncopied, while get(int)
            // returns a new DeliveryArea.
            return deliveryArea;
        }

        /***
         *
         * Gibt das Array der Dienstpläne zurück.
         *
         * @return Array der Dienstpläne.
         */
        public ArrayList<Roster> getRosters()
        {
            // The live list; get(DeliveryArea) hands it to callers, so any changes they make go
            // straight into this tree.
            return rosters;
        }

        /**
         * Fügt einen Dienstplan hinzu.
         *
         * @param roster to be added.
         */
        public void add(Roster roster)
        {
            rosters.add(roster);
        }
    }

    /**
     *
     * Dienstplanliste
     *
     *  Beinhaltet eine Liste aller Dienstpläne.
     *
     */
    private final ArrayList<RosterElement> mRosterElements;

    public RosterTree()
    {
        mRosterElements = new ArrayList<>();
    }

    /**
     * Fügt einen Dienstplan hinzu.
     *
     * @param roster Dienstplan, der hinzugefügt werden soll.
     */
    public void add(Roster roster)
    {
        // Groups rosters by area via DeliveryArea.compare(). An invalid area never matches an
        // element, so each such roster gets an element of its own.
        RosterElement rosterElement = find(roster.getDeliveryArea());

        if (rosterElement == null)
        {
            rosterElement = new RosterElement(roster.getDeliveryArea());
            Log.d("zu_RosterTree", "new " + roster.getDeliveryArea().getName());

            mRosterElements.add(rosterElement);
        }

        Log.d("zu_RosterTree", "add " + roster.getDeliveryArea().getName());

        // The roster is stored by reference without a duplicate check, so two rosters with the
        // same start date are both kept.
        rosterElement.add(roster);
    }

    /**
     * Sucht das Dienstplanelement dieser Liste, das zu dem Zustellbereich gehört.
     *
     * @param deliveryArea Zustellbereich, der gesucht werden soll.
     * @return das Dienstplanelement zurück oder null, wenn nicht gefunden.
     */
    private RosterElement find(DeliveryArea deliveryArea)
    {
        // Linear search; the first matching element wins.
        RosterElement result = null;
        for (RosterElement rosterElement : mRosterElements)
            if (rosterElement.getDeliveryArea().compare(deliveryArea))
            {
                result = rosterElement;
                break;
            }

        return result;
    }

    /**
     * Gibt das Array aller Dienstpläne zu dem Zustellbereich deliveryArea zurück oder null, wenn nicht gefunden.
     *
     * @param deliveryArea Zustellbereich, der gesucht werden soll.
     * @return das Array mit den gefundenen Dienstplänen zurück oder null, wenn nicht gefunden.
     */
    public ArrayList<Roster> get(DeliveryArea deliveryArea)
    {
        RosterElement rosterElement = find(deliveryArea);

        return rosterElement != null ? rosterElement.getRosters() : null;
    }

    /**
     * Gibt den Dienstplan zurück, der genau dem Zustellbereich und dem Zeitpunkt entspricht, oder null, wenn dieser nicht gefunden wird.
     *
     * @param deliveryArea für den der Dienstplan gesucht wird.
     * @param startDate für den der Dienstplan gesucht wird.
     * @return den gefundenen Dienstplan oder null, wenn nicht gefunden wird.
     */
    public Roster get(DeliveryArea deliveryArea, TDate startDate)
    {
        Roster result = null;
        ArrayList<Roster> rosters = get(deliveryArea);

        // Requires an exact match of getValue(); the first roster in insertion order wins. An area
        // that is not in the tree has no rosters.
        if (rosters != null)
            for (Roster roster : rosters)
                if (roster.getStartDate().getValue() == startDate.getValue())
                {
                    result = roster;
                    break;
                }

        // Returns a copy, so changes to it do not reach the tree.
        return result != null ? new Roster(result) : null;
    }

    /**
     * Gibt unter den Dienstplänen des Zustellbereichs deliveryArea, deren Startdatum nicht vor date liegt,
     * den mit dem spätesten Startdatum zurück.
     *
     * @param deliveryArea, für den der Dienstplan gesucht wird.
     * @param date für den der Dienstplan gesucht wird.
     * @param after wird nicht ausgewertet.
     * @return den gefundenen Dienstplan oder null, wenn nicht gefunden wird.
     */
    public Roster get(DeliveryArea deliveryArea, TDate date, boolean after)
    {
        Roster result = null;
        ArrayList<Roster> rosters = get(deliveryArea);

        // Keeps the latest start date that is not before date; on equal start dates the first one
        // found stays, since before() is strict. Example: with rosters starting 1 March and 1
        // June, date 15 February gives 1 June, date 1 April gives 1 June, and date 1 July gives
        // null, as does an area that is not in the tree.
        if (rosters != null)
            for (Roster roster : rosters)
                if (((!date.after(roster.getStartDate()) &&     // date <= roster.getStartDate()
                        ((result == null) ||
                                (result.getStartDate().before(roster.getStartDate())))))) // && roster.getStartDate() > result.getStartDate()
                    result = roster;

        return result != null ? new Roster(result) : null;
    }

    /**
     *
     * Kopiert alle Zustellbereiche in eine Liste und gibt sie zurück.
     *
     * @return Array aller Zustellbereiche.
     */
    public ArrayList<DeliveryArea> get()
    {
        ArrayList<DeliveryArea> result = new ArrayList<>();

        for (RosterElement rosterElement : mRosterElements)
        {
            result.add(rosterElement.getDeliveryArea());
        }

        return result;
    }

    /**
     * Gibt einen Zustellbereich zurück.
     *
     * @param idx Index des Zustellbereichs, welcher zurückgegeben werden soll.
     * @return Den Zustellbereich.
     */
    public DeliveryArea get(int idx)
    {
        // An index out of range throws IndexOutOfBoundsException.
        RosterElement rosterElement = mRosterElements.get(idx);

        return new DeliveryArea(rosterElement.getDeliveryArea());
    }

    /**
     *
     * Gibt einen Dienstplan zurück.
     *
     * @param daId Index des Zustellbereichs, aus dem der Dienstplan ausgesucht werden soll.
     * @param rtId Index des Dienstplans, welcher zurückgegeben werden soll.
     * @return Den Dienstplan.
     */
    public Roster get(int daId, int rtId)
    {
        // Returns the stored roster itself, not a copy as get(DeliveryArea, TDate) does, so
        // changes to it alter the tree.
        return mRosterElements.get(daId).getRosters().get(rtId);
    }

    /**
     * Löscht die gesamte Liste aller Dienstpläne.
     */
    public void clear()
    {
        mRosterElements.clear();
    }

    /**
     *
     * Setzt die Liste auf den Inhalt der Liste im Argument rosterTree.
     *
     * @param rosterTree Liste, deren Einträge übernommen werden sollen.
     */
    public void set(RosterTree rosterTree)
    {
        // The list is cleared before the argument is read, so rosterTree must be a different tree;
        // passing this tree leaves it empty. Every roster is copied and regrouped through add().
        mRosterElements.clear();
        for (RosterTree.RosterElement rosterElement : rosterTree.mRosterElements)
            for (Roster roster : rosterElement.getRosters())
                add(new Roster(roster));
    }

}
