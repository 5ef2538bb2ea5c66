/*
 * Holds the database file name and schema version shared by subclasses.
 */
package de.cyrinor.zustellung.db;

public class DbBaseSettings {
    public static final String DB_NAME = "Zustellung.db";
    public static final int DB_VERSION = 13;


}
