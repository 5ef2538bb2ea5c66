/*
 * Dialog for picking a month and year within a date range. newInstance checks the range, clamps
 * the selection and stores all three dates in the arguments. onCreate reads them back into the
 * TDate fields, and onCreateView sets up two number pickers from them. Each picker change rebuilds
 * the title through changeTitle. OK builds day 1 of the chosen month, clamps it into the range and
 * hands it to the listener taken from the target fragment in onAttach, while Cancel reports a
 * rejection; the caller must set a target fragment that implements MonthYearDialogListener.
 */
package de.cyrinor.zustellung.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;

public class MonthYearDialog extends DialogFragment
{
    /**
     * Log tag for the range that newInstance logs.
     */
    private static final String DTAG = "zu_MonthYearDlg";
    /**
     * Pattern used only to log the range boundaries.
     */
    private static final String DPAT = "yyyy-MM-dd";

    /**
     * Callback the target fragment implements: onDateAccept gets a date already clamped into [min,
     * max], and onDateReject is called on Cancel.
     */
    public interface MonthYearDialogListener
    {
        void onDateAccept(TDate date);

        void onDateReject();
    }

    /**
     * Selection, lower bound and upper bound; onCreate restores all three from their int form in
     * the arguments.
     */
    private TDate          dateSelection = new TDate();
    private TDate          minDate       = new TDate();
    private TDate          maxDate       = new TDate();
    private NumberPicker   mydMonth;
    private NumberPicker   mydYear;
    private TextView       mydTitle;
    private MonthYearDialogListener mListener;

    /**
     * min must not be after max, or an IllegalArgumentException is thrown. A copy of the selection
     * is clamped into [min, max] before it is stored. All three are kept in the arguments too, for
     * a dialog that the system recreates.
     */
    static public MonthYearDialog newInstance(TDate selection, TDate min, TDate max)
    {
        MonthYearDialog dialog = new MonthYearDialog();
        dialog.dateSelection.set(selection);

        if (min.after(max))
        {
            throw new IllegalArgumentException("Datumsangaben fehlerhaft");
        }

        Log.d(DTAG, "init: begin=" + min.getDateString(DPAT) + " end=" + max.getDateString(DPAT));

        dialog.minDate.set(min);
        dialog.maxDate.set(max);

        // Works on a copy so clamping does not change the caller's object; for example, a
        // selection after max is replaced by max.
        selection = new TDate(selection);
        if (selection.before(min))
            selection.set(min);
        else if (selection.after(max)) selection.set(max);

        dialog.dateSelection.set(selection);

        Bundle args = new Bundle();
        // Dates are stored as their int values, which onCreate turns back into TDate through
        // set(int).
        args.putInt("selection", selection.getValue());
        args.putInt("min", min.getValue());
        args.putInt("max", max.getValue());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the dialog was not built by newInstance, the fields keep
        // their default TDate values.
        if (getArguments() != null)
        {
            dateSelection.set(getArguments().getInt("selection"));
            minDate.set(getArguments().getInt("min"));
            maxDate.set(getArguments().getInt("max"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dlgView = inflater.inflate(R.layout.dialog_month_year, container, false);

        mydYear = dlgView.findViewById(R.id.mydYear);
        mydMonth = dlgView.findViewById(R.id.mydMonth);
        mydTitle = dlgView.findViewById(R.id.mydHead);

        final String monthNames[] = new String[]{ "Januar", "Februar", "M\u00e4rz", "April", "Mai", "Juni",
                                                  "Juli", "August", "September", "Oktober",
                                                  "November", "Dezember" };
        // The picker spans TDate.JANUARY to TDate.DECEMBER and shows the twelve names in order, so
        // the name array needs one entry for each value in that span.
        mydMonth.setMinValue(TDate.JANUARY);
        mydMonth.setMaxValue(TDate.DECEMBER);
        mydMonth.setDisplayedValues(monthNames);
        mydMonth.setValue(dateSelection.getMonth());
        mydMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker view, int oldValue, int newValue)
            {
                changeTitle();
            }
        });
        // Only the years of minDate through maxDate are offered, but every month can be picked, so
        // a month outside the range is possible; changeTitle and the OK clamping deal with it.
        mydYear.setMinValue(minDate.getYear());
        mydYear.setMaxValue(maxDate.getYear());
        mydYear.setValue(dateSelection.getYear());
        mydYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker view, int oldValue, int newValue)
            {
                changeTitle();
            }
        });

        Button btn = dlgView.findViewById(R.id.mydButtonOk);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Day 1 of the chosen month. If min is the 15th of that month, day 1 lies before
                // it and is raised to minDate; a date after maxDate is lowered to maxDate.
                TDate selDate = new TDate(mydYear.getValue(), mydMonth.getValue(), 1);
                if (selDate.before(minDate))
                    selDate.set(minDate);
                else if (selDate.after(maxDate)) selDate.set(maxDate);
                // mListener is set in onAttach and cleared in onDetach, so this relies on the
                // dialog still being attached.
                mListener.onDateAccept(selDate);
                getDialog().dismiss();
            }
        });

        btn = dlgView.findViewById(R.id.mydButtonCancel);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mListener.onDateReject();
                getDialog().dismiss();
            }
        });

        // Sets the title for the initial picker values, because the change listeners fire only on
        // later changes.
        changeTitle();

        return dlgView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The callback comes from the target fragment set by the caller; a target that does
            // not implement the interface fails here.
            mListener = (MonthYearDialogListener) getTargetFragment();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Calling Fragment must implement MonthYearListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows "MMMM yyyy" for a month inside the range, otherwise "keine Daten". The month that
     * holds minDate is inside the range.
     */
    private void changeTitle()
    {
        // The upper check compares against maxDate itself, and day 1 is never after a maxDate in
        // the same month, so that month also counts as in range; e.g. max 2021-06-10 with June
        // 2021 picked shows "Juni 2021".
        TDate selDate = new TDate(mydYear.getValue(), mydMonth.getValue(), 1);

        if (selDate.before(new TDate(minDate.getYear(), minDate.getMonth(), 1)))
        {
            selDate.set(minDate);
            mydTitle.setText("keine Daten");
        }
        else if (selDate.after(maxDate))
        {
            selDate.set(maxDate);
            mydTitle.setText("keine Daten");
        }
        else
            mydTitle.setText(selDate.getDateString("MMMM yyyy"));
    }
}
