/*
 * Lets the user edit the single ResetAccount held in the activity-scoped ResetAccountViewModel.
 * The date comes from a DateDialog, the amount from the hour and minute pickers plus a sign
 * toggle, and the type from two toggles kept in step. Each widget listener reads the model's
 * account, changes it and writes it back through setResetAccount, which republishes the LiveData.
 * The observer registered in onActivityCreated then calls refresh to redraw the date, hour and
 * minute. The write button hands the account to the host activity's listener on a background
 * thread and navigates up at once. onCreateView must run before onActivityCreated, which uses the
 * toggles.
 */
package de.cyrinor.zustellung.ui.resets;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.db.DbAccess;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.ui.dialogs.DateDialog;

import java.util.ArrayList;

/**
 * The ResetAccountEditFragment module is instantiated from the reset accounts list view. <code>ResetAccountFragment</code>.
 * It provides an interface to edit different fields of an ResetAccount and to write it into the database.
 */
public class ResetAccountEditFragment extends Fragment
        implements DateDialog.DateDialogListener {

    /**
     * Log tag for every Log.d call in this fragment.
     */
    private final static String DTAG = "zu_ResetAccountEditF";

    /**
     * Pattern that refresh uses to format the date shown on the date button.
     */
    private final static String PATTERN_DATE = "dd. MMMM yyyy";

    /**
     * edit callback function to be implemented by the calling activity
     */
    public interface  ResetAccountEditListener {
        /**
         * Write a reset account to the database.
         * @param resetAccount account record to be written to the database
         * @return Arraylist of database access troubles
         */
        public ArrayList<DbAccess.FaultEntry> resetAccountWrite( ResetAccount resetAccount);

        public void resetAccountRefactor();
    }

    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance the list fragment
     * fills before navigating here.
     */
    private ResetAccountViewModel mViewModel;

    private NumberPicker mHour;
    private NumberPicker  mMinute;
    private ToggleButton mSign;

    /**
     * Two toggles that always mirror each other: checked means TYPE.Update and unchecked means
     * TYPE.Reset.
     */
    private ToggleButton mTypeA;
    private ToggleButton mTypeB;

    /**
     * Kept so the anonymous click listener can pass this fragment as the DateDialog target; inside
     * the listener, this refers to the listener itself.
     */
    private ResetAccountEditFragment mFragment;

    private ProgressBar mBusy;

    /**
     * Reached from DateDialog through the target fragment; republishing the account lets the
     * observer redraw the date button text.
     */
    @Override
    public void onDateAccept(TDate date) {
        ResetAccount resetAccount = mViewModel.getResetAccount();
        resetAccount.setDate( date);
        mViewModel.setResetAccount( resetAccount);
    }

    public static ResetAccountEditFragment newInstance() {
        return new ResetAccountEditFragment();
    }

    /**
     * Button whose text shows the current date and which opens the DateDialog.
     */
    private Button mSelectDate;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rest_account_edit_fragment, container, false);

        mFragment = this;
        mBusy = root.findViewById( R.id.resetEditProgress);
        // Hidden until a write starts.
        mBusy.setVisibility( View.GONE);

        FloatingActionButton floatingActionButton = root.findViewById( R.id.resetAccountWrite2);
        floatingActionButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResetAccount resetAccount = mViewModel.getResetAccount();
                Log.d(DTAG, "onClick() write date " + resetAccount.getDate().getDateString() + " amount " + resetAccount.getAccount().getTimeString());
                mBusy.setVisibility( View.VISIBLE);
                // Taken here, since navigateUp below detaches this fragment.
                final ResetAccountEditListener listener = mListener;
                // The write runs off the main thread; only the progress bar update is posted back,
                // because views may only be touched on the UI thread.
                Runnable accountWrite = new Runnable() {
                    @Override
                    public void run() {
                        listener.resetAccountWrite( resetAccount);
                        mBusy.post( new Runnable() {
                            @Override
                            public void run() {
                                mBusy.setVisibility( View.GONE);
                            }
                        });
                    }
                };
                Thread write = new Thread( accountWrite);
                write.start();
                // Navigation happens right after the thread starts, without waiting for the write
                // to finish.
                Navigation.findNavController( view).navigateUp();
            }
        });

        mSelectDate = root.findViewById( R.id.resetAccountEditDate);
        mSelectDate.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResetAccount resetOld = mViewModel.getResetAccount();
                FragmentManager fragmentManager = getParentFragmentManager();
                Log.d( DTAG, "date onClick() = " + resetOld.getDate().getDateString());
                // The dialog opens on the account's current date; the target fragment set next
                // routes the chosen date to onDateAccept.
                DateDialog dateDialog = DateDialog.newInstance( resetOld.getDate());
                dateDialog.setTargetFragment( mFragment, 0);
                dateDialog.show( fragmentManager, null);
            }
        });
        mHour = root.findViewById( R.id.resetAccountEditHour);
        mHour.setMinValue( 0);
        // Hours range from 0 to 200, so amounts from 0:00 up to 200:59 in either sign can be
        // entered.
        mHour.setMaxValue( 200);
        mHour.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                 // Each hour change also copies the sign toggle into the amount, so the stored
                 // sign always matches the visible toggle.
                 ResetAccount resetAccount = mViewModel.getResetAccount();
                 TTime ttime = resetAccount.getAccount();
                 ttime.setHour( newValue);
                 ttime.setSign( mSign.isChecked());
                 resetAccount.setAccount( ttime);
                 mViewModel.setResetAccount( resetAccount);
            }
        });
        mMinute = root.findViewById( R.id.resetAccountEditMinute);
        mMinute.setMinValue( 0);
        // Minutes range from 0 to 59; larger offsets go through the hour picker.
        mMinute.setMaxValue( 59);
        mMinute.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                ResetAccount resetAccount = mViewModel.getResetAccount();
                TTime amount = resetAccount.getAccount();
                amount.setMinute( newValue);
                amount.setSign( mSign.isChecked());
                resetAccount.setAccount( amount);
                mViewModel.setResetAccount( resetAccount);
            }
        });
        mSign = root.findViewById( R.id.resetAccountEditSign);
        mSign.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the sign of the amount changes here; hour and minute stay as stored.
                ResetAccount resetAccount = mViewModel.getResetAccount();
                TTime amount = resetAccount.getAccount();
                amount.setSign( isChecked);
                resetAccount.setAccount( amount);
                mViewModel.setResetAccount( resetAccount);
            }
        });

        mTypeA = root.findViewById( R.id.resetType1);
        mTypeA.setOnCheckedChangeListener(  new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked maps to Update and unchecked to Reset. Mirroring to mTypeB fires its
                // listener, which calls mTypeA.setChecked with the same state;
                // CompoundButton.setChecked does nothing when the state is unchanged, so the pair
                // stops after one round.
                ResetAccount resetAccount = mViewModel.getResetAccount();
                if( isChecked) {
                    resetAccount.setType( ResetAccount.TYPE.Update);
                } else {
                    resetAccount.setType( ResetAccount.TYPE.Reset);
                }
                mViewModel.setResetAccount( resetAccount);
                mTypeB.setChecked( isChecked);
            }
        });
        // Assigned after mTypeA's listener is created, which is fine because that listener only
        // runs later, on a click or a setChecked call.
        mTypeB = root.findViewById( R.id.resetType2);
        mTypeB.setOnCheckedChangeListener(  new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ResetAccount resetAccount = mViewModel.getResetAccount();
                if( isChecked) {
                    resetAccount.setType(ResetAccount.TYPE.Update);
                } else {
                    resetAccount.setType( ResetAccount.TYPE.Reset);
                }
                mViewModel.setResetAccount( resetAccount);
                mTypeA.setChecked( isChecked);
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetching from the activity provider shares the instance; getResetAccount creates a
        // default account if none was set yet.
        mViewModel = new ViewModelProvider(requireActivity()).get( ResetAccountViewModel.class);
        Log.d( DTAG, "onCreate() " + mViewModel.getResetAccount().toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = new ViewModelProvider(requireActivity()).get( ResetAccountViewModel.class);
        // The amount is read before the toggles are set, because setting them fires their
        // listeners, which write the sign and type back into the model.
        TTime ttime = mViewModel.getResetAccount().getAccount();
        // The sign and the type toggles are set only here; refresh() updates date, hour and minute.
        mSign.setChecked( ttime.isNegative());
        // Checking mTypeA also checks mTypeB through its listener, so both toggles show the stored
        // type.
        mTypeA.setChecked( mViewModel.getResetAccount().getType() == ResetAccount.TYPE.Update);

        Observer observer = new Observer<ResetAccount>() {
            @Override
            public void onChanged(ResetAccount resetAccount) {
                refresh( resetAccount);
            }
        };
        // Bound to the view lifecycle, so the observer is removed when the view is destroyed;
        // LiveData delivers the current value once the owner becomes active, which fills the date
        // and pickers initially.
        mViewModel.resetAccount().observe(getViewLifecycleOwner(), observer);
        Log.d( DTAG, "onActivityCreated() " + mViewModel.getResetAccount().toString());
    }

    /**
     * Set in onAttach and cleared in onDetach; the write button copies it before navigating away.
     */
    private ResetAccountEditListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFragment = this;
        try {
            // The host context must implement the callback; otherwise attaching fails with a
            // clearer message.
            mListener = (ResetAccountEditListener) context;
        }
        catch( ClassCastException cce) {
            throw new ClassCastException( "calling Fragment must implement ResetAccountEditListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * NumberPicker.setValue does not invoke the value-change listener, so redrawing the pickers
     * here does not write back into the model.
     */
    private void refresh( ResetAccount resetAccount) {
        Log.d( DTAG, "refresh(start)");
        mSelectDate.setText( resetAccount.getDate().getDateString( PATTERN_DATE));
        mHour.setValue( resetAccount.getAccount().getHour());
        mMinute.setValue( resetAccount.getAccount().getMinute());
        Log.d( DTAG, "refresh(stop)");
    }

}
