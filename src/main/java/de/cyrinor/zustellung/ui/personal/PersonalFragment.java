/*
 * Edits a person's last name, first name and concern ID and links to the birth-date and
 * employment-contract screens. The host must implement NewPersonalFragmentListener; onCreate asks
 * it for the Person, copies it into the activity-scoped PersonalViewModel and observes that
 * LiveData. onCreateView binds the text fields to the view model's Person through TextWatchers, so
 * every edit is written straight into that shared object. The save button hands that object back
 * through onPersonalWrite. refresh updates the birth-date button whenever the shared Person
 * LiveData is set again.
 */
package de.cyrinor.zustellung.ui.personal;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.personal.Person;
import de.cyrinor.zustellung.ui.dialogs.Messages;

/**
 * This presents all {@link de.cyrinor.zustellung.personal.Person} details.
 *
 * The calling activity must implement {@link NewPersonalFragmentListener}.
 *
 */
public class PersonalFragment extends Fragment {

    /**
     * Assigned in onCreateView; each input is wired to one Person setter.
     */
    private TextInputEditText mLastName;
    private TextInputEditText mFirstName;
    private TextInputEditText mConcernID;
    /**
     * Shows the formatted birth date, opens the birth-date destination, and is updated again by
     * refresh.
     */
    private Button mBirthDate;
    private Button mEmploymentContracts;
    private Button mAnnualAccounts;


    // recipient of fragment events
    private NewPersonalFragmentListener mListener;
    /**
     * Fetched in onCreate and again in onActivityCreated; with the same activity as owner both
     * calls return the same instance.
     */
    private PersonalViewModel mViewModel;

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public PersonalFragment() {
        // Required empty public constructor
    }

    public static PersonalFragment newInstance()
    {
        return new PersonalFragment();
    }

    // set the event recipient
    @Override
    public void onAttach( Context context){
        super.onAttach(context);
        try{
            // A host without the interface fails at attach time; onCreate relies on mListener
            // being set.
            mListener = (NewPersonalFragmentListener) context; // throws ClassCastException if context does not implement the interface
        } catch(ClassCastException e){
            throw new ClassCastException("calling Fragment must implement NewPersonalFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mViewModel = new ViewModelProvider(requireActivity()).get(PersonalViewModel.class);
        // get Person from parent, observe and set up the view model
        final Person person = mListener.onPersonalGet();
        // Logged before setPerson, so the second line shows the view model's previous value, a new
        // empty Person on first use because getPerson creates one.
        Log.d("zu_NewPersonalFragment","onCreate() lastname read: " + person.getLastName());
        Log.d("zu_NewPersonalFragment","onCreate() lastname set:  " + mViewModel.getPerson().getLastName());

        Observer<Person> personObserver = new Observer<Person>() {
            @Override
            public void onChanged(final Person person) {
                // call refresh to update views
                refresh();
            }
        };
        // Registered before setPerson; LiveData delivers to it only once the fragment is started,
        // which is after onCreateView has assigned mBirthDate, the field refresh uses.
        mViewModel.person().observe(this,personObserver);
        // Copies the host's data into the existing view-model Person, so the object captured in
        // onCreateView stays the same instance.
        mViewModel.setPerson(person);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Removes a reference to event recipient.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }



    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {

        // Inflate the layout for this fragment.
        View v = inflater.inflate(R.layout.new_personal_fragment,container,false);

        // register a floating action button
        FloatingActionButton fab = v.findViewById(R.id.personalWrite);
        // get references to views
        mLastName =  v.findViewById(R.id.personalLastnameInput);
        mFirstName = v.findViewById(R.id.personalFirstnameInput);
        mConcernID = v.findViewById(R.id.personalConcernIDInput);

        // register a text watcher
        final Person person =  mViewModel.getPerson();

        mLastName.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count) {
                // Receives the whole current text on each change, e.g. typing "Mü" writes "M" and
                // then "Mü".
                person.setLastName(s);
                Log.d("zu_NewPersonalFragment","onCreate() lastname changed:  " + person.getLastName());
            }
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged( Editable s) {}
        });

        mFirstName.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count) {
                person.setFirstName(s);
            }
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged( Editable s) {}
        });

        mConcernID.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count) {
                person.setConcernID(s);
            }
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged( Editable s) {}
        });

        // set fab listener
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                Log.d("zu_NewPersonalFragment","onCreate() write: " + person.getFirstName() + " " + person.getLastName()  + " " + person.getConcernID());
                // Passes the shared Person with everything typed so far; the snackbar appears
                // after the host's call returns.
                mListener.onPersonalWrite(person);
                Messages.showSnackMessage(v,"Angaben zur Person gespeichert.");
            }
        });
        mBirthDate = v.findViewById(R.id.personalSelectBirthdate);
        mBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // navigate to the birth date selection
                Navigation.findNavController(view).navigate(R.id.nav_personal_birthdate);
            }
        });
        mEmploymentContracts = v.findViewById(R.id.personalSelectEmploymentContract);
        mEmploymentContracts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // call EmploymentContractFragment
                Navigation.findNavController(view).navigate(R.id.newPersonalEmploymentContractFragment);
            }
        });
        // initialise views
        mLastName.setText(person.getLastName());
        mFirstName.setText(person.getFirstName());
        mConcernID.setText(person.getConcernID());
        mBirthDate.setText(person.getBirthDate().getDateString("dd. MMMM yyyy"));

        return v;
    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Same activity-scoped instance as in onCreate, so the fields and observer set up there
        // keep working on it.
        mViewModel = new ViewModelProvider(requireActivity()).get(PersonalViewModel.class);
    }

    /**
     * What a child Fragment must offer its parent Activity.
     */
    public interface NewPersonalFragmentListener {
        // event onPersonalWrite triggers writing the data to persistent storage
        void onPersonalWrite( final Person person);
        // obtain the data from parent
        Person onPersonalGet();
    }

    /**
     * Initialize the views with read data.
     */
    private void refresh(){
        // Only the birth-date button is redrawn; the text fields keep what the user has typed.
        final Person person =  mViewModel.getPerson();
        mBirthDate.setText(person.getBirthDate().getDateString("dd. MMMM yyyy"));
        Log.d("zu_NewPersonalFragment","refresh() lastname: " + person.getLastName());
    }

}
