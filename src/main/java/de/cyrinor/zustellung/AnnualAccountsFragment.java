/*
 * Shows every stored AnnualAccounts record as a list row and lets the user add or change one
 * through AnnualAccountsDialog. initialize must supply the DatabaseAccess before onCreateView,
 * which loads the records into AnnualAccountsAdapter. The dialog reports back here: OK writes the
 * record and rebuilds the adapter from a fresh read, and a year change loads the stored record for
 * that year into the dialog. Each row is rendered as HTML from values that DatabaseAccess computes
 * per year, including merged date ranges of the tracked days.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AnnualAccountsFragment extends Fragment
implements AnnualAccountsDialog.AnnualAccountsListener
{
    private DatabaseAccess databaseAccess;
    AnnualAccountsAdapter adapter;
    private ArrayList<AnnualAccounts> annualAccountList = null;
    /**
     * Set to this so the anonymous click listener can pass the fragment as the dialog's target.
     */
    private Fragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_annual_accounts, container, false);

        fragment = this;
        adapter = new
                AnnualAccountsAdapter(this.getContext());

        ListView aaAnnualAccountsList = view.findViewById(R.id.aaAnnualAccountsList);
        aaAnnualAccountsList.setAdapter(adapter);
        annualAccountList = databaseAccess.getAnnualAccountsList(null);
        // Each addAnnualAccounts call already notifies the adapter; the call after the loop also
        // covers an empty result.
        for(AnnualAccounts annualAccounts : annualAccountList) {
            adapter.addAnnualAccounts(annualAccounts);
        }
        adapter.notifyDataSetChanged();

        ImageButton newAnnualAccount = view.findViewById(R.id.aaNewAnnualAccount);
        newAnnualAccount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any exception while opening the dialog, for example from requireNonNull when no
                // activity is attached, is printed and no dialog appears.
                try {
                    FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                    TDate date = new TDate();
                    // Starting values come from the record for the current date; a null result is
                    // accepted, because initialize then keeps the defaults.
                    AnnualAccountsDialog dialog =
                            AnnualAccountsDialog.newInstance(databaseAccess.getYears(),
                                    databaseAccess.readAnnualAccounts(date));
                    dialog.setTargetFragment(fragment, 0);
                    dialog.show(fm, null);
                } catch(Exception err) {
                    err.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Must be called before the view is created, because onCreateView and every callback use
     * databaseAccess without a null check.
     */
    void initialize(DatabaseAccess databaseAccess)
    {
        this.databaseAccess = databaseAccess;
    }

    @Override
    public void onAnnualAccountsDialogPositiveClick(AnnualAccounts annualAccounts)
    {
        // Writes first so the re-read list includes the new or changed year, then replaces the
        // adapter's contents instead of appending to them.
        databaseAccess.write(annualAccounts);
        annualAccountList = databaseAccess.getAnnualAccountsList(annualAccountList);
        adapter.annualAccountsList.clear();
        for(AnnualAccounts annualAccounts1 : annualAccountList) {
            adapter.addAnnualAccounts(annualAccounts1);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAnnualAccountsDialogNegativeClick()
    {
        // nothing to do
    }

    @Override
    public void onAnnualAccountsDialogYearChange(TDate year, AnnualAccounts ad)
    {
        // When no record exists, a fresh one carrying only the year is used, so the dialog shows
        // default values instead of the previous year's. ad.set copies into the dialog's own
        // object, which is how the dialog sees the result.
        AnnualAccounts result = databaseAccess.readAnnualAccounts(year);
        if(result == null) {
            result = new AnnualAccounts();
            result.setYear(year);
        }
        ad.set(result);
    }

    /**
     * Row adapter over its own list of AnnualAccounts; each getView queries the database for the
     * year of its row.
     */
    class AnnualAccountsAdapter extends BaseAdapter
    {
        private List<AnnualAccounts> annualAccountsList = new ArrayList<>();
        private final LayoutInflater layoutInflater;

        AnnualAccountsAdapter(Context context)
        {
            this.layoutInflater = LayoutInflater.from(context);
        }

        void addAnnualAccounts(AnnualAccounts annualAccounts)
        {
            this.annualAccountsList.add(annualAccounts);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return annualAccountsList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return annualAccountsList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Kept in the row's tag so that recycled views skip findViewById; only the two
            // TextViews are read here.
            class ViewHolder
            {
                public Context context;
                BaseAdapter adapter;
                int selected;
                TextView txYear;
                TextView txDisplay;
            }

            AnnualAccounts annualAccounts = (AnnualAccounts)getItem(position);
            View view = convertView;
            ViewHolder holder;

            if(convertView == null) {
                view = layoutInflater.inflate(R.layout.annual_account_item, parent, false);
                holder = new ViewHolder();
                holder.selected = position;
                holder.adapter = this;
                holder.context = parent.getContext();
                holder.txYear = view.findViewById(R.id.aaiYear);
                holder.txDisplay = view.findViewById(R.id.aaiDisplay);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
                holder.selected = position;
            }

            holder.txYear.setText(annualAccounts.getYear().getDateString("yyyy"));

            // Starts empty and goes to reliefTime; whatever it holds afterwards is listed as dated
            // planned working times.
            ArrayList<TimeTracking> timeTrackingList = new ArrayList<TimeTracking>();
            TTime raus = databaseAccess.reliefTime(annualAccounts.getYear(), timeTrackingList);
            // The header shows the stored relief time in two getTimeString formats, followed by
            // the current balance raus returned by reliefTime.
            StringBuilder display =
                    new StringBuilder(String.format("<h6>Entlastungszeit insgesamt: " +
                            "%s (%s) Stunden</h6>" +
                            "<p>aktueller Kontostand: %s Stunden</p>",
                            annualAccounts.getReliefTime().getTimeString(),
                            annualAccounts.getReliefTime().getTimeString(true, false),
                            raus.getTimeString()));
            if(timeTrackingList.size() > 0) {
                display.append("<ul>");

                for(TimeTracking timeTracking : timeTrackingList) {
                    display.append(String.format(
                            "<li>&nbsp;%s: %s Stunden</li>\n",
                            timeTracking.accessDate().getDateString("dd.MM.yyyy"),
                            timeTracking.planWorkingTime().getTimeString()));
                }

                display.append("</ul>");
            }

            // A copy moved back one year. Its vacationDays result, called without a list, is shown
            // as carried over and is added to this year's remaining days for the total; for
            // example, 3 from last year and 20 available gives "20 (insgesamt 23)".
            TDate lastYear = new TDate(annualAccounts.getYear());
            lastYear.addYear(-1);
            int fromLastYear = databaseAccess.vacationDays(lastYear, null);
            // The same list object is passed again, and the range list below renders whatever it
            // holds after this call.
            int vaca = databaseAccess.vacationDays(annualAccounts.getYear(), timeTrackingList);

            // Locale.GERMANY fixes the number formatting of each %d.
            display.append(
                    String.format(Locale.GERMANY,
                            "<h6>Erholungsurlaub insgesamt: %d Tage</h6>" +
                            "<p>aus dem Vorjahr: %d Tag(e)</p>" +
                    "<p>noch verfügbar: %d (insgesamt %d) Tag(e)</p>",
                    annualAccounts.getVacationDays(),
                    fromLastYear,
                    vaca,
                    fromLastYear + vaca));
            if(timeTrackingList.size() > 0) {
                display.append("<ul>");

                // consecutive days are merged into one list entry "from - to"
                TDate lastDate = new TDate();
                // The size check above guarantees that the first entry exists. Merging only joins
                // neighbours in list order whose dates are one day apart by TDate.equals. Example
                // with 01.03, 02.03, 03.03 and 05.03: the first entry opens "01.03", the second
                // adds " - " and sets rangeCounter to 1, the third raises it to 2, and the fourth
                // closes the item with startRange 03.03 and opens "05.03". The result is "01.03 -
                // 03.03" and "05.03".
                lastDate.set(timeTrackingList.get(0).accessDate());
                TDate startRange = new TDate();
                int rangeCounter = 0;
                boolean newRange = false;
                for(TimeTracking timeTracking : timeTrackingList) {
                    if(newRange) {
                        // startRange holds the previous entry's date, which ends a range when the
                        // current entry breaks it; addDay then moves lastDate on by one day for
                        // the comparison.
                        startRange.set(lastDate);
                        lastDate.addDay();
                        if(lastDate.equals(timeTracking.accessDate())) {
                            if(rangeCounter == 0) {
                                display.append("&nbsp;-&nbsp;");
                            }
                            ++rangeCounter;
                        } else {
                            if(rangeCounter > 0) {
                                display.append(startRange.getDateString("dd.MM.yyyy"));
                                display.append("</li>");
                            } else {
                                display.append("</li>");
                            }

                            display.append("<li>");
                            display.append("&nbsp;");
                            display.append(timeTracking.accessDate().getDateString("dd.MM.yyyy"));
                            rangeCounter = 0;
                        }
                    } else {
                        display.append("<li>");
                        lastDate.set(timeTracking.accessDate());
                        display.append("&nbsp;");
                        display.append(timeTracking.accessDate().getDateString("dd.MM.yyyy"));
                        newRange = true;
                        rangeCounter = 0;
                    }

                    // Resets lastDate to the real date of this entry, undoing the addDay above.
                    lastDate.set(timeTracking.accessDate());
                }

                // Closes the last open item; an open range is ended with lastDate, which is the
                // final entry's date.
                if(newRange) {
                    if(rangeCounter > 0) {
                        display.append(lastDate.getDateString("dd.MM.yyyy"));
                        display.append("</li>");
                    } else {
                        display.append("</li>");
                    }
                }

                display.append("</ul>");
            }

            holder.txDisplay.setText(
                    Html.fromHtml(display.toString()));

            return view;
        }
    }
}
