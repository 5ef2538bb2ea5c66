/*
 * Shows a title and a message held in the activity-scoped MessageDialogViewModel, with two buttons
 * that both just dismiss. The text views follow the view model through observers registered in
 * onActivityCreated, so later writes through setTitle and setMessage appear on screen.
 */
package de.cyrinor.zustellung.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import de.cyrinor.zustellung.R;

public class MessageDialog extends DialogFragment {

    private TextView mTitle;
    private TextView mMessage;
    private ImageView mImage;
    private Button mOk;
    private Button mCancel;
    private MessageDialogViewModel mViewModel;

    public static MessageDialog newInstance() {
        return  new MessageDialog();
    }

    public MessageDialog() {
        super();
    }

    /**
     * Writes go to the view model, which is only obtained in onCreate, so these setters need the
     * fragment to have been created.
     */
    public void setTitle( String title ) { mViewModel.setTitle( title ); }
    public void setMessage( String message ) { mViewModel.setMessage( message ); }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dlg = inflater.inflate( R.layout.message_dialog_fragment, container, false );

        mTitle = dlg.findViewById( R.id.messageTitle );
        mMessage = dlg.findViewById( R.id.messageMessage );
        mImage = dlg.findViewById( R.id.messageImage );
        mOk = dlg.findViewById( R.id.messageOk );
        mCancel = dlg.findViewById( R.id.messageCancel );
        // One listener serves both buttons, so OK and cancel behave the same.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dismiss();
            }
        };
        mOk.setOnClickListener( close );
        mCancel.setOnClickListener( close );

        return dlg;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mViewModel = new ViewModelProvider( requireActivity() ).get(MessageDialogViewModel.class);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState);
        // Fetching again returns the same activity-scoped instance as in onCreate.
        mViewModel = new ViewModelProvider( requireActivity() ).get(MessageDialogViewModel.class);
        // These defaults are set each time this runs, replacing any title or message written
        // earlier.
        mViewModel.setTitle( "Message" );
        mViewModel.setMessage("");

        // Runs on each title change while the view lifecycle is at least started, including once
        // right after observe for the current value.
        final Observer<String> titleObserver = new Observer<String>() {
            @Override
            public void onChanged( final String title ) {
                mTitle.setText( title );
            }
        };

        // Observe the LiveData, passing in the view lifecycle owner and the observer.
        mViewModel.title().observe(getViewLifecycleOwner(), titleObserver);

        final Observer<String> messageObserver = new Observer<String>() {
            @Override
            public void onChanged( final String message ) {
                mMessage.setText( message );
            }
        };

        // Bound to the view lifecycle, so this observer is removed when the dialog's view is
        // destroyed.
        mViewModel.message().observe(getViewLifecycleOwner(), messageObserver);
    }


}
