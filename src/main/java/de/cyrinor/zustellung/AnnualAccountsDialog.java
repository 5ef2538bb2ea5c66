/*
 * Dialog fragment for entering vacation days and relief time for one year chosen from a spinner.
 * newInstance hands it the year strings and starting values, and onAttach casts the target
 * fragment to AnnualAccountsListener, which receives OK, cancel and year-change events. Picking a
 * year asks the listener to overwrite the dialog's own AnnualAccounts in place and then refreshes
 * both fields. The relief-time button opens a TimeValueDialog targeted at this dialog, and its
 * result comes back through onTimeValueDialogPositiveClick.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

public class AnnualAccountsDialog extends AppCompatDialogFragment
        implements TimeValueDialog.TimeValueDialogListener
{
    private AnnualAccountsListener annualAccountsListener;

    /**
     * The dialog's own working object; initialize copies the caller's values into it with set, and
     * the year-change callback overwrites it in place.
     */
    private AnnualAccounts annualAccounts = new AnnualAccounts();
    private EditText aadVacationDays;
    private Button aadReliefTime;
    private Spinner aadYear;

    /**
     * Year strings that must parse as integers; a spinner position is an index into this list.
     */
    private ArrayList<String> yearList;
    /**
     * Points to this instance so that anonymous listeners, where this means the listener, can make
     * it the target of the TimeValueDialog.
     */
    private AnnualAccountsDialog dialog;

    /**
     * Attaches listener
     * @param context = Context
     */
    @Override
    public void onAttach(Context context)
    {
        // The target fragment must implement AnnualAccountsListener, otherwise the cast after this
        // call throws ClassCastException.
        super.onAttach(context);
        // the target fragment receives the dialog events
        annualAccountsListener = (AnnualAccountsListener) getTargetFragment();
    }

    /**
     * Detaches listener
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        annualAccountsListener = null;
    }

    /**
     * Get instance of class
     */

    public static AnnualAccountsDialog newInstance(ArrayList<String> years, AnnualAccounts annualAccounts)
    {
        AnnualAccountsDialog instance = new AnnualAccountsDialog();
        instance.initialize(years, annualAccounts);
        return instance;
    }

    /**
     * Must run before onCreateView, which builds the spinner adapter from yearList; a null
     * annualAccounts keeps the defaults of a new AnnualAccounts.
     */
    void initialize(ArrayList<String> years, AnnualAccounts annualAccounts)
    {
        yearList = years;
        if(annualAccounts != null) {
            this.annualAccounts.set(annualAccounts);
        }
        this.dialog = this;
    }

    /**
     * Creates dialog
     * @param savedInstanceState = Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates view
     * @param inflater = LayoutInflater
     * @param container = ViewGroup
     * @param savedInstanceState = Bundle
     * @return View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.annual_accounts_dialog, container, false);

        /*
         * vacation days for year x
         */
        aadVacationDays = view.findViewById(R.id.aadVacationDays);
        aadVacationDays.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;
                // Only the Done action is consumed, and it clears focus; other actions return
                // false so the system handles them.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    aadVacationDays.clearFocus();
                    result = true;
                }
                return result;
            }
        });

        /*
         * amount of relief time for year x
         * This field, when clicked, opens TimeValueDialog.
         */
        aadReliefTime = view.findViewById(R.id.aadReliefTime);
        aadReliefTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager fm =
                        Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                TimeValueDialog timeValueDialog =
                        TimeValueDialog.newInstance(annualAccounts.getReliefTime());
                timeValueDialog.setMaxHour(102, 0);
                // With this dialog as target, the chosen time returns through
                // onTimeValueDialogPositiveClick below.
                timeValueDialog.setTargetFragment(dialog,0);
                timeValueDialog.show(fm, null );
            }
        });

        /*
         * ok button is pushed: values are passed on and the dialog is closed,
         * as long as vacation days are given
         */
        Button button = view.findViewById(R.id.aadOk);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TDate d = new TDate();

                // The year comes from the spinner's current position, not from annualAccounts, so
                // the stored year matches what the user sees.
                int year = Integer.parseInt(yearList.get(aadYear.getSelectedItemPosition()));
                d.set(year, 0, 1);
                annualAccounts.setYear(d);

                boolean result = false;

                String vd = aadVacationDays.getText().toString();
                // An empty field leaves the dialog open and reports nothing; text that is not an
                // integer makes Integer.parseInt throw NumberFormatException.
                if(!vd.isEmpty()) {
                    annualAccounts.setVacationDays(Integer.parseInt(vd));

                    result = true;
                }

                if(result) {
                    // The listener receives the dialog's own object, not a copy.
                    annualAccountsListener.onAnnualAccountsDialogPositiveClick(annualAccounts);
                    getDialog().dismiss();
                }
            }
        });

        /*
         * aadCancel is pushed
         */
        button = view.findViewById(R.id.aadCancel);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel discards all edits; the listener is only told that it happened.
                annualAccountsListener.onAnnualAccountsDialogNegativeClick();
                getDialog().dismiss();
            }
        });

        /*
         * List of years as they are transferred to the dialog, depending on the provider of the dialog
         */
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(Objects.requireNonNull(getContext()),
                        R.layout.spinner_item, R.id.spiCaption, yearList);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        aadYear = view.findViewById(R.id.aadYear);
        aadYear.setAdapter(arrayAdapter);
        // Preselects the current year when its four-digit string is in yearList, and fills the
        // fields from annualAccounts.
        setYear(new TDate());

        aadYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The listener replaces annualAccounts with the stored values for the picked year,
                // so edits to the previous year that were not confirmed with OK are lost; the
                // fields are then rewritten from it.
                TDate date = new TDate();
                date.set(Integer.parseInt(yearList.get(position)), 0, 1);
                annualAccountsListener.onAnnualAccountsDialogYearChange(date, annualAccounts);

                aadReliefTime.setText(annualAccounts.getReliefTime().getTimeString());
                aadVacationDays.setText(String.valueOf(annualAccounts.getVacationDays()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // nothing to do
            }
        });

        return view;
    }

    /**
     * Scans the whole list, so with duplicates the last match wins; if no string equals the year,
     * the spinner keeps its current selection. For example, yearList ["2018", "2019"] and a date
     * in 2019 select position 1.
     */
    private void setYear(TDate year)
    {
        if(year == null) { year = new TDate(); }
        String y = year.getDateString("yyyy");
        int pos = -1;
        int index = 0;
        for(String year1 : yearList) {
            if(year1.contentEquals(y)) {
                pos = index;
            }

            ++index;
        }

        if(pos >= 0) {
            aadYear.setSelection(pos);
        }

        aadReliefTime.setText(annualAccounts.getReliefTime().getTimeString());
        aadVacationDays.setText(String.valueOf(annualAccounts.getVacationDays()));
    }

    /**
     * set new time value for relief time
     * @param time = TTime
     * @see TTime
     */
    @Override
    public void onTimeValueDialogPositiveClick(TTime time)
    {
        annualAccounts.setReliefTime(time);
        aadReliefTime.setText(annualAccounts.getReliefTime().getTimeString());
    }

    /**
     * nothing happen if cancel button is pushed
     */
    @Override
    public void onTimeValueDialogNegativeClick()
    {
        // nothing to do
    }

    /**
     * Listener for AnnualAccountsDialog
     * - onAnnualAccountsDialogPositiveClick
     * - onAnnualAccountsDialogNegativeClick
     * - onAnnualAccountsDialogYearChange
     */
    public interface AnnualAccountsListener
    {
        /**
         * Called with the dialog's working object after the year and the vacation days have been
         * set.
         */
        void onAnnualAccountsDialogPositiveClick(AnnualAccounts annualAccounts);
        void onAnnualAccountsDialogNegativeClick();
        /**
         * The implementer must fill ad in place through its setters or set, because the dialog
         * reads ad right after this returns.
         */
        void onAnnualAccountsDialogYearChange(TDate y, AnnualAccounts ad);
    }
}
