/*
 * Edits one roster change in a dialog: a time-account amount given by a sign toggle plus hour and
 * minute pickers, a date picked through DateDialog, and a type chosen from a spinner that also
 * switches two caption texts. newInstance copies the given change into static state and starts it
 * as a time-account reset. The widgets write straight into that copy, and OK applies the sign and
 * hands the copy to the target fragment's listener. The change survives recreation through
 * onSaveInstanceState and onCreate, and onCreateView registers the live instance so DateDialog
 * results reach it.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Objects;

public class RosterChangeDialog extends DialogFragment implements DateDialog.DateDialogNewListener {
    /**
     * Static, so all instances share the change being edited and the remembered fragment; every
     * instance sees only what the latest newInstance call set, and onCreateView remembers the
     * dialog whose view it builds. A dialog the system recreates takes the change back from the
     * state saved in onSaveInstanceState.
     */
    private static RosterChange mRosterChange;
    private static Fragment mFragment;

    /**
     * Only date, amount and last time account are copied into a fresh RosterChange. The type is
     * set to RCT_SET_TIMEACCOUNT whatever the given change held.
     */
    public static RosterChangeDialog newInstance(RosterChange aRosterChange) {
        mRosterChange = new RosterChange();
        mRosterChange.setDate(aRosterChange.getDate());
        mRosterChange.setAmount(aRosterChange.getAmount());
        mRosterChange.setLastTimeAccount(aRosterChange.getLastTimeAccount(), true);
        mRosterChange.setType(RosterChange.ROSTERCHANGE_TYPES.RCT_SET_TIMEACCOUNT);
        // Fragment merken, es wird Target-Fragment des DateDialog
        mFragment = new RosterChangeDialog();
        return (RosterChangeDialog)mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated dialog has saved state; this restores the four values written in
        // onSaveInstanceState under the same keys, so the keys must stay in step between the two
        // methods.
        if (savedInstanceState != null) {
            TTime time = new TTime();
            mRosterChange = new RosterChange();
            mRosterChange.setDate(new TDate(savedInstanceState.getInt("date")));
            time.set(savedInstanceState.getInt("amount"));
            mRosterChange.setAmount(time);
            time.set(savedInstanceState.getInt("lastTimeAccount"));
            mRosterChange.setLastTimeAccount(time, true);
            mRosterChange.setType((RosterChange.ROSTERCHANGE_TYPES) savedInstanceState.getSerializable("type"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Date and times are stored as their int values and rebuilt in onCreate through the TDate
        // constructor and TTime.set.
        outState.putInt("date", mRosterChange.getDate().getValue());
        outState.putInt("amount", mRosterChange.getAmount().getValue());
        outState.putInt("lastTimeAccount", mRosterChange.getLastTimeAccount().getValue());
        outState.putSerializable("type", mRosterChange.getType());
    }

    public interface RosterChangeDialogListener {
        void onRosterChangeDialogPositiveClick(RosterChange aRosterChange);
        void onRosterChangeDialogNegativeClick();
    }

    /**
     * Taken from the target fragment in onAttach and cleared in onDetach; both buttons call it.
     */
    private RosterChangeDialogListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.roster_change_dialog, container, false);
        // The date dialog targets this instance, also when the system recreated it.
        mFragment = this;

        final TextView text2 = v.findViewById(R.id.rcdText2);
        final TextView text3 = v.findViewById(R.id.rcdText3);
        // Captions follow the type (txTo/txReset for a reset, txBy/txChange for an update); the
        // spinner handler below repeats this switch when the type changes.
        switch (mRosterChange.getType()) {
            case RCT_SET_TIMEACCOUNT:
                text2.setText(R.string.txTo);
                text3.setText(R.string.txReset);
                break;
            case RCT_UPDATE_TIMEACCOUNT:
                text2.setText(R.string.txBy);
                text3.setText(R.string.txChange);
        }
        signSwitch = v.findViewById(R.id.rcdSign);
        signSwitch.setChecked(mRosterChange.getAmount().isNegative());

        Button bt = v.findViewById(R.id.rcdButtonOk);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign is applied only here, through negate when the toggle is on and
                // normalize otherwise, so flipping the toggle alone changes nothing until OK.
                if (signSwitch.isChecked()) {
                    mRosterChange.getAmount().negate();
                } else {
                    mRosterChange.getAmount().normalize();
                }
                // The listener must be set by now; it comes from the target fragment in onAttach.
                mListener.onRosterChangeDialogPositiveClick(mRosterChange);
                RosterChangeDialog.this.getDialog().dismiss();
            }
        });
        bt = v.findViewById(R.id.rcdButtonCancel);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRosterChangeDialogNegativeClick();
                RosterChangeDialog.this.getDialog().dismiss();
            }
        });

        NumberPicker np = v.findViewById(R.id.rcdHour);
        // Hours run 0 to 99 and minutes 0 to 59; each change is written into the amount at once,
        // so the amount follows the pickers even before OK.
        np.setMinValue(0);
        np.setMaxValue(99);
        np.setValue(mRosterChange.getAmount().getHour());
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mRosterChange.getAmount().setHour(newVal);
            }
        });
        np = v.findViewById(R.id.rcdMinute);
        np.setMinValue(0);
        np.setMaxValue(59);
        np.setValue(mRosterChange.getAmount().getMinute());
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mRosterChange.getAmount().setMinute(newVal);
            }
        });

        selectDate = v.findViewById(R.id.rcdSelectDate);
        selectDate.setText(mRosterChange.getDate().getDateString());
        selectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                // The button is passed along and comes back as the second argument of
                // onDateAccept, which updates its caption.
                DateDialog dDlg = DateDialog.newInstance(mRosterChange.getDate(), selectDate);
                // The target is the instance remembered in onCreateView, so DateDialog's
                // onDateAccept arrives there.
                dDlg.setTargetFragment(mFragment, 0);
                dDlg.show(fm, null);
            }
        });

        Spinner spinner = v.findViewById(R.id.rcdType);
        // Create an ArrayAdapter using the types list and a custom spinner layout
        ArrayAdapter<Spanned> adapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()), R.layout.spinner_item, R.id.spiCaption, mRosterChange.getTypesList());
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // Android spinners also report their first selection once laid out, so this runs when the
        // dialog appears and sets the type from the selected list position.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mRosterChange.setType (mRosterChange.getType(position));
                switch (mRosterChange.getType()) {
                    case RCT_SET_TIMEACCOUNT:
                        text2.setText(R.string.txTo);
                        text3.setText(R.string.txReset);
                        break;
                    case RCT_UPDATE_TIMEACCOUNT:
                        text2.setText(R.string.txBy);
                        text3.setText(R.string.txChange);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The target must implement RosterChangeDialogListener; RosterChangeFragment sets itself
        // as target before showing the dialog.
        mListener = (RosterChangeDialogListener)getTargetFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private Button selectDate;
    private ToggleButton signSwitch;

    /**
     * selectDate is the button handed to DateDialog.newInstance; the picked date replaces both its
     * caption and the change's date.
     */
    @Override
    public void onDateAccept(TDate date, Object selectDate) {
        Button sd = (Button)selectDate;
        sd.setText(date.getDateString());
        mRosterChange.setDate(date);
    }

    /**
     * Rejecting leaves the date and its caption as they were.
     */
    @Override
    public void onDateReject() {

    }
}
