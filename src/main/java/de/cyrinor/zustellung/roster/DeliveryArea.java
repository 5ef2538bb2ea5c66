package de.cyrinor.zustellung.roster;

import java.util.regex.Pattern;

/**
 *
 * Zustellbereich
 *
 * Zustellerdaten können verstaut werden in Listen von Zustellbereichen. Ein Zustellbereich enthält
 * das Kürzel sowie die Anzahl der Einträge in diesem Zustellbereich.
 *
 */
public class DeliveryArea
{
    //{{Data
    /**
     * Name des Zustellbereichs
     */
    private String      daName       = null;
    /**
     * Anzahl der in diesem Zustellbereich befindlichen Einträge.
     */
    private int         daNumEntries = 0;
    //}}Data

    //{{Methods
    /**
     * Konstruktor
     */
    public DeliveryArea()
    {
    }

    /**
     * Kopierkonstruktor
     *
     * @param deliveryArea to be copied.
     */
    public DeliveryArea(DeliveryArea deliveryArea)
    {
        set(deliveryArea.getName());
        set(deliveryArea.getNumEntries());
    }

    /**
     * Only the name is set; the entry count stays 0.
     */
    public DeliveryArea(String deliveryAreaName)
    {
        set(deliveryAreaName);
    }

    /**
     * Runs a check on a deliver area name to see if this is valid or not.
     *
     * @param daName Name of the delivery area to be checked.
     * @return True if daName is valid to become a delivery area name, else false.
     */
    public static boolean check(String daName)
    {
        // Strips leading and trailing whitespace before matching, so " 12345-01 " is valid. A null
        // name throws a NullPointerException.
        daName = daName.replaceAll("^\\s+|\\s+$", "");
        // The anchors make find() act as a full match: exactly five digits, a hyphen, then two
        // digits.
        return Pattern.compile("^\\d{5}-\\d{2}$").matcher(daName).find();
    }

    /**
     * Deletes the delivery area by assigning null to the name and 0 to the number entries.
     */
    public void clear()
    {
        daName       = null;
        daNumEntries = 0;
    }

    /**
     * Sets the name of a delivery area without changing the number of entries. An invalid name
     * is stored as null.
     *
     * @param daName Name of the deliver area.
     */
    void set(String daName)
    {
        // Stores the trimmed name, or null if it fails the same pattern as check(). Because of
        // this, a stored name is always either null or valid.
        this.daName = daName.replaceAll("^\\s+|\\s+$", "");
        if (!Pattern.compile("^\\d{5}-\\d{2}$").matcher(this.daName).find())
            this.daName = null;
    }

    /**
     * Sets the number of addresses contained in this deliver area.
     *
     * @param daNumEntries Number of addresses contained in this deliver area.
     */
    void set(int daNumEntries)
    {
        this.daNumEntries = daNumEntries;
    }

    /**
     * Sets the deliveryArea variable to the content of the argument.
     *
     * @param deliveryArea to be set to.
     */
    public void set(DeliveryArea deliveryArea)
    {
        // A null argument leaves this area unchanged.
        if (deliveryArea != null)
            set(deliveryArea.getName(), deliveryArea.getNumEntries());
    }

    /**
     * Sets the deliverey area containing a name and a number of addresses inside.
     *
     * @param daName       Name of the deliver area.
     * @param daNumEntries Number of addresses contained in this deliver area.
     */
    void set(String daName, int daNumEntries)
    {
        set(daName);
        set(daNumEntries);
    }

    /**
     * @return Name of this deliver area or empty string if the name was set to null.
     */
    public String getName()
    {
        // Callers never receive null; an invalid or cleared area reports "".
        return daName == null ? "" : daName;
    }

    /**
     * @return Number of addresses contained in this deliver area.
     */
    int getNumEntries()
    {
        return daNumEntries;
    }

    /**
     * @return True if daName is valid to become a delivery area name, else false.
     */
    public boolean isValid()
    {
        return daName != null && check(daName);
    }

    /**
     * Compares two delivery areas for equality by testing the delivery area names for equality only.
     * Both delivery areas must be valid and the argument must not be null.
     *
     * @param deliveryArea to be compared to.
     * @return true if both objects contain the same delivery area name, else false.
     */
    public boolean compare(DeliveryArea deliveryArea)
    {
        // Two invalid areas are never equal, even though both report "" as their name. Because of
        // this, RosterTree can never merge rosters whose area is invalid.
        return deliveryArea != null &&
                isValid() && deliveryArea.isValid() &&
                (this.getName().equals(deliveryArea.getName()));
    }

    //}}Methods

}
