/*
 * Renders a German summary of a single day's tracking taken from the shared TrackingViewModel: a
 * date heading, an absence or working-day headline, the planned service, the recorded start and
 * end with derived working time, and the time-account balance. The host context must implement
 * TrackingInfoListener, which onAttach enforces. refresh asks the listener for the last account
 * reset synchronously, and for the balance on a background thread whose result is posted back to
 * the UI thread. The tracking is read once in onViewCreated and is not observed afterwards. Each
 * text block is built as an HTML string and converted with HtmlCompat.
 */
package de.cyrinor.zustellung.ui.tracking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.tracking.Tracking;

public class TrackingInfoFragment extends Fragment {

    /**
     * Implemented by the host. trackingInfoReset supplies the reset entry whose date labels the
     * balance. trackingInfoAccount computes the balance for a date and is called from a worker
     * thread.
     */
    public interface TrackingInfoListener {
        ResetAccount trackingInfoReset(TDate date);
        TTime trackingInfoAccount(TDate date);
    }

    private TrackingViewModel mShared;
    private TrackingInfoListener mListener;
    private TextView mAbsence;
    private TextView mDate;
    private TextView mBegin;
    private TextView mWork;
    private TextView mAccount;
    private TextView mAccountLabel;
    private TextView mPlan;
    private ProgressBar mAccountProgress;

    public static TrackingInfoFragment newInstance() {
        return new TrackingInfoFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracking_info_fragment, container, false);

        mAbsence = view.findViewById(R.id.trackinfoAbsence);
        mDate = view.findViewById(R.id.trackinfoDate);
        mPlan = view.findViewById(R.id.trackinfoPlan);
        mBegin = view.findViewById(R.id.trackinfoBegin);
        mWork = view.findViewById(R.id.trackinfoWork);
        mAccount = view.findViewById(R.id.trackinfoAccount);
        mAccountLabel = view.findViewById(R.id.trackinfoLabelAccount);
        mAccountProgress = view.findViewById(R.id.trackingAccountProgress);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mShared = new ViewModelProvider(requireActivity()).get(TrackingViewModel.class);

        // Reads the current value once. Later changes to the shared tracking are not shown until
        // the view is created again.
        refresh(mShared.getTracking());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Attaching to a context that does not implement the listener fails immediately with a
            // ClassCastException, not later in refresh.
            mListener = (TrackingInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("calling Fragment must implement TrackingInfoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so refresh, which calls mListener directly, must only run while the
        // fragment is attached.
        mListener = null;
    }

    /**
     * Fills four HTML blocks: the headline, the plan paragraph, the start paragraph and the work
     * paragraph. Only a working day (TTAbsenceNone) fills more than the headline.
     */
    private void refresh(Tracking tracking) {
        String mainHeadline;
        String attendance = "";
        String planAttendance = "";
        String workAttendance = "";

        mDate.setText(HtmlCompat.fromHtml("<h1>" + tracking.getDate().getDateString("EEEE, dd. MMMM. yyyy") + "</h1>", HtmlCompat.FROM_HTML_MODE_COMPACT));

        // Every listed absence kind sets only its headline and leaves the other three blocks
        // empty. default covers any value not listed here.
        switch (tracking.getAbsence()) {
            case TTAbsenceRestDay:
                mainHeadline = "<p>Ruhetag</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceHoliday:
                mainHeadline = "<p>Feiertag</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceVacation:
                mainHeadline = "<p>Erholungsurlaub</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceReliefTime:
                mainHeadline = "<p>Entlastungszeit</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceSpecialLeave:
                mainHeadline = "<p>Sonderurlaub</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceIllness:
                mainHeadline = "<p>Krankheit</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceFurtherEducation:
                mainHeadline = "<p>Fortbildung/Dienstreise</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceTimeAccount:
                mainHeadline = "<p>Abwicklung Istzeit</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceOvertime:
                mainHeadline = "<p>Abwicklung Überzeit</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceSunday:
                mainHeadline = "<p>Sonntag</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
                break;
            case TTAbsenceNone:
                mainHeadline = "";
                // The headline names the delivery area only when it is valid; otherwise it warns
                // that none was given.
                if (tracking.getDeliveryArea().isValid()) {
                    mainHeadline += "<p>Arbeitstag im Zustellbezirk <b>" + tracking.getDeliveryArea().getName() + "</b>";
                } else {
                    mainHeadline += "<p>Es wurde kein Zustellbezirk angegeben!";
                }
                mainHeadline += "</p>";

                TTimeOfDay tPlanBegin = tracking.getTime(Tracking.TimeFields.TPBegin);
                TTimeOfDay tPlanEnd = tracking.getTime(Tracking.TimeFields.TPEnd);
                TTimeOfDay tTrackingBegin = tracking.getTime(Tracking.TimeFields.TDBegin);
                TTimeOfDay tTrackingEnd = tracking.getTime(Tracking.TimeFields.TDEnd);

                // Plan, start and work text need both planned times to be valid. If either is
                // invalid, only an error paragraph is shown and attendance keeps its empty initial
                // value.
                if (tPlanBegin.isValid() && tPlanEnd.isValid()) {
                    planAttendance = "<p>";
                    planAttendance += String.format("Der planmäßige Dienst beginnt um %s Uhr und endet um %s Uhr. ", tPlanBegin.getTimeString(), tPlanEnd.getTimeString());
                    // Working and break time are derived from the planned attendance span through
                    // the static Tracking helpers, not from the recorded times.
                    TTime planAttendanceTime = tracking.planAttendanceTime();
                    TTime workingTime = Tracking.workingTime(planAttendanceTime);
                    TTime breakTime = Tracking.breakTime(planAttendanceTime);
                    planAttendance += String.format("Die Tagesarbeitszeit beträgt %s Stunden und es sind %s Minuten Pause einzulegen.", workingTime.getTimeString(), breakTime.getMinuteString());

                    if (tTrackingBegin.isValid()) {
                        attendance = "<p>";
                        attendance += String.format("Die Arbeit wurde um %s Uhr aufgenommen. ", tTrackingBegin.getTimeString());
                        // The offset is the planned begin minus the actual begin. For example,
                        // plan 06:00 and start 05:45 give 00:15, reported as lead time.
                        TTime offsetBegin = new TTime(tPlanBegin);
                        offsetBegin.sub(tTrackingBegin);

                        // A start that is not earlier than the plan, whether on time or late,
                        // takes the late-start wording, which formats the offset with
                        // getTimeString(true).
                        if (tTrackingBegin.isEarlier(tPlanBegin)) {
                            attendance += String.format("Das sind %s Stunden vor dem Dienstplanbeginn. Diese Vorlaufzeit hat keine Auswirkung auf das Dienstende.", offsetBegin.getTimeString());
                        } else{
                            attendance += String.format("Die Verspätung beträgt %s Stunden. Um diese Zeitspannne verlagert sich das Dienstende nach hinten!", offsetBegin.getTimeString(true));
                        }
                        // With a recorded end, the working time and the account change both come
                        // from the stored times. The account needs the roster held in the
                        // ViewModel.
                        if (tTrackingEnd.isValid()) {
                            workAttendance = "<p>";
                            workAttendance += String.format("Die Arbeit wurde um %s Uhr beendet. Die Arbeitszeit beträgt %s Stunden. Das Arbeitszeitkonto verändert sich um %s Stunden.",
                                    tTrackingEnd.getTimeString(),
                                    tracking.workWorkingTime(tracking.workAttendanceTime()).getTimeString(),
                                    tracking.account(mShared.getRoster()).getTimeString());
                        } else {
                            // no end recorded yet: evaluate up to the current time
                            tTrackingEnd.setNow();
                            // This provisional branch also reports the statutory break, which the
                            // recorded-end branch does not. Each figure is computed against the
                            // same current time.
                            workAttendance = "<p>";
                            workAttendance += String.format("Die Arbeit wurde bis jetzt um %s Uhr noch nicht beendet. Die Arbeitszeit beträgt %s Stunden und es sind %s Minuten gesetzliche Pause einzulegen. Das Arbeitszeitkonto würde sich um %s Stunden verändern.",
                                    tTrackingEnd.getTimeString(),
                                    tracking.workWorkingTime(tracking.workAttendanceTime(tTrackingEnd)).getTimeString(),
                                    tracking.workBreakTime(tracking.workAttendanceTime(tTrackingEnd)).getMinuteString(),
                                    tracking.account(mShared.getRoster(), tTrackingEnd).getTimeString());
                        }
                        workAttendance += "</p>";
                    } else {
                        workAttendance = "";
                        // The not-started text opens two paragraphs and closes one itself; the
                        // closing tag after this if/else closes the other, keeping the markup
                        // balanced.
                        attendance = "<p><p>";
                        attendance += "Die Arbeit wurde bisher noch nicht begonnen.";
                        attendance += "</p>";
                    }
                    // Closes the paragraph opened by whichever branch above ran.
                    attendance += "</p>";
                } else {
                    planAttendance = "<p>";
                    planAttendance += "Die Dienstplanzeiten sind fehlerhaft/unvollständig!";
                    workAttendance = "";
                }
                // Closes planAttendance for both the valid and the invalid plan case, which is why
                // neither branch closes it itself.
                planAttendance += "</p>";
                break;
            default:
                mainHeadline = "<p>unbekannte Abwesenheit</p>";
                attendance = "";
                planAttendance = "";
                workAttendance = "";
        }

        // Legacy mode separates block elements such as paragraphs with blank lines, while the date
        // heading above uses compact mode.
        mAbsence.setText(HtmlCompat.fromHtml(mainHeadline, HtmlCompat.FROM_HTML_MODE_LEGACY));

        mPlan.setText(HtmlCompat.fromHtml(planAttendance, HtmlCompat.FROM_HTML_MODE_LEGACY));
        mBegin.setText(HtmlCompat.fromHtml(attendance, HtmlCompat.FROM_HTML_MODE_LEGACY));
        mWork.setText(HtmlCompat.fromHtml(workAttendance, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Called synchronously on the UI thread; only the reset date is used, to label the
        // balance.
        ResetAccount reset = mListener.trackingInfoReset(tracking.getDate());
        mAccountLabel.setText(String.format("Stand des Arbeitszeitkontos seit dem letzten eingetragenen Dienstplanwechsel am %s in Stunden:", reset.getDate().getDateString("dd. MMMM yyyy")));

        // The progress bar stays visible until the background result arrives and hides it.
        mAccountProgress.setVisibility(View.VISIBLE);
        // Taken here, since the fragment may be detached before the thread runs.
        final TrackingInfoListener listener = mListener;
        // The balance is computed off the main thread and handed back with View.post, because
        // views may only be touched on the UI thread. Each refresh starts a new thread.
        Runnable account = new Runnable() {
            @Override public void run() {
                final TTime accountValue = listener.trackingInfoAccount(tracking.getDate());
                mAccountProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        mAccountProgress.setVisibility(View.GONE);
                        mAccount.setText(accountValue.getTimeString());
                    }
                });
            }
        };
        new Thread(account).start();
    }
}
