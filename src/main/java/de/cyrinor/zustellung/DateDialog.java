package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Lets the user pick a date in a calendar. The result goes to the target fragment through
 * DateDialogNewListener.
 */
public class DateDialog extends DialogFragment {

    //**************************************************************************
    // interface DateDialogNewListener
    // The callback asks with the selected date. The user reacts with YES or NO.
    //**************************************************************************
    public interface DateDialogNewListener {
        /**
         * pTag is the object given to newInstance, so one host can tell several date fields apart.
         * A recreated dialog passes the view with that view tag's id instead.
         */
        void onDateAccept(final TDate pDate, final Object pTag);
        void onDateReject();
    }

    //**************************************************************************
    // DateDialog members
    //**************************************************************************
    private Object dataTag;
    /**
     * Set through newInstance before the view is created, since onCreateView reads it directly. A
     * dialog the system recreates through the empty constructor takes it back from the arguments
     * in onCreate.
     */
    private TDate initalDate;
    private TextView mHead;
    private CalendarView mCalendar;
    private DateDialogNewListener mListener;

    /**
     * The dialog gets its own TDate filled with set, rather than keeping the caller's reference.
     */
    public static DateDialog newInstance(final TDate pInitalDate, final Object pTag) {
        DateDialog tDateDialog = new DateDialog();
        // Remember the initial date
        tDateDialog.initalDate = new TDate();
        tDateDialog.initalDate.set(pInitalDate);
        // Remember the Tag since we use one Dialog for seperate date changes
        tDateDialog.dataTag = pTag;
        // The arguments keep the date and, for a view tag, its id, so a dialog the system
        // recreates through the empty constructor gets them back.
        Bundle tArgs = new Bundle();
        tArgs.putInt("date", tDateDialog.initalDate.getValue());
        if (pTag instanceof View) tArgs.putInt("tag", ((View) pTag).getId());
        tDateDialog.setArguments(tArgs);
        // Return dialog
        return tDateDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initalDate == null) initalDate = new TDate(getArguments().getInt("date"));
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle savedInstanceState) {

        View v = pInflater.inflate(R.layout.date_dialog, pContainer, false);

        // Update text view with initial date
        mHead = v.findViewById(R.id.datedlgHead);
        mHead.setText(initalDate.getDateString());

        // Find the calender
        mCalendar = v.findViewById(R.id.datedlgCalendar);

        // Set initial date
        {
            // Starts from the current time and replaces only day, month and year. getMonth() goes
            // to Calendar.MONTH unchanged, where January is 0.
            Calendar tC = Calendar.getInstance();
            tC.set(java.util.Calendar.DAY_OF_MONTH, initalDate.getDay());
            tC.set(java.util.Calendar.MONTH, initalDate.getMonth());
            tC.set(java.util.Calendar.YEAR, initalDate.getYear());
            // calendar view will act just like the android calendar app - centering given date as a default
            mCalendar.setDate(tC.getTimeInMillis());
        }

        // Register event listener
        mCalendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView pCalendarView, int pYear, int pMonth, int pDay) {
                TDate tD = new TDate();
                tD.set(pYear,pMonth,pDay);
                // Updating the dialog date - for feedback to on click ok
                Calendar tC = Calendar.getInstance();
                tC.set(java.util.Calendar.DAY_OF_MONTH, pDay);
                tC.set(java.util.Calendar.MONTH, pMonth);
                tC.set(java.util.Calendar.YEAR, pYear);
                // calendar view will act just like the android calendar app - centering given date as a default
                pCalendarView.setDate(tC.getTimeInMillis());
                // Update display of date
                mHead.setText(tD.getDateString());
            }
        });

        // Handle accept
        Button tOk = v.findViewById(R.id.datedlgButtonOk);
        tOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                Calendar tC = Calendar.getInstance();
                // The accepted date is read back from the calendar view. The onSelectedDayChange
                // handler must therefore have pushed the choice into the view with setDate.
                tC.setTimeInMillis(mCalendar.getDate());
                TDate tD = new TDate();
                tD.set(tC.get(java.util.Calendar.YEAR), tC.get(java.util.Calendar.MONTH), tC.get(java.util.Calendar.DAY_OF_MONTH));
                // mListener comes from the target fragment, so the host must call
                // setTargetFragment before showing the dialog. A recreated dialog finds its view
                // tag again by id in the target fragment's view.
                if (dataTag == null && getArguments().containsKey("tag")) dataTag = getTargetFragment().getView().findViewById(getArguments().getInt("tag"));
                mListener.onDateAccept(tD,dataTag);
                getDialog().dismiss();
            }
        });

        // Handle cancel
        Button tCancel = v.findViewById(R.id.datedlgButtonCancel);
        tCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDateReject();
                getDialog().dismiss();
            }
        });

        // Return result
        return v;
    }

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);

        // Get a reference to the parent fragment
        final Fragment lParent = getTargetFragment();
        try {
            // Assign the listener implementing events interface that will receive the events
            mListener = (DateDialogNewListener) lParent;
        } catch (ClassCastException e) {
            // The hosting activity or fragment does not implement the listener interface
            throw new ClassCastException("Calling Fragment must implement DateDialogNewListener");
        }
    }

    @Override
    public void onDetach() {
        // In case that some cross set permanent variables this is the place to care
        super.onDetach();
        // Dropped on detach, so the dialog no longer refers to the fragment.
        mListener = null;
    }

}
