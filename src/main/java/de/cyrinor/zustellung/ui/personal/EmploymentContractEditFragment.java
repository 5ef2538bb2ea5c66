/*
 * Screen for editing the employment contract held in the activity-scoped PersonalViewModel: its
 * date, picked through a DateDialog; its deployment, as replacement or fixed; and its amount in
 * hours and minutes. Each control change reads the contract from the view model, changes one part
 * and sets the contract back, while observers on the contract LiveData fill the controls and the
 * date label. The floating button hands the contract to the host's EditContractListener on a
 * background thread and navigates up. The date can be picked only when the view model is not in
 * edit mode.
 */
package de.cyrinor.zustellung.ui.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.personal.EmploymentContract;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.ui.dialogs.DateDialog;
import de.cyrinor.zustellung.ui.dialogs.Messages;

public class EmploymentContractEditFragment extends Fragment implements DateDialog.DateDialogListener
{
    public static EmploymentContractEditFragment newInstance()
    {
        return new EmploymentContractEditFragment();
    }

    /**
     * Host taken from the context in onAttach and cleared in onDetach.
     */
    private EditContractListener mListener;
    private Button               mSelectDate;
    private RadioGroup           mDeployment;
    private NumberPicker         mHour;
    private NumberPicker         mMinute;
    private TextView             mDecimalTime;
    private ProgressBar          mBusy;

    private PersonalViewModel mShared;

    public interface EditContractListener
    {
        /**
         * Speichere Arbeitszeitvertrag
         */
        void editContractWrite(EmploymentContract contract);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The context is the hosting Activity, so the Activity must implement
            // EditContractListener.
            mListener = (EditContractListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("calling Fragment must implement EditContractListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.contract_edit_fragment, container, false);

        mSelectDate = view.findViewById(R.id.personalSelectContractDate);
        mSelectDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In edit mode the date stays fixed; onActivityCreated also disables this button.
                if (!mShared.getEditMode())
                {
                    FragmentManager fm = getParentFragmentManager();
                    DateDialog      dlg = DateDialog.newInstance(mShared.getEmploymentContract().getDate());
                    // The dialog returns its result to this fragment through onDateAccept.
                    dlg.setTargetFragment(EmploymentContractEditFragment.this, 0);
                    dlg.show(fm, null);
                }
            }
        });

        mDeployment = view.findViewById(R.id.personalDeployment);
        mDeployment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                EmploymentContract contract = mShared.getEmploymentContract();

                // Any other id leaves the contract unchanged, but it is still set back.
                if (checkedId == R.id.personalAsSurrogate)
                {
                    contract.set(true);
                }
                else if (checkedId == R.id.personalAsFixed)
                {
                    contract.set(false);
                }

                mShared.setEmploymentContract(contract);
            }
        });

        mHour = view.findViewById(R.id.personalSelectHour);
        mHour.setMinValue(0);
        // Hours run from 0 to 48 and minutes from 0 to 59.
        mHour.setMaxValue(48);
        mHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int hour)
            {
                EmploymentContract contract = mShared.getEmploymentContract();
                TTime              amount   = contract.getAmount();
                // Only the hour part changes and the minute is kept; for example, 38 h 30 min with
                // hour 40 picked gives 40 h 30 min.
                amount.setHour(hour);
                contract.set(amount);
                // The label is updated at once, without waiting for the LiveData observer.
                setDecimalTime(amount);
                mShared.setEmploymentContract(contract);
            }
        });

        mMinute = view.findViewById(R.id.personalSelectMinute);
        mMinute.setMinValue(0);
        mMinute.setMaxValue(59);
        mMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int minute)
            {
                EmploymentContract contract = mShared.getEmploymentContract();
                TTime              amount   = contract.getAmount();
                amount.setMinute(minute);
                contract.set(amount);
                setDecimalTime(amount);
                mShared.setEmploymentContract(contract);
            }
        });

        mDecimalTime = view.findViewById(R.id.personalDecimalTime);
        mBusy = view.findViewById(R.id.contractEditProgress);

        FloatingActionButton btn = view.findViewById(R.id.personalWriteEmploymentContract);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The contract is set once more before saving, so observers see the contract being
                // written.
                final EmploymentContract contract = mShared.getEmploymentContract();
                mShared.setEmploymentContract(contract);

                mBusy.setVisibility(View.VISIBLE);

                // editContractWrite runs on a new thread, through the listener taken here, since
                // navigateUp below detaches this fragment. Hiding the progress bar goes through
                // mBusy.post, because views must be changed on the UI thread.
                final EditContractListener listener = mListener;
                Runnable task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.editContractWrite(contract);
                        mBusy.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mBusy.setVisibility(View.GONE);
                            }
                        });
                    }
                };
                Thread thread = new Thread(task);
                thread.start();

                // The message and the navigation happen right after the thread starts, without
                // waiting for the write to finish.
                Messages.showSnackMessage(view,"Vertragsdaten gespeichert, Istzeitkonto zurückgesetzt.");
                Navigation.findNavController(v).navigateUp();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The listeners made in onCreateView read mShared only on user input, after this has run.
        mShared = new ViewModelProvider(requireActivity()).get(PersonalViewModel.class);

        Observer<EmploymentContract> initEmploymentContractObserver = new Observer<EmploymentContract>()
        {
            @Override
            public void onChanged(EmploymentContract contract)
            {
                EmploymentContractEditFragment.this.refresh(contract);
            }
        };
        // Observers use the view lifecycle, so they stop with the view and are added again for
        // each new view.
        mShared.employmentContract().observe(getViewLifecycleOwner(), initEmploymentContractObserver);

        Observer<EmploymentContract> contractDateObserver = new Observer<EmploymentContract>()
        {
            @Override
            public void onChanged(EmploymentContract contract)
            {
                mSelectDate.setText(contract.getDate().getDateString("EEEE, dd.MM.yyyy"));
            }
        };
        // A second observer that keeps the date label up to date.
        mShared.employmentContract().observe(getViewLifecycleOwner(), contractDateObserver);

        // Matches the edit-mode check in the date button's click handler.
        mSelectDate.setEnabled(!mShared.getEditMode());

        // The progress bar starts hidden; the write button shows it.
        mBusy.setVisibility(View.GONE);
    }

    /**
     * Moves every part of the contract into the controls: date label, hour and minute pickers,
     * decimal label and deployment button.
     */
    private void refresh(EmploymentContract contract)
    {
        mSelectDate.setText(contract.getDate().getDateString("EEEE, dd.MM.yyyy"));
        mHour.setValue(contract.getAmount().getHour());
        mMinute.setValue(contract.getAmount().getMinute());
        setDecimalTime(contract.getAmount());

        // Replacement maps to the surrogate button, otherwise to fixed; when the checked button
        // changes, check() fires the group's listener, which sets the contract again.
        if (contract.getAsReplacement())
        {
            mDeployment.check(R.id.personalAsSurrogate);
        }
        else
        {
            mDeployment.check(R.id.personalAsFixed);
        }
    }

    /**
     * Shows the amount as formatted by getTimeString(true, false), followed by "Stunden".
     */
    private void setDecimalTime(TTime amount)
    {
        mDecimalTime.setText(String.format("%s Stunden", amount.getTimeString(true, false)));
    }

    @Override
    public void onDateAccept(TDate date)
    {
        // Called by DateDialog on acceptance: replaces the contract date and sets the contract
        // again, so the observers update the label.
        EmploymentContract contract = mShared.getEmploymentContract();
        contract.set(date);
        mShared.setEmploymentContract(contract);
    }

}
