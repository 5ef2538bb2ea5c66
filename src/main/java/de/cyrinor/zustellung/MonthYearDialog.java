/*
 * Lets the user pick a month and year within a date range and reports the choice to the fragment
 * set as its target. newInstance checks and clamps the dates and stores them in the arguments;
 * onCreate reads them back, and onCreateView sets up the pickers. onAttach takes the listener from
 * the target fragment, which therefore has to be set before the dialog attaches. The title follows
 * each picker change and shows a no-data text when the choice lies outside the range.
 */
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

public class MonthYearDialog extends DialogFragment {

    private MonthYearDialogListener mListener;

    private NumberPicker mydYear;
    private NumberPicker mydMonth;
    private TextView mydTitle;
    private TDate dateSelection = new TDate();
    private TDate minDate = new TDate();
    private TDate maxDate = new TDate();

    public interface MonthYearDialogListener {
        void onDateAccept(TDate date);

        void onDateReject();
    }

    public MonthYearDialog() {
    }

    public static MonthYearDialog newInstance(TDate date, TDate min, TDate max) {
        MonthYearDialog fragment = new MonthYearDialog();
        fragment.dateSelection.set(date);
        // An inverted range throws, but only after date has already been copied into the dialog.
        if (min.after(max)) {
            throw new IllegalArgumentException("Datumsangaben fehlerhaft");
        }
        fragment.minDate.set(min);
        fragment.maxDate.set(max);
        // The passed object itself is clamped, so the caller's date changes too, not only the
        // dialog's copy.
        if (date.before(min)) {
            date.set(min);
        } else {
            if (date.after(max)) {
                date.set(max);
            }
        }
        fragment.dateSelection.set(date);
        // The dates also go into the arguments, from which onCreate takes them, so a dialog the
        // system recreates through the empty constructor keeps its selection and range.
        Bundle args = new Bundle();
        // Dates are stored as the int from getValue, which onCreate turns back into dates with
        // set(int).
        args.putInt("date", fragment.dateSelection.getValue());
        args.putInt("min", fragment.minDate.getValue());
        args.putInt("max", fragment.maxDate.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites the field defaults with the values stored by newInstance.
        dateSelection.set(getArguments().getInt("date"));
        minDate.set(getArguments().getInt("min"));
        maxDate.set(getArguments().getInt("max"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_month_year_dialog, container, false);
        mydYear = v.findViewById(R.id.mydYear);
        mydMonth = v.findViewById(R.id.mydMonth);
        mydTitle = v.findViewById(R.id.mydHead);
        String[] monthNames =
                new String[] {"Januar", "Februar", "März", "April", "Mai", "Juni", "Juli",
                        "August", "September", "Oktober", "November", "Dezember"};
        // Values 0 to 11 match the zero-based months that TDate and the month evaluation use.
        mydMonth.setMinValue(0);
        mydMonth.setMaxValue(11);
        mydMonth.setDisplayedValues(monthNames);
        mydMonth.setValue(dateSelection.getMonth());
        mydMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                changeTitle();
            }
        });
        // Only the years are limited to the range. In the first or last year a month outside the
        // range can still be chosen; changeTitle flags it and the OK button clamps it.
        mydYear.setMinValue(minDate.getYear());
        mydYear.setMaxValue(maxDate.getYear());
        mydYear.setValue(dateSelection.getYear());
        mydYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                changeTitle();
            }
        });
        Button ok = v.findViewById(R.id.mydButtonOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, with minDate on the first of March and January chosen in that year,
                // the date lies before minDate and becomes minDate, so March is reported.
                TDate date = new TDate(mydYear.getValue(), mydMonth.getValue(), 1);
                if (date.before(minDate)) {
                    date.set(minDate);
                }
                else
                {
                    if(date.after(maxDate))
                    {
                        date.set(maxDate);
                    }
                }
                mListener.onDateAccept(date);
                getDialog().dismiss();
            }
        });
        Button cancel = v.findViewById(R.id.mydButtonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDateReject();
                getDialog().dismiss();
            }
        });
        changeTitle();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener stays null when no target fragment is set, and a target that does not
        // implement the listener fails this cast; onDetach clears it.
        mListener = (MonthYearDialogListener)getTargetFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows the chosen month and year, or the txNoData text when the first day of the chosen month
     * lies before minDate or after maxDate.
     */
    private void changeTitle() {
        TDate nd = new TDate(mydYear.getValue(), mydMonth.getValue(), 1);
        if (nd.before(minDate)) {
            nd.set(minDate);
            mydTitle.setText(getString(R.string.txNoData));
        }
        else {
            if (nd.after(maxDate)) {
                nd.set(maxDate);
                mydTitle.setText(R.string.txNoData);
            }
            else
            {
                mydTitle.setText(nd.getDateString("MMMM yyyy"));
            }
        }
    }
}
