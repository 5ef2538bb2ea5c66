/*
 * Shows the employment contracts supplied by the hosting activity as a list and routes create,
 * edit and delete actions from it. The host must implement ContractListener: onAttach casts the
 * context, and onCreateView pulls the list from it into a ContractListAdapter. Creating or editing
 * copies a contract into the activity-scoped PersonalViewModel, sets its edit flag and navigates
 * to the edit destination. Deleting tells the listener first and then drops the row locally. Any
 * change to the shared contract LiveData makes the list redraw.
 */
package de.cyrinor.zustellung.ui.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.personal.EmploymentContract;

import java.util.ArrayList;

/**
 * This {@link androidx.fragment.app.Fragment} shows all {@link EmploymentContract} contracts.
 */
public class EmploymentContractFragment extends Fragment {
    /**
     * Built in onCreateView around the host's list; the observer set up in onViewCreated calls
     * notifyDataSetChanged on it.
     */
    private ContractListAdapter contractListAdapter;
    /**
     * Cast from the context in onAttach and cleared in onDetach; it supplies the initial list and
     * receives deletions.
     */
    private ContractListener listener;
    /**
     * Activity-scoped view model shared with the edit destination; assigned in onViewCreated,
     * which runs after onCreateView, so only click handlers that run later read it.
     */
    private PersonalViewModel shared;

    public static EmploymentContractFragment newInstance() {
        return new EmploymentContractFragment();
    }

    /**
     * Assures, that the calling context implements {@link ContractListener}.
     * @param context the calling {@link android.app.Activity}.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            // A host without the interface fails here at attach time instead of on first use of
            // the listener.
            listener = (ContractListener) context; // throws ClassCastException if context does not implement the interface
        } catch(ClassCastException e){
            throw new ClassCastException("calling Fragment must implement ContractFragmentListener");
        }
    }

    /**
     * Reset the {@link ContractListener}.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view;
        view = inflater.inflate(R.layout.contract_fragment, container, false);

        // onAttach has run before onCreateView, so listener is set here; the adapter keeps the
        // returned list reference and removes rows from it directly.
        contractListAdapter = new ContractListAdapter(listener.contractGetList());
        ListView contractList = view.findViewById(R.id.contractList);
        contractList.setAdapter(contractListAdapter);

        FloatingActionButton contractNew = view.findViewById(R.id.contractNew);
        contractNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared instance is reset in place from a fresh EmploymentContract and then
                // stored again, so observers fire; edit mode false marks the edit screen as
                // creating.
                EmploymentContract contract = shared.getEmploymentContract();
                contract.set(new EmploymentContract());
                shared.setEmploymentContract(contract);
                shared.setEditMode(false);
                Navigation
                        .findNavController(view)
                        .navigate(R.id.action_newPersonalEmploymentContractFragment_to_newPersonalEditEmploymentContractFragment);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Scoping to the activity gives the edit fragment this same instance, so values written
        // here reach it.
        shared = new ViewModelProvider(requireActivity()).get(PersonalViewModel.class);
        Observer<EmploymentContract> contractObserver = new Observer<EmploymentContract>() {
            @Override
            public void onChanged(final EmploymentContract contract) {
                // The row contents are redrawn on every change to the shared contract.
                contractListAdapter.notifyDataSetChanged();
            }
        };
        // Tying the observer to the view lifecycle drops it when the view is destroyed, so a
        // re-created view does not register a second one.
        shared.employmentContract().observe(getViewLifecycleOwner(), contractObserver);

    }


    /**
     * The list adapter for the list view.
     */
    private class ContractListAdapter extends BaseAdapter {

        private final ArrayList<EmploymentContract> contracts;

        private ContractListAdapter( final ArrayList<EmploymentContract> contracts){
            super();
            this.contracts = contracts;
        }

        @Override
        public int getCount() {
            return contracts.size();
        }

        @Override
        public Object getItem(int i) {
            return contracts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Both click callbacks below capture this row's contract.
            EmploymentContract contract = (EmploymentContract) getItem(i);

            // the text views of the list item
            TextView date, amount, asReplacement;
            // the buttons of the list item
            ImageButton edit, delete;

            // Set a click callback for edit
            // Set a click callback for deleted
            View.OnClickListener editClickListener;
            View.OnClickListener deleteClickListener;
            // get the layout inflater
            LayoutInflater layoutInflater;

            // prepare the layout Inflater
            Context context = getContext();
            // getContext is null when the fragment is not attached; the recycled view passed in is
            // then returned unchanged.
            if(context == null){ // no context, return the given view
                return view;
            }
            layoutInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call; the passed-in view is only reused when no
            // inflater is available.
            if(layoutInflater != null){ // without inflater the given view is used
                view = layoutInflater.inflate(R.layout.contract_item,viewGroup,false);
            }

            if(view == null){
                return view;
            }

            date = view.findViewById(R.id.ecliDate);
            amount = view.findViewById(R.id.ecliWeeklyWorkingHours);
            asReplacement = view.findViewById(R.id.ecliDeployment);
            edit = view.findViewById(R.id.ecliEdit);
            delete = view.findViewById(R.id.ecliDelete);

            date.setText(contract.getDate().getDateString("dd.MM.yyyy"));
            amount.setText(String.format("%s Stunden", contract.getAmount().getTimeString(true, false)));
            // The flag picks one of two fixed labels.
            if(contract.getAsReplacement()){
                asReplacement.setText("Vertreter");
            } else{
                asReplacement.setText("Stammkraft/Edelspringer");
            }

            // callback to edit the contract
            editClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies this row's contract into the shared instance rather than handing over
                    // the row object, then sets edit mode true before navigating.
                    EmploymentContract sContract = shared.getEmploymentContract();
                    sContract.set(contract);
                    shared.setEmploymentContract(sContract);
                    shared.setEditMode(true);
                    Navigation
                            .findNavController(view)
                            .navigate(R.id.action_newPersonalEmploymentContractFragment_to_newPersonalEditEmploymentContractFragment);

                }
            };
            edit.setOnClickListener(editClickListener);

            // callback to delete the contract
            deleteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host is told first, then the row is removed by the position i captured
                    // when this row was bound; notifyDataSetInvalidated makes the ListView rebuild
                    // its rows from the shortened list.
                    listener.contractRemove(contract); // notify the listener
                    contracts.remove(i); // remove from list adapter
                    ContractListAdapter.this.notifyDataSetInvalidated();  // update view
                }
            };
            delete.setOnClickListener(deleteClickListener);

            return view;
        }
    }

    /**
     * Implemented by the host activity: it supplies the list shown here and receives each removed
     * contract.
     */
    public interface ContractListener{
        void contractRemove(final EmploymentContract contract);
        ArrayList<EmploymentContract> contractGetList();
    }
}
