/*
 * Shows a 24-hour time picker seeded from the activity-scoped TimeSelectViewModel and writes each
 * change and the final choice back into it. The take button sets the done flag and navigates up.
 * The caller then reads the picked time, its own user data tag and the done flag from the same
 * view model.
 */
package de.cyrinor.zustellung.ui.timeselect;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.time.TTimeOfDay;

public class TimeSelectFragment extends Fragment
{
   private TimeSelectViewModel mViewModel;

   public static TimeSelectFragment newInstance()
   {
      return new TimeSelectFragment();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.time_select_fragment, container, false);

      tisePick = view.findViewById(R.id.tisePick);
      tisePick.setIs24HourView(true);
      // tie listener to picker
      tisePick.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
      {
         @Override
         public void onTimeChanged(TimePicker tisePick, int hour, int minute)
         {
            // Every picker change is written to the view model at once, which also notifies the
            // observer registered in onViewCreated.
            mViewModel.setTimeOfDay(hour, minute);
         }
      });

      // tie onClick listener to take-button
      Button tiseTake = view.findViewById(R.id.tiseTake);
      tiseTake.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // getHour and getMinute exist from API 23 (M) on; older versions fall back to
            // getCurrentHour and getCurrentMinute. The values are read again on take, so the
            // stored time matches the picker even if no change event arrived.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
               mViewModel.setTimeOfDay(tisePick.getHour(), tisePick.getMinute());
            }
            else
            {
               mViewModel.setTimeOfDay(tisePick.getCurrentHour(), tisePick.getCurrentMinute());
            }
            Log.d(DTAG, mViewModel.getTimeOfDay().getTimeString());

            // signal caller, that a time is selected
            mViewModel.setDone(true);

            // navigate back to called position
            Navigation.findNavController(view).navigateUp();
         }
      });
      return view;
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      // The view model is fetched here, after onCreateView, so the listeners created there use it
      // only once the user acts.
      mViewModel = new ViewModelProvider(requireActivity()).get(TimeSelectViewModel.class);

      Observer<TTimeOfDay> timeOfDayObserver = new Observer<TTimeOfDay>()
      {
         @Override
         public void onChanged(TTimeOfDay timeOfDay)
         {
            // set time picker hour & minute, regarding current SDK Version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
               tisePick.setHour(timeOfDay.getHour());
               tisePick.setMinute(timeOfDay.getMinute());
            }
            else
            {
               tisePick.setCurrentHour(timeOfDay.getHour());
               tisePick.setCurrentMinute(timeOfDay.getMinute());
            }
         }
      };
      // Observing with the view lifecycle owner stops updates when this view is destroyed.
      // LiveData also delivers the value already stored, so the picker starts at the time the
      // caller seeded. The done flag is then cleared, so only the take button can report a
      // selection.
      mViewModel.timeOfDay().observe(getViewLifecycleOwner(), timeOfDayObserver);

   // signal caller, that no time is selected
   mViewModel.setDone(false);
}

   public static final String TIMESELECT_UserData = "UserData";
   public static final String TIMESELECT_SelectedTimeOfDay = "SelectedTimeOfDay";
   /**
    * Same key string that TimeCalcFragment registers its fragment result listener under.
    */
   public static final String REQUEST_KEY = "RQ_TimeCalc";

   final static private String DTAG = "zu_tise";

   private TimePicker tisePick;
}
