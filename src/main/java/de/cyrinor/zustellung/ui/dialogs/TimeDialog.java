/*
 * Dialog for picking a time of day that keeps the picked value in a TimeDialogViewModel, so it
 * outlives recreation. The constructor or newInstance takes the initial time and a caller tag.
 * onCreate makes sure the view model holds a time object, observes it to push changes into the
 * TimePicker, saves the tag and copies the initial time in. onCreateView wires the picker so each
 * change is stored back, and OK hands the stored time and tag to the target fragment's
 * TimeDialogListener from onAttach. The store methods write into the view model; the refresh
 * methods show its value in the picker.
 */
package de.cyrinor.zustellung.ui.dialogs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.time.TTimeOfDay;

public class TimeDialog extends DialogFragment
{
    /**
     * Initial time from the caller; the no-argument constructor, which the system uses when it
     * recreates the fragment, leaves it as a fresh TTimeOfDay.
     */
    private final TTimeOfDay      mInitial;
    /**
     * Caller's tag returned with the result; only the two-argument constructor sets it, so it is
     * also kept in the view model.
     */
    private       Object           mDataTag;
    private       TimePicker       mTimePicker;
    private       TimeDialogListener     mListener;
    private       TimeDialogViewModel mViewModel;

    public interface TimeDialogListener
    {
        /**
         * Zuweisung des Uhrzeitergebnisses an den Dialog-Aufrufer
         *
         * @param tod  Uhrzeit
         * @param tag  frei verwendbarer Zusatzparameter
         */
        void onTimeAccept(TTimeOfDay tod, Object tag);
    }

    public TimeDialog()
    {
        mInitial = new TTimeOfDay();
    }

    public TimeDialog(final TTimeOfDay initial, final Object tag)
    {
        mInitial = new TTimeOfDay();
        mInitial.set(initial);
        mDataTag = tag;
    }

    /**
     * Erzeugt ein Dialogfenster mit Zeitangabe
     *
     * @param initial  Voreinstellung
     * @param tag      Tag, der mit {@link TimeDialogListener#onTimeAccept(TTimeOfDay, Object)}
     * zurückgegeben wird
     *
     * @return Ein neuer Dialog
     */
    public static TimeDialog newInstance(final TTimeOfDay initial, final Object tag)
    {
        TimeDialog dialog = new TimeDialog(initial, tag);
        dialog.mInitial.set(initial);
        dialog.mDataTag = tag;

        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            mListener = (TimeDialogListener) getTargetFragment();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Calling Fragment must implement TimeDialogListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the same view model instance, with its time and tag, comes
        // back after recreation.
        mViewModel = new ViewModelProvider(this).get(TimeDialogViewModel.class);

        // On first creation the LiveData gets an object, so store(TTimeOfDay) has one to update in
        // place.
        if (mViewModel.timeOfDay().getValue() == null)
        {
            TTimeOfDay tod = new TTimeOfDay();
            mViewModel.timeOfDay().setValue(tod);
        }

        // Ändere die Uhrzeit im Picker, wenn der Wert im ViewModel sich ändert
        Observer<TTimeOfDay> timeOfDayObserver = new Observer<TTimeOfDay>()
        {
            @Override
            public void onChanged(TTimeOfDay tod)
            {
                refresh(tod);
            }
        };

        // Bound to the fragment's lifecycle, so values are delivered only once it is started,
        // after onCreateView has set mTimePicker.
        mViewModel.timeOfDay().observe(this, timeOfDayObserver);

        // A recreated dialog has no tag of its own, so the earlier tag stays in the view model.
        if (mDataTag != null)
            mViewModel.dataTag().setValue(mDataTag);

        // Applies the initial time if it is valid by updating the held object in place.
        store(mInitial);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view          = inflater.inflate(R.layout.dialog_time, container, false);
        mTimePicker = view.findViewById(R.id.timedlgTimePicker);
        // 24-hour mode, so the picker's hour runs from 0 to 23, which is what store() reads.
        mTimePicker.setIs24HourView(true);

        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute)
            {
                // Each change in the picker replaces the LiveData value with a new object.
                store(hour, minute);
            }
        });

        Button btn = view.findViewById(R.id.timedlgButtonOk);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TTimeOfDay tod = mViewModel.timeOfDay().getValue();
                // Fallback so the listener is never handed null.
                if (tod == null)
                {
                    tod = new TTimeOfDay();
                    tod.set();
                }

                Object tag = mViewModel.dataTag().getValue();

                // mListener must be present, so the dialog needs a target fragment that implements
                // TimeDialogListener.
                mListener.onTimeAccept(tod, tag);

                dismiss();
            }
        });

        btn = view.findViewById(R.id.timedlgButtonCancel);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // First shows the stored time in the picker, then writes the picker's value back, so the
        // view model holds exactly what the picker shows.
        refresh();
        store();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Gets the same instance as onCreate, because both use this fragment as the owner.
        mViewModel = new ViewModelProvider(this).get(TimeDialogViewModel.class);
        refresh();
    }

    /**
     * Sichere die aktuelle Uhrzeit im TimePicker im ViewModel
     */
    @SuppressWarnings("deprecation")
    void store()
    {
        TTimeOfDay tod = new TTimeOfDay();

        // getHour and getMinute exist from API 23 (M); older versions use the deprecated
        // getCurrentHour and getCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            tod.set(mTimePicker.getHour(), mTimePicker.getMinute());
        else
            tod.set(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());

        mViewModel.timeOfDay().setValue(tod);
    }

    /**
     * Sichere Zeitangaben im ViewModel
     *
     * @param hour   Stunde
     * @param minute Minute
     */
    void store(int hour, int minute)
    {
        TTimeOfDay tod = new TTimeOfDay(hour, minute);

        mViewModel.timeOfDay().setValue(tod);
    }

    /**
     * Only a valid time is applied; an existing object is changed in place without setValue, so
     * observers are not notified and the picker takes the change only through refresh().
     */
    void store(final TTimeOfDay tod)
    {
        if (tod.isValid())
        {
            TTimeOfDay ts = mViewModel.timeOfDay().getValue();
            if (ts != null)
            {
                Log.d("zust_timedlg", "prevoius: " + ts.getTimeString());
                Log.d("zust_timedlg", "stored: " + tod.getTimeString());

                ts.set(tod);
            }
            else
            {
                // With no object yet, a copy is published through setValue.
                Log.d("zust_timedlg", "created: " + tod.getTimeString());
                ts = new TTimeOfDay(tod);
                mViewModel.timeOfDay().setValue(ts);
            }
        }
    }

    /**
     * Zeige die aktuelle Uhrzeit im TimePicker
     */
    @SuppressWarnings("deprecation")
    void refresh()
    {
        // Shows the view model's current time and does nothing while it is null.
        TTimeOfDay tod = mViewModel.timeOfDay().getValue();

        if (tod != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mTimePicker.setHour(tod.getHour());
                mTimePicker.setMinute(tod.getMinute());
            }
            else
            {
                mTimePicker.setCurrentHour(tod.getHour());
                mTimePicker.setCurrentMinute(tod.getMinute());
            }
        }
    }

    /**
     * Aktualisiere den Zeitanzeige mit Übergabewerten
     *
     * @param tod Stunde & Minute
     */
    @SuppressWarnings("deprecation")
    void refresh(TTimeOfDay tod)
    {
        // Same as refresh(), but with the value handed in by the LiveData observer.
        if (tod != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mTimePicker.setHour(tod.getHour());
                mTimePicker.setMinute(tod.getMinute());
            }
            else
            {
                mTimePicker.setCurrentHour(tod.getHour());
                mTimePicker.setCurrentMinute(tod.getMinute());
            }
        }
    }
}
