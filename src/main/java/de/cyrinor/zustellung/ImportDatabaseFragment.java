/*
 * Lists the files in the folder named by DatabaseAccess.folderName and imports a chosen one
 * through DatabaseAccess.importDB after a confirmation. onCreateView fills a DatabasesAdapter
 * through populate, which lists the folder only when READ_EXTERNAL_STORAGE is granted and
 * otherwise shows a dialog asking the user to grant it in the system settings. Tapping a row
 * stores that file in currentFile, and the import button acts only once a file has been chosen.
 * initialize must supply the DatabaseAccess before the import is confirmed.
 */
package de.cyrinor.zustellung;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ImportDatabaseFragment extends Fragment {

    private DatabaseAccess mDatabaseAccess;
    /**
     * Null until a row is tapped; it then keeps the last tapped file across import attempts.
     */
    File currentFile = null;

    public ImportDatabaseFragment() {
        // Required empty public constructor
    }

    public static ImportDatabaseFragment newInstance() {
        return new ImportDatabaseFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_import_database, container, false);

        // Captured once when the view is built; the import button does nothing when it was null.
        final Context context = getContext();

        final DatabasesAdapter databasesAdapter = new DatabasesAdapter(getContext());
        // Filled before it is attached to the list. populate returns without listing anything if
        // the activity or context is missing.
        databasesAdapter.populate();

        ListView databasesList = view.findViewById(R.id.idDatabases);
        databasesList.setAdapter(databasesAdapter);
        databasesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentFile = (File) databasesAdapter.getItem(position);
            }
        });

        ImageButton doImport = view.findViewById(R.id.idDoImport);
        doImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFile != null && context != null) {
                    AlertDialog.Builder importDialog = new AlertDialog.Builder(context);
                    importDialog.setTitle("Datenbank laden");
                    String msg = "Soll die Datenbank\n\"" + currentFile.getName() +
                            "\"\ntatsächlich geladen werden?\n\nSämtliche bestehenden Daten werden gelöscht!";
                    importDialog.setMessage(msg);
                    importDialog.setNegativeButton("abbrechen", null);
                    importDialog.setPositiveButton("Datenbank laden",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Imports the file selected at the moment the user confirms,
                                    // using the context captured in onCreateView.
                                    mDatabaseAccess.importDB(context, currentFile);
                                    Toast.makeText(getContext(),
                                            "Datenbank importiert",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                    importDialog.show();
                }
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

    void initialize(DatabaseAccess databaseAccess) { mDatabaseAccess = databaseAccess; }

    private class DatabasesAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final ArrayList<File> databases;
        /**
         * A single field reused by each getView call, which points it at the holder of the row
         * being bound.
         */
        DatabaseHolder holder;

        DatabasesAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            databases = new ArrayList<>();
        }

        void addDatabase(File file) {
            databases.add(file);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return databases.size();
        }

        @Override
        public Object getItem(int position) {
            return databases.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new DatabaseHolder();
                convertView = inflater.inflate(
                        R.layout.database_file_item, parent, false);
                holder.txName = convertView.findViewById(R.id.dfiName);
                holder.file = (File) getItem(position);
                holder.selected = position;
                convertView.setTag(holder);
            } else {
                holder = (DatabaseHolder) convertView.getTag();
                // The file and position are set again on reuse, because a recycled row view may
                // have shown a different file.
                holder.file = (File) getItem(position);
                holder.selected = position;
            }

            holder.txName.setText(holder.file.getName());

            return convertView;
        }

        void populate() {

            FragmentActivity activity = getActivity();
            Context context = getContext();

            if (activity == null || context == null) return;
            // The permission is only checked here, not requested; the user is sent to the system
            // settings instead.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder permissionDialog = new AlertDialog.Builder(context);
                permissionDialog.setTitle("Fehlende Berechtigung");
                String msg = "Für den Import der gespeicherten Datenbanken fehlt " +
                        "die Speicherzugriffsberechtigung. " +
                        "Bitte erteilen Sie die Berechtigung in der Systemeinstellung für diese App!";
                permissionDialog.setMessage(msg);
                permissionDialog.setNegativeButton("weiter", null);
                permissionDialog.show();
            } else {
                // Clears the list before refilling it, so a second populate call does not add each
                // file twice.
                databases.clear();
                notifyDataSetInvalidated();
                String folderName = DatabaseAccess.folderName();
                File folder = new File(folderName);
                // listFiles returns null when the folder does not exist or cannot be read; every
                // entry is added, in the order the file system returns them.
                File[] files = folder.listFiles();
                if (files != null) {
                    if (files.length > 0) {
                        for (File inFile : files) {
                            addDatabase(inFile);
                        }
                    }
                }
            }
        }

        private class DatabaseHolder {
            File file;
            int selected;
            TextView txName;
        }
    }
}
