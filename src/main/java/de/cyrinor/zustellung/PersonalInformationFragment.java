/*
 * Shows the stored personal information (last name, first name, employee number) in three edit
 * fields with a version line, and lets the user lock or unlock them with one button. initialize
 * must supply the PersonalInformation and DatabaseAccess before onCreateView runs, since that
 * method reads the version text and the record through them. onCreateView loads the record, locks
 * it when the read returns more than zero and fills the fields. The button then toggles between
 * editing and saving. Saving copies the three fields into the record, writes it through
 * DatabaseAccess and locks it again.
 */
package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Objects;

public class PersonalInformationFragment extends Fragment 
{
    private EditText piEditLastname      = null;
    private EditText piEditFirstname     = null;
    private EditText piEditEmployeeNumber = null;

    private PersonalInformation mPersonalInformation = null;
    private DatabaseAccess      mDatabaseAccess      = null;

    public PersonalInformationFragment() 
    {
        // Constructor
    }

    public static PersonalInformationFragment newInstance() 
    {
        return new PersonalInformationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflates through the host activity's inflater rather than the inflater parameter;
        // requireNonNull throws if the fragment has no activity yet.
        View view = Objects.requireNonNull (getActivity()).getLayoutInflater().inflate(R.layout.fragment_personal_information, container, false);

        piEditLastname = view.findViewById (R.id.piEditLastname);
        piEditFirstname = view.findViewById (R.id.piEditFirstname);
        piEditEmployeeNumber = view.findViewById (R.id.piEditEmployeeNumer);

        TextView piVersion = view.findViewById (R.id.piVersion);
        // The host activity must be a MainActivity, or this cast throws; the version text is read
        // through mDatabaseAccess, so initialize has to have run.
        String versionText = ((MainActivity) getActivity()).getVersionInfo (mDatabaseAccess);
        piVersion.setText (versionText);

        final Button piButtonAccept = view.findViewById (R.id.piButtonAccept);
        
        // define what happens when the 'accept' button is pressed
        piButtonAccept.setOnClickListener (new View.OnClickListener() 
        {
            public void onClick (View v) 
            {
                // While locked, a press only re-enables the fields and unlocks the record, and
                // nothing is written. The caption switches to accept, so the next press saves.
                if (mPersonalInformation.isLocked()) 
                {
                    piButtonAccept.setText (R.string.txCaptionAccept);

                    // unlock edit controls
                    piEditLastname.setEnabled (true);
                    piEditFirstname.setEnabled (true);
                    piEditEmployeeNumber.setEnabled (true);

                    // unlock personal information instance
                    mPersonalInformation.piUnlock();
                } 
                else
                {
                    // Values are taken from the fields as plain text and stored as they are, empty
                    // strings included. Each field is disabled right after it is read, so it
                    // cannot change before the write.
                    mPersonalInformation.setPiLastname (piEditLastname.getText().toString());
                    piEditLastname.setEnabled (false);

                    mPersonalInformation.setPiFirstname (piEditFirstname.getText().toString());
                    piEditFirstname.setEnabled (false);

                    mPersonalInformation.setPiEmployeeNumer (piEditEmployeeNumber.getText().toString());
                    piEditEmployeeNumber.setEnabled (false);

                    // temp. unlock personal information instance because of write operation
                    mPersonalInformation.piUnlock();
                    // The write sits between the unlock and the relock. Afterwards the caption
                    // switches to change, which matches the locked state.
                    mDatabaseAccess.write (mPersonalInformation);

                    // now re-lock personal information instance
                    mPersonalInformation.piLock();
                    piButtonAccept.setText (R.string.txCaptionChange);
                }
            }
        });

        // With no PersonalInformation given, the fields keep their layout content and the button
        // keeps its layout caption.
        if (mPersonalInformation != null)
        {
            // A result above zero counts as a found record and locks it, so the fields open
            // read-only. Otherwise the record is cleared and the fields stay editable for a first
            // entry.
            if (mDatabaseAccess.readPersonalInformation (mPersonalInformation) > 0L)
            {
                mPersonalInformation.piLock();
            }
            else
            {
                mPersonalInformation.clear();
            }

            piEditLastname.setText (mPersonalInformation.getPiLastname());
            piEditFirstname.setText (mPersonalInformation.getPiFirstname());
            piEditEmployeeNumber.setText (mPersonalInformation.getPiEmployeeNumer());

            // Enabled state and caption follow the lock. Locked shows disabled fields with the
            // change caption, and unlocked shows editable fields with the accept caption, the same
            // pairs the click handler sets.
            piEditLastname.setEnabled (!mPersonalInformation.isLocked());
            piEditFirstname.setEnabled (!mPersonalInformation.isLocked());
            piEditEmployeeNumber.setEnabled (!mPersonalInformation.isLocked());

            if (mPersonalInformation.isLocked())
            {
                piButtonAccept.setText (R.string.txCaptionChange);
            }
            else
            {
                piButtonAccept.setText (R.string.txCaptionAccept);
            }
        }

        return view;
    }

    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);
    }

    @Override
    public void onDetach ()
    {
        super.onDetach();
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);
    }

    /**
     * Stores both references as given; call this before the view is created.
     */
    public void initialize (PersonalInformation personalInformation, DatabaseAccess databaseAccess)
    {
        mPersonalInformation   = personalInformation;
        mDatabaseAccess        = databaseAccess;
    }
}
