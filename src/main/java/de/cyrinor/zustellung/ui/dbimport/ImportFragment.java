/*
 * Lists the database files found in the folder named by DbAccess.folderName(), with the newest
 * latest-tracking date first, and shows each file's name, owner and that date. Tapping an entry
 * stores the file in the activity-scoped ImportViewModel and opens a confirmation dialog.
 * Confirming hands the file to the host activity through ImportListener.importFile, which does the
 * import itself. The list is filled once when the view is created, and only if read-storage
 * permission is granted; otherwise an error dialog is shown and the list stays empty.
 */
package de.cyrinor.zustellung.ui.dbimport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.db.DbAccess;
import de.cyrinor.zustellung.personal.Person;
import de.cyrinor.zustellung.ui.dialogs.Messages;

import java.io.File;
import java.util.ArrayList;

public class ImportFragment extends Fragment {

    private static final String DTAG = "zu_ImportF";
    private static final String DPAT = "yyyy-MM-dd";

    private ImportViewModel  mViewModel;
    private ImportListener   mListener = null;

    /**
     * callback activity listener
     */
    public interface ImportListener {
        /**
         * Called with the chosen database file after the user confirms the import dialog.
         */
        void importFile( File dbFile );
    }
    /**
     * attach the fragment to the activity implementing the listener callback interface.
     * @param context context of activity
     * @throws ClassCastException if activity does not implement ImportListener
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message saying which interface the activity lacks.
            mListener = (ImportListener) context;
        } catch (ClassCastException ce) {
            throw new ClassCastException( "calling Fragment must implement ImportListener");
        }
    }
    /**
     * detach the fragment from the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        mListener = null;
    }

    // *********************************************************************
    //                 AndroidX component creation
    // *********************************************************************

    public static ImportFragment newInstance() { return new ImportFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate(R.layout.import_fragment, container, false);
        final ImportDatabasesAdapter importDatabasesAdapter = new ImportDatabasesAdapter(getContext());
        ListView databasesView = root.findViewById( R.id.importDatabases );
        databasesView.setAdapter( importDatabasesAdapter );
        // populate reads the folder right here while the view is built, opening each database to
        // sort and display it.
        importDatabasesAdapter.populate(root);
        databasesView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mDatabases in the sorted order built by populate.
                final File database = (File) importDatabasesAdapter.getItem(position);
                mViewModel.setDatabase( database );
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle("Datenbank importieren")
                        .setMessage("Datenbank " + database.getName() + " importieren?")
                        .setNegativeButton( "abbrechen", null )
                        .setPositiveButton( "importieren",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The import itself is left to the activity; this fragment
                                        // only chooses the file.
                                        mListener.importFile( database );
                                    }
                        });
                builder.show();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewModel = new ViewModelProvider(requireActivity()).get(ImportViewModel.class);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so the selected file is visible to the
        // activity and to other fragments using the same provider. It is already set here, before
        // any item click can happen.
        mViewModel = new ViewModelProvider( requireActivity()).get( ImportViewModel.class );
    }

    // *********************************************************************
    //         additional 'sortable' adapter as inner class
    // *********************************************************************

    private class ImportDatabasesAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        /**
         * Holds the files in display order, filled by populate; getItem and getCount read it.
         */
        private final ArrayList<File> mDatabases;
        /**
         * Reused across getView calls, it points at the holder of the row just bound.
         */
        DatabaseHolder mHolder; // used in getView()

        ImportDatabasesAdapter( Context context ) {
            mInflater = LayoutInflater.from(context );
            mDatabases = new ArrayList<>();
        }

        @Override
        public int getCount() { return mDatabases.size(); }

        @Override
        public Object getItem(int position) {
            return mDatabases.get( position );
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A null convertView means a new row: inflate it, look up its three text views once
            // and keep them in the holder as the view's tag. A recycled row reuses the tagged
            // holder and only rebinds file and position.
            if ( convertView == null ) {
                mHolder = new DatabaseHolder();
                mHolder.mView = convertView;
                convertView = mInflater.inflate( R.layout.import_item, parent, false );
                mHolder.mName = convertView.findViewById(R.id.importItemDbName);
                mHolder.mOwner = convertView.findViewById(R.id.importDbOwner);
                mHolder.mDate = convertView.findViewById(R.id.importDate);
                mHolder.mFile = (File) getItem(position);
                mHolder.mSelected = position;
                convertView.setTag(mHolder);
            } else {
                mHolder = (DatabaseHolder) convertView.getTag();
                mHolder.mFile = (File) getItem(position);
                mHolder.mSelected = position;
            }
            Log.d( DTAG, "database=" + mHolder.mFile.getAbsolutePath() );
            // Each bind opens the row's database to read its latest tracking date and owner, so
            // scrolling repeats this work for every row shown.
            DbAccess accDB = new DbAccess( getContext(), mHolder.mFile );
            TDate maxDate = accDB.maxTracking();
            Person person = new Person();
            // Owner text is "last name, first name (concern id)" when read finds a person,
            // otherwise a fixed no-user-information text.
            String owner = (accDB.read( person )?person.getLastName() + ", " +
                            person.getFirstName() + " (" +
                            person.getConcernID() + ")" : "keine Benutzerinformation");
            String name = mHolder.mFile.getName();

            mHolder.mName.setText( name );
            mHolder.mOwner.setText( owner );
            mHolder.mDate.setText( maxDate.getDateString("dd. MM. yyyy"));
            return convertView;

        }

        void addDatabase(File file ) {
            mDatabases.add( file );
            notifyDataSetChanged();
        }

        void populate(View root) {
            FragmentActivity activity = getActivity(); // nullable
            Context context = getContext(); // nullable
            // Without an attached activity or context there is nothing to check permission
            // against, so the list is left unchanged.
            if ( (activity == null ) || (context == null) ) { return; }
            int per = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Missing read-storage permission stops the fill after an error dialog, and the list
            // keeps whatever it held before.
            if (per != PackageManager.PERMISSION_GRANTED) {
                Messages.showFailureDialog(root, "Für den Import der gespeicherten Datenbanken fehlt " +
                        "die Speicherzugriffsberechtigung. Bitte erteilen Sie die Berechtigung in der " +
                        "Systemeinstellung für diese App!", "Fehlende Berechtigung");
                return;
            }
            // Clearing first keeps entries from piling up if populate runs again.
            mDatabases.clear();
            notifyDataSetInvalidated();
            File folder = new File( DbAccess.folderName() );
            // listFiles returns null when the folder is missing or unreadable, and the loops below
            // check for that.
            File[] files = folder.listFiles();
            boolean sorted = false;
            // bubble sort, latest tracking date first
            while ( (files != null) && (files.length > 1) && !sorted ) {
                sorted = true;
                for( int idx = 0; idx < files.length - 1; idx++ ) {
                    DbAccess accDB0 = new DbAccess( context, files[idx] );
                    DbAccess accDB1 = new DbAccess( context, files[idx+1] );
                    Log.d( DTAG, "populate() " + accDB0.maxTracking().getDateString(DPAT ) +
                            " " + accDB1.maxTracking().getDateString(DPAT) );
                    // Equal dates are not swapped, so files with the same date keep their listing
                    // order.
                    if ( accDB0.maxTracking().before( accDB1.maxTracking() ) ) {
                        File tmp = files[idx];
                        files[idx] = files[idx+1];
                        files[idx + 1] = tmp;
                        sorted = false;
                        Log.d( DTAG, "populate() switch done" );
                    }
                }
            }
            if ( (files != null) && (files.length > 0) ) {
                for( File file : files ) {
                    // addDatabase appends and notifies, so the list grows one row per file in
                    // sorted order.
                    addDatabase( file );
                    notifyDataSetChanged();
                }
            }
        }

        private class DatabaseHolder {
            File mFile;     // reference to file - key for database access
            TextView mName; // database name from path
            TextView mOwner; // lastname, firstname (concern-id)
            public TextView mDate; // latest tracking date
            /**
             * Position of the row last bound to this holder.
             */
            int mSelected;
            public View mView;
        }

    }

}
