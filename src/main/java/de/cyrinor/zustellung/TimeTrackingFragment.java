/*
 * Shows and edits the record of one day: six time buttons, a date with previous, next and today
 * navigation, an absence spinner, a delivery area spinner and a comment field. Everything works on
 * the shared field mTimeTracking, which is replaced whenever another day is loaded. Each action
 * that leaves a day or saves runs the same order: copy the comment into the record, redraw the
 * widgets from it, write it, then load the next day and refresh the evaluation. Time and date
 * pickers call back through TimeDialogListener and DateDialogNewListener, and detaching writes the
 * current day without toasts.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * Acts as the target fragment of its own TimeDialog and DateDialog, so their accept callbacks land
 * in onTimeAccept and onDateAccept here.
 */
public class TimeTrackingFragment extends Fragment implements TimeDialog.TimeDialogListener, DateDialog.DateDialogNewListener {

    /**
     * Kept so onTimeAccept can find the time button by id and write() can get a context for its
     * toasts; it is null until onCreateView has run.
     */
    private View mView;

    /**
     * The record currently shown. Widgets are drawn from it, time dialogs and spinners write into
     * it, and it is null only before initialize has run.
     */
    private TimeTracking mTimeTracking;
    private DatabaseAccess mDatabaseAccess;

    private TextView ttEvaluation;
    private TextView ttRCTimeAccount;

    private Button ttButtonPBegin;
    private Button ttButtonPEnd;
    private Button ttButtonDBegin;
    private Button ttButtonDEnd;
    private Button ttButtonZBegin;
    private Button ttButtonZEnd;
    private Button ttButtonDate;

    private TextView wLblDBegin;
    private TextView wLblDEnd;
    private TextView wLblZBegin;
    private TextView wLblZEnd;

    private Spinner ttSpinnerDeliveryArea;
    private AbsencesSelection ttAbsencesSelection;
    private DeliveryAreaSelection ttDeliveryAreaSelection;

    private EditText ttComment;

    /**
     * Holds this fragment for the anonymous listeners, where this would mean the listener, when a
     * dialog needs a target fragment.
     */
    private Fragment mFragment;

    /**
     * Set by a touch on the delivery area spinner and cleared after the next selection, so
     * selections made by code leave the planned times alone.
     */
    private boolean mRawSelection;

    /**
     * Moves the absence spinner to the position that Absences gives for an absence value.
     */
    private static class AbsencesSelection {
        private Spinner mSpinner;
        AbsencesSelection(Spinner spinner) {
            mSpinner = spinner;
        }
        /**
         * A new Absences is built on each call just to look up the position; the spinner position
         * equals the value that setAbsence(int) receives in the spinner listener.
         */
        void set(Absences.ABSENCES absence) {
            Absences absences = new Absences();
            mSpinner.setSelection(absences.get(absence));
        }
    }

    /**
     * Moves the delivery area spinner by position or by item text and keeps the last position it
     * set.
     */
    private static class DeliveryAreaSelection {
        private Spinner mSpinner;
        private int mSelection;
        DeliveryAreaSelection(Spinner spinner) { mSpinner=spinner; mSelection=0; }
        public void set(int selection) { mSelection = selection; set(); }
        public void set() { mSpinner.setSelection(mSelection);}
        /**
         * Scans every item and keeps the index of the last one whose text equals selection; with
         * no match s stays 0. Items "X", "Y", "Z" and selection "Z" give 2; selection "Q" gives 0.
         */
        public void set(String selection) {
            int s=0;
            SpinnerAdapter adap = mSpinner.getAdapter();
            int count = adap.getCount();
            adap = mSpinner.getAdapter();
            for (int i=0;i<count;i++) {
                String item = adap.getItem(i).toString();
                if (item.equals(selection)) s=i;
            }
            set(s);
        }
    }

    /**
     * Pairs a time button with its slot, so all time dialogs can share one accept callback. The
     * button is kept as its view id, so TimeDialog can keep the tag in its arguments and it still
     * finds the button of a recreated view.
     */
    private static class TimeDialogTag implements Serializable {
        private int button;
        private TimeTracking.TRACKING_TIMES index;
        TimeDialogTag(Button bt, TimeTracking.TRACKING_TIMES in) { button=bt.getId(); index=in; }
        public Button getButton(View view) { return view.findViewById(button); };
        TimeTracking.TRACKING_TIMES getIndex() { return index; }
    }

    /**
     * The path that hands in mDatabaseAccess. A fragment the system recreates through the empty
     * constructor opens the database itself in onCreate and goes back to the day it showed.
     */
    public static TimeTrackingFragment newInstance(DatabaseAccess database) {
        TimeTrackingFragment fragment = new TimeTrackingFragment();
        fragment.initialize(database);
        return fragment;
    }

    /**
     * Also runs after newInstance; then mDatabaseAccess is already set and today's record from
     * initialize stays unless a saved state names another day.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fragment created by the system through the empty constructor gets here without a
        // database.
        if (mDatabaseAccess == null) initialize(new DatabaseAccess(getContext()));
        // On recreation the day is read back from the database by its saved date; with no stored
        // record an empty one for that date is used.
        if (savedInstanceState != null) {
            TDate date = new TDate(savedInstanceState.getInt("date"));
            mTimeTracking = mDatabaseAccess.readTimeTracking(date);
            if (mTimeTracking == null) mTimeTracking = new TimeTracking(date);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the date goes into the bundle; the record itself is read again from the database in
        // onCreate.
        outState.putInt("date", mTimeTracking.accessDate().getValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getAvailableRosters fills the list passed to it; the list becomes the items of the
        // delivery area spinner below.
        ArrayList<String> areas = new ArrayList<>();
        mDatabaseAccess.getAvailableRosters(areas);

        // Needs onCreate to have run first, since mDatabaseAccess and mTimeTracking are used
        // throughout without null checks.
        final View view = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.fragment_time_tracking, container, false);

        mView = view;
        mFragment = this;

        wLblDBegin = view.findViewById(R.id.ttLblDBegin);
        wLblDEnd = mView.findViewById(R.id.ttLblDEnd);
        wLblZBegin = mView.findViewById(R.id.ttLblZBegin);
        wLblZEnd = mView.findViewById(R.id.ttLblZEnd);


        ttSpinnerDeliveryArea = view.findViewById(R.id.ttSpinnerDeliveryArea);
        ttDeliveryAreaSelection = new DeliveryAreaSelection(ttSpinnerDeliveryArea);

        Spinner spinnerAbsences = view.findViewById(R.id.ttSpinnerAbsences);
        ttAbsencesSelection = new AbsencesSelection(spinnerAbsences);

        ttComment = view.findViewById(R.id.ttEditComment);
        ttComment.setText(mTimeTracking.getComment());

        // Each time button shows its slot of the record and opens a TimeDialog for that slot; the
        // chosen time comes back through onTimeAccept.
        ttButtonPBegin = view.findViewById(R.id.ttButtonPBegin);
        ttButtonPBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getTimeString());
        ttButtonPBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTime(ttButtonPBegin, TimeTracking.TRACKING_TIMES.TPBegin);
            }
        });

        ttButtonDBegin = view.findViewById(R.id.ttButtonDBegin);
        ttButtonDBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TDBegin).getTimeString());
        ttButtonDBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTime(ttButtonDBegin, TimeTracking.TRACKING_TIMES.TDBegin);
            }
        });

        ttButtonZBegin = view.findViewById(R.id.ttButtonZBegin);
        ttButtonZBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TZBegin).getTimeString());
        ttButtonZBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTime(ttButtonZBegin, TimeTracking.TRACKING_TIMES.TZBegin);
            }
        });

        ttButtonZEnd = view.findViewById(R.id.ttButtonZEnd);
        ttButtonZEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TZEnd).getTimeString());
        ttButtonZEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTime(ttButtonZEnd, TimeTracking.TRACKING_TIMES.TZEnd);
            }
        });

        ttButtonDEnd = view.findViewById(R.id.ttButtonDEnd);
        ttButtonDEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TDEnd).getTimeString());
        ttButtonDEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTime(ttButtonDEnd, TimeTracking.TRACKING_TIMES.TDEnd);
            }
        });

        ttButtonPEnd = view.findViewById(R.id.ttButtonPEnd);
        ttButtonPEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getTimeString());
        ttButtonPEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTime(ttButtonPEnd, TimeTracking.TRACKING_TIMES.TPEnd);
            }
        });

        ttButtonDate = view.findViewById(R.id.ttButtonDate);
        ttButtonDate.setText(mTimeTracking.accessDate().getDateString());
        ttButtonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current day is saved first, so a day picked in the dialog can simply replace
                // mTimeTracking in onDateAccept.
                loadCommentText(mTimeTracking);
                setTimeTrackingValues(mTimeTracking);
                write();
                evaluate();
                // The date button itself goes to the dialog as its data object and comes back in
                // onDateAccept to show the new date.
                FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                DateDialog dateDialog = DateDialog.newInstance(mTimeTracking.accessDate(), ttButtonDate);
                dateDialog.setTargetFragment(mFragment, 0);
                dateDialog.show(fm, null);
            }
        });

        Button button;

        button = view.findViewById(R.id.ttButtonPrevDay);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCommentText(mTimeTracking);
                setTimeTrackingValues(mTimeTracking);
                write();
                // The write must come before this step: subDay changes the date of the very record
                // just saved, and setTimeTrackingValues(TDate) then replaces mTimeTracking with
                // the stored or an empty record of the new date.
                mTimeTracking.accessDate().subDay();
                ttButtonDate.setText(mTimeTracking.accessDate().getDateString());
                setTimeTrackingValues(mTimeTracking.accessDate());
                evaluate();
            }
        });

        button = view.findViewById(R.id.ttButtonNextDay);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCommentText(mTimeTracking);
                setTimeTrackingValues(mTimeTracking);
                write();
                mTimeTracking.accessDate().addDay();
                ttButtonDate.setText(mTimeTracking.accessDate().getDateString());
                setTimeTrackingValues(mTimeTracking.accessDate());
                evaluate();
            }
        });





        button = view.findViewById(R.id.ttButtonToday);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCommentText(mTimeTracking);
                setTimeTrackingValues(mTimeTracking);
                write();
                // set() with no argument moves the date of the current record to today before the
                // day is loaded again.
                mTimeTracking.accessDate().set();
                ttButtonDate.setText(mTimeTracking.accessDate().getDateString());
                setTimeTrackingValues(mTimeTracking.accessDate());
                evaluate();
            }
        });

        ImageButton imageButton;
        imageButton = view.findViewById(R.id.ttButtonSave);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves without leaving the day; evaluate then shows the updated balance and
                // colors for the same date.
                loadCommentText(mTimeTracking);
                setTimeTrackingValues(mTimeTracking);
                write();
                evaluate();
            }
        });

        // Items come from the record's absence list, so a spinner position matches what
        // setAbsence(int) expects.
        ArrayAdapter<Spanned> absencesAdapter = new ArrayAdapter<>(
                Objects.requireNonNull(getContext()),
                R.layout.spinner_item,
                R.id.spiCaption,
                mTimeTracking.getAbsencesList());
        absencesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerAbsences.setAdapter(absencesAdapter);
        spinnerAbsences.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs both for user choices and for setSelection calls from AbsencesSelection, so
                // redrawing a day also passes through this handler.
                mTimeTracking.setAbsence(position);
                ttEvaluation.setText(mTimeTracking.getDayEvaluation(mDatabaseAccess));
                Calendar cal = Calendar.getInstance();
                // The Calendar is set to the record's date so DAY_OF_WEEK (Sunday 1 to Saturday 7)
                // can choose the roster times for that weekday.
                cal.set(mTimeTracking.accessDate().getYear(), mTimeTracking.accessDate().getMonth(), mTimeTracking.accessDate().getDay());
                // The absence chosen just now decides how the delivery area and planned times
                // change; any other absence leaves them as they are.
                switch (mTimeTracking.getAbsence()) {
                    case TTAbsenceSunday:
                    case TTAbsenceRestDay:
                        // For a Sunday or rest day the delivery area and both planned times are
                        // cleared; a spinner without an empty item falls back to position 0.
                        ttDeliveryAreaSelection.set("");
                        mTimeTracking.setDeliveryArea();
                        mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).set();
                        mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).set();
                        ttButtonPBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getTimeString());
                        ttButtonPEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getTimeString());
                        break;
                    case TTAbsenceTimeAccount:
                    case TTAbsenceVacation:
                    case TTAbsenceHoliday:
                    case TTAbsenceSpecialLeave:
                    case TTAbsenceIllness:
                    case TTAbsenceFurtherEducation:
                    case TTAbsenceRecoveryTime:
                        // For paid absences the area assigned on a past date is used, so the day
                        // is planned with the times it would have had.
                        DeliveryArea da = mDatabaseAccess.getPastDeliveryArea(mTimeTracking.accessDate());
                        if (da != null) {
                            ttDeliveryAreaSelection.set(da.getName());
                            mTimeTracking.setDeliveryArea(da.getName());
                            Roster roster = mDatabaseAccess.getRoster(da, mTimeTracking.accessDate());
                            if (roster != null) {
                                // The boolean picks the roster value: true for the time stored
                                // into TPBegin, false for the one stored into TPEnd.
                                mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), true));
                                mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), false));
                            }
                            ttButtonPBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getTimeString());
                            ttButtonPEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getTimeString());
                        } else if (mTimeTracking.getDeliveryArea().isEmpty() && getContext() != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle("Manuelle Eingabe notwendig");
                        alert.setMessage("Für die richtige Berechnung der Zeiten und Abwesenheiten ist die Eingabe des Zustellbezirkes erforderlich, der an diesem Tag planmäßig zugeteilt wäre.");
                        alert.setNegativeButton("weiter", null);
                        alert.show();
                        }
                        break;
                    default:
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(),
                R.layout.spinner_item,
                R.id.spiCaption,
                areas);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ttSpinnerDeliveryArea.setAdapter(adapter);

        // only selections made by touch update the roster times
        ttSpinnerDeliveryArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the spinner still handle the touch and open its list.
                mRawSelection = true;
                return false;
            }
        });

        ttSpinnerDeliveryArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // cal and roster are kept as fields of the listener because the replace dialog's
            // callback reads them later; the next selection overwrites them.
            Calendar cal;
            Roster roster;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made by code, such as DeliveryAreaSelection.set while a day is drawn,
                // skip this block and only clear the flag.
                if (mRawSelection) {
                    cal = Calendar.getInstance();
                    cal.set(mTimeTracking.accessDate().getYear(), mTimeTracking.accessDate().getMonth(), mTimeTracking.accessDate().getDay());
                    // A date that falls on a Sunday gets the Sunday absence whenever the user
                    // picks an area.
                    if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) mTimeTracking.setAbsence(Absences.ABSENCES.TTAbsenceSunday);

                    ttDeliveryAreaSelection.set(position);
                    String areaName = parent.getItemAtPosition(position).toString();
                    mTimeTracking.setDeliveryArea(areaName);
                    DeliveryArea mDeliveryArea = new DeliveryArea();
                    mDeliveryArea.set(areaName);
                    // Position 0 never loads a roster, and neither does an area that DeliveryArea
                    // reports as invalid; the area name is stored in the record either way.
                    if (position != 0 && mDeliveryArea.isValid()) {
                        roster = mDatabaseAccess.getRoster(mDeliveryArea, mTimeTracking.accessDate());
                        if (roster != null) {
                            // When both planned times are already set and either one differs from
                            // the roster, the user is asked before they are replaced; when they
                            // match, nothing changes.
                            if (mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).isValid() && mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).isValid()) {
                                if (mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).diffs(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), true))
                                        || mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).diffs(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), false))) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                                    alert.setTitle("Planzeiten ersetzen");
                                    alert.setMessage("Sollen die bereits eingegebenen Dienstplanzeiten mit den Diensplanzeiten aus dem Zustellbezirk " + roster.getDeliveryArea() + " ersetzt werden?");
                                    alert.setNegativeButton("abbrechen", null);
                                    alert.setPositiveButton("ersetzen", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), true));
                                            mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), false));
                                            ttButtonPBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getTimeString());
                                            ttButtonPEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getTimeString());
                                        }
                                    });
                                    alert.show();
                                }
                            } else {
                                mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), true));
                                mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), false));
                            }
                        }
                    }
                    // Redraws both planned buttons in every case; after the confirm dialog they
                    // are redrawn again by its positive button.
                    ttButtonPBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getTimeString());
                    ttButtonPEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getTimeString());
                }
                // Cleared after every selection, so each touch allows exactly one roster update.
                mRawSelection = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        imageButton = view.findViewById(R.id.ttUpdateDeliveryArea);
        imageButton.setOnClickListener(new View.OnClickListener() {
            // Same fields and the same confirm logic as the spinner listener, but it always uses
            // the area shown now and does not skip position 0.
            Calendar cal;
            Roster roster;
            @Override
            public void onClick(View v) {
                cal = Calendar.getInstance();
                cal.set(mTimeTracking.accessDate().getYear(), mTimeTracking.accessDate().getMonth(), mTimeTracking.accessDate().getDay());
                DeliveryArea mDeliveryArea = new DeliveryArea();
                // getSelectedItem is used without a null check, so the spinner must have at least
                // one item.
                mDeliveryArea.set(ttSpinnerDeliveryArea.getSelectedItem().toString());
                roster = mDatabaseAccess.getRoster(mDeliveryArea, mTimeTracking.accessDate());
                // With no roster for this area and date, the button does nothing.
                if (roster != null) {
                    if (mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).isValid() && mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).isValid()) {
                        if (mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).diffs(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), true))
                                || mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).diffs(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), false))) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                            alert.setTitle("Planzeiten ersetzen");
                            alert.setMessage("Sollen die bereits eingegebenen Dienstplanzeiten mit den Diensplanzeiten aus dem Zustellbezirk " + roster.getDeliveryArea() + " ersetzt werden?");
                            alert.setNegativeButton("abbrechen", null);
                            alert.setPositiveButton("ersetzen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), true));
                                    mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), false));
                                    ttButtonPBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getTimeString());
                                    ttButtonPEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getTimeString());
                                }
                            });
                            alert.show();
                        }
                    } else {
                        mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), true));
                        mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).set(roster.accessTime(cal.get(Calendar.DAY_OF_WEEK), false));
                        ttButtonPBegin.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getTimeString());
                        ttButtonPEnd.setText(mTimeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getTimeString());
                    }
                }
            }
        });

        imageButton = view.findViewById(R.id.ttButtonDeleteTimes);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting needs confirmation; abbrechen closes the dialog without changes.
                AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                alert.setTitle("Eingabefelder löschen");
                alert.setMessage("Sollen sämtliche Eingabefelder tatsächlich gelöscht werden?");
                alert.setNegativeButton("abbrechen", null);
                alert.setPositiveButton("löschen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored record is removed, and a fresh empty record of the same date
                        // takes its place, so the screen shows a cleared day rather than another
                        // date.
                        mDatabaseAccess.remove(mTimeTracking);
                        // The argument is read before the assignment, so the new record keeps the
                        // old record's date.
                        mTimeTracking = new TimeTracking(mTimeTracking.accessDate());
                        setTimeTrackingValues(mTimeTracking);
                        evaluate();
                    }
                });
                alert.show();
            }
        });

        ttEvaluation = view.findViewById(R.id.ttEvaluation);
        ttRCTimeAccount = view.findViewById(R.id.ttRCTimeAccount);

        // Draws the whole record once the evaluation views exist, since evaluate writes into them.
        setTimeTrackingValues(mTimeTracking);
        evaluate();

        return view;
    }

    /**
     * The tag carries the button id and the slot through the dialog, so one onTimeAccept serves
     * all six buttons.
     */
    private void requestTime(Button button, TimeTracking.TRACKING_TIMES index) {
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        TimeDialogTag mTag = new TimeDialogTag(button, index);
        // The dialog starts at the slot's current time.
        TimeDialog mDialog = TimeDialog.newInstance(mTimeTracking.accessTime(index), mTag);
        mDialog.setTargetFragment(mFragment, 0);
        mDialog.show(fm, null);
    }

    /**
     * Updates the button text and the record only; the new time is stored on the next save, day
     * change or detach.
     */
    @Override public void onTimeAccept(TTimeOfDay time, Object data) {
        TimeDialogTag mTag = (TimeDialogTag) data;
        mTag.getButton(mView).setText(time.getTimeString());
        // accessTime returns the slot object itself, so set(time) changes mTimeTracking directly.
        mTimeTracking.accessTime(mTag.getIndex()).set(time);
    }

    /**
     * A cancelled time dialog leaves the button and the record unchanged.
     */
    @Override public void onTimeReject() { }

    /**
     * The comment is only copied from the text field here; the text field is not tied to the
     * record in any other way.
     */
    private void loadCommentText(TimeTracking timeTracking) {
        timeTracking.setComment(ttComment.getText().toString());
    }

    /**
     * Colors the planned and actual time buttons with the fail color when an end is not after its
     * begin, and with the normal caption color otherwise.
     */
    private void checkTimeTrackingValues(TimeTracking timeTracking) {
        int mRetPArea = R.color.colorPostCaption;
        int mRetDArea = R.color.colorPostCaption;
        // The actual pair is checked only when both planned times are set. Planned 08:00 to 07:30
        // turns both planned buttons to the fail color, because end is not greater than begin.
        if (timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).isValid() && timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).isValid()) {
            if ((timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getValue() <= timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getValue())) mRetPArea = R.color.colorPostFail;
            if (timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TDBegin).isValid() && timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TDEnd).isValid()) {
                if ((timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TDEnd).getValue() <= timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TDBegin).getValue())) mRetDArea = R.color.colorPostFail;
            }
        }
        ttButtonPBegin.setTextColor(ResourcesCompat.getColor(getResources(), mRetPArea, null));
        ttButtonPEnd.setTextColor(ResourcesCompat.getColor(getResources(), mRetPArea, null));
        ttButtonDBegin.setTextColor(ResourcesCompat.getColor(getResources(), mRetDArea, null));
        ttButtonDEnd.setTextColor(ResourcesCompat.getColor(getResources(), mRetDArea, null));
    }

    /**
     * Loads the record of a date, or an empty one with that date when the database has none, and
     * makes it current.
     */
    private void setTimeTrackingValues(TDate date) {
        // A null date means today.
        if (date == null) date = new TDate();
        mTimeTracking = mDatabaseAccess.readTimeTracking(date);
        if (mTimeTracking == null) {
            mTimeTracking = new TimeTracking();
            mTimeTracking.accessDate().set(date.getValue());
        }
        setTimeTrackingValues(mTimeTracking);
    }

    /**
     * Copies every field of a record into the widgets; a null record leaves them as they are.
     */
    private void setTimeTrackingValues(TimeTracking timeTracking) {
        if ( timeTracking != null) {
            ttButtonDate.setText(timeTracking.accessDate().getDateString());

            // Selection by text: an area name that is not in the spinner selects position 0. These
            // setSelection calls do not count as touch selections.
            ttDeliveryAreaSelection.set(timeTracking.getDeliveryArea());
            ttAbsencesSelection.set(timeTracking.getAbsence());

            ttButtonPBegin.setText(timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPBegin).getTimeString());
            ttButtonDBegin.setText(timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TDBegin).getTimeString());
            ttButtonZBegin.setText(timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TZBegin).getTimeString());
            ttButtonZEnd.setText(timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TZEnd).getTimeString());
            ttButtonDEnd.setText(timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TDEnd).getTimeString());
            ttButtonPEnd.setText(timeTracking.accessTime(TimeTracking.TRACKING_TIMES.TPEnd).getTimeString());

            // For further education the actual and delivery captions are shown as travel and
            // activity captions.
            if (timeTracking.getAbsence() == Absences.ABSENCES.TTAbsenceFurtherEducation) {
                wLblDBegin.setText(R.string.txTravelStart);
                wLblDEnd.setText(R.string.txTravelEnd);
                wLblZBegin.setText(R.string.txActivityBegin);
                wLblZEnd.setText(R.string.txActivityEnd);
            } else {
                wLblDBegin.setText(R.string.txServiceBeginIndeed);
                wLblDEnd.setText(R.string.txServiceEndIndeed);
                wLblZBegin.setText(R.string.txDeliveryStart);
                wLblZEnd.setText(R.string.txDeliveryStop);
            }

            // Overwrites the text field, so any unsaved typing must have been copied by
            // loadCommentText before this runs.
            ttComment.setText(timeTracking.getComment());

        }
    }

    /**
     * Shows the balance since the last roster change for the current date, colors the time buttons
     * and shows the evaluation of the day.
     */
    private void evaluate() {
        TTime ttRCTimeAccountValue = mDatabaseAccess.timeAccountSinceRosterChange(mTimeTracking.accessDate());
        // A negative balance is drawn red and any other value, zero included, green.
        if (ttRCTimeAccountValue.isNegative()) {
            ttRCTimeAccount.setTextColor(0xffe00000);
        } else {
            ttRCTimeAccount.setTextColor(0xff00d000);
        }

        ttRCTimeAccount.setText(ttRCTimeAccountValue.getTimeString());
        checkTimeTrackingValues(mTimeTracking);
        ttEvaluation.setText(mTimeTracking.getDayEvaluation(mDatabaseAccess));
    }

    @Override public void onDateReject() {}

    /**
     * Called with the date button as data; the day was already saved when the dialog opened, so
     * the chosen date is loaded without a write.
     */
    @Override public void onDateAccept(TDate date, Object data) {
        ((Button) data).setText(date.getDateString());
        // As in setTimeTrackingValues(TDate), a date with no stored record starts an empty record
        // for that date.
        mTimeTracking = mDatabaseAccess.readTimeTracking(date);
        if (mTimeTracking == null) {
            mTimeTracking = new TimeTracking();
            mTimeTracking.accessDate().set(date);
        }
        setTimeTrackingValues(mTimeTracking);
        evaluate();
    }

    @Override public void onAttach(Context context) { super.onAttach(context); }

    @Override
    public void onDetach() {
        // Saves without toasts before the fragment leaves its activity. The comment text is
        // copied first, as on every other save, if the view was ever built.
        if (ttComment != null) loadCommentText(mTimeTracking);
        write(true);
        super.onDetach();
    }

    /**
     * Sets the database and makes today's record current; it must run before onCreateView, which
     * reads both.
     */
    private void initialize(DatabaseAccess database) {

        mDatabaseAccess = database;
        TDate today = new TDate();
        // Reads today's stored record; with none, an empty record is dated today.
        mTimeTracking = mDatabaseAccess.readTimeTracking(today);
        if (mTimeTracking == null) {
            mTimeTracking = new TimeTracking();
            mTimeTracking.accessDate().set(today.getValue());
        }
    }

    /**
     * Saving from buttons shows a toast with the result.
     */
    private void write() { write(false); }
    /**
     * Writes mTimeTracking unless it carries the Sunday absence on a date that is not a Sunday; in
     * that case an alert is shown even when silent, and nothing is stored.
     */
    private void write(boolean silent) {
        boolean sunday_ok = true;
        if (!mTimeTracking.accessDate().isSunday()) {
            if (mTimeTracking.getAbsence() == Absences.ABSENCES.TTAbsenceSunday) {
                AlertDialog.Builder alert = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                alert.setTitle("Warnung!");
                alert.setMessage("Die angegebene Abwesenheit \"Sonntag\" stimmt nicht mit dem tatsächlichen Wochentag überein.\n\nDie Daten wurden nicht gepeichert.");
                alert.setPositiveButton("weiter", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { }
                });
                alert.show();
                sunday_ok = false;
            }
        }
        if (sunday_ok) {
            mDatabaseAccess.write(mTimeTracking);
            // A saved Sunday ends the week: when the week's time account is not zero, an
            // AutoRosterChange with that amount and that Sunday's date is written as well.
            if (mTimeTracking.accessDate().isSunday()) {
                TDate sunday = mTimeTracking.accessDate();
                TTime timeAccount = mDatabaseAccess.timeAccountForWeek(sunday);
                if (timeAccount.isnotnull()) {
                    AutoRosterChange automaticRosterChange = new AutoRosterChange();
                    automaticRosterChange.setAmount(timeAccount);
                    automaticRosterChange.setDate(sunday);
                    mDatabaseAccess.write(automaticRosterChange);
                }
            }
            // Toasts use mView's context, so a save that is not silent needs the view to have been
            // built.
            if (!silent) Toast.makeText(mView.getContext(), String.format("Die Daten für\n%s wurden gespeichert.", mTimeTracking.accessDate().getDateString()), Toast.LENGTH_SHORT).show();
        } else {
            if (!silent) Toast.makeText(mView.getContext(), "Die Daten wurden NICHT gespeichert!", Toast.LENGTH_SHORT).show();
        }
    }
}
