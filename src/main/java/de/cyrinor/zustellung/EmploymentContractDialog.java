/*
 * Edits one employment contract in a dialog fragment and hands the result to the fragment that
 * opened it. The contract has a date, an hours-and-minutes amount and a replacement flag.
 * newInstance stores a contract built from the caller's one in static state, and onCreateView
 * binds the date button, two number pickers and a switch to it. The date is chosen in a DateDialog
 * that reports back through onDateAccept, and validate gates the OK button on the amount. The
 * listener is read from the target fragment in onAttach, so callers must call setTargetFragment
 * before show; onSaveInstanceState and onCreate carry the contract and the date lock across
 * recreation.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Objects;

public class EmploymentContractDialog extends DialogFragment
                                      implements DateDialog.DateDialogNewListener {

    /**
     * Implemented by the target fragment. The positive callback receives the dialog's static
     * contract, with its flag taken from the switch just before the call.
     */
    public interface EmploymentContractDialogListener {
        void onEmploymentContractDialogPositiveClick(EmploymentContract employmentContract);
        void onEmploymentContractDialogNegativeClick();
    }

    /**
     * Taken from the target fragment in onAttach and cleared in onDetach; the OK and cancel
     * handlers call it without a null check.
     */
    private EmploymentContractDialogListener mListener;
    private TextView display;
    private Switch switchAsReplacement;
    private Button okButton;
    /**
     * Null until onCreateView runs, which is why lockDate and unlockDate check it before touching
     * the button.
     */
    private Button buttonDate = null;

    /**
     * Static, so these hold whatever the most recent newInstance call stored; onCreateView points
     * mFragment at the dialog whose view it builds. newInstance must run before the dialog's view
     * is built, because onCreateView reads this contract. A dialog the system recreates takes the
     * contract and the lock back from the state saved in onSaveInstanceState.
     */
    private static Fragment mFragment;
    private static EmploymentContract mEmploymentContract;
    /**
     * Per instance, unlike the contract. When lockDate runs before the view exists, only this flag
     * is set, and onCreateView applies it later.
     */
    private boolean mLockDate = false;

    public static EmploymentContractDialog newInstance(EmploymentContract employmentContract) {
        EmploymentContractDialog employmentContractDialog = new EmploymentContractDialog();
        mFragment = employmentContractDialog;
        mEmploymentContract = new EmploymentContract();
        // Builds a new contract from the given one's date, amount and flag instead of keeping the
        // caller's object as the static contract.
        mEmploymentContract.set(employmentContract.getDate(),
                                employmentContract.getAmount(),
                                employmentContract.getAsReplacement());
        return employmentContractDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only when the system recreates the dialog. The keys and int
        // encodings must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            TTime amount = new TTime();
            amount.set(savedInstanceState.getInt("amount"));
            mEmploymentContract = new EmploymentContract();
            mEmploymentContract.set(new TDate(savedInstanceState.getInt("date")), amount, savedInstanceState.getBoolean("asReplacement"));
            mLockDate = savedInstanceState.getBoolean("lockDate");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Date and amount are saved as their int values; onCreate turns them back through the
        // TDate int constructor and TTime.set.
        outState.putInt("date", mEmploymentContract.getDate().getValue());
        outState.putInt("amount", mEmploymentContract.getAmount().getValue());
        outState.putBoolean("asReplacement", mEmploymentContract.getAsReplacement());
        outState.putBoolean("lockDate", mLockDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.employment_contract_dialog, container, false);
        // The date dialog below targets this instance, also when the system recreated it.
        mFragment = this;
        okButton = view.findViewById(R.id.ecdButtonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the switch is read here, because the pickers and onDateAccept have already
                // written the amount and date into the contract.
                mEmploymentContract.set(switchAsReplacement.isChecked());
                mListener.onEmploymentContractDialogPositiveClick(mEmploymentContract);
                getDialog().dismiss();
            }
        });
        Button cancelButton = view.findViewById(R.id.ecdButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onEmploymentContractDialogNegativeClick();
                getDialog().dismiss();
            }
        });

        buttonDate = view.findViewById(R.id.ecdSelectDate);
        buttonDate.setText(mEmploymentContract.getDate().getShortDateString());

        // A locked date gets a disabled button and no click listener, so the date cannot be
        // changed while the dialog is open.
        if (mLockDate) {
            lockDate();
        } else {
            unlockDate();
            buttonDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                    DateDialog dateDialog = DateDialog.newInstance(mEmploymentContract.getDate(), buttonDate);
                    // Targets this dialog so that the chosen date comes back through onDateAccept
                    // below.
                    dateDialog.setTargetFragment(mFragment, 0);
                    dateDialog.show(fm, null);
                }
            });
        }

        display = view.findViewById(R.id.ecdDecimalAmount);
        display.setText(mEmploymentContract.getAmount().getTimeString(true, false));

        NumberPicker hourPicker = view.findViewById(R.id.ecdHourPicker);
        hourPicker.setMinValue(0);
        // Hours run from 0 to 48 and minutes from 0 to 59; the pickers start at the contract's
        // current amount.
        hourPicker.setMaxValue(48);
        hourPicker.setValue(mEmploymentContract.getAmount().getHour());
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Each change is written straight into the contract's amount, then the text is
                // refreshed and the OK button re-checked.
                mEmploymentContract.getAmount().setHour(newVal);
                display.setText(mEmploymentContract.getAmount().getTimeString(true, false));
                validate();
            }
        });

        NumberPicker minutePicker = view.findViewById(R.id.ecdMinutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(mEmploymentContract.getAmount().getMinute());
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                mEmploymentContract.getAmount().setMinute(newVal);
                display.setText(mEmploymentContract.getAmount().getTimeString(true, false));
                validate();
            }
        });

        switchAsReplacement = view.findViewById(R.id.ecdAsReplacement);
        switchAsReplacement.setChecked(mEmploymentContract.getAsReplacement() == true);

        // Runs once on creation so the OK button and text colour match the starting amount before
        // any picker is touched.
        validate();

        return view;
    }

    private void validate() {
        boolean isValid = true;
        Context context = getContext();
        TTime amount = mEmploymentContract.getAmount();
        // The amount counts as invalid whenever compare(1, 0) returns zero or less.
        if (amount.compare(1,0) <= 0)
            isValid = false;

        okButton.setEnabled(isValid);
        // The OK button is always updated; the colour is changed only while a context is
        // available.
        if (context != null) {
            if (isValid)
                display.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            else
                display.setTextColor(ContextCompat.getColor(context, R.color.colorPostFail));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener comes from the target fragment, not from the host activity. A target
            // that does not implement the interface gives a ClassCastException with a clearer
            // message.
            mListener = (EmploymentContractDialogListener) getTargetFragment();
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement EmploymentContractDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDateAccept(TDate tDate, Object object) {
        // Stores the picked date in the contract and shows it on the button.
        mEmploymentContract.set(tDate);
        buttonDate.setText(mEmploymentContract.getDate().getShortDateString());
    }

    @Override
    public void onDateReject() {

    }

    /**
     * Can be called before show, as the contract list's edit handler does; then only the flag is
     * set and onCreateView disables the button.
     */
    void lockDate() {
        mLockDate = true;
        Context context = getContext();
        if (context != null && buttonDate != null) {
            buttonDate.setEnabled(false);
            buttonDate.setTextColor(ContextCompat.getColor(context, R.color.colorButtonTextDisabled));
        }
    }

    void unlockDate() {
        mLockDate = false;
        Context context = getContext();
        if (context != null && buttonDate != null) {
            buttonDate.setEnabled(true);
            buttonDate.setTextColor(ContextCompat.getColor(context, R.color.colorButtonText));
        }
    }
}
