/*
 * Shows the employment contracts stored through DatabaseAccess in a list and lets the user add,
 * edit or remove them. initialize must supply the DatabaseAccess before the view is created,
 * because onCreateView loads the list from it right away. The add and edit buttons open
 * EmploymentContractDialog with this fragment as target, and a positive click there writes the
 * contract and reloads the list. Edit locks the date in the dialog. Remove asks for confirmation,
 * deletes the contract and reloads. Each reload clears the adapter and refills it from
 * getEmploymentContractList.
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

public class EmploymentContractFragment extends Fragment implements EmploymentContractDialog.EmploymentContractDialogListener {

    /**
     * After a reload, holds a contract built from the last one added to the adapter.
     */
    private EmploymentContract mEmploymentContract;
    private EmploymentContractAdapter mAdapter;

    /**
     * Set in onCreateView so the click handlers, running in anonymous classes, can name this
     * fragment as the dialog's target.
     */
    private Fragment mFragment;
    private DatabaseAccess mDatabaseAccess;

    @Override
    public void onEmploymentContractDialogPositiveClick(EmploymentContract employmentContract) {
        // The dialog's contract is written, then the whole list is read back so the rows show the
        // stored state.
        mDatabaseAccess.write(employmentContract);
        updateEmploymentContractList();
    }

    @Override
    public void onEmploymentContractDialogNegativeClick() {

    }

    public EmploymentContractFragment() {
        // Required empty public constructor
    }

    /**
     * Must be called before onCreateView, which reads the list through this object.
     */
    void initialize(DatabaseAccess databaseAccess) { mDatabaseAccess = databaseAccess; }

    public static EmploymentContractFragment newInstance() {
        return new EmploymentContractFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(
                R.layout.fragment_employment_contract, container, false);

        mFragment = this;

        ImageButton addContract = view.findViewById(R.id.ecAddContract);
        addContract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EmploymentContract employmentContract = new EmploymentContract();

                FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                EmploymentContractDialog employmentContractDialog =
                        EmploymentContractDialog.newInstance(employmentContract);
                // The target must be set before show, because the dialog reads its listener from
                // getTargetFragment in onAttach.
                employmentContractDialog.setTargetFragment(mFragment, 0);
                employmentContractDialog.show(fm, null);
            }
        });

        mAdapter = new EmploymentContractAdapter(getContext());
        final ListView listView = view.findViewById(R.id.ecList);
        listView.setAdapter(mAdapter);

        updateEmploymentContractList();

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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void updateEmploymentContractList() {

        ArrayList<EmploymentContract> list = mDatabaseAccess.getEmploymentContractList();
        // Clears the adapter's list directly and then adds each contract. The final notify also
        // covers an empty result, where no add call runs.
        mAdapter.employmentContractArrayList.clear();
        for (EmploymentContract contract : list) {
            mAdapter.addEmploymentContract(contract);
        }
        mAdapter.notifyDataSetChanged();
    }

    class EmploymentContractAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private ArrayList<EmploymentContract> employmentContractArrayList =
                new ArrayList<>();

        EmploymentContractAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        void addEmploymentContract(EmploymentContract employmentContract) {
            employmentContractArrayList.add(employmentContract);

            mEmploymentContract = new EmploymentContract();
            mEmploymentContract.set(employmentContract.getDate(),
                    employmentContract.getAmount(),
                    employmentContract.getAsReplacement());

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return employmentContractArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return employmentContractArrayList.get(position);
        }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            EmploymentContractHolder holder;
            // Row views are recycled. A holder is made once per view, and vSelected is refreshed
            // on reuse so the remove handler acts on the row's current position.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.employment_contract_list_item, parent, false);
                holder = new EmploymentContractHolder();
                holder.vSelected = position;
                holder.vAdapter = this;
                holder.vContext = parent.getContext();

                holder.vMessage = convertView.findViewById(R.id.ecliMessage);
                holder.vEdit = convertView.findViewById(R.id.ecliEdit);
                holder.vRemove = convertView.findViewById(R.id.ecliRemove);
                holder.vDatabaseAccess = mDatabaseAccess;
                convertView.setTag(holder);
            } else {
                holder = (EmploymentContractHolder) convertView.getTag();
                holder.vSelected = position;
            }

            final EmploymentContract employmentContract =
                    (EmploymentContract) getItem(position);

            holder.vMessage.setText(employmentContract.messageText());

            // Listeners are reattached on every getView call, because a recycled view may have
            // shown a different contract.
            holder.vRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(holder.vContext);
                    // The position is read from the holder when the button is tapped, not when the
                    // row was bound.
                    int selected = holder.vSelected;
                    final EmploymentContract selectedEmploymentContract =
                            employmentContractArrayList.get(selected);

                    dialog.setTitle("Arbeitsvertrag löschen");

                    String message = "Soll der Arbeitsvertrag vom\n" +
                            employmentContract.getDate().getShortDateString() +
                            " tatsächlich entfernt werden?";
                    dialog.setMessage(message);
                    dialog.setNegativeButton("abbrechen", null);
                    dialog.setPositiveButton("entfernen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {

                            // Removes the contract and reloads the list from the database, which
                            // also rebuilds the adapter's positions.
                            holder.vDatabaseAccess.remove(selectedEmploymentContract);
                            updateEmploymentContractList();
                        }
                    });
                    dialog.show();
                }
            });

            holder.vEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog gets a separate contract object filled through set, rather than
                    // the list's own item.
                    EmploymentContract thisEmploymentContract = new EmploymentContract();
                    thisEmploymentContract.set(employmentContract);

                    FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                    EmploymentContractDialog employmentContractDialog =
                            EmploymentContractDialog.newInstance(thisEmploymentContract);
                    employmentContractDialog.setTargetFragment(mFragment, 0);
                    // Called before show, so only the lock flag is set. The dialog disables its
                    // date button when it builds its view.
                    employmentContractDialog.lockDate();
                    employmentContractDialog.show(fm, null);
                }
            });

            return convertView;
        }

        private class EmploymentContractHolder {
            int vSelected;
            BaseAdapter vAdapter;
            Context vContext;
            TextView vMessage;
            ImageButton vEdit;
            ImageButton vRemove;
            DatabaseAccess vDatabaseAccess;
        }
    }
}
