/*
 * Plain LiveData holders for a dialog's title and message. Nothing is set at start, so both
 * getters return null until their setter runs, and each setter notifies observers.
 */
package de.cyrinor.zustellung.ui.dialogs;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MessageDialogViewModel extends ViewModel {

    MutableLiveData<String> mMessage = new MutableLiveData<>();
    MutableLiveData<String> message() { return mMessage; }
    void setMessage( String msg ) { message().setValue( msg ); }
    String getMessage() { return message().getValue(); }

    MutableLiveData<String> mTitle = new MutableLiveData<>();
    MutableLiveData<String> title() { return mTitle; }
    void setTitle( String title ) { title().setValue( title ); }
    String getTitle() { return title().getValue(); }

}
