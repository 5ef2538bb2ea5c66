package de.cyrinor.zustellung;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Objects;

/**
 * Shows the evaluation of one day's time tracking. The day changes through the date picker or by
 * swiping left or right.
 */
public class DayEvaluationFragment
        extends Fragment
        implements DateDialog.DateDialogNewListener {

    /**
     * mDatabaseAccess and mCurrentDate are set only by initialize(), which must run before
     * onCreateView because both are used there.
     */
    private DatabaseAccess mDatabaseAccess;
    private TDate mCurrentDate;

    private Fragment mFragment;
    private View mView;
    private TextView mText;
    private Button deButtonDate;

    /**
     * Comes without arguments. The caller must call initialize() before the view is created.
     */
    public static DayEvaluationFragment newInstance() {
        // Return a new instance without any argument
        return new DayEvaluationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle savedInstanceState) {
        // Explicitly inflate the layout
        View v = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.fragment_day_evaluation,pContainer,false);

        // Kept so the click listener can name this fragment as the dialog's target. Inside the
        // anonymous class, this would be the listener.
        mFragment = this;
        mView = v;

        //**********************************************************************
        // Pieces
        //**********************************************************************
        mText = v.findViewById(R.id.deText);

        deButtonDate = v.findViewById(R.id.deButtonDate);
        deButtonDate.setText(mCurrentDate.getDateString());
        deButtonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {

                // Start date picker dialog to choose another day
                // Events will trickle into onDateAccept
                FragmentManager lManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                // A null tag is enough because this fragment opens the dialog for only one date.
                DateDialog lDateDialog = DateDialog.newInstance(mCurrentDate,null);
                // DateDialog.onAttach casts the target to its listener, so the result arrives in
                // onDateAccept below.
                lDateDialog.setTargetFragment(mFragment,0);
                // Show dialog
                lDateDialog.show(lManager,null);
            }
        });

        // Initial evaluation of day
        evaluate();

        //**********************************************************************
        // Register a touch listener to detect swipe events
        //**********************************************************************
        v.setOnTouchListener(new OnSwipeTouchListener(getContext()) {

            // Swiping left moves one day forward, swiping right one day back. Each swipe changes
            // mCurrentDate in place and evaluates again.
            public void onSwipeLeft() {
                // Forward a date, but we package the dialogs into another date
                // to guarantee that the original date from outside is not modified
                TDate tD = new TDate();
                tD.set(mCurrentDate.getValue());
                tD.addDay();
                mCurrentDate.set(tD.getValue());
                // Looked up again from mView. This is the same button held in deButtonDate.
                Button tButtonDate = mView.findViewById(R.id.deButtonDate);
                tButtonDate.setText(mCurrentDate.getDateString());
                // Re evaluate the new date
                evaluate();
            }

            public void onSwipeRight() {
                // Backward a date, but we package the dialogs into another date
                // to guarantee that the original date from outside is not modified
                TDate tD = new TDate();
                tD.set(mCurrentDate.getValue());
                tD.subDay();
                mCurrentDate.set(tD.getValue());
                Button tButtonDate = mView.findViewById(R.id.deButtonDate);
                tButtonDate.setText(mCurrentDate.getDateString());
                // Re evaluate the new date
                evaluate();
            }

        });

        return(v);
    }

    /**
     * Needs mDatabaseAccess and mText. A day without an entry shows a fixed text instead of an
     * evaluation.
     */
    private void evaluate() {
        // Search for a time tracking for the current date
        TimeTracking timeTracking = mDatabaseAccess.readTimeTracking(mCurrentDate);
        // Yes ... we got one
        if (timeTracking != null) {
            // Get a new evaluation
            mText.setText(timeTracking.getDayEvaluation(mDatabaseAccess));
        }
        else {
            // No entry for the selected day
            mText.setText(R.string.txNoDataForSelectedDay);
        }
    }

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
    }

    @Override
    public void onDetach() {
        // In case that some cross set permanent variables this is the place to care
        super.onDetach();
    }

    public void initialize(final DatabaseAccess pDatabaseAccess) {
        // Set the access to the database
        mDatabaseAccess = pDatabaseAccess;
        // A new TDate is the initial day for the view. Later changes modify this instance in
        // place.
        mCurrentDate = new TDate();
    }

    //**************************************************************************
    // DateDialogNewListener - Implement callbacks of DateDialogNew
    // Accept - Show and evaluate the selected date
    //**************************************************************************
    public void onDateAccept(TDate pDate, final Object pTag) {
        // The date is copied into the existing instance, so mCurrentDate keeps its identity.
        mCurrentDate.set(pDate);
        deButtonDate.setText(mCurrentDate.getDateString());
        evaluate();
    }

    //**************************************************************************
    // DateDialogNewListener - Implement callbacks of DateDialogNew
    // Reject - We currently do not care
    //**************************************************************************
    public void onDateReject() {
    }


}
