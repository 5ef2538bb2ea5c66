package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

public class TimeValueDialog extends DialogFragment {

    private TimeValueDialogListener mListener; // the listening fragment
    /**
     * Static field: all instances share it, and each newInstance call overwrites it. The listener
     * gets this same object on OK, so it changes when the next dialog is created. A dialog restored
     * in a fresh process takes the value back from its arguments in onCreate.
     */
    private static TTime mTime;  // hold a time object to be edited.
    private int maxHour;    // maximum number of hours to be options to set, override default
    private int maxMinute;  // maximum number of minutes to be option to set, overrrides default
    private NumberPicker hour;  // passes the hour picker to local listener


    // constructor
    public TimeValueDialog() {
        maxHour = 48;
        hour = null;
        maxMinute = 0;
    }

    // instance generation
    public static TimeValueDialog newInstance( TTime inTime){
        mTime = new TTime();      // version, that relies on external value
        // Copies the value, so the caller's TTime is changed only through the listener.
        mTime.set(inTime);
        TimeValueDialog tvd = new TimeValueDialog();
        // The arguments keep the value and the limits for a dialog the system recreates.
        Bundle args = new Bundle();
        args.putInt("time", mTime.getValue());
        tvd.setArguments(args);
        return tvd;
    }

    /**
     * Takes effect only if called before onCreateView, which applies maxHour to the hour picker.
     * The limits also go into the arguments set by newInstance.
     */
    public void setMaxHour(int inMaxHour, int inMaxMinute){
        maxHour = inMaxHour;
        maxMinute = inMaxMinute;
        getArguments().putInt("maxHour", inMaxHour);
        getArguments().putInt("maxMinute", inMaxMinute);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (mTime == null) {
            mTime = new TTime();
            mTime.set(getArguments().getInt("time"));
        }
        maxHour = getArguments().getInt("maxHour", maxHour);
        maxMinute = getArguments().getInt("maxMinute", maxMinute);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mListener = (TimeValueDialog.TimeValueDialogListener) getTargetFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // decimal value string, display time as decimal value
    private String decimalValue(int hoursIn, int minutesIn) {
        // Minutes as hundredths of an hour with a dot: 2 h 15 min gives "2.25", and 5 min gives
        // 8.33, shown as "2.08".
        return String.format(Locale.GERMANY, "%d.%02.0f", hoursIn, (float) ((float) minutesIn*100.0 / 60.0));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.time_value_dialog, container, false);
        final TextView decimal = view.findViewById(R.id.tvdDecimal);

        hour = view.findViewById(R.id.tvdHourPicker);
        hour.setMinValue(0);
        hour.setMaxValue(maxHour);
        // getHour/getMinute return magnitudes, so a negative mTime is shown without its sign. OK
        // gives the new value the sign of the old one.
        hour.setValue(mTime.getHour());

        final NumberPicker minute = view.findViewById(R.id.tvdMinutePicker);
        minute.setMinValue(0);
        minute.setMaxValue(59);
        minute.setValue(mTime.getMinute());

        // on update hour picker -> ensure recalculation of new decimal value
        hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                decimal.setText(decimalValue(hour.getValue(), minute.getValue()));
            }
        });


        // on update minute picker -> ensure recalculation of new decimal value
        minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                decimal.setText(decimalValue(hour.getValue(), minute.getValue()));
            }
        });

        // The initial decimal text is set here because setValue does not notify the change
        // listeners.
        decimal.setText(decimalValue(mTime.getHour(), mTime.getMinute()));


        // on negative click
        Button buttonCancel = view.findViewById(R.id.tvdButtonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTimeValueDialogNegativeClick();
                getDialog().dismiss();   // kill the dlg box
            }
        });

        // on positive click
        Button buttonOk = view.findViewById(R.id.tvdButtonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // on positive selection, transfer value from picker back to the listener.
                boolean negative = mTime.isNegative();
                mTime.set(hour.getValue(), minute.getValue());
                if (negative) mTime.negate();
                mListener.onTimeValueDialogPositiveClick(mTime);
                getDialog().dismiss();   // kill the dlg box
            }
        });
        return view;
    }

    public interface TimeValueDialogListener {
        void onTimeValueDialogPositiveClick(TTime value);
        void onTimeValueDialogNegativeClick();
    }


}
