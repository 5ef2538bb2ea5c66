/*
 * Shows and edits one day's work record: planned, driving and delivery times, delivery area,
 * absence type, an extra-effort switch and a comment, plus that day's balance and the running
 * total. The record lives in an activity-scoped TrackingViewModel, and its LiveData is observed by
 * refresh, which redraws every widget from it. Buttons, spinners, swipes and the date and time
 * dialogs each change the record, hand it back to the view model and, where the date can change,
 * call setAccount. Reading, writing and all account figures go through the host activity, which
 * must implement TrackingFragmentListener. The host is attached in onAttach, and the record and
 * roster are loaded in onViewCreated.
 */
package de.cyrinor.zustellung.ui.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.roster.RosterTree;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.Absences;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.tracking.Tracking;
import de.cyrinor.zustellung.ui.OnSwipeTouchListener;
import de.cyrinor.zustellung.ui.dialogs.DateDialog;
import de.cyrinor.zustellung.ui.dialogs.Messages;
import de.cyrinor.zustellung.ui.dialogs.TimeDialog;
import de.cyrinor.zustellung.ui.resets.ResetAccountViewModel;

import java.util.ArrayList;
import java.util.Calendar;

public class TrackingFragment extends Fragment implements DateDialog.DateDialogListener, TimeDialog.TimeDialogListener {
    private static final String      DTAG = "zu_TrackingF";
    private static final String      DPAT = "yyyy-MM-dd";
    /**
     * Static, so every instance of this fragment shares it. It maps spinner positions to absence
     * values and back: get(int) gives the enum, and get(enum) gives the position.
     */
    private static final Absences    mAbsences = new Absences();
    /**
     * Set to this in onCreateView and used as the target fragment of the date and time dialogs, so
     * their accept callbacks reach onDateAccept and onTimeAccept here.
     */
    private              Fragment    mFragment;
    /**
     * Assigned only at the end of onCreateView, so it is meant for use from click handlers that
     * run after the view has been built, such as the failure dialogs.
     */
    private              View        mView;
    private              Button      mPBegin, mDBegin, mZBegin, mZEnd, mDEnd, mPEnd;      // planned , driving and delivery times
    private              TextView    mDayAccount, mWeekDay, mAccount;
    private              Button      mDate, mEditComment;
    private              Spinner     mDeliveryAreaSelector, mAbsencesSelector;
    private              SwitchCompat mAdditionalEffort;
    private              ImageButton mRefreshDeliveryArea;
    private              ProgressBar mAccountProgress;
    /**
     * The host context from onAttach; refresh and the refresh-button dialog use it for drawables
     * and dialogs.
     */
    private              Context     mContext;
    // Spinner selection is called also when not touched but with completed inflate View()
    private              boolean     mDeliveryAreaTouchSelection = false;
    /**
     * Same role as the delivery area flag for the absences spinner: only a selection that follows
     * a touch changes the absence.
     */
    private              boolean     mAbsencesTouchSelection = false;
    private              TrackingViewModel mTrackingViewModel;
    private              ResetAccountViewModel  mResetAccountViewModel;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; every read, write and account
     * figure goes through it.
     */
    private              TrackingFragmentListener mListener;
    // counts the calls of setAccount; only the latest one's total is shown
    private              int         mAccountRuns;

    /**
     * Data access the host activity must provide: reading a day's record, the record before a
     * date, the roster of an area for a date, the area names offered for a date, the roster tree,
     * the reset account, writing a record, and the running total up to a date.
     */
    public interface TrackingFragmentListener {
        Tracking trackingRead(TDate date);
        Tracking trackingReadPrevious(TDate date);
        Roster trackingReadRoster(DeliveryArea deliveryArea, TDate date);
        ArrayList<CharSequence> trackingReadDeliveryAreas(TDate date);
        RosterTree trackingReadRosterTree();
        ResetAccount trackingReadResetAccount(TDate date);
        void         trackingWrite(Tracking tracking);
        TTime        trackingAccount(TDate date);
    }

    public static TrackingFragment newInstance() {
        return new TrackingFragment();
    }

    /**
     * Both view models are taken from the activity's ViewModelProvider, so they are shared with
     * any other fragment of the same activity that requests them, and they outlive this fragment's
     * view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrackingViewModel = new ViewModelProvider(requireActivity()).get(TrackingViewModel.class);
        mResetAccountViewModel = new ViewModelProvider(requireActivity())
                .get(ResetAccountViewModel.class);
    }

    /**
     * Builds the layout and wires every control. Each handler reads the current record from the
     * view model, changes it and hands it back with setTracking, and none of them sets widget text
     * itself. The listener and view models must already be set, which onAttach and onCreate
     * ensure.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hands the current record back to the view model unchanged before the view is inflated;
        // the logging shows the date and option bits it holds.
        if (mTrackingViewModel != null) {
            Tracking tracking = mTrackingViewModel.getTracking();
            Log.d(DTAG, "onCreateView(): date=" + tracking.getDate().getDateString(DPAT));
            Log.d(DTAG, "onCreateView(): options=" + tracking.getOptions());
            mTrackingViewModel.setTracking(tracking);
        }

        View view = inflater.inflate(R.layout.tracking_fragment, container, false);
        // save reference to fragment own frame for nested target fragments
        mFragment = this;

        mAccountProgress = view.findViewById(R.id.trackAccountProgress);
        mAccount = view.findViewById(R.id.trackAccount);
        mDayAccount = view.findViewById(R.id.trackDayAccount);

        // The switch is shown only on rest days (see refresh). Checking it sets the
        // additional-effort option bit and unchecking clears it. A programmatic setChecked that
        // changes the state also runs this listener.
        mAdditionalEffort = view.findViewById(R.id.switch2);
        mAdditionalEffort.setOnCheckedChangeListener((compoundButton, checked) -> {
            Tracking tracking = mTrackingViewModel.getTracking();
            if (checked) {
                tracking.setOptions(Tracking.TRACKINGOPT_AdditionalEffort);
            } else
                tracking.clearOption(Tracking.TRACKINGOPT_AdditionalEffort);

            mTrackingViewModel.setTracking(tracking);
        });

        // Save button: the record is written only when it passes validation. Otherwise a message
        // that depends on the absence type may be shown, and nothing is stored. In both cases the
        // record goes back to the view model and the running total is read again.
        FloatingActionButton fab = view.findViewById(R.id.trackWriteTracking);
        fab.setOnClickListener(v -> {
            Tracking tracking = mTrackingViewModel.getTracking();
            Context context = getContext();
            TDate today = new TDate();

            Log.d(DTAG, "writeRecord: tracking " + tracking.getDate().getDateString(DPAT) +
                    " today " + today.getDateString(DPAT) + " absence " + tracking.getAbsence().toString() +
                        " options " + tracking.getOptions());

            // The argument is true only when the record's date is today. refresh treats a record
            // that passes isValid(true) but not isValid() as today's unfinished day, so today's
            // record can be saved with a looser check than earlier days.
            if (!tracking.isValid(today.same(tracking.getDate()))) {
                switch (tracking.getAbsence()) {
                    case TTAbsenceNone:
                        Messages.showFailureDialog(mView,
                                "Die eingegeben Zeiten für den Arbeitstag sind unvollständig. Es werden keine Daten gespeichert!");
                        break;
                    // On a rest day, incomplete times are reported only when the additional-effort
                    // option is set; a plain rest day that fails the check is silently not
                    // written.
                    case TTAbsenceRestDay:
                        if (tracking.checkOption(Tracking.TRACKINGOPT_AdditionalEffort)) {
                            Messages.showFailureDialog(view,
                                    "Die eingegeben Zeiten für den Arbeitstag sind unvollständig.");
                        }
                        break;
                    // For time-account and relief-time days, the dialog offers a correction. The
                    // delivery area comes from the record before this date, and the planned begin
                    // and end come from that area's roster for this weekday. The record itself is
                    // still not written until save is pressed again.
                    case TTAbsenceTimeAccount:
                        if (context != null) {
                            new AlertDialog.Builder(context)
                                    .setTitle("Fehler")
                                    .setMessage("Die Angaben zur Abwicklung von Istzeit sind unvollständig. " +
                                            "Bitte geben Sie den Zustellbezirk an, auf dem Sie an diesem " +
                                            "Tag zum Einsatz gekommen wären.")
                                    .setPositiveButton("korrigieren", (dialog, which) -> {
                                        // trackingReadPrevious may return null, for example when
                                        // no earlier record exists; then nothing is copied and the
                                        // dialog just closes.
                                        Tracking previous = mListener.trackingReadPrevious(tracking.getDate());
                                        if (previous != null) {
                                            DeliveryArea previousDeliveryArea = previous.getDeliveryArea();
                                            tracking.setDeliveryArea(previousDeliveryArea);
                                            Roster previousRoster = mListener.trackingReadRoster(previousDeliveryArea, tracking.getDate());
                                            if (previousRoster != null) {
                                                mTrackingViewModel.setRoster(previousRoster);
                                                // getTime(dayOfWeek, true) gives the roster's
                                                // planned begin and false gives the planned end, for
                                                // the weekday of the record's date.
                                                tracking.setTime(Tracking.TimeFields.TPBegin, previousRoster.getTime(tracking.getDate().dayOfWeek(), true));
                                                tracking.setTime(Tracking.TimeFields.TPEnd,   previousRoster.getTime(tracking.getDate().dayOfWeek(), false));
                                                mTrackingViewModel.setTracking(tracking);
                                            }
                                            mTrackingViewModel.setTracking(tracking);
                                        }
                                        dialog.dismiss();
                                    })
                                    .setNegativeButton("abbrechen", (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .show();
                        }
                        break;
                    // Further education, Sunday and any other absence that fails validation
                    // produce no message and no write.
                    case TTAbsenceFurtherEducation:
                        break;
                    case TTAbsenceReliefTime:
                        if (context != null) {
                            new AlertDialog.Builder(context)
                                    .setTitle("Fehler")
                                    .setMessage("Die Angaben zur Entlastungszeit sind unvollständig. " +
                                            "Bitte geben Sie den Zustellbezirk an, auf dem Sie an diesem " +
                                            "Tag zum Einsatz gekommen wären.")
                                    .setPositiveButton("korrigieren", (dialog, which) -> {
                                        Tracking previous = mListener.trackingReadPrevious(tracking.getDate());
                                        if (previous != null) {
                                            DeliveryArea previousDeliveryArea = previous.getDeliveryArea();
                                            tracking.setDeliveryArea(previousDeliveryArea);
                                            Roster previousRoster = mListener.trackingReadRoster(previousDeliveryArea, tracking.getDate());
                                            if (previousRoster != null) {
                                                mTrackingViewModel.setRoster(previousRoster);
                                                tracking.setTime(Tracking.TimeFields.TPBegin, previousRoster.getTime(tracking.getDate().dayOfWeek(), true));
                                                tracking.setTime(Tracking.TimeFields.TPEnd,   previousRoster.getTime(tracking.getDate().dayOfWeek(), false));
                                                mTrackingViewModel.setTracking(tracking);
                                            }
                                            mTrackingViewModel.setTracking(tracking);
                                        }
                                        dialog.dismiss();
                                    })
                                    .setNegativeButton("abbrechen", (dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .show();
                        }
                        break;
                    case TTAbsenceSunday:
                        break;
                    default:
                        break;
                }
            } else {
                // Only a valid record reaches the host; the confirmation shows its date in
                // day-month-year form.
                mListener.trackingWrite(tracking);
                String   daten = String.format("Daten vom %s gespeichert.",
                        tracking.getDate().getDateString("dd. MM. yyyy"));
                Messages.showSnackMessage(view, daten);
            }
            // Runs after both branches, so corrections made above and the current state always
            // reach the view model before the total is read again.
            mTrackingViewModel.setTracking(tracking);
            setAccount(context);
        });

        // Previous-day button: the shifted date is passed to trackingRead, and set copies the
        // loaded record into the existing tracking object before it goes back to the view model.
        ImageButton prevDate = view.findViewById(R.id.trackPrevDay);
        prevDate.setOnClickListener(v -> {
            Tracking tracking = mTrackingViewModel.getTracking();
            TDate date = tracking.getDate();
            date.subDay();
            // trackingRead is given the shifted date. Whatever the host returns for that day,
            // including a new empty record, replaces the contents of the tracking object.
            tracking.set(mListener.trackingRead(date));
            Log.d(DTAG, "prevDate:onClick(): date " + tracking.getDate().getDateString(DPAT));
            mTrackingViewModel.setTracking(tracking);
            Log.d(DTAG, "prevDate:onClick(): date " + mTrackingViewModel.getTracking().getDate().getDateString(DPAT));
            setAccount(getContext());
        });

        // Next-day button, the mirror of the previous-day button: one day forward, load, hand
        // back, reread the total.
        ImageButton nextDate = view.findViewById(R.id.trackNextDay);
        nextDate.setOnClickListener(v -> {
            Tracking tracking = mTrackingViewModel.getTracking();
            TDate date = tracking.getDate();
            date.addDay();
            tracking.set(mListener.trackingRead(date));
            Log.d(DTAG, "nextDate:onClick(): date get=" + tracking.getDate().getDateString(DPAT));
            mTrackingViewModel.setTracking(tracking);
            Log.d(DTAG, "nextDate:onClick(): date set=" + mTrackingViewModel.getTracking().getDate().getDateString(DPAT));
            setAccount(getContext());
        });

        // Swipes on the scroll view step through days: a left swipe goes one day forward and a
        // right swipe one day back, in the same way as the two arrow buttons.
        ScrollView background = view.findViewById(R.id.trackingScrollView);
        background.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                Tracking tracking = mTrackingViewModel.getTracking();
                TDate date = tracking.getDate();
                date.addDay();
                tracking.set(mListener.trackingRead(date));
                Log.d(DTAG, "onSwipeLeft(): date get=" + tracking.getDate().getDateString(DPAT) + "opt=" + tracking.getOptions());
                mTrackingViewModel.setTracking(tracking);
                Log.d(DTAG, "onSwipeLeft(): date set=" + mTrackingViewModel.getTracking().getDate().getDateString(DPAT) + "opt=" + tracking.getOptions());
                setAccount(getContext());
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                Tracking tracking = mTrackingViewModel.getTracking();
                TDate date = tracking.getDate();
                date.subDay();
                tracking.set(mListener.trackingRead(date));
                Log.d(DTAG, "onSwipeRight(): date get=" + tracking.getDate().getDateString() + " opt=" + tracking.getOptions());
                mTrackingViewModel.setTracking(tracking);
                Log.d(DTAG, "onSwipeRight(): date set=" + mTrackingViewModel.getTracking().getDate().getDateString() + " opt=" + tracking.getOptions());
                setAccount(getContext());
            }

            // Taking focus on touch moves focus away from other widgets before the swipe detection
            // in the base class handles the event.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.requestFocusFromTouch();
                return super.onTouch(view, motionEvent);
            }
        });

        // ---------- date ----------
        mWeekDay = view.findViewById(R.id.trackWeekDay);
        mDate = view.findViewById(R.id.trackDate);
        // Opens the date picker with a new TDate built from the record's date. The dialog reports
        // back through onDateAccept because this fragment is its target.
        mDate.setOnClickListener(v -> {
            FragmentManager fm = getParentFragmentManager();
            Log.d(DTAG, "current date: " +
                    mTrackingViewModel.getTracking().getDate().getDateString(DPAT));
            DateDialog dateDialog = DateDialog.newInstance(new TDate(mTrackingViewModel.getTracking().getDate()));
            dateDialog.setTargetFragment(mFragment, 0);
            dateDialog.show(fm, null);
        });
        // Long press on the date jumps to today's record, confirmed by an 80 ms vibration.
        // Returning true consumes the long press, so the normal click that opens the date picker
        // does not also fire.
        mDate.setOnLongClickListener(v -> {
            Tracking tracking = mTrackingViewModel.getTracking();
            TDate today = new TDate();
            tracking.set(mListener.trackingRead(today));
            mTrackingViewModel.setTracking(tracking);
            setAccount(getContext());
            Log.d(DTAG,"onLongClick(): date get=" + tracking.getDate().getDateString());
            Context context = getContext();
            if (context != null) {
                Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // VibrationEffect exists from Android 8.0 (API 26); older versions fall back
                    // to the duration-only vibrate call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else
                        vibrator.vibrate(80);
                }
            }
            return true;
        });


        // ---------- time ----------
        mPBegin = view.findViewById(R.id.trackPBegin);
        // Each time button opens a time dialog for its own field through requestTime; whether a
        // button is enabled is decided in refresh.
        mPBegin.setOnClickListener(v -> requestTime(Tracking.TimeFields.TPBegin));
        mDBegin = view.findViewById(R.id.trackDBegin);
        mDBegin.setOnClickListener(v -> requestTime(Tracking.TimeFields.TDBegin));
        mZBegin = view.findViewById(R.id.trackZBegin);
        mZBegin.setOnClickListener(v -> requestTime(Tracking.TimeFields.TZBegin));
        mZEnd = view.findViewById(R.id.trackZEnd);
        mZEnd.setOnClickListener(v -> requestTime(Tracking.TimeFields.TZEnd));
        mDEnd = view.findViewById(R.id.trackDEnd);
        mDEnd.setOnClickListener(v -> requestTime(Tracking.TimeFields.TDEnd));
        // Long press on the TDEnd button clears that time by storing a TTimeOfDay marked invalid,
        // again with an 80 ms vibration, and consumes the long press.
        mDEnd.setOnLongClickListener(v -> {
            Tracking tracking = mTrackingViewModel.getTracking();
            TTimeOfDay value = new TTimeOfDay();
            value.invalid();
            tracking.setTime(Tracking.TimeFields.TDEnd, value);
            mTrackingViewModel.setTracking(tracking);
            Context context = getContext();
            if (context != null) {
                Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else
                        vibrator.vibrate(80);
                }
            }
            return true;
        });
        mPEnd = view.findViewById(R.id.trackPEnd);
        mPEnd.setOnClickListener(v -> requestTime(Tracking.TimeFields.TPEnd));

        // ---------- delivery area ----------
        mDeliveryAreaSelector = view.findViewById(R.id.trackDeliveryArea);
        // The adapter is built only while a context exists. The area names are read for the
        // record's date at view creation and are not reloaded when the date changes later.
        Context context = getContext();
        if (context != null) {
            ArrayList<CharSequence> deliveryAreas = mListener.trackingReadDeliveryAreas(mTrackingViewModel.getTracking().getDate());
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.spinner_display,
                    R.id.spinnerDeliveryAreaText,
                    deliveryAreas);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
            mDeliveryAreaSelector.setAdapter(spinnerAdapter);
        }
        // Marks the next selection as user-made. Returning false leaves the touch to the spinner
        // itself, so it still opens its drop-down.
        mDeliveryAreaSelector.setOnTouchListener((v, event) -> {
            mDeliveryAreaTouchSelection = true;
            v.performClick();
            return false;
        });
        // Spinner selection also fires for programmatic setSelection, such as from refresh. The
        // touch flag limits the record changes below to selections the user made, and it is reset
        // at once so the next programmatic call is ignored.
        mDeliveryAreaSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Tracking tracking = mTrackingViewModel.getTracking();
                if (mDeliveryAreaTouchSelection) {
                    mDeliveryAreaTouchSelection = false;

                    // Position 0 is the first category, not a real area. Choosing it clears the
                    // delivery area, both planned times and the view model's roster; any higher
                    // position loads that area's roster for the record's date.
                    if (i > 0) {
                        CharSequence deliveryArea = (CharSequence)adapterView.getSelectedItem();
                        Log.d("zu_TrackingFragment", "onItemSelected(): " + deliveryArea);
                        // A null roster is still stored in the view model, and in that case the
                        // record keeps its area and planned times.
                        Roster roster = mListener.trackingReadRoster(
                                new DeliveryArea(deliveryArea.toString()),
                                new TDate(mTrackingViewModel.getTracking().getDate()));
                        mTrackingViewModel.setRoster(roster);
                        if (roster != null) {
                            Log.d("zu_TrackingFragment", "onItemSelected(): roster got = " + roster.getDeliveryArea().getName());
                            // handle different plan times
                            boolean timePlanIsDifferent = false;
                            // A conflict exists only when both planned times are already valid and
                            // at least one differs from the roster. Example: 06:00–14:00 is stored
                            // and the roster says 06:30–14:30 for that weekday, so the user is
                            // asked. If either time is unset, the roster values are taken
                            // directly.
                            if ((tracking.getTime(Tracking.TimeFields.TPBegin).isValid() && tracking.getTime(Tracking.TimeFields.TPEnd).isValid())) {
                                int dayOfWeek = mTrackingViewModel.getTracking().getDate().dayOfWeek();
                                if (!tracking.getTime(Tracking.TimeFields.TPBegin).isSame(roster.getTime(dayOfWeek, true)) ||
                                        !tracking.getTime(Tracking.TimeFields.TPEnd).isSame(roster.getTime(dayOfWeek, false))) {
                                    timePlanIsDifferent = true;
                                }
                            }
                            if (timePlanIsDifferent) {
                                // The context captured in onCreateView is used; without one, a
                                // conflicting selection changes nothing.
                                if (context != null) {
                                    new AlertDialog.Builder(context)
                                            .setTitle("Planzeiten ersetzen")
                                            .setMessage("Sollen die bereits eingegebenen Dienstplanzeiten mit den Diensplanzeiten aus dem Zustellbezirk " +
                                                    roster.getDeliveryArea().getName() + " ersetzt werden?")
                                            .setNegativeButton("behalten", null)
                                            .setPositiveButton("ersetzen", (dialog, which) -> {
                                                // Reads the roster from the view model at the moment
                                                // the button is pressed, not the local roster.
                                                // "behalten" keeps both the old area and the old
                                                // times.
                                                tracking.setDeliveryArea(mTrackingViewModel.getRoster().getDeliveryArea());
                                                tracking.setTime(Tracking.TimeFields.TPBegin, mTrackingViewModel.getRoster().getTime(mTrackingViewModel.getTracking().getDate().dayOfWeek(), true));
                                                tracking.setTime(Tracking.TimeFields.TPEnd, mTrackingViewModel.getRoster().getTime(mTrackingViewModel.getTracking().getDate().dayOfWeek(), false));
                                                mTrackingViewModel.setTracking(tracking);
                                            })
                                            .show();
                                }
                            } else {
                                // No conflict: the area and both planned times are taken from the
                                // roster for the record's weekday.
                                tracking.setDeliveryArea(roster.getDeliveryArea());
                                tracking.setTime(Tracking.TimeFields.TPBegin, roster.getTime(tracking.getDate().dayOfWeek(), true));
                                tracking.setTime(Tracking.TimeFields.TPEnd, roster.getTime(tracking.getDate().dayOfWeek(), false));
                                mTrackingViewModel.setTracking(tracking);
                            }
                        }
                    } else {
                        tracking.setDeliveryArea();
                        tracking.setTime(Tracking.TimeFields.TPBegin, new TTimeOfDay());
                        tracking.setTime(Tracking.TimeFields.TPEnd, new TTimeOfDay());
                        mTrackingViewModel.setTracking(tracking);
                        mTrackingViewModel.setRoster();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // These labels switch between the normal texts and travel and event texts depending on the
        // absence chosen below.
        TextView labelDBegin = view.findViewById(R.id.trackLabelDBegin);
        TextView labelDEnd = view.findViewById(R.id.trackLabelDEnd);
        TextView labelPBegin = view.findViewById(R.id.trackLabelPBegin);
        TextView labelPEnd = view.findViewById(R.id.trackLabelPEnd);

        // ---------- absences ----------
        mAbsencesSelector = view.findViewById(R.id.trackAbsences);
        if (context != null) {
            // The spinner lists the absence texts in the order of Absences.get(), so a position is
            // also an index into mAbsences.
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(context,
                    R.layout.spinner_display,
                    R.id.spinnerDeliveryAreaText,
                    getAbsencesList());
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
            mAbsencesSelector.setAdapter(spinnerAdapter);
        }
        // Sets the touch flag for the absences spinner, in the same way as for the delivery area
        // spinner.
        mAbsencesSelector.setOnTouchListener((v, event) -> {
            mAbsencesTouchSelection = true;
            v.performClick();
            return false;
        });
        mAbsencesSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Tracking tracking = mTrackingViewModel.getTracking();
                if (mAbsencesTouchSelection) {
                    mAbsencesTouchSelection = false;
                    // The Sunday absence is accepted only when the record's date falls on a Sunday
                    // per Calendar; on any other day the record keeps its absence, though the
                    // labels below still follow the chosen position.
                    if ((mAbsences.get(i) == Absences.ABSENCES.TTAbsenceSunday)) {
                        if (tracking.getDate().dayOfWeek() == Calendar.SUNDAY) {
                            tracking.setAbsence(i);
                        }
                    } else
                        tracking.setAbsence(i);
                    // show travel and event labels for further education
                    if (mAbsences.get(i) == Absences.ABSENCES.TTAbsenceFurtherEducation) {
                        // For further education, the P fields become event begin and end, and the
                        // D fields become travel begin and end.
                        labelDBegin.setText(R.string.tx_BeginTravel);
                        labelDEnd.setText(R.string.tx_EndTravel);
                        labelPBegin.setText(R.string.tx_BeginEvent);
                        labelPEnd.setText(R.string.tx_EndEvent);
                    } else {
                        labelDBegin.setText(R.string.tx_DBegin);
                        labelDEnd.setText(R.string.tx_DEnd);
                        labelPBegin.setText(R.string.tx_PBegin);
                        labelPEnd.setText(R.string.tx_PEnd);
                    }
                    Log.d(DTAG, "absence selected : #" + i + " set " + tracking.getAbsence());
                }
                // Runs for every selection event, touched or not, and writes the record into the
                // LiveData directly, which notifies the observer that calls refresh.
                mTrackingViewModel.tracking().setValue(tracking);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // ---------- comment ----------
        mEditComment = view.findViewById(R.id.trackEditComment);
        // The comment is edited on a separate screen reached by navigation; the button shows the
        // current comment text as set in refresh.
        mEditComment.setOnClickListener(v -> Navigation.findNavController(v).
                navigate(R.id.action_nav_tracking_to_trackingCommentFragment));

        // ---------- other buttons ----------

        Button showMonthlyDetail = view.findViewById(R.id.trackShowInfo);
        showMonthlyDetail.setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_menu_tracking_to_monthly_detail));

        Button showResetAccounts = view.findViewById(R.id.trackResetAccount);
        // Loads the reset account for the record's date, stamps it with that date and passes it
        // through the shared ResetAccountViewModel to the edit screen before navigating.
        showResetAccounts.setOnClickListener(v -> {
            ResetAccount resetAccount = mListener.trackingReadResetAccount(mTrackingViewModel.getTracking().getDate());
            resetAccount.setDate(mTrackingViewModel.getTracking().getDate());
            mResetAccountViewModel.setResetAccount(resetAccount);
            Navigation.findNavController(v).navigate(R.id.action_menu_tracking_to_resetAccountEditFragment);
        });

        mRefreshDeliveryArea = view.findViewById(R.id.trackRefreshDeliveryArea);
        // Reloads the roster of the area currently shown in the spinner and offers its planned
        // times. Unlike a spinner selection, it does not change the record's delivery area.
        mRefreshDeliveryArea.setOnClickListener(v -> {
            Tracking tracking = mTrackingViewModel.getTracking();
            DeliveryArea deliveryArea = new DeliveryArea(mDeliveryAreaSelector.getSelectedItem().toString());
            Log.d(DTAG, "mRefreshDeliveryArea: delivery area ui = " + mDeliveryAreaSelector.getSelectedItem().toString());
            Log.d(DTAG, "mRefreshDeliveryArea: delivery area ob = " + deliveryArea.getName());
            // An entry that does not form a valid DeliveryArea leaves everything as it is, and so
            // does a null roster.
            if (deliveryArea.isValid()) {
                TTimeOfDay storedStart = tracking.getTime(Tracking.TimeFields.TPBegin);
                TTimeOfDay storedEnd = tracking.getTime(Tracking.TimeFields.TPEnd);
                Log.d(DTAG, "mRefreshDeliveryArea: stored times = " + storedStart.getTimeString() + " " + storedEnd.getTimeString());
                int dayOfWeek = tracking.getDate().dayOfWeek();
                Roster roster = mListener.trackingReadRoster(deliveryArea, tracking.getDate());
                if (roster != null) {
                    Log.d(DTAG, "mRefreshDeliveryArea: roster = " + roster.getStartDate().getDateString(DPAT));
                    TTimeOfDay plannedStart = roster.getTime(dayOfWeek, true);
                    TTimeOfDay plannedEnd = roster.getTime(dayOfWeek, false);
                    Log.d(DTAG, "mRefreshDeliveryArea: roster = " + plannedStart.getTimeString() + " " + plannedEnd.getTimeString());
                    // Both stored times valid and equal to the roster's times: nothing happens and
                    // no dialog appears. Both valid but different: the user is asked. Either one
                    // unset: the roster's times are written directly.
                    if (storedStart.isValid() && storedEnd.isValid()) {
                        Log.d(DTAG, "mRefreshDeliveryArea: valid plan times");
                        if (!storedStart.isSame(plannedStart) || !storedEnd.isSame(plannedEnd)) {
                            Log.d(DTAG, "mRefreshDeliveryArea: different times");
                            // Uses mContext from onAttach. "abbrechen" keeps the stored times.
                            new AlertDialog.Builder(mContext)
                                    .setTitle("Planzeiten ersetzen")
                                    .setMessage("Sollen die bereits eingegebenen Dienstplanzeiten mit den Diensplanzeiten aus dem Zustellbezirk " +
                                            roster.getDeliveryArea().getName() + " ersetzt werden?")
                                    .setNegativeButton("abbrechen", null)
                                    .setPositiveButton("ersetzen", (dialog, which) -> {
                                        tracking.setTime(Tracking.TimeFields.TPBegin, plannedStart);
                                        tracking.setTime(Tracking.TimeFields.TPEnd, plannedEnd);
                                        mTrackingViewModel.setTracking(tracking);
                                    })
                                    .show();
                        }
                    } else {
                        Log.d(DTAG, "mRefreshDeliveryArea: invalid plan times");
                        tracking.setTime(Tracking.TimeFields.TPBegin, plannedStart);
                        tracking.setTime(Tracking.TimeFields.TPEnd, plannedEnd);
                        mTrackingViewModel.setTracking(tracking);
                    }
                }
            }
        });

        // Stored only now, after every handler is wired; handlers that show failure messages use
        // it when clicked later.
        mView = view;

        Log.d(DTAG, "onCreateView() done");
        return view;
    }

    /**
     * The host context must implement TrackingFragmentListener. Otherwise the cast fails, and a
     * ClassCastException with an explicit message stops the attach.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d(DTAG, "onAttach()");
        mContext = context;
        try {
            mListener = (TrackingFragmentListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException("calling Fragment must implement TrackingFragmentListener");
        }
    }

    /**
     * Clearing the listener means handlers must not run after detach. setAccount keeps its own
     * reference for a read that is still running.
     */
    @Override
    public void onDetach () {
        super.onDetach();
        mListener = null;
    }

    /**
     * Completes setup once the view exists. It makes sure a record is present, connects refresh to
     * it, loads the roster and roster tree, resets the reset account to the record's date and
     * starts reading the total.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Use the ViewModelProvider to associate ViewModels with UI controllers.
        mTrackingViewModel = new ViewModelProvider(requireActivity()).get(TrackingViewModel.class);
        // A view model without any record yet gets today's record from the host.
        if (mTrackingViewModel.tracking().getValue() == null) {
            // create new
            mTrackingViewModel.setTracking(mListener.trackingRead(new TDate()));
        }
        // observe the tracking with the view lifecycle
        mTrackingViewModel.tracking().observe(getViewLifecycleOwner()  , this::refresh);

        // The observer above uses the view's lifecycle, so it is removed when the view is
        // destroyed and added again on the next onViewCreated.
        mResetAccountViewModel = new ViewModelProvider(requireActivity()).get(ResetAccountViewModel.class);

        // On the very first start, today's record is loaded even if the view model already held
        // another date, and the start is then recorded. Later recreations, such as returning from
        // the comment screen, keep the date the user was on.
        if (mTrackingViewModel.isFirstStart()) {
            mTrackingViewModel.setTracking(mListener.trackingRead(new TDate()));
            mTrackingViewModel.nextStart();
        }
        // The roster must match the record's area and date before refresh computes the day's
        // balance from it.
        mTrackingViewModel.setRoster(mListener.trackingReadRoster(mTrackingViewModel.getTracking().getDeliveryArea(), mTrackingViewModel.getTracking().getDate()));
        mTrackingViewModel.setRosterTree(mListener.trackingReadRosterTree());


        // A new, empty reset account dated to the current record replaces any earlier one in the
        // shared view model.
        ResetAccount resetAccount = new ResetAccount();
        resetAccount.setDate(mTrackingViewModel.getTracking().getDate());
        mResetAccountViewModel.setResetAccount(resetAccount);

        // Starts the background read of the running total for the record's date.
        setAccount(getContext());
    }

    /**
     * Called back by the date dialog: the chosen day's record replaces the current one and the
     * total is read again for it.
     */
    @Override
    public void onDateAccept(TDate date) {
        Tracking tracking = mTrackingViewModel.getTracking();
        tracking.set(mListener.trackingRead(date));
        Log.d("zu_TrackingFragment", "date accept: " + tracking.getDate().getDateString());
        mTrackingViewModel.setTracking(tracking);
        setAccount(getContext());
    }

    /**
     * Called back by the time dialog. field is the TimeFields value given to
     * TimeDialog.newInstance in requestTime and is cast back here.
     */
    @Override
    public void onTimeAccept(TTimeOfDay time, Object field) {
        Tracking tracking = mTrackingViewModel.getTracking();
        // setTime returns false when the new time does not fit the record's other times. The entry
        // is then not taken, and the failure dialog explains why.
        if (!tracking.setTime((Tracking.TimeFields)field, time)) {
            Messages.showFailureDialog(mView,
                    "Diese Zeiteingaben passen nicht zusammen. Die aktuelle Eingabe wurde nicht übernommen!",
                    "Zeitangabe");
        }
        // Handed back even after a rejected time, so the screen is redrawn from the unchanged
        // record.
        mTrackingViewModel.setTracking(tracking);
    }

    // ----------------------------------------------------------------------------------

    // update allViews with content of tracking
    private void refresh(Tracking tracking) {
        // A null value from the LiveData falls back to the view model's record.
        if (tracking == null) {
            tracking = mTrackingViewModel.getTracking();
        }
        tracking.refactor();

        // handle days with additional effort, start switch in OFF-state
        if (tracking.getAbsence() == Absences.ABSENCES.TTAbsenceRestDay) {
            // On a rest day the switch shows the option bit. Any other day hides it and unchecks
            // it, and if it was checked, its listener then clears the option in the record.
            mAdditionalEffort.setVisibility(View.VISIBLE);
            mAdditionalEffort.setChecked(tracking.checkOption(Tracking.TRACKINGOPT_AdditionalEffort));
            Log.d(DTAG, "refresh() check " + tracking.checkOption(Tracking.TRACKINGOPT_AdditionalEffort));
        } else {
            mAdditionalEffort.setVisibility(View.GONE);
            mAdditionalEffort.setChecked(false);
        }
        // handle date : set label and day
        mDate.setText(tracking.getDate().getDateString("dd. MMMM yyyy"));
        mWeekDay.setText(tracking.getDate().getDateString("EEEE"));

        // select roster of delivery area
        mTrackingViewModel.setRoster(mListener.trackingReadRoster(tracking.getDeliveryArea(), tracking.getDate()));

        // handle buttons requiring input values
        mDeliveryAreaSelector.setEnabled(tracking.required());
        // required() with no argument decides whether a delivery area is needed; the form with a
        // field decides each time button. Example: on a day whose absence needs no TPBegin, that
        // button is disabled.
        mRefreshDeliveryArea.setEnabled(tracking.required());
        mPBegin.setEnabled(tracking.required(Tracking.TimeFields.TPBegin));
        mDBegin.setEnabled(tracking.required(Tracking.TimeFields.TDBegin));
        mZBegin.setEnabled(tracking.required(Tracking.TimeFields.TZBegin));
        mZEnd.setEnabled(tracking.required(Tracking.TimeFields.TZEnd));
        mDEnd.setEnabled(tracking.required(Tracking.TimeFields.TDEnd));
        mPEnd.setEnabled(tracking.required(Tracking.TimeFields.TPEnd));

        // fill time buttons with times
        mPBegin.setText(tracking.getTime(Tracking.TimeFields.TPBegin).getTimeString());
        // Each button shows its time as text from getTimeString, whatever that gives for an unset
        // time.
        mDBegin.setText(tracking.getTime(Tracking.TimeFields.TDBegin).getTimeString());
        mZBegin.setText(tracking.getTime(Tracking.TimeFields.TZBegin).getTimeString());
        mZEnd.setText(tracking.getTime(Tracking.TimeFields.TZEnd).getTimeString());
        mDEnd.setText(tracking.getTime(Tracking.TimeFields.TDEnd).getTimeString());
        mPEnd.setText(tracking.getTime(Tracking.TimeFields.TPEnd).getTimeString());

        // select delivery area
        int category = 0;   // 0 = first category
        // Searches the spinner from position 1 for an entry equal to the record's area name.
        // Example: with areas at positions 1 to 3 and the record's area at position 2, position 2
        // is selected. An invalid or unlisted area leaves position 0. The spinner's touch flag
        // keeps this call from changing the record.
        if (tracking.getDeliveryArea().isValid()) {
            for (int i = 1; i < mDeliveryAreaSelector.getAdapter().getCount(); ++i) {
                Object item = mDeliveryAreaSelector.getAdapter().getItem(i);
                if (item.toString().equals(tracking.getDeliveryArea().getName())) {
                    category = i;
                    break;
                }
            }
        }
        // Without a preceding touch, this selection does not pass through the record-changing
        // branch of the spinner listener.
        mDeliveryAreaSelector.setSelection(category);

        // select absence
        mAbsencesSelector.setSelection(mAbsences.get(tracking.getAbsence()));
        // comment
        mEditComment.setText(tracking.getComment());

        // account of day
        TDate today = new TDate();
        // The day's balance comes from the record and the roster set earlier in this method.
        // isAccount marks whether there is a balance to show at all.
        TTime dayBalance = new TTime();
        boolean isAccount = false;
        // today but not valid yet
        boolean isBusyAccount = false;

        // A complete record gives the full day's balance. Today's unfinished record that passes
        // the looser check is settled up to the current time instead, and is marked busy.
        if (tracking.isValid()) {
            dayBalance.set(tracking.account(mTrackingViewModel.getRoster()));
            isAccount = true;
        } else if ((tracking.getDate().same(today)) && tracking.isValid(true)) {
            TTimeOfDay currentTime = new TTimeOfDay();
            currentTime.setNow();
            dayBalance.set(tracking.account(mTrackingViewModel.getRoster(), currentTime));
            isAccount = true;
            isBusyAccount = true;
        }

        // Four backgrounds: negative or non-negative, each either final or busy for today's
        // running day. A zero balance counts as non-negative.
        if (isAccount) {
            if (dayBalance.isNegative()) {
                if (isBusyAccount) {
                    mDayAccount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.app_text_value_negative_busy));
                } else {
                    mDayAccount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.app_text_value_negative));
                }
            } else {
                if (isBusyAccount) {
                    mDayAccount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.app_text_value_positive_busy));
                } else {
                    mDayAccount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.app_text_value_positive));
                }
            }
            mDayAccount.setText(String.format("%s Std.", dayBalance.getTimeString()));
        } else {
            // No balance can be computed: the placeholder text is shown on the neutral background,
            // which is the one set last.
            mDayAccount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.app_text_value_negative));
            mDayAccount.setText(R.string.tx_EmptyTime);
            mDayAccount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.app_text_value_neutral));
        }
    }

    /**
     * Reads the total account on a worker thread and posts the result back through a Handler bound
     * to the calling thread's looper, which is the main thread when called from the UI. Until the
     * result arrives, the progress bar and the placeholder text stay visible. A copy of the
     * tracking's date and the listener are taken when the call starts, so a later date change
     * starts a second read, whose total replaces the first one's.
     */
    private void setAccount(Context context) {
        // Takes a new TDate built from the record's date, so later date changes on the record do
        // not reach the running read.
        TDate date = new TDate(mTrackingViewModel.getTracking().getDate());
        TrackingFragmentListener listener = mListener;
        // Each call gets the next run number. Example: two quick day changes start runs 5 and 6.
        // If run 5 finishes after run 6 has started, its post finds mAccountRuns at 6 and returns
        // without touching the views.
        int accountRun = ++mAccountRuns;
        // Created on the calling thread, so the posted result runs on that thread's looper.
        Handler handler = new Handler();
        mAccountProgress.setVisibility(View.VISIBLE);
        mAccount.setBackground(ContextCompat.getDrawable(context, R.drawable.app_text_value_neutral));
        mAccount.setText(R.string.tx_EmptyTime);
        new Thread(() -> {
            // Runs off the main thread through the captured listener, so it still has a host
            // reference even if onDetach has since cleared mListener.
            TTime accountTime = listener.trackingAccount(date);
            handler.post(() -> {
                // A result from an older run is dropped, and the progress bar then stays visible
                // until the latest run finishes.
                if (accountRun != mAccountRuns)
                    return;
                mAccountProgress.setVisibility(View.GONE);
                mAccount.setText(String.format("%s Std.", accountTime.getTimeString()));
                if (accountTime.isNegative()) {
                    mAccount.setBackground(ContextCompat.getDrawable(context, R.drawable.app_text_value_negative));
                } else
                    mAccount.setBackground(ContextCompat.getDrawable(context, R.drawable.app_text_value_positive));
            });
        }).start();
    }

    /**
     * Builds the absences spinner texts in the order of Absences.get(). The selection handler and
     * refresh both turn positions into absences through mAbsences, so both must keep this order.
     */
    private ArrayList<CharSequence> getAbsencesList() {
        ArrayList<CharSequence> absencesList = new ArrayList<>();
        for (Absences.Absence absence : new Absences().get()) {
            absencesList.add(absence.getText());
        }
        return absencesList;
    }

    /**
     * Opens the time dialog for one field, starting from the stored time or from the current time
     * when none is set. The answer comes back through onTimeAccept.
     */
    private void requestTime(Tracking.TimeFields timeField) {
        // setup fragment manager, states and dialog
        FragmentManager fm = getParentFragmentManager();
        Tracking tracking = mTrackingViewModel.getTracking();
        // A new TTimeOfDay built from the stored value is what the dialog starts from; the record
        // itself changes only through onTimeAccept.
        TTimeOfDay time = new TTimeOfDay(tracking.getTime(timeField));
        // An unset field starts the dialog at the current time. Example: TZBegin still unset when
        // the button is pressed, so the dialog opens at the time shown on the clock.
        if (!time.isValid()) {
            time.setNow();
        }
        // set TimeDialog up
        TimeDialog timeDialog = TimeDialog.newInstance(time, timeField);
        // Set TrackingFragment.this as the target fragment for the TimeDialog
        timeDialog.setTargetFragment(mFragment, 0);
        // show TimeDialog
        timeDialog.show(fm, null);
    }
}
