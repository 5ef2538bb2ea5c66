/*
 * Keeps the database file last tapped in the import list, shared through the activity-scoped view
 * model; getDatabase returns null before any selection.
 */
package de.cyrinor.zustellung.ui.dbimport;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;

public class ImportViewModel extends ViewModel {

    MutableLiveData<File> database = new MutableLiveData<>();
    MutableLiveData<File> database() { return database; }
    File getDatabase() { return database().getValue(); }
    void setDatabase( File inputDB ) { database().setValue( inputDB ); }
}
