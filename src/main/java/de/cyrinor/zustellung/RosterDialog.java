/*
 * Edits a weekly roster: the delivery area, the start date, and a begin and end time for each day
 * from Monday to Saturday. The date and time buttons open separate picker dialogs with this
 * fragment as their target. The pickers report back through onDateAccept and onTimeAccept, which
 * write into mRoster and update the pressed button. The roster and the mode are saved to the
 * Bundle and rebuilt in onCreate when the system recreates the dialog. OK validates mRoster and
 * hands it to the RosterDialogListener, which is the target fragment the caller must set before
 * the dialog attaches.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Objects;

public class RosterDialog extends DialogFragment implements DateDialog.DateDialogNewListener, TimeDialog.TimeDialogListener {

    /**
     * Holds this fragment for the anonymous click listeners, where this would name the listener,
     * so they can make it the target of the picker dialogs.
     */
    private Fragment mFragment;
    /**
     * The twelve time buttons are kept as fields because setTimeValues writes their texts after
     * the listeners are wired; each is paired with one ROSTER_TIMES value in onCreateView.
     */
    private Button mMonBegin;
    private Button mMonEnd;
    private Button mTueBegin;
    private Button mTueEnd;
    private Button mWedBegin;
    private Button mWedEnd;
    private Button mThuBegin;
    private Button mThuEnd;
    private Button mFriBegin;
    private Button mFriEnd;
    private Button mSatBegin;
    private Button mSatEnd;
    /**
     * When true, onCreateView disables the area field and the date button, so only the times can
     * change.
     */
    private boolean mEditMode;
    /**
     * The target fragment, set in onAttach and cleared in onDetach; the cancel and OK handlers
     * call it without a null check.
     */
    private RosterDialogListener mListener;

    /**
     * A dismissed picker leaves the roster slot and the button text unchanged.
     */
    @Override
    public void onTimeReject() {}

    @Override
    public void onTimeAccept(TTimeOfDay t, Object tag) {
        // The tag is the TimeDialogTag built in requestTime. The slot is updated first, then the
        // button is looked up by its id in the current view and shows the new time.
        TimeDialogTag tdag = (TimeDialogTag)tag;
        mRoster.accessTime(tdag.getIndex()).set(t);
        tdag.getButton(getView()).setText(t.getTimeString());
    }

    @Override
    public void onDateReject() {}

    @Override
    public void onDateAccept(TDate d, Object sourceObj) {
        // sourceObj is the date button handed to DateDialog.newInstance in onCreateView. After a
        // pick it shows the short form without weekday, while onCreateView sets the long form.
        Button button = (Button)sourceObj;
        button.setText(d.getShortDateString());
        mRoster.rosterDate().set(d);
    }

    /**
     * Links one time button to the roster slot it edits. The button and the enum value must match,
     * or a picked time lands in the wrong slot. The button is kept as its view id, so TimeDialog
     * can keep the tag in its arguments and it still finds the button of a recreated view.
     */
    private static class TimeDialogTag implements Serializable {
        private int button;
        private Roster.ROSTER_TIMES index;

        TimeDialogTag(Button b, Roster.ROSTER_TIMES i) {
            button = b.getId();
            index = i;
        }

        Roster.ROSTER_TIMES getIndex() {
            return index;
        }

        public Button getButton(View view) {
            return view.findViewById(button);
        }
    }

    /**
     * Set by newInstance or rebuilt in onCreate. The pickers and the OK handler change this object
     * in place, and the listener receives this same object.
     */
    private Roster mRoster = null;
    /**
     * A null roster is replaced by one with an empty area and the times 7:45 to 16:45. The roster
     * is held in a field; a dialog the system recreates through the empty constructor takes it
     * and the mode back from the state saved in onSaveInstanceState.
     */
    public static RosterDialog newInstance(Roster roster, boolean editMode) {
        RosterDialog dialog = new RosterDialog();
        dialog.mRoster = roster != null ? roster : new Roster("", new TTimeOfDay(7, 45), new TTimeOfDay(16, 45));
        dialog.mEditMode = editMode;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated dialog has saved state. It replaces the roster with one rebuilt from
        // the keys written in onSaveInstanceState, so the key names must stay the same in both
        // methods.
        if (savedInstanceState != null) {
            mRoster = new Roster();
            mRoster.setDeliveryArea(savedInstanceState.getString("area"));
            // The date arrives packed by TDate.getValue.
            mRoster.rosterDate().set(savedInstanceState.getInt("date"));
            int[] times = savedInstanceState.getIntArray("times");
            // The array is indexed by enum ordinal, the order onSaveInstanceState used to fill it,
            // so its length matches the number of ROSTER_TIMES values.
            for (Roster.ROSTER_TIMES time : Roster.ROSTER_TIMES.values()) mRoster.accessTime(time).set(times[time.ordinal()]);
            mEditMode = savedInstanceState.getBoolean("editMode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("area", mRoster.getDeliveryArea());
        outState.putInt("date", mRoster.rosterDate().getValue());
        int[] times = new int[Roster.ROSTER_TIMES.values().length];
        for (Roster.ROSTER_TIMES time : Roster.ROSTER_TIMES.values()) times[time.ordinal()] = mRoster.accessTime(time).getValue();
        outState.putIntArray("times", times);
        outState.putBoolean("editMode", mEditMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.fragment_roster_dialog, container, false);

        mFragment = this;

        EditText area = view.findViewById(R.id.rdDeliveryArea);
        area.setText(mRoster.getDeliveryArea());
        area.setEnabled(!mEditMode);

        area.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // getContext is null once the fragment is detached, and the colour change is
                // skipped then. Text that DeliveryArea.check rejects turns the fail colour.
                Context context = getContext();
                if (context != null) {
                    if (!DeliveryArea.check(charSequence.toString())) {
                        area.setTextColor(ContextCompat.getColor(context, R.color.colorPostFail));
                    } else {
                        area.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Button date = view.findViewById(R.id.rdStartDate);
        date.setText(mRoster.rosterDate().getDateString());
        date.setEnabled(!mEditMode);

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                DateDialog dialog = DateDialog.newInstance(mRoster.rosterDate(), date);
                // With this fragment as target, the picked date comes back through onDateAccept.
                dialog.setTargetFragment(mFragment ,0);
                dialog.show(fm, null);
            }
        });

        Button cancel = view.findViewById(R.id.rdButtonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told before the dialog closes. The roster is not reset, so times
                // already picked stay in mRoster.
                mListener.onRosterNegativeClick();
                getDialog().dismiss();
            }
        });

        Button ok = view.findViewById(R.id.rdButtonOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view passed in is the OK button, so the area field is found through the root
                // view. Its text is copied into the roster before validate, so a typed area is
                // checked too.
                EditText area = view.getRootView().findViewById((R.id.rdDeliveryArea));
                mRoster.setDeliveryArea(area.getText().toString());

                if (mRoster.validate()) {
                    TDate today = new TDate();
                    // ask for confirmation if the roster would start today
                    if (mRoster.rosterDate().equals(today)) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                        adb.setTitle("Achtung!");
                        adb.setMessage("Das Datum des Dienstplanbeginns stimmt mit dem aktuellen Datum überein. Sollen die Daten trotzdem so übernommen werden?");
                        // A null listener here only closes the alert, which leaves the roster
                        // dialog open for further changes.
                        adb.setNegativeButton("nein", null);
                        adb.setPositiveButton("ja", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mListener.onRosterPositiveClick(mRoster);
                                getDialog().dismiss();
                            }
                        });
                        adb.show();
                    } else {
                        mListener.onRosterPositiveClick(mRoster);
                        getDialog().dismiss();
                    }
                } else {
                    Toast msg;
                    // validate failed. The area check picks the message, so a bad area is reported
                    // ahead of incomplete roster data.
                    if (!mRoster.checkDeliveryArea())
                        msg = Toast.makeText(getContext(), "Die Bezeichnung des Zustellbezirkes ist fehlerhaft.", Toast.LENGTH_SHORT);
                    else
                        msg = Toast.makeText(getContext(), "Die Angaben zum Dienstplan sind unvollständig.", Toast.LENGTH_SHORT);
                    msg.show();
                }
            }
        });

        // Each button must be tied to its matching ROSTER_TIMES value; a mismatch sends picked
        // times into the wrong slot.
        mMonBegin = view.findViewById(R.id.rdMondayBegin);
        mMonBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mMonBegin, Roster.ROSTER_TIMES.RTMondayBegin);
            }
        });

        mMonEnd = view.findViewById(R.id.rdMondayEnd);
        mMonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mMonEnd, Roster.ROSTER_TIMES.RTMondayEnd);
            }
        });

        mTueBegin = view.findViewById(R.id.rdTuesdayBegin);
        mTueBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mTueBegin, Roster.ROSTER_TIMES.RTTuesdayBegin);
            }
        });

        mTueEnd = view.findViewById(R.id.rdTuesdayEnd);
        mTueEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mTueEnd, Roster.ROSTER_TIMES.RTTuesdayEnd);
            }
        });

        mWedBegin = view.findViewById(R.id.rdWednesdayBegin);
        mWedBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mWedBegin, Roster.ROSTER_TIMES.RTWednesdayBegin);
            }
        });

        mWedEnd = view.findViewById(R.id.rdWednesdayEnd);
        mWedEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mWedEnd, Roster.ROSTER_TIMES.RTWednesdayEnd);
            }
        });

        mThuBegin = view.findViewById(R.id.rdThursdayBegin);
        mThuBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mThuBegin, Roster.ROSTER_TIMES.RTThursdayBegin);
            }
        });

        mThuEnd = view.findViewById(R.id.rdThursdayEnd);
        mThuEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mThuEnd, Roster.ROSTER_TIMES.RTThursdayEnd);
            }
        });

        mFriBegin = view.findViewById(R.id.rdFridayBegin);
        mFriBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mFriBegin, Roster.ROSTER_TIMES.RTFridayBegin);
            }
        });

        mFriEnd = view.findViewById(R.id.rdFridayEnd);
        mFriEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mFriEnd, Roster.ROSTER_TIMES.RTFridayEnd);
            }
        });

        mSatBegin = view.findViewById(R.id.rdSaturdayBegin);
        mSatBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mSatBegin, Roster.ROSTER_TIMES.RTSaturdayBegin);
            }
        });

        mSatEnd = view.findViewById(R.id.rdSaturdayEnd);
        mSatEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTime(mSatEnd, Roster.ROSTER_TIMES.RTSaturdayEnd);
            }
        });

        // Runs after all twelve buttons are assigned, since setTimeValues writes to each of them.
        setTimeValues(mRoster);

        return view;
    }

    /**
     * Both set overloads change only the button texts, not mRoster. They need onCreateView to have
     * run, because the button fields are null before that.
     */
    public void set() {
        // With null, setTimeValues shows the times of a fresh Roster built from 7:45 and 16:45.
        setTimeValues(null);
    }

    public void set(Roster roster) {
        setTimeValues(roster);
    }

    private void setTimeValues(Roster roster) {
        if (roster == null) {
            roster = new Roster("", new TTimeOfDay(7, 45), new TTimeOfDay(16, 45));
        }

        mMonBegin.setText(roster.accessTime(Roster.ROSTER_TIMES.RTMondayBegin).getTimeString());
        mMonEnd.setText(roster.accessTime(Roster.ROSTER_TIMES.RTMondayEnd).getTimeString());

        mTueBegin.setText(roster.accessTime(Roster.ROSTER_TIMES.RTTuesdayBegin).getTimeString());
        mTueEnd.setText(roster.accessTime(Roster.ROSTER_TIMES.RTTuesdayEnd).getTimeString());

        mWedBegin.setText(roster.accessTime(Roster.ROSTER_TIMES.RTWednesdayBegin).getTimeString());
        mWedEnd.setText(roster.accessTime(Roster.ROSTER_TIMES.RTWednesdayEnd).getTimeString());

        mThuBegin.setText(roster.accessTime(Roster.ROSTER_TIMES.RTThursdayBegin).getTimeString());
        mThuEnd.setText(roster.accessTime(Roster.ROSTER_TIMES.RTThursdayEnd).getTimeString());

        mFriBegin.setText(roster.accessTime(Roster.ROSTER_TIMES.RTFridayBegin).getTimeString());
        mFriEnd.setText(roster.accessTime(Roster.ROSTER_TIMES.RTFridayEnd).getTimeString());

        mSatBegin.setText(roster.accessTime(Roster.ROSTER_TIMES.RTSaturdayBegin).getTimeString());
        mSatEnd.setText(roster.accessTime(Roster.ROSTER_TIMES.RTSaturdayEnd).getTimeString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The caller must set a target fragment that implements RosterDialogListener. Any other
        // type fails this cast with a ClassCastException, and a missing target leaves mListener
        // null.
        mListener = (RosterDialogListener)getTargetFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void requestTime(Button button, Roster.ROSTER_TIMES time) {
        // Each request builds a fresh tag and passes the slot's current time to the picker. With
        // this fragment as target, the answer comes back through onTimeAccept.
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        TimeDialogTag tag = new TimeDialogTag(button, time);
        TimeDialog dialog = TimeDialog.newInstance(mRoster.accessTime(time), tag);
        dialog.setTargetFragment(mFragment ,0);
        dialog.show(fm, null);
    }
    
    /**
     * Implemented by the target fragment. The positive call receives the dialog's own roster
     * object; the negative call comes only from the cancel button.
     */
    public interface RosterDialogListener {
        void onRosterPositiveClick(Roster roster);
        void onRosterNegativeClick();
    }
}
