/*
 * Lets the user pick a begin and an end time of day, shows the attendance, break and working time
 * that Tracking derives from them, and keeps a list of added begin/end pairs with their summed
 * working time. Picking goes through the activity-scoped TimeSelectViewModel: a button click
 * stores a start value and a TC_USERDATA tag there and navigates to the selection screen. When
 * that screen returns, onStart consumes the done flag and writes the picked time into
 * TimeCalcViewModel as begin or end. The add button moves the current pair into TimeCalcAdapter,
 * resets both times and recomputes the display through refresh.
 */
package de.cyrinor.zustellung.ui.timecalc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.Tracking;
import de.cyrinor.zustellung.ui.timeselect.TimeSelectViewModel;

import java.util.ArrayList;

public class TimeCalcFragment extends Fragment
{
   public static TimeCalcFragment newInstance()
   {
      return new TimeCalcFragment();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      getParentFragmentManager().setFragmentResultListener("RQ_TimeCalc", this, new FragmentResultListener()
      {
         @Override
         public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result)
         {
         }
      });

      // The adapter belongs to this fragment instance, not to a view model, so its entries last
      // only while this fragment object exists. It is created before onCreateView so the list can
      // be bound in onViewCreated.
      mAdapter = new TimeCalcAdapter(getContext());
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      // ViewModel shared between over multiple fragments
      mTimeCalcViewModel = new ViewModelProvider(requireActivity()).get(TimeCalcViewModel.class);
      // requireActivity throws if the fragment is not attached. The activity scope is what keeps
      // begin, end and the pending selection while TimeSelectFragment replaces this view.
      mTimeSelectViewModel = new ViewModelProvider(requireActivity()).get(TimeSelectViewModel.class);

      // initialize RecyclerView
      ticaList.setAdapter(mAdapter);

      // refresh needs both the views found in onCreateView and the view models fetched just above,
      // so it can run only from here on.
      refresh();
   }

   /**
    * Rebuilds every shown value from the view model: the begin and end buttons, the three result
    * fields and the list total. Results are computed only when both times are valid and begin is
    * strictly earlier than end, so for example 08:00 to 07:30 or 08:00 to 08:00 takes the else
    * branch. There beginTime is the new object returned by getBeginTime, so changing it leaves the
    * stored begin time untouched. The total comes from the adapter in either branch.
    */
   private void refresh()
    {
       TTimeOfDay beginTime = mTimeCalcViewModel.getBeginTime();
       TTimeOfDay endTime = mTimeCalcViewModel.getEndTime();

       // set begin and end buttons
       ticaBegin.setText(beginTime.getTimeString());
       ticaEnd.setText(endTime.getTimeString());

       // calc: valid times?
       if (beginTime.isValid() && endTime.isValid() && beginTime.isEarlier(endTime))
       {
          TTime attendanceTime, breakTime, workingTime;

          // Break and working time are both derived from the attendance time alone, not from begin
          // and end directly.
          attendanceTime = Tracking.attendanceTime(beginTime, endTime);
          breakTime = Tracking.breakTime(attendanceTime);
          workingTime = Tracking.workingTime(attendanceTime);

          ticaDiff.setText(attendanceTime.getTimeString());
          ticaBreak.setText(breakTime.getTimeString());
          ticaWork.setText(workingTime.getTimeString());
       }
       else
       {
          // show the invalid time marker in all result fields
          beginTime.invalid();
          ticaDiff.setText(beginTime.getTimeString());
          ticaBreak.setText(beginTime.getTimeString());
          ticaWork.setText(beginTime.getTimeString());
       }
       ticaTimeSum.setText(mAdapter.sumWorkTime().getTimeString());
    }

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Only views and click listeners are set up here; the view models are fetched in
      // onViewCreated, which runs before any click can reach these listeners.
      View view = inflater.inflate(R.layout.time_calc_fragment, container, false);

      // ### (1) set up buttons, views and list
      ticaBegin = view.findViewById(R.id.ticaBegin);
      ticaBegin.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Seeds the selection screen with a start value and tags the request with TC_Begin, so
            // onStart knows to store the returned time as the begin time.
            TTimeOfDay selectedTime = new TTimeOfDay();

            // set init values of TimeSelectFragment
            selectedTime.setNow();
            mTimeSelectViewModel.setTimeOfDay(selectedTime);
            mTimeSelectViewModel.setUserData(TC_USERDATA.TC_Begin);

            // called dialog fragment will return here
            Navigation.findNavController(view).navigate(R.id.action_nav_timecalc_to_timeSelectFragment);
         }
      });

      ticaEnd = view.findViewById(R.id.ticaEnd);
      ticaEnd.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            TTimeOfDay selectedTime = new TTimeOfDay();

            // set init values of TimeSelectFragment
            selectedTime.setNow();
            mTimeSelectViewModel.setTimeOfDay(selectedTime);
            // Same path as the begin button, but the TC_End tag routes the picked time to the end
            // time.
            mTimeSelectViewModel.setUserData(TC_USERDATA.TC_End);

            // called dialog fragment will return here
            Navigation.findNavController(view).navigate(R.id.action_nav_timecalc_to_timeSelectFragment);
         }
      });

      ticaDiff = view.findViewById(R.id.ticaDiff);
      ticaBreak = view.findViewById(R.id.ticaBreak);
      ticaWork = view.findViewById(R.id.ticaWork);
      ticaTimeSum = view.findViewById(R.id.ticaTimeSum);

      ticaAdd = view.findViewById(R.id.ticaAdd);
      // If the current pair is invalid or begin is later than end, the adapter ignores it, yet
      // both times are still reset below.
      ticaAdd.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // save begin & end time in adapter
            mAdapter.add(mTimeCalcViewModel.getBeginTime(), mTimeCalcViewModel.getEndTime());

            // set and store invalid times to begin & end
            mTimeCalcViewModel.setBeginTime();
            mTimeCalcViewModel.setEndTime();
            // The selection seed is cleared as well; after the reset, refresh shows the invalid
            // marker in all result fields until both times are entered again, while the list and
            // total include the new entry.
            mTimeSelectViewModel.setTimeOfDay();

            refresh();
         }
      });

      ticaList = view.findViewById(R.id.ticaList);
      ticaList.setLayoutManager(new LinearLayoutManager(getContext()));

      return view;
   }

   @Override
   public void onStart()
   {
      super.onStart();
      TTimeOfDay userTime;
      Log.d(DTAG, "fragment start...");

      // onStart also runs when TimeSelectFragment navigates back. getDone returns the flag and
      // resets it to false, so a selection is applied once, and a later restart or a return
      // without pressing the take button skips this block.
      if (mTimeSelectViewModel.getDone())
      {
         TC_USERDATA userData;

         // copy time value selected by user
         Log.d(DTAG, "user selected a time value");
         userTime = new TTimeOfDay(mTimeSelectViewModel.getTimeOfDay());
         // The user data is stored as Object, so it is cast back to the tag set by the begin or
         // end button; it is null if no button has set one.
         userData = (TC_USERDATA)mTimeSelectViewModel.getUserData();

         if (userData != null)
         {
            // store time input for begin or end
            switch (userData)
            {
               case TC_Begin:
                  mTimeCalcViewModel.setBeginTime(userTime);
                  ticaBegin.setText(userTime.getTimeString());
                  break;

               case TC_End:
                  mTimeCalcViewModel.setEndTime(userTime);
                  ticaEnd.setText(userTime.getTimeString());
                  break;

               default:
                  break;
            }
         }
         refresh();
      }
   }

   //
   // private members - private data structures
   //

   // enum TC_USERDATA tells which time (begin or end) a user input is for
   private enum TC_USERDATA
   {TC_Begin, TC_End}

   /**
    * Holds the added begin/end pairs and shows one row per entry with its start, end, attendance,
    * break and working time; sumWorkTime gives the total for the fragment's sum field.
    */
   private static class TimeCalcAdapter extends RecyclerView.Adapter<TimeCalcAdapter.ViewHolder>
   {
      /**
       * Each entry owns its own TTimeOfDay instances: set copies values in and the getters hand
       * out new objects, so callers cannot alter a stored entry.
       */
      private static class TimeCalcEntry
      {
         TTimeOfDay mStart;
         TTimeOfDay mEnd;

         public TimeCalcEntry()
         {
            mStart = new TTimeOfDay();
            mEnd = new TTimeOfDay();
            mStart.invalid();
            mEnd.invalid();
         }

         void set(TTimeOfDay start, TTimeOfDay end)
         {
            mStart.set(start);
            mEnd.set(end);
         }

         TTimeOfDay getStart()
         {
            return new TTimeOfDay(mStart);
         }

         TTimeOfDay getEnd()
         {
            return new TTimeOfDay(mEnd);
         }
      }

      private final LayoutInflater mInflater;
      ArrayList<TimeCalcAdapter.TimeCalcEntry> mList;

      public TimeCalcAdapter(Context context)
      {
         mList = new ArrayList<>();
         mInflater = LayoutInflater.from(context);
      }

      public void add(TTimeOfDay start, TTimeOfDay end)
      {
         // Accepts a pair only when both times are valid and start is not later than end, so equal
         // times are stored while for example 09:00 to 08:00 is dropped without notice.
         if (start.isValid() && end.isValid() && !start.isLater(end))
         {
            final TimeCalcEntry TCE = new TimeCalcEntry();

            TCE.set(start, end);
            mList.add(TCE);
            notifyDataSetChanged();
         }
      }

      public void clear()
      {
         mList.clear();
         notifyDataSetChanged();
      }

      /**
       * Sums Tracking's working time of each entry, computed from that entry's own attendance time
       * rather than from one combined span; with an empty list the freshly constructed TTime is
       * returned unchanged.
       */
      public TTime sumWorkTime()
      {
         TTimeOfDay start, end;
         TTime attendanceTime;
         TTime workTime = new TTime();

         for (TimeCalcEntry timeCalcEntry : mList)
         {
            start = timeCalcEntry.getStart();
            end = timeCalcEntry.getEnd();

            // calculate attendance time
            attendanceTime = Tracking.attendanceTime(start, end);

            // calculate work time
            attendanceTime = Tracking.workingTime(attendanceTime);

            workTime.add(attendanceTime);
         }
         return workTime;
      }

      @NonNull
      @Override
      public TimeCalcAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         View itemView = mInflater.inflate(R.layout.time_calc_entry, parent, false);

         return new TimeCalcAdapter.ViewHolder(itemView);
      }

      @Override
      public void onBindViewHolder(@NonNull TimeCalcAdapter.ViewHolder holder, int position)
      {
         // Attendance, break and working time are recomputed on every bind instead of being stored
         // in the entry.
         TimeCalcEntry timeCalcEntry = mList.get(position);
         TTimeOfDay start = timeCalcEntry.getStart();
         TTimeOfDay end = timeCalcEntry.getEnd();

         // calculate attendance time
         TTime attendanceTime = Tracking.attendanceTime(start, end);

         // calculate break time
         TTime breakTime = Tracking.breakTime(attendanceTime);

         // calculate work time
         TTime workTime = Tracking.workingTime(attendanceTime);

         // set val og binding field
         holder.ticeStart.setText(start.getTimeString());
         holder.ticeEnd.setText(end.getTimeString());
         holder.ticeAttendanceTime.setText(attendanceTime.getTimeString());
         holder.ticeBreakTime.setText(breakTime.getTimeString());
         holder.ticeWorkTime.setText(workTime.getTimeString());
      }

      @Override
      public int getItemCount()
      {
         return mList.size();
      }

      /**
       * Looks up the five text fields once per row view, so binding does not search the layout
       * again.
       */
      static class ViewHolder extends RecyclerView.ViewHolder
      {
         private final TextView ticeStart;
         private final TextView ticeEnd;
         private final TextView ticeAttendanceTime;
         private final TextView ticeBreakTime;
         private final TextView ticeWorkTime;

         public ViewHolder(View itemView)
         {
            super(itemView);
            ticeAttendanceTime = itemView.findViewById(R.id.ticeAttendanceTime);
            ticeBreakTime = itemView.findViewById(R.id.ticeBreakTime);
            ticeWorkTime = itemView.findViewById(R.id.ticeWorkTime);
            ticeStart = itemView.findViewById(R.id.ticeStart);
            ticeEnd = itemView.findViewById(R.id.ticeEnd);
         }
      }
   }

   //
   // private members - private data
   //
   final static private String DTAG = "zu_tica";

   // View model, contains data for this fragment
   private TimeCalcViewModel mTimeCalcViewModel;
   // View model, shared between TimeCalc and TimeSelect
   private TimeSelectViewModel mTimeSelectViewModel;

   // push buttons: select new start and end of work
   private Button ticaBegin, ticaEnd;
   // text views: show time differences
   private TextView ticaDiff, ticaBreak, ticaWork, ticaTimeSum;
   private ImageButton ticaAdd;
   private RecyclerView ticaList;
   private TimeCalcAdapter mAdapter;
}
