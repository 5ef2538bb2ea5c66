/*
 * Edits one year's annual account: its relief time is picked from a spinner and its vacation days
 * are typed into a text field, then the account is handed to the host activity. The account lives
 * in the activity-scoped AnnualViewModel, where AnnualFragment stores it before navigating here.
 * onActivityCreated builds the spinner entries from the account's year and then calls refresh() to
 * load the stored values into the widgets. A spinner selection writes the relief time straight
 * into the view model's account. The floating button adds the vacation days, passes the account to
 * MainActivity.annualEditWrite and navigates back.
 */
package de.cyrinor.zustellung.ui.annual;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import de.cyrinor.zustellung.MainActivity;
import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.personal.AnnualAccount;
import de.cyrinor.zustellung.time.TTime;

import java.util.ArrayList;

public class AnnualEditFragment extends Fragment {
    private static final String DTAG = "zu_AnnualEditF";

    private AnnualEditListener mListener;
    private Context mContext;
    private MainActivity mActivity;

    private AnnualViewModel mViewModel;

    private TextView mYear;
    private Spinner mReliefTime;
    private TextInputEditText mVacationDays;

    /**
     * Spinner entries. Each RELIEFTIME_ constant is both the list index of its entry and the
     * spinner position that onItemSelected receives.
     */
    private final ArrayList<CharSequence> mReliefTimes = new ArrayList<>();
    private static final int RELIEFTIME_NONE = 0;
    private static final int RELIEFTIME_42 = 1;
    private static final int RELIEFTIME_60 = 2;
    private static final int RELIEFTIME_102 = 3;
    private static final int RELIEFTIME_162 = 4;
    /**
     * refresh() matches the account's stored relief time against these values with compare(). A
     * stored value equal to none of them is shown as the "keine" entry.
     */
    private static final TTime RELIEFTIME_T_NONE = new TTime(0, 0);
    private static final TTime RELIEFTIME_T_42  = new TTime(42, 11);   // 2018 -
    private static final TTime RELIEFTIME_T_60  = new TTime(60, 16);   // 2018 -
    private static final TTime RELIEFTIME_T_102 = new TTime(102, 27);  // 2018 -
    private static final TTime RELIEFTIME_T_162 = new TTime(162, 16);  // 2020 -

    static AnnualEditFragment newInstance() {
        return new AnnualEditFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.annual_edit_fragment, container, false);

        // Labels
        mYear = root.findViewById(R.id.annualEditYear);

        // Relief time
        mReliefTime = root.findViewById(R.id.annualEditReliefTime);
        mReliefTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(DTAG, "selected item #" + position);
                AnnualAccount account = mViewModel.getAnnualAccount();
                // Maps the spinner position back to its fixed time. Any position without a case
                // stores the zero time.
                switch (position) {
                    case RELIEFTIME_42:
                        account.setReliefTime(RELIEFTIME_T_42);
                        break;
                    case RELIEFTIME_60:
                        account.setReliefTime(RELIEFTIME_T_60);
                        break;
                    case RELIEFTIME_102:
                        account.setReliefTime(RELIEFTIME_T_102);
                        break;
                    case RELIEFTIME_162:
                        account.setReliefTime(RELIEFTIME_T_162);
                        break;
                    case RELIEFTIME_NONE:
                    default:
                        // none
                        account.setReliefTime(RELIEFTIME_T_NONE);
                        break;
                }
                // Writes the changed account back to the shared view model. Calling setSelection
                // in refresh() can also fire this callback, which then stores the same value
                // again.
                mViewModel.setAnnualAccount(account);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Vacation
        mVacationDays = root.findViewById(R.id.annualEditVacationDays);

        // Button(s)
        FloatingActionButton fab = root.findViewById(R.id.annualEditWrite);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnnualAccount account = mViewModel.getAnnualAccount();
                // vacationDays
                if (mVacationDays.getText().toString().length() == 0) {
                    account.setVacationDays(0);
                } else {
                    account.setVacationDays(Integer.parseInt(mVacationDays.getText().toString()));
                }
                // The account goes to the host through MainActivity directly, not through
                // mListener.
                mActivity.annualEditWrite(account);
                Log.d(DTAG, "write: " + mViewModel.getAnnualAccount().toString());
                // back to annual fragment
                NavController navController = Navigation.findNavController(v);
                // Returns to the previous destination, normally the annual overview.
                navController.navigateUp();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Use the ViewModel
        mViewModel = new ViewModelProvider(requireActivity()).get(AnnualViewModel.class);

        // Relief Times
        TDate date = mViewModel.getAnnualAccount().getYear();
        int year = date.getYear();
        // clear list
        mReliefTimes.clear();
        // always add zero entry
        mReliefTimes.add(RELIEFTIME_NONE, "keine");
        // relief times available since 2018
        if (year >= 2018) {
            mReliefTimes.add(RELIEFTIME_42, "42,19 Std.");
            mReliefTimes.add(RELIEFTIME_60, "60,27 Std.");
            mReliefTimes.add(RELIEFTIME_102, "102,46 Std.");
        }
        // additional relief time available since 2020
        if (year >= 2020) {
            mReliefTimes.add(RELIEFTIME_162, "162,27 Std.");
        }
        // create new adapter
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_display, R.id.spinnerDeliveryAreaText, mReliefTimes);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        mReliefTime.setAdapter(adapter);

        // refresh the UI
        refresh(mViewModel.getAnnualAccount());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both onCreate and onActivityCreated fetch the view model. With the same activity as
        // owner, ViewModelProvider returns the same instance each time.
        mViewModel = new ViewModelProvider(requireActivity()).get(AnnualViewModel.class);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // The host activity must implement AnnualEditListener. Otherwise attaching fails with
            // a ClassCastException carrying a clearer message.
            mListener = (AnnualEditListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException("calling Fragment must implement AnnualEditListener");
        }
        mContext = context;
        // This cast assumes the host is MainActivity; annualEditWrite is called through it.
        mActivity = (MainActivity) requireActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface AnnualEditListener {
        void annualEditWrite(AnnualAccount value);
    }

    private void refresh(AnnualAccount value) {
        Log.d(DTAG, "refresh() " + value.toString());
        // Works on a copy, so the comparisons below never touch the account's own value.
        TTime relief = new TTime(value.getReliefTime());

        // Starts at "keine" and is overwritten by each match. If several matched, the last check
        // would win.
        int id = RELIEFTIME_NONE;
        if (0 == relief.compare(RELIEFTIME_T_42)) id = RELIEFTIME_42;
        if (0 == relief.compare(RELIEFTIME_T_60)) id = RELIEFTIME_60;
        if (0 == relief.compare(RELIEFTIME_T_102)) id = RELIEFTIME_102;
        if (0 == relief.compare(RELIEFTIME_T_162)) id = RELIEFTIME_162;
        mReliefTime.setSelection(id);

        // A stored 0 shows as "0", which the write button stores back as 0.
        mVacationDays.setText(String.valueOf(value.getVacationDays()));

        mYear.setText(value.getYear().getDateString("yyyy"));
    }
}
