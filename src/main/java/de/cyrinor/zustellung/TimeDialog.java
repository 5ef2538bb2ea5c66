package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import java.io.Serializable;

public class TimeDialog extends DialogFragment {

    private TimeDialogListener mListener;
    private TimePicker timePicker;

    // store the initial (starting time)
    private TTimeOfDay initialTimeOfDay;
    private Object dataTag;

    public TimeDialog() {
        // No target fragment is attached yet at construction, so onAttach assigns the listener
        // again.
        mListener = (TimeDialogListener) getTargetFragment(); // address the listener through the target fragment
    }

    public static TimeDialog newInstance(TTimeOfDay input, Object tag){
        TimeDialog dlg = new TimeDialog();
        // The dialog edits its own copy. The caller's TTimeOfDay is never changed, and the
        // listener gets this copy.
        dlg.initialTimeOfDay = new TTimeOfDay();

        if (input != null) {                            // and there is initial data
            dlg.initialTimeOfDay.set(input);            // copy initial data
            // Guarantees a valid time, so the pickers below always get 0..23 and 0..59.
            dlg.initialTimeOfDay.setNowIfInvalid();     // fall back to true time,if necessary
        } else {
            dlg.initialTimeOfDay.setNow();              // no initial data -> set to now
        }
        dlg.dataTag=tag;    // copy the tag
        // The arguments keep the time and the tag, so a dialog the system recreates through the
        // empty constructor gets them back in onCreate. The tag must therefore be Serializable.
        Bundle args = new Bundle();
        args.putInt("time", dlg.initialTimeOfDay.getValue());
        args.putSerializable("tag", (Serializable) tag);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (initialTimeOfDay == null) {
            initialTimeOfDay = new TTimeOfDay();
            initialTimeOfDay.set(getArguments().getInt("time"));
            dataTag = getArguments().getSerializable("tag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.time_dialog, container, false);

        timePicker = view.findViewById(R.id.timedlgTimePicker);
        // TimePicker.setHour/setMinute are available from API level 23.
        timePicker.setIs24HourView(true);
        timePicker.setHour(initialTimeOfDay.getHour());
        timePicker.setMinute(initialTimeOfDay.getMinute());

        // on positive click
        Button buttonOk = view.findViewById(R.id.timedlgButtonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // in return, user has accepted the time -> push into the orig. time-field
                initialTimeOfDay.set(timePicker.getHour(), timePicker.getMinute());
                // mListener is set in onAttach and cleared in onDetach, so this relies on the
                // dialog being attached.
                mListener.onTimeAccept(initialTimeOfDay, dataTag);   // copy accepted value back to the listener together with dataTag
                getDialog().dismiss();
            }
        });

        // on negative click
        Button buttonCancel = view.findViewById(R.id.timedlgButtonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTimeReject();
                getDialog().dismiss();   // kill the dlg box
            }
        });

        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A missing target fragment yields null here without an exception. Only a fragment of
            // the wrong type triggers the ClassCastException.
            mListener = (TimeDialog.TimeDialogListener) getTargetFragment();
        } catch (final ClassCastException e) {
            // The calling fragment must implement the communication listener in order to receive events' data.
            throw new ClassCastException("Calling Fragment must implement TimeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface TimeDialogListener {
        void onTimeAccept(TTimeOfDay accepted, Object dataTag);
        void onTimeReject();
    }
}
