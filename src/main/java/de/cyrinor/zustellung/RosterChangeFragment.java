/*
 * Lists the stored roster changes and lets the user add or delete them. The list comes from the
 * DatabaseAccess handed in through initialize and is shown by the inner RosterChangeAdapter, whose
 * rows render each change as HTML text with a delete button. Adding opens RosterChangeDialog with
 * this fragment as target, so its OK result is written to the database; deleting asks for
 * confirmation first. After each write or removal the changes are validated in the database and
 * the whole list is reloaded through updateRosterChangeList.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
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
import java.util.Objects;

/**
 * Serves as target and listener of RosterChangeDialog, receiving its OK and cancel results.
 */
public class RosterChangeFragment extends Fragment implements RosterChangeDialog.RosterChangeDialogListener {

    private DatabaseAccess mDatabaseAccess;
    private RosterChangeAdapter mAdapter;
    /**
     * Holds this fragment so the add button's anonymous listener, where this means the listener,
     * can name the fragment as the dialog's target.
     */
    private Fragment mFragment;

    public RosterChangeFragment() {
        // Required empty public constructor
    }

    public static RosterChangeFragment newInstance() {
        return new RosterChangeFragment();
    }

    /**
     * Must be called before the view is created, since onCreateView loads the list from this
     * DatabaseAccess right away.
     */
    void initialize(DatabaseAccess aDatabaseAccess) {
        mDatabaseAccess = aDatabaseAccess;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_roster_change, container, false);

        mFragment = this;
        mAdapter = new RosterChangeAdapter(getContext());
        ListView lv = v.findViewById(R.id.rcList);
        lv.setAdapter(mAdapter);

        updateRosterChangeList();

        ImageButton aib = v.findViewById(R.id.rcAddRosterChange);
        aib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                // An empty RosterChange is the template; newInstance copies its date, amount and
                // last time account and sets the type to a reset.
                RosterChangeDialog dialog = RosterChangeDialog.newInstance(new RosterChange());
                dialog.setTargetFragment(mFragment, 0);
                dialog.show(fm, null);
            }
        });

        return v;
    }

    /**
     * Rebuilds the adapter's list from the database: it clears the list, adds each change in the
     * returned order, then notifies once more so an empty result still refreshes the view. For
     * example, after the last change is deleted no addRosterChange runs, and only the final notify
     * clears the rows.
     */
    private void updateRosterChangeList() {
        ArrayList<RosterChange> rcl = mDatabaseAccess.getRosterChanges(null);
        mAdapter.rosterChangeList.clear();
        for (int i = 0, rclen = rcl.size(); i < rclen; i++) {
            mAdapter.addRosterChange(rcl.get(i));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRosterChangeDialogPositiveClick(RosterChange aRosterChange) {
        // Write, then validate, then reload, so the list shows the state after validation; the
        // delete handler keeps the same order.
        mDatabaseAccess.write(aRosterChange);
        mDatabaseAccess.validateRosterChanges();
        updateRosterChangeList();
    }

    @Override
    public void onRosterChangeDialogNegativeClick() {

    }

    // Adapter class
    class RosterChangeAdapter extends BaseAdapter {

        /**
         * Filled only through updateRosterChangeList, which also clears it directly from the outer
         * fragment.
         */
        final private List<RosterChange> rosterChangeList = new ArrayList<>();

        final private LayoutInflater inflater;

        // Constructor
        RosterChangeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Each add notifies the list view, so a reload of n changes sends n notifications plus the
         * final one.
         */
        void addRosterChange(RosterChange aRosterChange) {
            rosterChangeList.add(aRosterChange);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rosterChangeList.size();
        }

        @Override
        public Object getItem(int i) {
            return rosterChangeList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        // Return a view to use as an individual item in the data set.
        @Override
        public View getView(int vSelected, View vRowView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Row views are recycled: a new row inflates the layout and keeps its widgets in a
            // ViewHolder tag, while a recycled row reuses that holder and only takes the new
            // position.
            if (vRowView == null) { // Nicht gefunden: muss erzeugt werden !
                vRowView = inflater.inflate(R.layout.roster_change_list_item, viewGroup, false);
                // Elemente holen und in ViewHolder speichern
                holder = new ViewHolder();
                holder.vSelected = vSelected;
                holder.vAdapter = RosterChangeAdapter.this;
                holder.vContext = viewGroup.getContext();
                // Element-Zugriffsvektor (!) TextViews auf List-Elements
                holder.vMessage = vRowView.findViewById(R.id.rcliMessage);
                holder.vEdit = vRowView.findViewById(R.id.rcliEdit);
                holder.vRemove = vRowView.findViewById(R.id.rcliRemove);
                holder.vDatabaseAccess = mDatabaseAccess;
                vRowView.setTag(holder);
            } else {                 // TextView gefunden: nur update
                holder = (ViewHolder) vRowView.getTag();
                // The position must be refreshed because the delete handler reads vSelected at
                // click time to find its change.
                holder.vSelected = vSelected;
            }

            // Text zusammensetzen
            String messageText;
            RosterChange change = (RosterChange) getItem(vSelected);
            switch (change.getType()) {
                case RCT_SET_TIMEACCOUNT:
                    // The reported balance runs until the day before the change: a reset dated on
                    // the 10th of a month states the balance up to the 9th.
                    TDate lfzD = new TDate();
                    lfzD.set(change.getDate());
                    lfzD.subDay();
                    messageText = String.format("<h6>Nulldurchlauf am %s</h6><p>Das Istzeitkonto wurde auf %s&nbsp;Stunden zur\u00fcckgesetzt.</p><p>Der Istzeit-Kontostand seit dem letzten Diensplanwechsel bis zum %s betr\u00e4gt %s&nbsp;Stunden.</p>",
                                                    change.getDate().getShortDateString(),
                                                    change.getAmount().getTimeString(), // sign !
                                                    lfzD.getShortDateString(),
                                                    change.getLastTimeAccount().getTimeString()); // sign !
                    break;
                case RCT_UPDATE_TIMEACCOUNT:
                    messageText = String.format("<h6>Buchung am %s</h6><p>Im Istzeitkonto wurden %s&nbsp;Stunden gebucht.</p>",
                                                    change.getDate().getShortDateString(),
                            change.getAmount().getTimeString()); // sign !
                    break;
                // Types other than the two handled get a fixed notice.
                default:
                    messageText = "Unbekannter Dienstplanwechsel!";

            }
            // messageText carries HTML tags and &nbsp;, so it is rendered through Html.fromHtml
            // rather than set as plain text.
            holder.vMessage.setText(Html.fromHtml(messageText));

            // Event-Handler "Löschen" initialisieren
            final ViewHolder listenerHolder = holder; // In Event kann nur final Variable referenziert werden !
            // Handlers are set anew on each bind, replacing those of a recycled row; the change is
            // looked up from the holder's position when clicked, not when bound.
            holder.vRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(listenerHolder.vContext);
                    final int vSelected = listenerHolder.vSelected;
                    final RosterChange rosterChange = rosterChangeList.get(vSelected);
                    builder.setTitle("Dienstplanwechsel l\u00f6schen");
                    builder.setMessage("Soll der Dienstplanwechsel vom\n" + rosterChange.getDate().getShortDateString()
                            + " tats\u00e4chlich entfernt werden?");
                    // A button with a null listener just dismisses the dialog.
                    builder.setNegativeButton("abbrechen", null);
                    builder.setPositiveButton("entfernen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Remove, validate and reload, in the same order as after OK in the
                            // dialog.
                            listenerHolder.vDatabaseAccess.remove(rosterChange);
                            listenerHolder.vDatabaseAccess.validateRosterChanges();
                            updateRosterChangeList();
                        }
                    });
                    builder.show();
                }
            });

            // Event-Handler "Ändern" initialisieren
            holder.vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return vRowView;
        }

        // ViewHolder-Klasse um die indizierten Elemente zu speichern
        private class ViewHolder {
            // onClick kann kein int übergeben, nur final in Methode, also speichern wir int
            int vSelected;

            // wird für Vektorisierung benötigt
            TextView vMessage;
            ImageButton vEdit;
            ImageButton vRemove;

            // wird für Event-Handler benötigt (Zugriff)
            Context vContext;
            BaseAdapter vAdapter;
            /**
             * Copied from the fragment so the delete confirmation can reach the database.
             */
            DatabaseAccess vDatabaseAccess;
        }
    }
}
