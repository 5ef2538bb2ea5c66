/*
 * Lists all stored rosters in an ExpandableListView, with one group per delivery area and that
 * area's rosters as children. The RosterTree lives in a RosterViewModel and is filled by the host
 * through RosterFragmentListener.onRosterGetList. update() clears and refills that same instance
 * on each onStart, because the adapter keeps a final reference to it. Child rows offer edit,
 * copy-as-new and remove: edit and copy navigate to RosterEditFragment with a Bundle from
 * generateBundle, while remove asks the host to delete the roster and then reloads.
 */
package de.cyrinor.zustellung.ui.roster;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.roster.RosterTree;

import java.util.Locale;

public class RosterFragment extends Fragment {

    /**
     * onRosterGetList fills the RosterTree passed in, and onRosterRemove deletes one roster; the
     * host context must implement both, as onAttach checks.
     */
    public interface RosterFragmentListener {
        void            onRosterGetList(RosterTree rosterTree);
        void            onRosterRemove(Roster pRoster);
    }

    // Die Beziehung zum Model
    private RosterFragmentListener      mListener = null;
    // Der Listview-Container, der alles aufnimmt und verteilt
    private ExpandableListView          mRosterListView;
    // View Model des Fragments
    private RosterViewModel             mViewModel;



    // Die übliche Fragment-Instanziierung
    public static RosterFragment newInstance() {
        return new RosterFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Übliches viewModel
        mViewModel = new ViewModelProvider(this).get(RosterViewModel.class);
        // Den RosterTree des ViewModels nachschauen....
        RosterTree rosterTree = mViewModel.rosterTree().getValue();
        if (rosterTree == null) {
            rosterTree = new RosterTree();
            // mListener is already set here because onAttach runs before onCreate.
            mListener.onRosterGetList(rosterTree);
            // Absetzen...
            mViewModel.rosterTree().setValue(rosterTree);
        }
        // refresh() is empty, so a change to the tree only reaches the list through
        // notifyDataSetChanged in update().
        Observer<RosterTree> rosterTreeObserver = new Observer<RosterTree>() {
            @Override
            public void onChanged(RosterTree pRosterTree) {
                refresh();
            }
        };
        mViewModel.rosterTree().observe(this, rosterTreeObserver);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater pLayoutInflater, ViewGroup pViewGroup,
                             Bundle pBundle) {
        Log.d("zu_RosterFragment","onCreateView()");
        View view  = pLayoutInflater.inflate(R.layout.roster_fragment, pViewGroup, false);
        // Das ist der Haupt-Control der View. Der Rest ist Verwaltungskram vom Model
        mRosterListView = view.findViewById(R.id.rosterList);
        // Adapter einsetzen
        RosterAdapter  rosterAdapter = new RosterAdapter(getRosterTree());
        // The adapter is bound to the tree instance the ViewModel holds, so later reloads must
        // refill that instance for the list to change.
        mRosterListView.setAdapter(rosterAdapter);
        Log.d("zu_RosterFragment","onCreateView() adapter set");
        // Das Hinzufügen eines neuen Dienstplans mit leerem Roster
        FloatingActionButton fabRosterEntryAdd =  view.findViewById(R.id.rosterAdd);
        fabRosterEntryAdd.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                Roster roster = new Roster();
                NavController navController = Navigation.findNavController(pView);
                // A fresh Roster supplies the default area name and start date; with load and
                // modify false, the editor takes only those two values.
                navController.navigate(R.id.action_nav_roster_to_rosterEditFragment, generateBundle(roster,false, false));
            }
        });
        return view;
    }

    @Override
    public void onAttach(@NonNull Context pContext) {
        super.onAttach(pContext);
        try {
            mListener = (RosterFragmentListener) pContext;
        }catch (ClassCastException pCastException) {
            throw new ClassCastException("calling Fragment must implement RosterFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the same owner, ViewModelProvider returns the instance from onCreate, so the tree
        // and the adapter's reference stay in step.
        mViewModel = new ViewModelProvider(this).get(RosterViewModel.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Aufgrund diverser Änderungen müssen wir dem Adapter klar machen, dass
        // ein Refresh erwünscht ist
        Log.d("zu_RosterFragment","onStart()");
        // Runs on every start, including the return from the editor, so new or changed rosters
        // appear.
        update();
    }

    /**
     * Clears and refills the existing tree instead of creating a new one, because RosterAdapter
     * holds a final reference to it; setValue then republishes it.
     */
    private void update() {
        mViewModel  = new ViewModelProvider(this).get(RosterViewModel.class);
        RosterTree  rosterTree = mViewModel.rosterTree().getValue();
        if (rosterTree == null) {
            rosterTree = new RosterTree();
            mListener.onRosterGetList(rosterTree);
            mViewModel.rosterTree().setValue(rosterTree);
        } else {
            rosterTree.clear();
            mListener.onRosterGetList(rosterTree);
            // Absetzen...
            mViewModel.rosterTree().setValue(rosterTree);
        }
        // Den Adapter holen
        RosterAdapter rosterAdapter =
                (RosterAdapter) mRosterListView.getExpandableListAdapter();
        // notifyDataSetChanged makes the list query counts and views again; all groups are then
        // collapsed, so after a reload only the area headers show.
        rosterAdapter.notifyDataSetChanged();
        // Alle Gruppen zuklappen
        int nGroups = rosterAdapter.getGroupCount();
        for( int iGroup = 0; iGroup < nGroups; iGroup++) {
            mRosterListView.collapseGroup(iGroup);
        }

    }

    /**
     * Returns the ViewModel's tree, creating it and filling it through the host on first use; an
     * existing tree is returned as it is, without reloading.
     */
    private RosterTree getRosterTree(){
        RosterTree rosterTree= mViewModel.rosterTree().getValue();
        if ( rosterTree == null ) {
            rosterTree = new RosterTree();
            mListener.onRosterGetList(rosterTree);
            mViewModel.rosterTree().setValue(rosterTree);
        }
        return rosterTree;
    }



    /**
     * Maps the tree onto the list: rosterTree.get(int) gives the DeliveryArea at a group position,
     * get(area) its list of rosters, and get(group, child) a single roster.
     */
    private class RosterAdapter extends BaseExpandableListAdapter  {
        private final RosterTree    rosterTree;

        public RosterAdapter(RosterTree pRosterTree) {
            rosterTree = pRosterTree;
        }

        @Override
        public int getGroupCount() {
            Log.d("zu_RosterAdapter", "getGroupCount() = " + rosterTree.get().size());
            return rosterTree.get().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            Log.d("zu_RosterAdapter", "getGroupCount() = " +
                    rosterTree.get(rosterTree.get(groupPosition)).size());
            return rosterTree.get(rosterTree.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            Log.d("zu_RosterAdapter", "getGroup() = " +
                              rosterTree.get(groupPosition));
            return rosterTree.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Log.d("zu_RosterAdapter", "getChild() = " +
                    rosterTree.get(groupPosition,
                            childPosition));
            return rosterTree.get(groupPosition, childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            Log.d("zu_RosterAdapter", "getGroupId() = " + groupPosition);
            return encodeId(groupPosition,0);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {


            return encodeId(groupPosition,childPosition);
        }

        @Override
        public boolean hasStableIds() {
            // With false, the list does not rely on these ids pointing to the same item across
            // reloads.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            Log.d("zu_RosterAdapter", "getGroupView()");
            // Its name becomes the title, and the size of its roster list becomes the count.
            DeliveryArea deliveryArea = (DeliveryArea) getGroup(groupPosition);
            Context context = getContext();
            if( context != null) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)
                            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        convertView = inflater.inflate(R.layout.roster_group, parent, false);
                    }
                }
                // Wegen obiger Option kann convertView null sein.
                if (convertView != null) {
                    TextView textView = convertView.findViewById(R.id.rosterGroupTitle);
                    textView.setText(deliveryArea.getName());
                    TextView countView = convertView.findViewById(R.id.rosterGroupCount);
                    // Anzahl der Dienstpläne des Bezirks
                    int nData = rosterTree.get(deliveryArea).size();
                    // For example, one roster gives "1 Eintrag" and three give "3 Einträge";
                    // Locale.GERMANY fixes the number format.
                    String entryWord = nData == 1 ? "Eintrag" : "Einträge";
                    String countInfo = String.format( Locale.GERMANY, "%d %s", nData, entryWord);
                    countView.setText(countInfo);
                }
            }
            // If getContext() is null, convertView is returned as passed in, which may be null.
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            Log.d("zu_RosterAdapter", "getChildView reached");
            Context context = getContext();
            // final so the three click listeners can capture this row's roster; the listeners are
            // set anew on every bind, so a recycled view acts on the roster it now shows.
            final Roster roster = (Roster) getChild(groupPosition, childPosition);
            if( context != null && convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    convertView = inflater.inflate(R.layout.roster_child, parent, false);
                }
            }
            if (convertView != null) {
                // Der Bezirksname
                TextView areaTitle = convertView.findViewById(R.id.mrliDeliveryArea);
                areaTitle.setText(roster.getDeliveryArea().getName());
                // Das Startdatum
                TextView startDate = convertView.findViewById(R.id.mrliStartDate);
                startDate.setText(roster.getStartDate().getDateString("dd. MMMM yyyy"));
                // Monday
                TextView mondayText = convertView.findViewById(R.id.mrliMondayText);
                String mondayString = Roster.getDayInfoText(
                      roster.getTime(Roster.TimeFields.RTMondayBegin),
                      roster.getTime(Roster.TimeFields.RTMondayEnd));
                mondayText.setText(mondayString);
                // Tuesday
                TextView tuesdayText = convertView.findViewById(R.id.mrliTuesdayText);
                String tuesdayString = Roster.getDayInfoText(
                        roster.getTime(Roster.TimeFields.RTTuesdayBegin),
                        roster.getTime(Roster.TimeFields.RTTuesdayEnd));
                tuesdayText.setText(tuesdayString);
                // Wednesday
                TextView wednesdayText = convertView.findViewById(R.id.mrliWednesdayText);
                String wednesdayString = Roster.getDayInfoText(
                        roster.getTime(Roster.TimeFields.RTWednesdayBegin),
                        roster.getTime(Roster.TimeFields.RTWednesdayEnd));
                wednesdayText.setText(wednesdayString);
                // Thursday
                TextView thursdayText = convertView.findViewById(R.id.mrliThursdayText);
                String thursdayString = Roster.getDayInfoText(
                        roster.getTime(Roster.TimeFields.RTThursdayBegin),
                        roster.getTime(Roster.TimeFields.RTThursdayEnd));
                thursdayText.setText(thursdayString);
                // Friday
                TextView fridayText = convertView.findViewById(R.id.mrliFridayText);
                String  fridayString = Roster.getDayInfoText(
                        roster.getTime(Roster.TimeFields.RTFridayBegin),
                        roster.getTime(Roster.TimeFields.RTFridayEnd));
                fridayText.setText(fridayString);
                // Saturday
                TextView saturdayText = convertView.findViewById(R.id.mrliSaturdayText);
                String  saturdayString = Roster.getDayInfoText(
                        roster.getTime(Roster.TimeFields.RTSaturdayBegin),
                        roster.getTime(Roster.TimeFields.RTSaturdayEnd));
                saturdayText.setText(saturdayString);
                //
                // Die Bedienelemente
                //
                // Das Edit des selektierten Dienstplans
                ImageButton editButton = convertView.findViewById(R.id.mrliEditEntry);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        NavController navController = Navigation.findNavController(pView);
                        // Edit path: modify true locks the name and date in the editor, and load
                        // true makes it fetch this roster through onRosterEditGet.
                        navController.navigate(R.id.action_nav_roster_to_rosterEditFragment,
                                generateBundle(roster,true, true ));
                    }
                });
                // Das Add eines neuen Dienstplans auf Basis des selektierten
                ImageButton addButton = convertView.findViewById(R.id.mrliAddEntry);
                addButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        NavController navController = Navigation.findNavController(pView);
                        // Copy path: load true takes over this roster's times, and modify false
                        // makes the editor reset the start date to today and save a new entry.
                        navController.navigate(R.id.action_nav_roster_to_rosterEditFragment,
                                generateBundle(roster, false , true ));

                    }
                });
                // Löschen
                ImageButton removeButton = convertView.findViewById(R.id.mrliRemoveEntry);
                removeButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        // After the host removes the roster, getRosterTree returns the existing
                        // tree, which is filled again. update() then clears and reloads it, so the
                        // list shows the state after the removal.
                        mListener.onRosterRemove(roster);
                        // Absetzen
                        RosterTree rosterTree = getRosterTree();
                        mListener.onRosterGetList(rosterTree);

                        mViewModel.rosterTree().setValue(rosterTree);
                        update();
                    }
                });
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Sollen alle sein...true
            return true;
        }

        /**
         * Packs the group and child into one long by shifting the group 31 bits left and OR-ing
         * the child. For example, group 2 and child 5 give 4294967296 + 5 = 4294967301; group ids
         * use child 0.
         */
        private long encodeId( int pGroup, int pChild) {
            return (((long) pGroup << 31 ) |  pChild );
        }


    }

    /**
     * The keys must match those RosterEditFragment reads; the start date travels as the int from
     * TDate.getValue and is rebuilt there with new TDate(int).
     */
    private     Bundle  generateBundle(Roster pRoster, boolean pModify, boolean pLoad) {
        Bundle    result = new Bundle();
        result.putString("deliveryArea", pRoster.getDeliveryArea().getName());
        result.putInt("startDate", pRoster.getStartDate().getValue());
        result.putBoolean("modify", pModify);
        result.putBoolean("load", pLoad);
        return result;
    }

    private  void   refresh() {
        // Derzeit bewusst leer
    }
}
