/*
 * Shows every reset account in a RecyclerView and routes the user to the edit screen. refresh
 * reads the list through the host activity's listener on a background thread, then posts a new
 * adapter to the UI thread. The floating button places a fresh ResetAccount in the shared
 * ResetAccountViewModel and the item edit button places that item's account there before
 * navigating to the edit fragment. The item remove button asks the host to delete the account,
 * then drops the row from the adapter's list. onCreateView must run before refresh, since refresh
 * uses the progress bar and list view.
 */
package de.cyrinor.zustellung.ui.resets;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.tracking.ResetAccount;

import java.util.ArrayList;

/**
 * The ResetAccountFragment module presents a list of all reset accounts.
 * The edit button of an item starts the edit function for this item. A floating button
 * provides the option to create a new item in the list. Each item is deletable on its own.
 */
public class ResetAccountFragment extends Fragment {

    /**
     * Log tag for this fragment and its adapter.
     */
    private final static String DTAG = "zu_ResetF";
    /**
     * The list callback function to be implemented by the calling activity
     */
    public interface ResetAccountListener {
        /**
         * reads all accounts. If param TYPE is supplied, filters according to the type.
         * @param type which type should be filtered. null will return all accounts.
         * @return ArrayList of all accounts
         */
        public ArrayList<ResetAccount> resetAccountReadList( ResetAccount.TYPE type);
        /**
         * remove the selected resetAccount from list
         * @param resetAccount to be removed from list
         */
        public void resetAccountRemove( ResetAccount resetAccount );
    }

    /**
     * Captured in onCreateView and used to build the adapter's inflater.
     */
    private Context mContext;
    private RecyclerView mResetAccountsView;

    /**
     * Activity-scoped, shared with the edit fragment; whatever is stored here is what the edit
     * screen opens with.
     */
    private ResetAccountViewModel mViewModel;

    private ProgressBar mBusy;

    /**
     * To be used as constructor to create a new instance
     * @return new instance of ResetAccountFragment
     */
    public static ResetAccountFragment newInstance() {
        return new ResetAccountFragment();
    }

    /**
     * Shows the progress bar, reads on a worker thread and swaps in a new adapter on the UI
     * thread, replacing any previous adapter and its list.
     */
    private void refresh() {
        mBusy.setVisibility( View.VISIBLE);
        // Taken here, since the fragment may be detached before the thread runs.
        final ResetAccountListener listener = mListener;
        Runnable read = new Runnable() {
            @Override
            public void run() {

                // A null type asks the host for accounts of every type.
                ArrayList<ResetAccount> resetAccounts = listener.resetAccountReadList( null);

                // do something on UI Thread
                mBusy.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter keeps this list and changes it in place when rows are
                        // removed.
                        ResetAccountsAdapter resetAccountsAdapter = new ResetAccountsAdapter( mContext, resetAccounts);
                        mResetAccountsView.setAdapter( resetAccountsAdapter);
                        mBusy.setVisibility( View.GONE);
                    }
                });
            }
        };
        Thread background = new Thread( read);
        background.start();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reset_account_fragment, container, false);

        mContext = getContext();
        mResetAccountsView = root.findViewById( R.id.resetAccountList);
        // A LinearLayoutManager gives a plain vertical list.
        mResetAccountsView.setLayoutManager( new LinearLayoutManager( mContext));

        mBusy = root.findViewById( R.id.resetAccountProgress);

        FloatingActionButton floatingActionButton = root.findViewById( R.id.resetAccountNew);
        floatingActionButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new default account replaces the shared model's contents, so the edit screen
                // starts blank instead of showing the last edited item.
                mViewModel.setResetAccount( new ResetAccount());
                Navigation.findNavController( view).navigate( R.id.action_menu_reset_accounts_to_resetAccountEditFragment);
            }
        });
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same activity-scoped instance that the edit fragment uses.
        mViewModel = new ViewModelProvider(requireActivity()).get( ResetAccountViewModel.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = new ViewModelProvider(requireActivity()).get( ResetAccountViewModel.class);

        // Runs here because the views from onCreateView exist by now; it reloads each time this
        // lifecycle step runs, such as when returning from the edit screen.
        refresh();
    }

    /**
     * Set in onAttach and cleared in onDetach; refresh and the remove button call through it.
     */
    private ResetAccountListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement the list callback; otherwise attaching fails with a
            // clearer message.
            mListener = (ResetAccountListener) context;
        }
        catch( ClassCastException cce) {
            throw new ClassCastException( "calling Fragment must implement ResetAccountFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Binds each account to a row with date, amount, type wording and edit and remove buttons.
     */
    private class ResetAccountsAdapter extends RecyclerView.Adapter<ResetAccountsAdapter.ViewHolder> {

        private final ArrayList<ResetAccount> mList;
        private final LayoutInflater mInflater;
        /**
         * Self-reference so the anonymous remove listener can notify this adapter.
         */
        private final ResetAccountsAdapter mAdapter;

        public ResetAccountsAdapter(Context context, ArrayList<ResetAccount> arrayList) {
            super();
            mInflater = LayoutInflater.from( context);
            mList = arrayList;
            mAdapter = this;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            TextView mDate;
            TextView mAmount;
            private final ImageButton mEdit;
            private final ImageButton mRemove;
            private final TextView mType1;
            private final TextView mType2;

            public ViewHolder(View itemView) {
                super(itemView);
                mDate = itemView.findViewById( R.id.resetAccountDate);
                mAmount = itemView.findViewById( R.id.resetAccountAmount);
                mEdit = itemView.findViewById( R.id.resetAccountEdit2);
                mRemove = itemView.findViewById( R.id.resetAccountDelete2);
                mType1 = itemView.findViewById( R.id.resetItemType1);
                mType2 = itemView.findViewById( R.id.resetItemType2);
            }
        }

                @NonNull
        @Override
        public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate( R.layout.reset_account_item, parent, false);
            return new ViewHolder( view);
        }

        @Override
        public void onBindViewHolder( @NonNull ViewHolder holder, int position) {
            final ResetAccount resetAccount = mList.get( position);
            Log.d( DTAG, "onBindViewHolder() position=" + position + " " + resetAccount.toString());
            // The list uses a short numeric date, unlike the long form on the edit screen.
            holder.mDate.setText( resetAccount.getDate().getDateString( "dd.MM.yyyy"));
            holder.mAmount.setText( resetAccount.getAccount().getTimeString());
            holder.mEdit.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shared model copies this account through ResetAccount.set; the edit
                    // fragment then reads it from there.
                    mViewModel.setResetAccount( resetAccount);
                    Log.d( DTAG, "onBindViewHolder(edit click) " + resetAccount.toString());
                    Navigation.findNavController( holder.itemView).navigate( R.id.action_menu_reset_accounts_to_resetAccountEditFragment);
                }
            });
            holder.mRemove.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host removes the account first; the row is dropped only afterwards.
                    mListener.resetAccountRemove( resetAccount);
                    // the bound position is stale after earlier removals
                    int current = holder.getAdapterPosition();
                    // With no current adapter position the row is left in place, even though the
                    // host was already asked to remove it.
                    if( current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Removing by the live position, then notifying the removal, keeps later rows'
                    // positions correct for their own remove clicks.
                    mList.remove( current);
                    mAdapter.notifyItemRemoved( current);
                }
            });
            ResetAccount.TYPE type = resetAccount.getType();
            // The two text views frame the amount with wording that differs by type, Reset or
            // Update; any other value throws.
            switch ( type) {
                case Reset:
                    holder.mType1.setText( "auf");
                    holder.mType2.setText( "zurückgesetzt.");
                    break;
                case Update:
                    holder.mType1.setText( "um");
                    holder.mType2.setText( "verändert.");
                    break;
                default: throw new IllegalStateException( "Unexpected ResetAccount type value: " + resetAccount.getType());
            }
        }

        @Override
        public int getItemCount() {
            // Counts the current list, including removals made through the remove button.
            return mList.size();
        }
    }
}
