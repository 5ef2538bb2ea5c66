/*
 * Screen for choosing a birth date with a DatePicker and writing it into the Person held by the
 * activity-scoped PersonalViewModel. The picker's change listener copies each change into mDate.
 * An observer on the shared Person moves its birth date into the picker, and the floating button
 * stores mDate in the Person and navigates back.
 */
package de.cyrinor.zustellung.ui.personal;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.personal.Person;

/**
 * Auswahl des Geburtsdatums mit einem Kalender
 */
public class BirthDateFragment extends Fragment
{
    /**
     * Working copy of the picked date; it is written into the Person only when the button is
     * pressed.
     */
    private final TDate mDate = new TDate();
    private DatePicker  mDatePicker;
    private PersonalViewModel mShared;

    public static BirthDateFragment newInstance()
    {
        return new BirthDateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.new_personal_birthdate_fragment, container, false);

        mDatePicker = view.findViewById(R.id.personalBirthDateCalendar);
        // Year, month and day pass unchanged between TDate and the picker, so both must number
        // months the same way.
        mDatePicker.init(mDate.getYear(), mDate.getMonth(), mDate.getDay(), new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day)
            {
                mDate.set(year, month, day);
            }
        });

        // setOnDateChangedListener exists only from API 26 (O); on older versions the listener
        // given to init does the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mDatePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener()
            {
                @Override
                public void onDateChanged(DatePicker datePicker, int year, int month, int day)
                {
                    mDate.set(year, month, day);
                }
            });
        }

        FloatingActionButton btn = view.findViewById(R.id.personalSetBirthDate);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mShared is set in onViewCreated, which runs before any click can reach this
                // code.
                mShared.getPerson().setBirthDate(mDate);
                Navigation.findNavController(v).navigateUp();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the activity, so this screen shares the Person with other fragments that use
        // PersonalViewModel.
        mShared = new ViewModelProvider(requireActivity()).get(PersonalViewModel.class);

        Observer<Person> initBirthDateObserver = new Observer<Person>()
        {
            @Override
            public void onChanged(Person person)
            {
                TDate date = person.getBirthDate();
                // Each new Person value replaces what the picker shows.
                mDatePicker.updateDate(date.getYear(), date.getMonth(), date.getDay());
            }
        };

        mShared.person().observe(getViewLifecycleOwner(), initBirthDateObserver);
    }
}
