/*
 * Lets the user pick a date and returns it to the target fragment. newInstance copies the start
 * date into initial, and onActivityCreated pushes it into the activity-scoped DateDialogViewModel
 * unless the dialog is being restored. That view model holds the chosen date: day taps store into
 * it, and its observer redraws the header and moves the calendar. OK reads the date back from the
 * calendar and passes it to onDateAccept before dismissing, while cancel only dismisses.
 */
package de.cyrinor.zustellung.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;

import java.util.Calendar;

public class DateDialog extends DialogFragment   {

  private TextView mHead;  // formatted date - selected
  private CalendarView mCalendar;

  private DateDialogViewModel mViewModel;
  private DateDialogListener mListener;
  /**
   * The reference is final, but newInstance still changes the TDate itself through set.
   */
  private final TDate initial; // initial date

  public interface DateDialogListener {
      void onDateAccept( TDate selected );
  }

  /**
   * creates a date dialog fragment
   */
  public DateDialog() {
    super();
    // Defaults to a new TDate, so a fragment recreated through this constructor still has an
    // initial value.
    this.initial = new TDate();
  }

   /**
    * creates a date dialog fragment
    */
   public static DateDialog newInstance( TDate init ) {
    DateDialog dialog = new DateDialog();
    dialog.initial.set( init );
    Log.d( "zu_DateDialog", "newInstance() - initial date = " +
            dialog.initial.getDateString( "dd.MM.yyyy" ));
    return dialog;
  }

   @Override
   public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    mViewModel = new ViewModelProvider( requireActivity() ).get(DateDialogViewModel.class);
    // Observed with the fragment's lifecycle, so LiveData delivers only once the fragment is
    // started. By then onCreateView has set mHead and mCalendar, which refresh uses.
    final Observer<TDate> dateObserver = new Observer<TDate>() {
        @Override
        public void onChanged( final TDate date ) {
            refresh(date);
        }
    };
    mViewModel.date().observe(this,dateObserver);
   }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout to use as dialog or embedded fragment
    View dlg = inflater.inflate(R.layout.dialog_date, container, false);
    mHead =  dlg.findViewById(R.id.dateDlgHead);

    mCalendar = dlg.findViewById(R.id.dateDlgCalendar);
    mCalendar.setOnDateChangeListener( new CalendarView.OnDateChangeListener() {
      @Override
      public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
        if ( calendarView != null ) {
          TDate date= new TDate();
          // The zero-based month from CalendarView is passed to TDate unchanged.
          date.set( year, month, dayOfMonth );
          Calendar selected = Calendar.getInstance();
          selected.set(Calendar.DAY_OF_MONTH,dayOfMonth);
          selected.set(Calendar.MONTH,month);
          selected.set(Calendar.YEAR,year);
          calendarView.setDate(date.getTimeInMillis());
          // The header set here uses the default pattern; store then triggers the observer, whose
          // refresh rewrites it in the long weekday pattern.
          mHead.setText(date.getDateString());
          store( date );
        }
      }
    });

    Button ok = dlg.findViewById(R.id.dateDlgButtonOk);
    ok.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The calendar's millisecond value is split into year, month and day in the device's
        // default time zone, so the accepted date is the one the calendar shows.
        Calendar gdate = Calendar.getInstance();
        gdate.setTimeInMillis(mCalendar.getDate());
        TDate tdate = new TDate();
        tdate.set(gdate.get(Calendar.YEAR),
                gdate.get(Calendar.MONTH),
                gdate.get(Calendar.DAY_OF_MONTH));
        mListener.onDateAccept(tdate);
        dismiss();
      }
    });

    Button cancel = dlg.findViewById(R.id.dateDlgButtonCancel);
    cancel.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    return dlg;

  }

   /**
    * attach the fragment; the target fragment is the DateDialogListener.
    * @param context  activity context
    * @throws ClassCastException if the target fragment does not implement DateDialogListener
    */
   @Override
   public void onAttach(@NonNull Context context) {
    super.onAttach( context );
    try {
      // getTargetFragment is the fragment the caller set as target; a target of another type fails
      // the cast, which is rethrown with a message naming the interface.
      mListener = (DateDialogListener) getTargetFragment();
    } catch ( ClassCastException ce ) {
      throw new ClassCastException( "Calling Fragment must implement DateDialogListener" );
    }
   }

   @Override
   public void onDetach() {
    super.onDetach();
    mListener = null;
   }


   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mViewModel = new ViewModelProvider( requireActivity() ).get(DateDialogViewModel.class);
    // Runs after onCreateView, so the observer's refresh can fill the header and calendar. It
    // replaces any date left in the shared view model with initial; a dialog that the system
    // recreates keeps the date the view model holds.
    if ( savedInstanceState == null )
      mViewModel.setDate( initial );
   }

  /**
   * An existing stored date is overwritten in place and republished; with none stored, a new TDate
   * built from date is stored instead.
   */
  private void store( TDate date ) {
    TDate current = mViewModel.date().getValue();
    if ( current != null ) {
        current.set( date );
        mViewModel.date().setValue( current );
    } else {
        mViewModel.date().setValue( new TDate(date));
    }
  }

  private void refresh( TDate date ) {
      // Long pattern: weekday name, two-digit day, full month name and four-digit year.
      mHead.setText( date.getDateString("EEEE, dd. MMMM yyyy") );
      mCalendar.setDate( date.getTimeInMillis() );
  }
}
