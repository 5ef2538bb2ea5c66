/*
 * Shows one month of tracked days as a scrollable list, with two account totals above it. The
 * month is kept in the activity-scoped MonthlyViewModel. The arrow buttons, the month-year dialog
 * and onViewCreated each store a date there and call setAccount, and the observer on that date
 * calls refresh, so a change rebuilds both the list and the totals. Both methods load data from
 * MainActivity on plain threads and pass results back to the main thread, where run counters drop
 * stale results. The inner adapter builds each row by absence type, adding detail blocks to the
 * row; a row's button hands its tracking to the shared TrackingViewModel and opens the tracking
 * screen.
 */
package de.cyrinor.zustellung.ui.detail;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import de.cyrinor.zustellung.MainActivity;
import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.date.TDatePeriod;
import de.cyrinor.zustellung.personal.EmploymentContract;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.Absences;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.tracking.Tracking;
import de.cyrinor.zustellung.ui.dialogs.MonthYearDialog;
import de.cyrinor.zustellung.ui.tracking.TrackingViewModel;

import java.util.ArrayList;

/**
 * Serves as the target fragment of MonthYearDialog, so a confirmed choice arrives in onDateAccept
 * and a cancelled one in onDateReject, which does nothing.
 */
@SuppressWarnings("ALL")
public class MonthlyFragment extends Fragment implements MonthYearDialog.MonthYearDialogListener {
    /**
     * Log tag for every Log.d call in this class.
     */
    private static final String DTAG = "zu_MonthlyF";
    /**
     * Date pattern used only in the log lines.
     */
    private static final String DPAT = "yyyy-MM-dd";

    /**
     * Taken from the activity's ViewModelProvider, so other fragments of the same activity share
     * this instance. It holds the current month date that drives refresh, and the date period that
     * limits the picker.
     */
    private MonthlyViewModel mViewModel;
    /**
     * Supplies the starting date in onViewCreated and receives the tracking chosen in a row before
     * navigation.
     */
    private TrackingViewModel mTrackingViewModel;

    /**
     * Cast from getActivity in onViewCreated, so the fragment must be hosted by MainActivity or a
     * ClassCastException follows. Every data lookup in this class goes through it: trackings,
     * accounts, rosters, contracts and reset entries.
     */
    private MainActivity mActivity;
    private RecyclerView mDetail;
    private Button mDate;
    private TextView mAccount;
    private TextView mUntil;
    private ProgressBar mAccountProgress;
    private ProgressBar mUntilProgress;
    private ProgressBar mProgress;
    /**
     * Set at the start of onCreateView so the anonymous click listener can pass this fragment as
     * the dialog's target.
     */
    private Fragment mFragment;
    // count the calls of refresh and setAccount; only the latest call's results are shown
    private int mRefreshRuns;
    private int mAccountRuns;

    /**
     * Pins the chosen date to day 1 before storing it, so later arrow steps start from the first
     * of a month. setAccount receives the date as chosen, since it reads only its year, month and
     * day count.
     */
    @Override
    public void onDateAccept(TDate date) {
        TDate d = new TDate(date.getYear(), date.getMonth(), 1);
        mViewModel.setCurrentDate(d);
        setAccount(date);
    }

    public static MonthlyFragment newInstance() {
        return new MonthlyFragment();
    }

    /**
     * Only looks up views and wires the three month controls. No data is loaded here; the
     * listeners read mViewModel when they are clicked, not when they are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = this;
        final View view = inflater.inflate(R.layout.monthly_fragment, container, false);
        // navigation section
        mDetail = view.findViewById(R.id.monthlyDetail);
        mDetail.setLayoutManager(new LinearLayoutManager(getContext()));
        mDate = view.findViewById(R.id.monthlyDate);
        mDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker with a copy of the current date and the bounds of the date
                // period set in onViewCreated. Setting this fragment as target routes the answer
                // back to onDateAccept or onDateReject.
                FragmentManager manager = getParentFragmentManager();
                TDatePeriod period = mViewModel.getDatePeriod();
                MonthYearDialog dialog = MonthYearDialog.newInstance(
                        new TDate(mViewModel.getCurrentDate()),
                        period.getBegin(),
                        period.getEnd()
                );
                dialog.setTargetFragment(mFragment, 0);
                dialog.show(manager, null);
            }
        });
        ImageButton prevMonth = view.findViewById(R.id.monthlyPrevDay);
        prevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works on a copy of the stored date, moves it back one month and pins the day to
                // 1. Storing it fires the observer, which calls refresh, and setAccount reloads
                // both totals.
                TDate date = new TDate(mViewModel.getCurrentDate());
                date.addMonth(-1);
                date.set(date.getYear(), date.getMonth(), 1);
                mViewModel.setCurrentDate(date);
                setAccount(date);
            }
        });
        ImageButton nextMonth = view.findViewById(R.id.monthlyNextDay);
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward one month and pins the day to 1. Storing the date fires the
                // observer's refresh, while setAccount reloads the totals for the new month.
                TDate date = mViewModel.getCurrentDate();
                date.addMonth();
                date.set(date.getYear(), date.getMonth(), 1);
                mViewModel.setCurrentDate(date);
                setAccount(date);
            }
        });
        // summary section
        mAccount = view.findViewById(R.id.monthlyAccount);
        mUntil = view.findViewById(R.id.monthlyUntilAccount);
        mAccountProgress = view.findViewById(R.id.monthlyAccountProgress);
        mUntilProgress = view.findViewById(R.id.monthlyUntilAccountProgress);
        // detail section
        mProgress = view.findViewById(R.id.monthlyProgress);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mActivity = (MainActivity) getActivity();
        // init view model
        mViewModel = new ViewModelProvider(requireActivity()).get(MonthlyViewModel.class);
        TDatePeriod dataRange = mActivity.getDataRange();
        mViewModel.setDatePeriod(dataRange);
        Observer<TDate> currentObserver = new Observer<TDate>() {
            @Override
            public void onChanged(@Nullable TDate date) {
                refresh(date);
            }
        };
        mViewModel.currentDate().observe(getViewLifecycleOwner(), currentObserver);
        mTrackingViewModel = new ViewModelProvider(requireActivity()).get(TrackingViewModel.class);
        // Starts on the month of the tracking held by TrackingViewModel. This date keeps its day,
        // so after loading, refresh scrolls to that day's row. After an arrow step or the dialog,
        // the stored day is 1 and the scroll goes to the first of the month.
        mViewModel.setCurrentDate(mTrackingViewModel.getTracking().getDate());
        Log.d(DTAG, "current=" + mTrackingViewModel.getTracking().getDate().getDateString(DPAT));
        mAccountProgress.setVisibility(View.GONE);
        mUntilProgress.setVisibility(View.GONE);
        setAccount(mViewModel.getCurrentDate());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = new ViewModelProvider(requireActivity()).get(MonthlyViewModel.class);
        mTrackingViewModel = new ViewModelProvider(requireActivity()).get(TrackingViewModel.class);
    }

    /**
     * Rebuilds the day list for the month of date. The old adapter is removed at once so stale
     * rows vanish while the progress bar shows. The new list is fetched on a worker thread, and
     * attached only if no later refresh has started since.
     */
    private void refresh(TDate date) {
        // The button shows the full month name and year of the date.
        mDate.setText(date.getDateString("MMMM yyyy"));
        mDetail.setAdapter(null);
        Log.d(DTAG, "refresh() date = " + date.getDateString(DPAT));
        mProgress.setVisibility(View.VISIBLE);
        // The run number is taken before the thread starts, so the delayed callback can tell
        // whether a newer refresh began since. Example: refreshes for March and then April give
        // runs 1 and 2; the March callback sees 1 != 2 and returns without touching the views.
        final int refreshRun = ++mRefreshRuns;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread: both lists and the adapter are built there, and only
                // attaching and scrolling are posted back to the main thread.
                ArrayList<Tracking> list = mActivity.getMonthlyTrackings(date);
                ArrayList<ResetAccount> reset = mActivity.getResetAccountList();
                MonthlyDetailAdapter adapter = new MonthlyDetailAdapter(getContext(), list, reset);
                // View.postDelayed runs the callback on the main thread 2000 ms later, where views
                // may be changed.
                mProgress.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception while attaching or scrolling is printed and swallowed
                        // rather than crashing the app.
                        try {
                            if (refreshRun != mRefreshRuns)
                                return;
                            mProgress.setVisibility(View.GONE);
                            mDetail.setAdapter(adapter);
                            // SNAP_TO_START brings the target row to the top of the list.
                            // getDatePosition returns 0 when the stored date is not in the list,
                            // so the scroll then goes to the first row.
                            RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(requireContext()) {
                                @Override
                                protected int getVerticalSnapPreference() {
                                    return SNAP_TO_START;
                                }
                            };
                            scroller.setTargetPosition(adapter.getDatePosition(mViewModel.getCurrentDate()));
                            RecyclerView.LayoutManager lman = mDetail.getLayoutManager();
                            if (lman != null)
                                lman.startSmoothScroll(scroller);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Computes the two summary values for the month of date, each on its own thread. The first is
     * the account for the month from day 1 to its last day. The second is the account since the
     * last reset, up to the month's last day. Each progress bar is hidden by its own result, so
     * the two may finish in either order. Results of an earlier call are dropped.
     */
    private void setAccount(TDate date) {
        // Only the month bar is shown here; the since-reset bar is shown just before its own
        // thread starts.
        mAccountProgress.setVisibility(View.VISIBLE);
        final int accountRun = ++mAccountRuns;
        // A Handler built without a looper binds to the calling thread, the main thread here, so
        // the posted result runs where views may be changed.
        Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Covers the whole calendar month whatever day date carries. Example: for any day
                // of a 30-day month, begin is day 1 and end is day 30, taken from getDaysOfMonth.
                TDate begin = new TDate(date.getYear(), date.getMonth(), 1);
                TDate end = new TDate(date.getYear(), date.getMonth(), date.getDaysOfMonth());
                final TTime account = mActivity.getAccountForMonth(begin, end);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer setAccount call has raised mAccountRuns, so this result is
                        // stale. It is dropped, and the bar is left for the newer call to hide.
                        if (accountRun != mAccountRuns)
                            return;
                        mAccountProgress.setVisibility(View.GONE);
                        // getContext returns null once the fragment is detached. Then the colour
                        // is skipped, but the text is still set.
                        if (getContext() != null) {
                            if (account.isNegative())
                                mAccount.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.app_text_value_negative));
                            else
                                mAccount.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.app_text_value_positive));
                        }
                        mAccount.setText(String.format("%s Std.", account.getTimeString()));
                    }
                });
            }
        };
        Thread thread = new Thread(task);
        thread.start();
        // A second main-thread handler, used the same way for the since-reset result.
        final Handler untilHandler = new Handler();
        mUntilProgress.setVisibility(View.VISIBLE);
        task = new Runnable() {
            @Override
            public void run() {
                // Only the month's last day is needed as the end point for the since-reset
                // account.
                TDate end = new TDate(date.getYear(), date.getMonth(), date.getDaysOfMonth());
                final TTime account = mActivity.getAccountSinceReset(end);
                untilHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compares against the same accountRun as the first task, so a newer call
                        // drops both results of this call together.
                        if (accountRun != mAccountRuns)
                            return;
                        mUntilProgress.setVisibility(View.GONE);
                        if (getContext() != null) {
                            if (account.isNegative())
                                mUntil.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.app_text_value_negative));
                            else
                                mUntil.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.app_text_value_positive));
                        }
                        mUntil.setText(String.format("%s Std.", account.getTimeString()));
                    }
                });
            }
        };
        thread = new Thread(task);
        thread.start();
    }

    @Override
    public void onDateReject() {}

    /**
     * Holds the day list and the reset entries fetched together in one refresh run. The adapter
     * only reads these lists and never changes them.
     */
    private class MonthlyDetailAdapter extends RecyclerView.Adapter<MonthlyDetailAdapter.ViewHolder> {
        private final ArrayList<Tracking> mList;
        private final ArrayList<ResetAccount> mResets;
        private final LayoutInflater mInflater;

        public MonthlyDetailAdapter(Context context, ArrayList<Tracking> list, ArrayList<ResetAccount> resets) {
            this.mInflater = LayoutInflater.from(context);
            this.mList = list;
            this.mResets = resets;
        }

        /**
         * Scans the trackings in order with same() and returns the index of the first match. When
         * no date matches it returns 0, so the caller scrolls to the top. Example: if the list
         * holds consecutive days starting on the 1st and date is the 5th, the result is 4.
         */
        public int getDatePosition(TDate date) {
            boolean found = false;
            int index = 0;
            for (Tracking tr : mList) {
                if (tr.getDate().same(date)) {
                    found = true;
                    break;
                }
                index++;
            }
            return found ? index : 0;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.monthly_detail, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Rows are recycled, so each bind resets the row background, the day chip and the
            // detail container before adding blocks. Blocks are appended in this order: the
            // type-specific blocks, then a comment block, then a reset block.
            final Tracking trk = mList.get(position);
            // Each bind replaces the listener, so a recycled holder always opens the tracking it
            // currently shows.
            holder.mGotoTracking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTrackingViewModel.setTracking(trk);
                    mTrackingViewModel.nextStart();
                    Navigation.findNavController(v).navigate(R.id.action_menu_detail_monthly_to_menu_tracking);
                }
            });
            holder.mDay.setText(trk.getDate().getDateString("dd"));
            holder.mDate.setText(trk.getDate().getDateString());
            LayoutInflater inflater = (LayoutInflater) holder.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = holder.mView.findViewById(R.id.monthlyItemDetail);
            // Removes blocks left from an earlier bind of this holder; without it, blocks from
            // other days would pile up in the row.
            container.removeAllViews();
            // Used only by the default case, to look up the label of an absence type not handled
            // below.
            Absences absences = new Absences();
            // Invalid trackings get the failure background. On a busy day, the today background
            // set further down replaces either one.
            if (trk.isValid()) {
                holder.mLayout.setBackground(ContextCompat.getDrawable(holder.mContext,
                        R.drawable.monthly_layout_item_background));
            } else {
                holder.mLayout.setBackground(ContextCompat.getDrawable(holder.mContext,
                        R.drawable.monthly_layout_item_background_fail));
            }
            // Each case colours the day chip the same way. Rows whose month number differs from
            // the current month's get the inactive colour and the disabled chip, and the rest get
            // a chip for their type. Only month numbers are compared.
            switch (trk.getAbsence()) {
                // Any absence type not listed below takes its label from Absences.description and
                // the generic chip.
                default:
                    holder.mAbsence.setText(absences.description(trk.getAbsence()));
                    if (trk.getDate().getMonth() == mViewModel.getCurrentDate().getMonth()) {
                        holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_active));
                        holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_default));
                    } else {
                        holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_inactive));
                        holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_disabled));
                    }
                    break;
                case TTAbsenceIllness:
                    if (trk.getDate().getMonth() == mViewModel.getCurrentDate().getMonth()) {
                        holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_active));
                        holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_illness));
                    } else {
                        holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_inactive));
                        holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_disabled));
                    }
                    holder.mAbsence.setText(R.string.text_absence_illness);
                    break;
                case TTAbsenceVacation:
                    if (trk.getDate().getMonth() == mViewModel.getCurrentDate().getMonth()) {
                        holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_active));
                        holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_vacation));
                    } else {
                        holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_inactive));
                        holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_disabled));
                    }
                    holder.mAbsence.setText(R.string.text_absence_vacation);
                    break;
                case TTAbsenceNone:
                case TTAbsenceRestDay:
                    if (trk.getDate().getMonth() == mViewModel.getCurrentDate().getMonth()) {
                        holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_active));
                        if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceNone)
                            holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_none));
                        else if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceRestDay)
                            holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_rest));
                    } else {
                        holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_inactive));
                        holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_disabled));
                    }
                    if ((trk.getAbsence() == Absences.ABSENCES.TTAbsenceRestDay && trk.checkOption(Tracking.TRACKINGOPT_AdditionalEffort)) || (trk.getAbsence() == Absences.ABSENCES.TTAbsenceNone)) {
                        // TTAbsenceNone, or TTAbsenceRestDay with option 1 set
                        if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceNone)
                            holder.mAbsence.setText(R.string.text_absence_none);
                        else if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceRestDay) {
                            holder.mAbsence.setText(R.string.text_absence_restday);
                            // Inflating with a root attaches the block and returns the container
                            // itself. The findViewById calls on the result therefore search the
                            // whole container.
                            final View addi = inflater.inflate(R.layout.monthly_detail_additional, container);
                            TextView note = addi.findViewById(R.id.additionalText);
                            note.setText(R.string.text_restday_dispense);
                        }
                        // The working block sets the delivery area, planned and actual begin and
                        // end, working time, break, start offset and day account.
                        View detail = inflater.inflate(R.layout.monthly_detail_working, container);
                        TextView pbegin = detail.findViewById(R.id.reliefPBegin);
                        TextView pend = detail.findViewById(R.id.reliefPEnd);
                        TextView ptime = detail.findViewById(R.id.reliefPTime);
                        TextView pbreak = detail.findViewById(R.id.reliefPBreak);
                        TextView dbegin = detail.findViewById(R.id.workingDBegin);
                        TextView dend = detail.findViewById(R.id.workingDEnd);
                        TextView dtime = detail.findViewById(R.id.workingDTime);
                        TextView dbreak = detail.findViewById(R.id.workingDBreak);
                        TextView delay = detail.findViewById(R.id.workingLate);
                        TextView delay_min = detail.findViewById(R.id.workingLateTime);
                        TextView daccount = detail.findViewById(R.id.workingAccount);
                        TextView darea = detail.findViewById(R.id.workingDeliveryArea);
                        darea.setText(trk.getDeliveryArea().getName());
                        pbegin.setText(String.format("%s Uhr", trk.getTime(Tracking.TimeFields.TPBegin).getTimeString()));
                        pend.setText(String.format("%s Uhr", trk.getTime(Tracking.TimeFields.TPEnd).getTimeString()));
                        // Planned working time comes from the planned attendance. The planned
                        // break comes from static Tracking.breakTime over that attendance, while
                        // the actual break uses the tracking's own workBreakTime.
                        ptime.setText(String.format("%s Std.", trk.planWorkingTime(trk.planAttendanceTime()).getTimeString()));
                        pbreak.setText(String.format("%s min", Tracking.breakTime(trk.planAttendanceTime()).getMinuteString()));
                        dbegin.setText(String.format("%s Uhr", trk.getTime(Tracking.TimeFields.TDBegin).getTimeString()));
                        dend.setText(String.format("%s Uhr", trk.getTime(Tracking.TimeFields.TDEnd).getTimeString()));
                        dtime.setText(String.format("%s Std.", trk.workWorkingTime(trk.workAttendanceTime()).getTimeString()));
                        dbreak.setText(String.format("%s min", trk.workBreakTime(trk.workAttendanceTime()).getMinuteString()));
                        // diff is planned begin minus actual duty begin. A negative value means
                        // duty began after the plan and gets the delay label; otherwise the lead
                        // label is used. Example: plan 06:00 and duty 06:10 give -0:10, labelled
                        // as delay, and diff's minute string is shown.
                        TTime diff = new TTime(trk.getTime(Tracking.TimeFields.TPBegin));
                        diff.sub(trk.getTime(Tracking.TimeFields.TDBegin));
                        if (diff.isNegative())
                            delay.setText(R.string.text_delay);
                        else
                            delay.setText(R.string.text_lead);
                        delay_min.setText(String.format("%s min", diff.getMinuteString()));
                        // The day account is computed against the roster for this row's delivery
                        // area and date.
                        Roster roster = mActivity.getRoster(trk.getDeliveryArea(), trk.getDate());
                        TTime account = trk.account(roster);
                        // For a day still in progress, the account is recomputed up to the current
                        // time of day. The row then gets the today background, busy colours and an
                        // extra block with two end times.
                        if (trk.isBusy()) {
                            // setup now
                            TTimeOfDay now = new TTimeOfDay();
                            now.setNow();
                            account.set(trk.account(roster, now));
                            holder.mLayout.setBackground(ContextCompat.getDrawable(holder.mContext,
                                    R.drawable.monthly_layout_item_background_today));
                            if (account.isNegative())
                                daccount.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_negative_busy));
                            else
                                daccount.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_positive_busy));
                            // add detail for busy day
                            View additional = inflater.inflate(R.layout.monthly_detail_busy, container);
                            TextView abylaw = additional.findViewById(R.id.busy_detail_bylaw);
                            TextView acontract = additional.findViewById(R.id.busy_detail_bycontract);
                            TTimeOfDay duty = new TTimeOfDay(trk.getTime(Tracking.TimeFields.TDBegin));
                            // Example: a duty begin of 06:00 gives 16:45 for the first end time.
                            TTime bylaw = new TTime(duty);
                            // duty begin plus 10:45
                            bylaw.add(10, 45);
                            TTimeOfDay mwork = new TTimeOfDay(bylaw.getHour(), bylaw.getMinute());
                            abylaw.setText(mwork.getTimeString());
                            // attendance until planned end plus 0:45, at most 9:30
                            TTime worktime = Tracking.attendanceTime(duty, trk.getTime(Tracking.TimeFields.TPEnd));
                            worktime.add(0, 45);
                            if (worktime.compare(9, 30) > 0)
                                worktime.set(9, 30);
                            // bylaw is reused: it is reset to the duty begin and the capped
                            // attendance is added. Example: duty 06:00 with 9:30 shows 15:30, and
                            // with 8:15 shows 14:15.
                            bylaw.set(duty);
                            bylaw.add(worktime);
                            mwork.set(bylaw.getHour(), bylaw.getMinute());
                            acontract.setText(mwork.getTimeString());
                        } else if (trk.isValid()) {
                            if (account.isNegative())
                                daccount.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_negative));
                            else
                                daccount.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_positive));
                        }
                        daccount.setText(String.format("%s Std.", account.getTimeString()));
                    } else {
                        // rest day without option 1
                        holder.mAbsence.setText(R.string.text_restday);
                    }
                    break;

                // Relief time and account compensation share one block. They differ in chip, label
                // and in how the amount is obtained.
                case TTAbsenceReliefTime:
                case TTAbsenceTimeAccount:
                    {
                        if (trk.getDate().getMonth() == mViewModel.getCurrentDate().getMonth()) {
                            holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_active));
                            if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceReliefTime)
                                holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_relief));
                            else if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceTimeAccount)
                                holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_account));
                        } else {
                            holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_inactive));
                            holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_disabled));
                        }
                        if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceReliefTime)
                            holder.mAbsence.setText(R.string.text_absence_relieftime);
                        else if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceTimeAccount)
                            holder.mAbsence.setText(R.string.text_absence_account_compensation);
                        View detail = inflater.inflate(R.layout.monthly_detail_account, container);
                        TextView pbegin = detail.findViewById(R.id.reliefPBegin);
                        TextView pend = detail.findViewById(R.id.reliefPEnd);
                        TextView ptime = detail.findViewById(R.id.reliefPTime);
                        TextView pbreak = detail.findViewById(R.id.reliefPBreak);
                        TextView reliefArea = detail.findViewById(R.id.reliefDeliveryArea);
                        TextView reliefAmount = detail.findViewById(R.id.reliefAmount);
                        TextView reliefAmountText = detail.findViewById(R.id.reliefAmountLabel);
                        reliefArea.setText(trk.getDeliveryArea().getName());
                        pbegin.setText(trk.getTime(Tracking.TimeFields.TPBegin).getTimeString());
                        pend.setText(trk.getTime(Tracking.TimeFields.TPEnd).getTimeString());
                        ptime.setText(String.format("%s Std.", trk.planWorkingTime(trk.planAttendanceTime()).getTimeString()));
                        pbreak.setText(String.format("%s min", Tracking.breakTime(trk.planAttendanceTime()).getMinuteString()));
                        // Relief time shows the tracking's own reliefTime. Account compensation
                        // computes the roster account the same way as a working day, coloured by
                        // its sign.
                        if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceReliefTime) {
                            reliefAmountText.setText(R.string.text_claimed_relieftime);
                            reliefAmount.setText(String.format("%s Std.", trk.reliefTime().getTimeString()));
                            reliefAmount.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_relief));
                        } else if (trk.getAbsence() == Absences.ABSENCES.TTAbsenceTimeAccount) {
                            reliefAmountText.setText(R.string.text_absence_account_compensation);
                            Roster roster = mActivity.getRoster(trk.getDeliveryArea(), trk.getDate());
                            TTime account = trk.account(roster);
                            if (account.isNegative())
                                reliefAmount.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_negative));
                            else
                                reliefAmount.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_positive));
                            reliefAmount.setText(String.format("%s Std.", account.getTimeString()));
                        }
                    }
                    break;

                // A Sunday row may carry a weekly block: the contract amount and the week's
                // tracked total. When getAsReplacement is true, the week's account is also shown;
                // otherwise only the replacement label is shown. These lookups run on the main
                // thread while the row binds.
                case TTAbsenceSunday:
                    {
                        if (trk.getDate().getMonth() == mViewModel.getCurrentDate().getMonth()) {
                            holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_active));
                            holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_sunday));
                        } else {
                            holder.mDay.setTextColor(ContextCompat.getColor(holder.mContext, R.color.color_monthly_weekday_inactive));
                            holder.mDay.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.absence_disabled));
                        }
                        holder.mAbsence.setText(R.string.text_absence_sunday);
                        EmploymentContract ec = mActivity.getEmploymentContract(trk.getDate());
                        // Without an employment contract for this date, no weekly block is added.
                        if (ec != null) {
                            View detail = inflater.inflate(R.layout.monthly_detail_weekly, container);
                            TTime contract = ec.getAmount();
                            TextView mcontract = detail.findViewById(R.id.weekly_detail_contract);
                            mcontract.setText(String.format("%s Std.", contract.getTimeString()));
                            TextView mweekly = detail.findViewById(R.id.weekly_detail_weekly);
                            TextView replacement = detail.findViewById(R.id.weekly_detail_rosterchange_value);
                            TextView asreplacement = detail.findViewById(R.id.weekly_detail_rosterchange);
                            ProgressBar progress = detail.findViewById(R.id.weekly_detail_progress);
                            // The block's own progress bar is hidden at once, because the values
                            // below are computed before the method returns.
                            progress.setVisibility(View.GONE);
                            TTime worktime = mActivity.getSummaryTrackingForWeek(trk.getDate());
                            mweekly.setText(String.format("%s Std.", worktime.getTimeString()));
                            if (ec.getAsReplacement()) {
                                replacement.setVisibility(View.VISIBLE);
                                asreplacement.setVisibility(View.GONE);
                                TTime account = mActivity.getAccountForWeek(trk.getDate());
                                replacement.setText(String.format("%s Std.", account.getTimeString()));
                                if (account.isNegative())
                                    replacement.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_negative));
                                else
                                    replacement.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_positive));
                            } else {
                                replacement.setVisibility(View.GONE);
                                asreplacement.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
            }
            // Trimmed, so a comment made only of whitespace adds no block.
            String note = trk.getComment().trim();
            if (note.length() > 0) {
                View detail = inflater.inflate(R.layout.monthly_detail_comment, container);
                TextView text = detail.findViewById(R.id.commentText);
                text.setText(note);
            }
            // Takes the first reset entry whose date is the same as this row's date, scanning all
            // entries in list order.
            ResetAccount reset = null;
            for (ResetAccount res : mResets)
                if (res.getDate().same(trk.getDate())) {
                    reset = res;
                    break;
                }
            if (reset != null) {
                View view = inflater.inflate(R.layout.monthly_detail_reset, container);
                TextView title = view.findViewById(R.id.reset_detail_type);
                TextView value = view.findViewById(R.id.reset_detail_value);
                // Reset and Update entries each get their own title string; any other type keeps
                // the title from the layout.
                if (reset.getType() == ResetAccount.TYPE.Reset)
                    title.setText(R.string.text_reset_to);
                else if (reset.getType() == ResetAccount.TYPE.Update)
                    title.setText(R.string.text_booking_of);
                // The value is coloured by the sign of the booked account, as the totals are.
                if (reset.getAccount().isNegative())
                    value.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_negative));
                else
                    value.setBackground(ContextCompat.getDrawable(holder.mContext, R.drawable.app_text_value_positive));
                value.setText(String.format("%s Std.", reset.getAccount().getTimeString()));
            }
            Log.d(DTAG, "onBindViewHolder() position=" + String.valueOf(position) + " date=" + trk.getDate().getDateString("dd.MM.yyyy"));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Caches the row's fixed views and its context. The context serves every drawable and
         * colour lookup in onBindViewHolder, and mView is searched for the detail container.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final Context mContext;
            private final View mView;
            private final TextView mDay;
            private final TextView mDate;
            private final TextView mAbsence;
            private final ImageButton mGotoTracking;
            private final ConstraintLayout mLayout;

            public ViewHolder(View itemView) {
                super(itemView);
                this.mContext = itemView.getContext();
                this.mView = itemView;
                this.mDay = itemView.findViewById(R.id.monthlyItemDay);
                this.mDate = itemView.findViewById(R.id.monthlyItemDate);
                this.mAbsence = itemView.findViewById(R.id.monthlyItemAbsence);
                this.mGotoTracking = itemView.findViewById(R.id.monthlyGotoTracking);
                this.mLayout = itemView.findViewById(R.id.monthlyDetailLayout);
            }
        }
    }
}
