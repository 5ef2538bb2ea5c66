/*
 * Edits one roster: a delivery area name, a start date, and a begin and end time per weekday. The
 * roster lives in a RosterEditViewModel, and every handler here reads and writes that single
 * instance. onCreateView seeds it from the navigation arguments, either with the area and date
 * alone or with a roster fetched through the host's RosterEditFragmentListener, and then wires the
 * date button, the name field and one button per time field. The date and time buttons open
 * dialogs that report back through onDateAccept and onTimeAccept, and refresh() copies the roster
 * into the widgets. The accept button validates with checkInput, hands the roster to the host
 * through onRosterEditWrite and navigates up.
 */
package de.cyrinor.zustellung.ui.roster;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.ui.dialogs.DateDialog;
import de.cyrinor.zustellung.ui.dialogs.Messages;
import de.cyrinor.zustellung.ui.dialogs.TimeDialog;

import java.util.Hashtable;

/**
 * Das Roster wird mit diesem Fragment erzeugt.
 * Der Input besteht neben dem Bezirksnamen und dem Startdatum aus den Ankunftszeiten
 * für die Tage von Montag bis Samstag
 */
public class RosterEditFragment extends Fragment implements DateDialog.DateDialogListener,
                                                            TimeDialog.TimeDialogListener {

    /**
     * Implemented by the host context, as onAttach checks. onRosterEditGet supplies a stored
     * roster for an area and start date when the arguments ask to load one. onRosterEditWrite
     * receives the edited roster, with pModify true when editing an existing entry and false for a
     * new one.
     */
    public interface RosterEditFragmentListener{
        void            onRosterEditWrite(Roster pRoster, boolean pModify);
        Roster onRosterEditGet(DeliveryArea pDeliveryArea, TDate pStartDate );
    }

    // Wird dem Zeitdialog mitgegeben, damit das Ergebnis dem richtigen Button und
    // TimeField zugeordnet werden kann
    private static class RequestTimeData {
        private Button              button;
        private Roster.TimeFields   index;

        public RequestTimeData(Button pButton, Roster.TimeFields pIndex) {
            button = pButton;
            index  = pIndex;
        }

        /**
         * onTimeAccept casts the dialog's Object tag back to this type, so one handler serves all
         * time buttons.
         */
        Button             getButton() { return button;}
        Roster.TimeFields  getIndex()  { return index;}

    }

    /**
     * Static, so every instance shares it. It maps each time field to the id of its button in
     * roster_edit_fragment, and onCreateView expects an entry for each TimeFields value.
     */
    private static final Hashtable<Roster.TimeFields, Integer>  timeButtonIDs =
                                                new Hashtable<Roster.TimeFields,  Integer>();

    /**
     * Each construction puts the same fourteen pairs again. Hashtable.put replaces the value of an
     * existing key, so the map keeps fourteen entries however many fragments are created.
     */
    public RosterEditFragment() {
        timeButtonIDs.put(Roster.TimeFields.RTMondayBegin,      R.id.rosterEditMondayBegin);
        timeButtonIDs.put(Roster.TimeFields.RTMondayEnd,        R.id.rosterEditMondayEnd);
        timeButtonIDs.put(Roster.TimeFields.RTTuesdayBegin,     R.id.rosterEditTuesdayBegin);
        timeButtonIDs.put(Roster.TimeFields.RTTuesdayEnd,       R.id.rosterEditTuesdayEnd);
        timeButtonIDs.put(Roster.TimeFields.RTWednesdayBegin,   R.id.rosterEditWednesdayBegin);
        timeButtonIDs.put(Roster.TimeFields.RTWednesdayEnd,     R.id.rosterEditWednesdayEnd);
        timeButtonIDs.put(Roster.TimeFields.RTThursdayBegin,    R.id.rosterEditThursdayBegin);
        timeButtonIDs.put(Roster.TimeFields.RTThursdayEnd,      R.id.rosterEditThursdayEnd);
        timeButtonIDs.put(Roster.TimeFields.RTFridayBegin,      R.id.rosterEditFridayBegin);
        timeButtonIDs.put(Roster.TimeFields.RTFridayEnd,        R.id.rosterEditFridayEnd);
        timeButtonIDs.put(Roster.TimeFields.RTSaturdayBegin,    R.id.rosterEditSaturdayBegin);
        timeButtonIDs.put(Roster.TimeFields.RTSaturdayEnd,      R.id.rosterEditSaturdayEnd);
        timeButtonIDs.put(Roster.TimeFields.RTSundayBegin,      R.id.rosterEditSundayBegin);
        timeButtonIDs.put(Roster.TimeFields.RTSundayEnd,        R.id.rosterEditSundayEnd);
    }



    private                                 RosterEditFragmentListener mListener;
    private         Fragment                mFragment;
    private         RosterEditViewModel     mViewModel;
    private         Button                  buttonStartDate;
    private         EditText                textRosterName;
    /**
     * Filled in onCreateView; refresh() writes each roster time into the button found here and
     * skips fields without one.
     */
    private         Hashtable<Roster.TimeFields, Button>  timeButtons = new Hashtable<>();

     // Hilfsvariable für das initiale setText
    private boolean     refreshFirstCalled = true;

    public static RosterEditFragment newInstance() {
        return new RosterEditFragment();
    }

    @Override
    public void         onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Übliche ViewModel-Abwicklung
        mViewModel = new ViewModelProvider(this).get(RosterEditViewModel.class);
        // The observer is bound to the fragment's lifecycle, so it only runs while the fragment is
        // at least started. Any setValue from the ViewModel, including the lazy creation in
        // getRoster, then leads to refresh().
        Observer< Roster > rosterObserver = new Observer<Roster>() {
            // Der ganz normale Observer, wie immer
            @Override
            public void onChanged(Roster pRosterObserved) {
                refresh();
            }
        };
        mViewModel.roster().observe(this, rosterObserver);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater pLayoutInflater, ViewGroup pViewGroup,
                             Bundle pBundle) {
        View view = pLayoutInflater.inflate(R.layout.roster_edit_fragment, pViewGroup,
                                            false);
        // Kept for the click listeners below, where this would mean the anonymous listener; it is
        // used as the target fragment of the date and time dialogs.
        mFragment = this;

        // The arguments come from RosterFragment.generateBundle and use the keys deliveryArea,
        // startDate, modify and load. Without arguments, or once the ViewModel holds the roster
        // (a recreated view), the roster from the ViewModel is shown unchanged.
        if (getArguments() != null && mViewModel.roster().getValue() == null) {

            // Das Roster hole ich einmal aus dem ViewModel.
            Roster roster  = mViewModel.getRoster();
            // Einen vorhandenen Dienstplan laden
            if( getArguments().getBoolean("load") ) {
                // roster.set copies the loaded content into the ViewModel's instance, so every
                // holder of that instance sees the loaded roster. For example, an entry opened
                // with edit from the list arrives with load true and modify true and keeps its own
                // start date.
                roster.set( mListener.onRosterEditGet(
                        new DeliveryArea(getArguments().getString("deliveryArea")),
                        new TDate(getArguments().getInt("startDate"))));
                // Without modify this is the copy path from RosterFragment (load true, modify
                // false): the times serve as a template, but the new roster starts today.
                if (!getArguments().getBoolean("modify")) {
                    // Aktuelles Datum eintragen. Sonst wäre es immer das Startdatum des selektierten
                    // Dienstplans.
                    roster.setStartDate(new TDate());
                }
            } else {
                // Plain add path (load false): only the area name and start date come from the
                // arguments, and the times stay as a new Roster holds them.
                roster.setDeliveryArea(new DeliveryArea(getArguments().getString("deliveryArea")));
                roster.setStartDate(new TDate(getArguments().getInt("startDate")));
            }
            // setRoster publishes through LiveData, so the observer from onCreate calls refresh()
            // once the fragment is started.
            mViewModel.setRoster(roster);
        }

        // Die Bedienelemente für die Header-Info
        buttonStartDate = view.findViewById(R.id.rosterEditDate);
        textRosterName  = view.findViewById(R.id.rosterEditName);


        // The same modify flag later picks the write mode in the accept handler.
        if(getArguments() != null && getArguments().getBoolean("modify")){
            // Bei Edits dürfen Startdatum und Bezirksname nicht geändert werden
            buttonStartDate.setEnabled(false);
            textRosterName.setEnabled(false);
        }
        else {
            // Man kann es verstellen.
            buttonStartDate.setEnabled(true);
            // The dialog opens with the roster's current start date. The chosen date arrives in
            // onDateAccept because this fragment is registered as the target and implements
            // DateDialogListener.
            buttonStartDate.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = getParentFragmentManager();
                    DateDialog dialog = DateDialog.newInstance(
                            new TDate(mViewModel.getRoster().getStartDate()));
                    dialog.setTargetFragment(mFragment,0);
                    dialog.show(fm, null);
                }
            });
            textRosterName.setEnabled(true);
            // Den Bezirksnamen bei jeder Änderung prüfen und farblich markieren
            textRosterName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Only recolours the text; the typed name reaches the roster in refresh() or when
                // the accept button is pressed. getContext() is null once the fragment is
                // detached, and then nothing happens.
                @Override
                public void onTextChanged(CharSequence pAreaName, int start, int before, int count) {
                    Context context = getContext();
                    if (context != null) {
                        String areaName = pAreaName.toString();
                        if(!DeliveryArea.check(areaName) ) {
                            // Nicht in Ordnung: rot markieren
                            textRosterName.setTextColor(ContextCompat.getColor(context,R.color.color_text_failure));
                        } else {
                            textRosterName.setTextColor(ContextCompat.getColor(context,R.color.color_text));
                        }
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }




        // Die Zeit-Buttons für alle TimeFields einrichten
        for (Roster.TimeFields timeFields : Roster.TimeFields.values()) {
            // Die Buttons holen
            final Button button = view.findViewById(timeButtonIDs.get(timeFields));
            // Sonntags wird nicht gearbeitet: die Knöpfe sind da, aber deaktiviert
            if( timeFields == Roster.TimeFields.RTSundayBegin |
                timeFields == Roster.TimeFields.RTSundayEnd  ) {
                button.setEnabled(false);
            }

            // The button and field are captured per iteration, so each listener asks for the time
            // of its own field. The Sunday buttons get a listener too, but disabled buttons do not
            // fire it.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // Button und TimeField werden an den Dialog durchgereicht, damit das Ergebnis
                // wieder zugeordnet werden kann.
                requestTime(button, timeFields);
            }
            });
            // Registered here so refresh() can find the button that shows each field's time.
            timeButtons.put( timeFields, button);

        }


        FloatingActionButton fabAccept = view.findViewById(R.id.rosterEditWriteRoster);
        // The typed name is copied into the roster before validation, so checkInput judges what is
        // on screen. In modify mode the field is disabled and still holds the loaded name.
        fabAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Das Roster holen
                Roster roster = mViewModel.getRoster();
                // Die Daten abholen
                roster.setDeliveryArea(new DeliveryArea(textRosterName.getText().toString()));
                // Die Eingaben prüfen

                if(checkInput()) {
                    // Auf Edit ist der Bezirksname gesperrt. Deshalb wird hier nach "modify" gefragt.
                    if( (getArguments() != null)  && (getArguments().getBoolean("modify")) ) {
                        mListener.onRosterEditWrite(mViewModel.getRoster(), true);
                    } else{
                        mListener.onRosterEditWrite(mViewModel.getRoster(), false);
                    }
                    // view is the root from onCreateView, because the click parameter is named
                    // pView. The message is shown before navigateUp leaves the fragment.
                    Messages.showSnackMessage(view, "Dienstplan für den Bezirk " + roster.getDeliveryArea().getName() +
                            " gespeichert.");
                    // Zurücknavigieren
                    NavController navController = Navigation.findNavController(pView);
                    // Leaves the editor; when it was opened from RosterFragment, that fragment's
                    // onStart reloads its list.
                    navController.navigateUp();
                } else {

                    // The user stays in the editor, and all entries remain in the ViewModel.
                    Messages.showFailureDialog(view, "Das Speichern ist fehlgeschlagen. Die Eingaben sind unvollständig!");

                }
            }
        });

        refresh();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the same owner, ViewModelProvider returns the instance created in onCreate, so the
        // roster survives this reassignment.
        mViewModel = new ViewModelProvider(this).get(RosterEditViewModel.class);
    }

    @Override
    public void onAttach(@NonNull Context pContext) {
        super.onAttach(pContext);
        try {
            // The host context, normally the activity, must implement the listener; otherwise the
            // cast fails and is rethrown with a readable message.
            mListener = ( RosterEditFragmentListener ) pContext;
        } catch ( ClassCastException pClassCastException) {
            throw new ClassCastException("calling Fragment must implement RosterEditFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its host; mListener is only usable
        // between onAttach and onDetach.
        mListener = null;
    }

    /**
     * Each check is combined with the non-short-circuit &, so all fields are evaluated. The result
     * is true only if the delivery area is valid and every time field except the two Sunday ones
     * holds a valid time. For example, a complete week without a Thursday end time gives false.
     */
    private boolean checkInput(){
        boolean isOk = true;

        Roster roster = mViewModel.getRoster();
        isOk = isOk & roster.getDeliveryArea().isValid();

        // Sonntags muss keine Zeit gesetzt sein
        for (Roster.TimeFields timeFields : Roster.TimeFields.values()) {
            TTimeOfDay time = roster.getTime(timeFields);
            if( timeFields != Roster.TimeFields.RTSundayBegin &
                    timeFields != Roster.TimeFields.RTSundayEnd ) {
                isOk = isOk & time.isValid();
            }
        }
        return isOk;
    }


    // Overrides
    // 1. Dialogs
    @Override
    public void onDateAccept(TDate pDate) {
        // Hier wird nur das Ergebnis des DateDialogs an diesen Container durchgereicht
        Roster roster = mViewModel.getRoster();
        roster.setStartDate(pDate);
        // setRoster republishes the same instance so observers see the new date; refresh() then
        // writes the date into the date button.
        mViewModel.setRoster(roster);
        refresh();
    }

    /**
     * Übernimmt die im Zeitdialog gewählte Zeit in den Button und in das Roster.
     *
     * @param pTime        die gewählte Zeit
     * @param pTagAndIndex die RequestTimeData des anfragenden Buttons
     */
    @Override
    public void onTimeAccept(TTimeOfDay pTime, Object pTagAndIndex) {
        // The tag is the RequestTimeData built in requestTime, and the cast relies on requestTime
        // being the only place that opens a TimeDialog targeting this fragment.
        RequestTimeData requestTimeData = (RequestTimeData) pTagAndIndex;
        // Den Button beschreiben
        requestTimeData.getButton().setText(pTime.getTimeString());
        // Speichern des Timestamps im Roster am richtigen Index
        Roster roster = mViewModel.getRoster();
        // The time goes into the ViewModel's roster directly, without setRoster, so no LiveData
        // notification follows; the button was already relabelled above.
        roster.setTime(requestTimeData.index, pTime);
    }

    // Helpers
    private     void    refresh() {
        // On the first call the name field is filled from the roster. After that the field is the
        // source, and a changed name enters the roster only if DeliveryArea.check accepts it. For
        // example, if the user typed a different valid name, a later date pick stores that typed
        // name.
        Roster roster = mViewModel.getRoster();
        Log.d("zu_RosterEditFragment", "initial = " + refreshFirstCalled);
        if(refreshFirstCalled) {
            // In add mode the TextWatcher is already registered, so this setText also runs the
            // colour check for the loaded name.
            textRosterName.setText(mViewModel.getRoster().getDeliveryArea().getName());
            refreshFirstCalled = false;
        }
        else {
            // Einen geänderten, gültigen Bezirksnamen übernehmen
            String typedName = textRosterName.getText().toString();
            if(!roster.getDeliveryArea().getName().equals(typedName) && DeliveryArea.check(typedName)) {
                // In Ordnung: Dann übernehmen wir das
                roster.setDeliveryArea(new DeliveryArea(textRosterName.getText().toString()));
                // setRoster may re-enter refresh() through the observer; the names then match, so
                // this branch is not taken a second time.
                mViewModel.setRoster(roster);
            }

        }
        // Das Startdatum
        buttonStartDate.setText(roster.getStartDate().getDateString("dd. MMMM yyyy"));
        // Every field's label comes from the roster, Sunday included, so after a refresh the
        // buttons mirror the ViewModel.
        for (Roster.TimeFields timeIndex : Roster.TimeFields.values() ) {
            // Die Buttons holen
            Button button   = timeButtons.get(timeIndex);
            if( button != null) {
                TTimeOfDay time = roster.getTime(timeIndex);
                button.setText(time.getTimeString());
            }
        }
    }

    /**
     * Opens the time picker preset with the field's current time; the RequestTimeData goes along
     * with the dialog and comes back as the Object in onTimeAccept, where it identifies the button
     * and field.
     */
    private         void    requestTime(Button pButton, Roster.TimeFields pIndex){
        Roster roster  = mViewModel.getRoster();
        FragmentManager fm      = getParentFragmentManager();
        RequestTimeData requestTimeData = new RequestTimeData(pButton, pIndex );
        // Zeitwahldialog erzeugen und Ergebnishandler setzen
        TimeDialog timePickDialog = TimeDialog.newInstance( roster.getTime(pIndex), requestTimeData);
        // Registering this fragment as the target is what lets the dialog reach onTimeAccept.
        timePickDialog.setTargetFragment(mFragment,0);
        timePickDialog.show(fm, null);
    }



}
