package de.cyrinor.zustellung;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A name is valid only as five digits, a hyphen and two digits, for example "12345-07". A null
 * name means no area.
 */
class DeliveryArea {
    private String daName;
    private int daNumEntries;
    DeliveryArea() {
        set();
    }
    //***************************************************************************************
    // Verifies if a string is containing a valid delivery area name
    //***************************************************************************************
    static boolean check(String pDAName) {
        // Surrounding whitespace is trimmed first, so " 12345-07 " passes. pDAName must not be
        // null.
        String tName = pDAName.replaceAll( "^\\s+|\\s+$", "");
        // The ^ and $ anchors make find() behave as a full match, so "123456-07" and "12345-7"
        // fail.
        Pattern pattern = Pattern.compile("^\\d{5}-\\d{2}$");
        Matcher matcher = pattern.matcher(tName);
        return matcher.find();
    }
    //***************************************************************************************
    // Clears the delivery area
    //***************************************************************************************
    void set() {
        daName = null;
        daNumEntries = 0;
    }
    //***************************************************************************************
    // Sets a new delivery area name; an invalid name clears it
    //***************************************************************************************
    void set(String pDAName) {
        // An invalid name clears the area to null. The entry count stays unchanged.
        daName = pDAName.replaceAll( "^\\s+|\\s+$", "");
        // Check for valid teritory number
        Pattern pattern = Pattern.compile("^\\d{5}-\\d{2}$");
        Matcher matcher = pattern.matcher(daName);
        if (!matcher.find()) daName = null;
    }
    //***************************************************************************************
    // Sets the number of existing entries in time tracking table for this area
    //***************************************************************************************
    void set(int pDANumEntries) {
        daNumEntries = pDANumEntries;
    }
    /**
     * The count is stored even when the name turns out invalid and is cleared.
     */
    void set(String pDAName,int pDANumEntries) {
        set(pDAName);
        set(pDANumEntries);
    }
    //***************************************************************************************
    // Returns the name of the delivery area
    //***************************************************************************************
    String getName() { return (daName == null) ? "" : daName; }
    //***************************************************************************************
    // Returns the number of time tracking entries related to this delivery area
    //***************************************************************************************
    int getNumEntries() { return daNumEntries; }
    //***************************************************************************************
    // Returns whether the delivery area name is valid
    //***************************************************************************************
    boolean isValid() { return (daName != null) ? check(daName) : false; }
}
