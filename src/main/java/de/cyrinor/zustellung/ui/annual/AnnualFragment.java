package de.cyrinor.zustellung.ui.annual;

import android.content.Context;
import android.os.Bundle;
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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.date.TDatePeriod;
import de.cyrinor.zustellung.personal.AnnualAccount;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.tracking.Absences;
import de.cyrinor.zustellung.tracking.Tracking;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This fragment lists vacation and relief time details of a year
 */
public class AnnualFragment extends Fragment {
    /**
     * Lists one year's vacation and relief time entries. Consecutive days are merged into one row,
     * between a header per kind and a footer with totals.
     */
    private static final String DTAG = "zu_AnnualF";

    private AnnualViewModel mViewModel;
    private AnnualListener mListener;

    // annual accounts list
    private final ArrayList<AnnualAccount> mAnnualAccounts = new ArrayList<>();

    // period of collected annual accounts
    private final TDatePeriod mDataPeriod = new TDatePeriod();

    private RecyclerView mAnnualList;
    private Button mYear;
    private ProgressBar mBusy;
    // counts the calls of refresh; only the latest one's list is shown
    private int mRefreshRuns;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return a new instance of AnnualFragment
     */
    public static AnnualFragment newInstance() {
        return new AnnualFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = new ViewModelProvider(requireActivity()).get(AnnualViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.annual_accounts2_fragment, container, false);

        // Grab and setup the RecyclerView
        mAnnualList = root.findViewById(R.id.annualList);
        mAnnualList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Button for current year
        mYear = root.findViewById(R.id.annualYear);
        // Loads the account for the shown date into the shared view model before navigating,
        // because the edit fragment reads it from there.
        mYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TDate date = mViewModel.getCurrentDate();
                AnnualAccount account = mListener.annualGet(date);
                mViewModel.setAnnualAccount(account);
                // go to edit annual account fragment
                NavController navController = Navigation.findNavController(v);
                navController.navigate(R.id.nav_annualaccount_edit);
            }
        });

        // reduce year button
        ImageButton prevButton = root.findViewById(R.id.annualPrevYear);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TDate date = mViewModel.getCurrentDate();
                // Stepping back is allowed only while the year stays within the collected period.
                // Example: with data for 2019 to 2022, pressing this at 2019 does nothing.
                int year = date.getYear() - 1;
                if (year >= mDataPeriod.getBegin().getYear()) {
                    date.set(year, date.getMonth(), date.getDay());
                    mViewModel.setCurrentDate(date);
                }
            }
        });

        // raise year button
        ImageButton nextButton = root.findViewById(R.id.annualNextYear);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TDate date = mViewModel.getCurrentDate();
                int year = date.getYear() + 1;
                // Mirrors the lower bound: the year may not pass the end of the collected period.
                if (year <= mDataPeriod.getEnd().getYear()) {
                    date.set(year, date.getMonth(), date.getDay());
                    mViewModel.setCurrentDate(date);
                }
            }
        });

        // busy indicator
        mBusy = root.findViewById(R.id.annualProgress);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Use the ViewModel
        mViewModel = new ViewModelProvider(requireActivity()).get(AnnualViewModel.class);

        // Create observer the updates the year
        final Observer<TDate> yearObserver = new Observer<TDate>() {
            // Observer bound to the view lifecycle; every new current date rebuilds the list for
            // that year.
            @Override
            public void onChanged(@Nullable final TDate date) {
                refresh(date);
            }
        };
        // Link the Observer for the Live data list
        mViewModel.currentDate().observe(getViewLifecycleOwner(), yearObserver);

        // get accounts
        TDatePeriod period = mListener.annualGetAnnualAccounts(mAnnualAccounts);
        // The listener fills mAnnualAccounts and returns the covered period. Its bounds limit the
        // previous and next buttons, and its end becomes the first shown year.
        mDataPeriod.set(period.getBegin(), period.getEnd());

        // update date
        mViewModel.setCurrentDate(period.getEnd());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            mListener = (AnnualListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException("calling Fragment must implement AnnualListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface AnnualListener {
        TDatePeriod annualGetAnnualAccounts(ArrayList<AnnualAccount> value);
        AnnualAccount annualGet(TDate year);
        void annualGetTrackings(ArrayList<Tracking> value, TDatePeriod period, Absences.ABSENCES absence);
    }

    /**
     * Builds each row's content by kind. Holders are reused while scrolling, so the content area
     * is emptied before inflating the layout for the new kind.
     */
    private class AnnualAccountsAdapter extends RecyclerView.Adapter<AnnualAccountsAdapter.AnnualAccountViewHolder>{

        private final ArrayList<AnnualDetail> mList;
        private final LayoutInflater mInflater;

        public AnnualAccountsAdapter(Context context, ArrayList<AnnualDetail> list) {
            Log.d(DTAG, "create adapter (count=" + list.size() + ")");
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        /**
         * called by Android in case there is no MyViewHolder available to show in
         * RecyclerView while scrolling. This method creates ViewHolder and returns
         * it to the caller
         * @param parent -> object of this adapter
         * @param viewType -> type of view
         * @return AnnualAccountViewHolder object
         */
        @NonNull
        @Override
        public AnnualAccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.annual_detail2, parent,false);
            return new AnnualAccountViewHolder(view);
        }

        /**
         * called by Android in case after creation of MyViewHolder (see above) or in case
         * Android try to display a different MyViewHolder while RecyclerView gets swiped.
         * This method binds all item from the "annual_detail" to the MyViewHolder and finally to the
         * RecyclerView
         * @param holder -> MyViewHolder object
         * @param position -> required to get the AnnualDetail element
         */
        @Override
        public void onBindViewHolder(@NonNull AnnualAccountViewHolder holder, int position) {
            AnnualDetail detail = mList.get(position);

            LayoutInflater inflater = (LayoutInflater) holder.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup content = holder.mView.findViewById(R.id.annualDetailContent);
            // create content based on kind
            content.removeAllViews();
            Log.d(DTAG, "create content...");
            switch (detail.kind()) {
                case AnnualDetail.HEAD_VACATION:
                    Log.d(DTAG, "vacation header");
                    // With a root given, inflate attaches the layout to content and returns
                    // content, so findViewById searches the freshly added views.
                    View vacationHead = inflater.inflate(R.layout.annual_detail_title, content);
                    TextView tvHead = vacationHead.findViewById(R.id.annualDetailTitle);
                    tvHead.setText(R.string.text_absence_vacation);
                    break;
                case AnnualDetail.HEAD_RELIEFTIME:
                    Log.d(DTAG, "relief header");
                    View reliefHead = inflater.inflate(R.layout.annual_detail_title, content);
                    TextView rtHead = reliefHead.findViewById(R.id.annualDetailTitle);
                    rtHead.setText(R.string.text_ReliefTime);
                    break;
                case AnnualDetail.KIND_VACATION:
                    Log.d(DTAG, "vacation content");
                    View vacationDetail = inflater.inflate(R.layout.annual_detail_content, content);
                    TextView tvText = vacationDetail.findViewById(R.id.annualDetailText);
                    tvText.setText(detail.getDetailText());
                    TextView tvAmount = vacationDetail.findViewById(R.id.annualDetailAmount);
                    // A single day uses its own text; every other count, including 0, uses the "%d
                    // Tage" pattern.
                    if (detail.getVacationDays() == 1) {
                        tvAmount.setText(R.string.text_one_day);
                    } else {
                        tvAmount.setText(String.format(Locale.GERMANY, "%d Tage", detail.getVacationDays()));
                    }
                    break;
                case AnnualDetail.KIND_RELIEFTIME:
                    Log.d(DTAG, "relieftime content");
                    View reliefDetail = inflater.inflate(R.layout.annual_detail_content, content);
                    TextView rtText = reliefDetail.findViewById(R.id.annualDetailText);
                    rtText.setText(detail.getDetailText());
                    TextView rtAmount = reliefDetail.findViewById(R.id.annualDetailAmount);
                    rtAmount.setText(String.format("%s Std.", detail.getReliefAmount().getTimeString()));
                    break;
                case AnnualDetail.FOOTER_ANY:
                    Log.d(DTAG, "footer");
                    View footer = inflater.inflate(R.layout.annual_detail_footer, content);
                    // total vacation
                    TextView vacation = footer.findViewById(R.id.annualDetailVacation);
                    // Days taken are set against the entitlement of the account in the view model
                    // at bind time, which refresh set for this year.
                    vacation.setText(String.format(Locale.GERMANY, "%d / %d Tage", detail.getVacationDays(),
                            mViewModel.getAnnualAccount().getVacationDays()));
                    // total relief time
                    TextView reliefTime = footer.findViewById(R.id.annualDetailRelief);
                    reliefTime.setText(String.format(Locale.GERMANY, "%s / %s Std.",
                            detail.getReliefAmount().getTimeString(),
                            mViewModel.getAnnualAccount().getReliefTime().getTimeString()));
                    break;
                default:
                    // ignore invalid kind
                    break;
            }
        }

        /**
         * called by Android to check how many MyViewHolders has to be displyed by
         * RecyclerView
         * @return size of list that contains the AnnualDetails
         */
        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Class as ViewHolder that will be used by RecyclerView
         */
        public class AnnualAccountViewHolder extends RecyclerView.ViewHolder {

            private final Context mContext;
            private final View mView;

            public AnnualAccountViewHolder(View v) {
                super(v);
                mContext = v.getContext();
                // keep view in order to receive contained items
                mView = v;
            }
        }
    }

    /**
     * prepare the annual accounts list on worker thread
     */
    private void refresh(TDate date) {
        // Months count from 0 here, so the period runs from the first of January to the last of
        // December of the date's year.
        final TDate begin  = new TDate(date.getYear(), TDate.JANUARY, 1);       // 1st Jan of current date
        final TDate end = new TDate(date.getYear(), TDate.DECEMBER, 31);        // 31st Dec of current date
        final TDatePeriod period = new TDatePeriod();               // period is between these two of above
        // The year's account is loaded on the main thread before the worker starts, so the
        // footer's entitlement belongs to the year being listed.
        period.set(begin, end);

        // prepare AnnualAccount
        mViewModel.setAnnualAccount(mListener.annualGet(date));

        // define the kind of data
        final ArrayList<Tracking> vacations = new ArrayList<>();
        // New lists per call, captured by the worker. Each call works on its own data and hands a
        // new adapter to the list, unless a later call has started since.
        final ArrayList<Tracking> reliefTimes = new ArrayList<>();

        // define list for annual details
        final ArrayList<AnnualDetail> details = new ArrayList<>();

        mYear.setText(date.getDateString("yyyy"));

        // show busy indicatior
        mBusy.setVisibility(View.VISIBLE);

        // taken here, since the fragment may be detached before the worker runs
        final AnnualListener listener = mListener;
        final int refreshRun = ++mRefreshRuns;

        // run in a worker thread
        Runnable run = new Runnable() {
            // Fetches both kinds for the period off the main thread. Merging compares only
            // neighbouring entries, so runs are found only if each list is in date order.
            @Override
            public void run() {
                // get vacation data
                listener.annualGetTrackings(vacations, period, Absences.ABSENCES.TTAbsenceVacation);
                // get relief time data
                listener.annualGetTrackings(reliefTimes, period, Absences.ABSENCES.TTAbsenceReliefTime);

                Tracking vac;
                AnnualDetail detail;

                // generate vacation details
                Log.d(DTAG, "refresh() vacation count #" + vacations.size());
                // Each row covers a run of consecutive days. Example: vacation on 3, 4, 5 and 9
                // June gives "03. 06. … - 05. 06. …" with 3 days and a row for the 9th with 1 day.
                int max = vacations.size();
                AnnualDetail vacationHeader = new AnnualDetail();
                vacationHeader.setKind(AnnualDetail.HEAD_VACATION);
                details.add(vacationHeader);

                for (int index = 0; index < max; index++) {
                    // get vacation
                    vac = vacations.get(index);
                    Log.d(DTAG, "refresh() vacation #" + index + " " + vac.getDate().getDateString("yyyy-MM-dd"));

                    // create new instance for the next annual content section
                    detail = new AnnualDetail();

                    // create period for response text
                    TDatePeriod dates = new TDatePeriod();
                    dates.set(vac.getDate(), vac.getDate());

                    // more than one vacation
                    if (max > 1) {
                        int count = 1;
                        // get the next day
                        int index2 = index + 1;
                        // Extends the run while the next entry is the following day. After the
                        // match vac takes over nextVac, so the next comparison starts from the
                        // newest day of the run.
                        while (index2 < max) {
                            Log.d(DTAG, "refresh() vacation subcount #" + index2);
                            Tracking nextVac = vacations.get(index2);
                            // check if next day
                            if (vac.getDate().isNextDay(nextVac.getDate())) {
                                // set next vacation
                                vac.set(nextVac);
                                // increase period for response text
                                dates.setEnd(nextVac.getDate());
                                // proceed to next vacation (for loop reason)
                                count++;
                                // Only index2 moves inside the run; index is set from it when the
                                // run ends.
                                index2++;
                            } else {
                                // almost finish this text
                                // set index to next vacation (will be done in for loop soon)
                                index = index2 - 1;
                                // set title
                                detail.setDetailText(AnnualDetail.KIND_VACATION, dates);
                                // set amount but seek past last comparable vacation
                                detail.setVacationDays(count);
                                // copy content to results list
                                details.add(detail);
                                // index = index2 - 1 makes the for loop's index++ land on the
                                // first entry outside this run.
                                break;
                            }
                        }
                        // obviously there is not a further vacation
                        if (index2 >= max) {
                            // remember we are found to this content
                            index = index2 - 1;
                            // set title
                            detail.setDetailText(AnnualDetail.KIND_VACATION, dates);
                            // set amound but seek past last comparable vacation
                            detail.setVacationDays(count);
                            // copy content to results list
                            details.add(detail);
                            // Reached when the run lasts to the end of the list; index then ends
                            // the for loop.
                            Log.d(DTAG, "refresh() vacation final count = #" + index2 + " max = #" + max);
                        }
                    } else {
                        // same as before since already created
                        // set title
                        detail.setDetailText(AnnualDetail.KIND_VACATION, dates);
                        // set amound but ensure 1 vacation
                        detail.setVacationDays(1);
                        // copy content to results list
                        details.add(detail);
                    }

                    // next vacation (if there any)
                }

                // generate relief time details
                int maxRT = reliefTimes.size();
                // Relief times are merged the same way as vacations, summing the time of every day
                // in a run. Example: consecutive days with 1:30 and 2:00 give one row of 3:30.
                Tracking reliefTime;
                AnnualDetail reliefTimeHeader = new AnnualDetail();
                reliefTimeHeader.setKind(AnnualDetail.HEAD_RELIEFTIME);
                details.add(reliefTimeHeader);
                // A single entry skips the merge loop and becomes a row of its own.
                for (int index = 0; index < maxRT; index++) {
                    reliefTime = reliefTimes.get(index);

                    // New TDatePeriod and AnnualDetail per row, because each row is added to
                    // details by reference.
                    TDatePeriod dates = new TDatePeriod();
                    // create new instance for the next annual content section
                    detail = new AnnualDetail();

                    dates.set(reliefTime.getDate(), reliefTime.getDate());
                    // create day

                    TTime rt = new TTime(reliefTime.reliefTime());

                    // more than one relief time
                    if (maxRT > 1) {
                        int index2 = index + 1;
                        while (index2 < maxRT) {
                            Tracking nextRT = reliefTimes.get(index2);
                            // check if nextr day
                            if (reliefTime.getDate().isNextDay(nextRT.getDate())) {
                                // set next vacation
                                reliefTime = nextRT;
                                // increase period for response text
                                dates.setEnd(nextRT.getDate());
                                // add relief time
                                rt.add(nextRT.reliefTime());
                                // proceed to next vacation (for loop reason)
                                index2++;
                            } else {
                                // almost finish this text
                                // set index to next vacation
                                index = index2 - 1;
                                // create response text
                                // set title
                                detail.setDetailText(AnnualDetail.KIND_RELIEFTIME, dates);
                                // set amount
                                detail.setReliefAmount(rt);
                                // copy content to results list
                                details.add(detail);
                                break;
                            }
                        }
                        // obviously there is not a further vacation
                        if (index2 >= maxRT) {
                            // remember we are found to this content
                            index = index2 - 1;
                            // set title
                            detail.setDetailText(AnnualDetail.KIND_RELIEFTIME, dates);
                            // set amount
                            detail.setReliefAmount(rt);
                            // copy content to results list
                            details.add(detail);
                            Log.d(DTAG, "refresh() relief final count = #" + index2 + " max = #" + maxRT);
                        }
                    } else {
                        // same as before since already created
                        // set title
                        detail.setDetailText(AnnualDetail.KIND_RELIEFTIME, dates);
                        // set amount
                        detail.setReliefAmount(rt);
                        // copy content to results list
                        details.add(detail);
                    }
                }

                // generate total
                int allVacations = vacations.size();
                // Footer totals: vacation days are the number of vacation entries, and relief time
                // is the sum over all relief entries.
                TTime allReliefTime = new TTime();
                for (Tracking rt : reliefTimes) {
                    allReliefTime.add(rt.reliefTime());
                }
                AnnualDetail total = new AnnualDetail();
                total.setReliefAmount(allReliefTime);
                total.setVacationDays(allVacations);
                total.setKind(AnnualDetail.FOOTER_ANY);
                // The footer is always added last, and both headers always come first in their
                // sections. An empty year still shows two headers and a footer with zeros.
                details.add(total);

                // load visual content using main thread
                mBusy.post(new Runnable() {
                    // posted to mBusy so that setAdapter and the visibility change run on the main
                    // thread.
                    @Override
                    public void run() {
                        if (refreshRun != mRefreshRuns)
                            return;
                        // pass details to the adapter
                        AnnualAccountsAdapter adapter = new AnnualAccountsAdapter(getContext(), details);

                        // Attach the adapter to the recyclerview to populate items
                        mAnnualList.setAdapter(adapter);

                        // remove busy indicatior
                        mBusy.setVisibility(View.GONE);
                    }
                });
            }
        };

        // create worker thread
        new Thread(run).start();
    }

    /**
     * Internal class AnnualDetail contains the detail for an annual item
     */
    private static class AnnualDetail {
        // predefined values for different sections
        static final int HEAD_VACATION = 1;
        static final int HEAD_RELIEFTIME = 2;
        static final int KIND_VACATION = 3;
        static final int KIND_RELIEFTIME = 4;
        static final int FOOTER_ANY = 5;
        // pattern to generate the information line
        private static final String DETAILPATTERN = "dd. MM. yyyy";
        // Year, Vacation & Relief Time part of the detail text
        private String mDetailText = "";
        // kind of content section ( vacation, reliefTime, ...)
        private int mKind = 0;
        // amount of relief time
        private final TTime mReliefAmount = new TTime();
        // amount of vacation days
        private int mVacationDays = 0;

        /**
         * AnnualDetail constructor
         * prepare all used elements
         */
        public AnnualDetail() {
        }

        /**
         * set the detail text based on the kind and period
         * @param period -> period for the detail text
         * @param kind -> kind of detail text
         */
        public void setDetailText(int kind, TDatePeriod period) {
            // only for different period
            if (period.isSame()) {
                // A period of one day shows a single date, otherwise begin and end joined by " -
                // ". The kind is set here as well.
                mDetailText = String.format("%s", period.getBegin().getDateString(DETAILPATTERN));
            } else {
                mDetailText = String.format("%s - %S", period.getBegin().getDateString(DETAILPATTERN),
                        period.getEnd().getDateString(DETAILPATTERN));
            }
            mKind = kind;
        }

        /**
         * set the relief time amount of this period
         * @param value -> TTime value of relief time
         */
        public void setReliefAmount(TTime value) {
            mReliefAmount.set(value);
        }

        /**
         * get the relief time amount of this period
         * @return TTime based copy of the internal relief time amount
         */
        public TTime getReliefAmount() {
            return new TTime(mReliefAmount);
        }

        /**
         * set the vacation amount of this period
         * @param value -> integer value of amount of vacation days
         */
        public void setVacationDays(int value) {
            mVacationDays = value;
        }

        /**
         * get the vacation amount of this period
         * @return integer value of amount of vacation days
         */
        public int getVacationDays() {
            return mVacationDays;
        }

        /**
         * set the internal kind of detail object
         * @param value -> new kind
         */
        public void setKind(int value) {
            mKind = value;
        }

        /**
         * get the detail information text
         * @return string containing the detailed text information
         */
        public String getDetailText() {
            // Headers return fixed titles. The adapter sets the header text from string resources
            // and calls this only for vacation and relief rows.
            switch (mKind) {
                case HEAD_VACATION:
                    return "Erholungsurlaub";
                case HEAD_RELIEFTIME:
                    return "Entlastungszeit";
                default:
                    return mDetailText;
            }
        }

        /**
         * get the kind of detail object
         * @return integer of kind of object
         */
        public int kind() {
            return mKind;
        }
    }
}
