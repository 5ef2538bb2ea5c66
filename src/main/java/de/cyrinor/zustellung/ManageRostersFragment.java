/*
 * Shows delivery areas as groups of an expandable list, each holding that area's rosters as
 * children, with data read through a static DatabaseAccess that initialize must set before the
 * view is built. ExpandableListDataPump turns the database contents into an area-to-rosters map,
 * and ManageRostersAdapter renders group rows with entry counts and child rows with the start date
 * and Monday-to-Saturday times. The add button and each row's edit button open a RosterDialog
 * whose target is this fragment. On a positive click the roster is written and, if the write
 * reports success, the map and adapter are rebuilt. Deleting a row removes it from the in-memory
 * list and the database, then refreshes the list.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ManageRostersFragment extends Fragment implements RosterDialog.RosterDialogListener {
    /**
     * Static, so it is shared by every instance and by the static ExpandableListDataPump; if it is
     * still null when getData runs, the call on it throws a NullPointerException.
     */
    static DatabaseAccess mDatabaseAccess;

    private ExpandableListView    listView;
    private ManageRostersAdapter  expandableListAdapter;
    /**
     * The same map object is handed to the adapter, so deletions made through the adapter show up
     * here; it is replaced wholesale after each successful write.
     */
    HashMap<DeliveryArea,List<Roster>> expandableListDetail;

    void initialize(DatabaseAccess databaseAccess) {
        mDatabaseAccess = databaseAccess;
    }

    @Override
    public void onRosterPositiveClick(Roster roster) {
        // The data is reloaded only when write returns true; otherwise the current map and adapter
        // stay in place.
        if ( mDatabaseAccess.write(roster)) {
            // reload data and rebuild the list display with the edited set
            HashMap<DeliveryArea,List<Roster>>  newExpandableListDetail
                    = ExpandableListDataPump.getData();

            // Group order follows HashMap key order, which is unspecified and may differ between
            // reloads.
            ArrayList<DeliveryArea> expandableListTitle
                    = new ArrayList<>(newExpandableListDetail.keySet());

            ManageRostersAdapter expandableListAdapterNew =
                new ManageRostersAdapter(expandableListTitle, newExpandableListDetail,
                    Objects.requireNonNull(getActivity()).getSupportFragmentManager(), this);

            // A new adapter is installed rather than patching the old one, so the list reflects a
            // full fresh read of the database.
            listView.setAdapter(expandableListAdapterNew);

            expandableListDetail  = newExpandableListDetail;
            expandableListAdapter = expandableListAdapterNew;
        }

        // This runs whether or not the write succeeded; on failure it still redraws the existing
        // adapter, so group rows re-query their counts.
        expandableListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRosterNegativeClick() {

    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public ManageRostersFragment() {
        // no-op
    }

    public static ManageRostersFragment newInstance() {
        return new ManageRostersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_rosters, container, false);

        // find ListView Object in Layout
        listView = view.findViewById(R.id.mrListN);

        // data for elements
        expandableListDetail = ExpandableListDataPump.getData();

        // Data/Adapter links data --> visual list display
        ArrayList<DeliveryArea> expandableListTitle
                = new ArrayList<>(expandableListDetail.keySet());

        expandableListAdapter =
                new ManageRostersAdapter(expandableListTitle, expandableListDetail,
                        Objects.requireNonNull(getActivity()).getSupportFragmentManager(), this);

        listView.setAdapter(expandableListAdapter);

        // The anonymous listener below has its own this, so the fragment is captured here to serve
        // as the dialog's target.
        ManageRostersFragment mrfragment = this;

        // install "+" add-entry button
        ImageButton imageButton = view.findViewById(R.id.mrButtonAddRosterN);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                // Adding passes a null roster with false, while editing in getChildView passes the
                // row's roster with true.
                RosterDialog rosterEditDialogFragment = RosterDialog.newInstance(null, false);
                // Sets this fragment, which implements RosterDialog.RosterDialogListener, as the
                // dialog's target.
                rosterEditDialogFragment.setTargetFragment(mrfragment, 0 );
                rosterEditDialogFragment.show(fm, null);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Hashmap of lists of rosters managed by each area: one area with its associated Rosters
    // each.
    // area1:: List<Roster>  area2:: List<Roster> ... etc
    static class ExpandableListDataPump {
        /**
         * For each area a fresh list is filled by getRosters and stored even if it stays empty, so
         * every area returned by getDeliveryAreas becomes a group.
         */
        static HashMap<DeliveryArea, List<Roster>> getData() {
            HashMap<DeliveryArea, List<Roster>> expandableListDetail = new HashMap<>();

            // fill in list of delivery areas (lookup table)
            List<DeliveryArea> areas = new ArrayList<>();
            mDatabaseAccess.getDeliveryAreas(areas);

            for ( DeliveryArea area : areas) {
                List<Roster>  list = new ArrayList<>();
                mDatabaseAccess.getRosters(list, area);
                expandableListDetail.put(area, list);
            }

            return expandableListDetail;
        }
    }

    /**
     * An inner class, so it uses the outer fragment's getContext, the static mDatabaseAccess and,
     * when deleting, the fragment's current expandableListAdapter field.
     */
    private class ManageRostersAdapter extends BaseExpandableListAdapter {
        // data set extracted from database
        private List<DeliveryArea> deliveryAreaGroup;
        /**
         * Shares the fragment's map, so removing a roster here also changes the fragment's data.
         */
        HashMap<DeliveryArea, List<Roster>> expandableListDetail;

        // connection to hand to child dialogs to allow them to edit current data
        private final FragmentManager   mFragmentManager;
        /**
         * The fragment that edit dialogs report back to; in practice it is the enclosing
         * ManageRostersFragment.
         */
        private final Fragment          mFragment;


        ManageRostersAdapter(List<DeliveryArea> areas, HashMap<DeliveryArea, List<Roster>> detail,
                             FragmentManager fm, Fragment fragment) {
            mFragmentManager   = fm;
            mFragment          = fragment;
            deliveryAreaGroup  = areas;
            expandableListDetail = detail;
        }

        @Override
        public int getGroupCount() {
            return deliveryAreaGroup.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // number of rosters for the current delivery area
            DeliveryArea area = deliveryAreaGroup.get(groupPosition);
            // A null area, or an area with no list in the map, counts as having zero children.
            if ( null != area) {
                List<Roster> rosters = expandableListDetail.get(area);
                if ( null != rosters) {
                    return rosters.size();
                }
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return deliveryAreaGroup.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            DeliveryArea area = deliveryAreaGroup.get(groupPosition);
            List<Roster> rosters = expandableListDetail.get(area);
            // Unlike getChildrenCount, a missing list here throws a NullPointerException.
            return Objects.requireNonNull(rosters).get(childPosition);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they change whenever items shift; hence they are declared
            // unstable.
            return false;
        }

        public long getGroupId( int groupPosition) {
            return groupPosition;
        }

        /**
         * Every child gets id 0; this is acceptable only because hasStableIds returns false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            DeliveryArea area = (DeliveryArea) this.getGroup(groupPosition);

            if ( convertView == null) {
                LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.manage_rosters_group, parent,false);
            }

            TextView areaName = convertView.findViewById(R.id.mrliGroupDeliveryArea);
            TextView areaEntryCount = convertView.findViewById(R.id.mrliGroupEntriesCount);

            // The count shown is not taken from the map but from a fresh database query stored on
            // the area each time the row is drawn, so it can differ from the number of children
            // shown.
            List<Roster> rosters = mDatabaseAccess.getRosters( null, area);
            area.set(rosters);

            areaName.setText(area.getName());

            int count = area.getNumEntries();

            String  countText;
            // Examples: a count of 1 gives "1 Eintrag", 0 gives the removal notice, and 3 gives "3
            // Einträge".
            if ( 1 == count ) {
                countText = "1 Eintrag";
            } else if ( 0 == count ) {
                countText = "keine Einträge (wird entfernt)";
            } else {
                countText = String.format( Locale.GERMANY,"%d Einträge", count);
            }

            areaEntryCount.setText( countText );

            return convertView;
        }

        /**
         * Builds a line such as "begin - end Uhr (a/b Std.)", where a and b are the same working
         * time from anyWorkingTime rendered by its two getTimeString forms.
         */
        private String getWeekdayString( TTimeOfDay tbegin, TTimeOfDay tend) {
            TTime    worktime  = TimeTracking.anyWorkingTime(tbegin, tend);

            String   workTimeString
                = String.format( Locale.GERMANY, "%s - %s Uhr (%s/%s Std.)",
                                        tbegin.getTimeString(),
                                        tend.getTimeString(),
                                        worktime.getTimeString(),
                                        worktime.getTimeString(true, true));

            return workTimeString;
        }

        @Override
        public View getChildView(final int listPosition, final int expandedListPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // This throws when the group has no mapped list, through getChild's requireNonNull.
            final Roster roster = (Roster) this.getChild(listPosition, expandedListPosition);

            if ( convertView == null) {
                LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.manage_rosters_child, parent,false);
            }

            // The row view's context is captured here for building the delete confirmation dialog
            // later.
            final Context context = convertView.getContext();

            TextView textView;

            //  delivery area
            textView = convertView.findViewById(R.id.mrliDeliveryArea);
            textView.setText(roster.getDeliveryArea());

            // start date
            textView = convertView.findViewById(R.id.mrliStartDate);
            TDate rosterStartDate = roster.rosterDate();
            textView.setText(rosterStartDate.getShortDateString());

            // The same two variables are reused for each of the six days, Monday to Saturday.
            TTimeOfDay tbegin, tend; // reuse for retrieving week roster times

            // times per week day - MONDAY
            textView = convertView.findViewById(R.id.mrliMondayText);
            tbegin = roster.accessTime(Roster.ROSTER_TIMES.RTMondayBegin);
            tend   = roster.accessTime(Roster.ROSTER_TIMES.RTMondayEnd);
            textView.setText( getWeekdayString(tbegin, tend) );

            // From here on the times are fetched before the view lookup; the order does not matter
            // because the two steps are independent.
            tbegin = roster.accessTime(Roster.ROSTER_TIMES.RTTuesdayBegin);
            tend   = roster.accessTime(Roster.ROSTER_TIMES.RTTuesdayEnd);
            // times per week day - TUESDAY
            textView = convertView.findViewById(R.id.mrliTuesdayText);
            textView.setText( getWeekdayString(tbegin, tend) );

            tbegin = roster.accessTime(Roster.ROSTER_TIMES.RTWednesdayBegin);
            tend   = roster.accessTime(Roster.ROSTER_TIMES.RTWednesdayEnd);
            // times per week day - WEDNESDAY
            textView = convertView.findViewById(R.id.mrliWednesdayText);
            textView.setText( getWeekdayString(tbegin, tend) );

            tbegin = roster.accessTime(Roster.ROSTER_TIMES.RTThursdayBegin);
            tend   = roster.accessTime(Roster.ROSTER_TIMES.RTThursdayEnd);
            // times per week day - THURSDAY
            textView = convertView.findViewById(R.id.mrliThursdayText);
            textView.setText( getWeekdayString(tbegin, tend) );

            tbegin = roster.accessTime(Roster.ROSTER_TIMES.RTFridayBegin);
            tend   = roster.accessTime(Roster.ROSTER_TIMES.RTFridayEnd);
            // times per week day - FRIDAY
            textView = convertView.findViewById(R.id.mrliFridayText);
            textView.setText( getWeekdayString(tbegin, tend) );

            tbegin = roster.accessTime(Roster.ROSTER_TIMES.RTSaturdayBegin);
            tend   = roster.accessTime(Roster.ROSTER_TIMES.RTSaturdayEnd);
            // times per week day - SATURDAY
            textView = convertView.findViewById(R.id.mrliSaturdayText);
            textView.setText( getWeekdayString(tbegin, tend) );

            // Delete contents of this entry
            ImageButton imageButton = convertView.findViewById(R.id.mrliRemoveEntry);
            // Listeners are set again on every bind because rows are recycled, so a reused view
            // must not keep an earlier roster's handlers.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Dienstplan löschen");

                    builder.setMessage("Soll der Dienstplan " + roster.getDeliveryArea() +
                            " tatsächlich entfernt werden?\n\nZugeordnete Datensätze können ungültig werden!");

                    // A null listener on the negative button just closes the dialog without
                    // changes.
                    builder.setNegativeButton("abbrechen", null);
                    builder.setPositiveButton("entfernen", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // remove from view
                                    List<Roster> myExpandableList = expandableListDetail.get(deliveryAreaGroup.get(listPosition));
                                    // The group and child positions captured when the row was
                                    // bound choose which entry is removed from the shared map
                                    // list; the database removal and the refresh follow it.
                                    Objects.requireNonNull(myExpandableList).remove(expandedListPosition);
                                    // remove from internal cache and database
                                    mDatabaseAccess.remove(roster);
                                    // finish by notifying list view of content changes
                                    expandableListAdapter.notifyDataSetChanged();
                                }
                            }
                    );

                    // Nothing is removed until the user confirms with the positive button.
                    builder.show();
                }
            });

            // Edit the contents of this entry
            imageButton = convertView.findViewById(R.id.mrliEditEntry);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open roster dialog for editing this entry
                    RosterDialog rosterEditDialogFragment = RosterDialog.newInstance(roster, true);
                    // The dialog reports back to mFragment, whose onRosterPositiveClick writes the
                    // roster and rebuilds the list.
                    rosterEditDialogFragment.setTargetFragment(mFragment, 0 );
                    rosterEditDialogFragment.show(mFragmentManager, null);
                }
            });

            return convertView;
        }
    }
}
