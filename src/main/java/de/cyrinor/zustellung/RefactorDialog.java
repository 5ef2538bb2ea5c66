/*
 * Runs a DatabaseRefactor on a worker thread and shows its progress and findings in a dialog.
 * refactor registers a listener whose callbacks append HTML list items to the shared
 * evaluationText buffer. The callbacks post status, progress bar and result updates to the UI
 * thread through runOnUiThread. The reading phase and the processing phase each start with a count
 * callback that stores the total in progressBarSize, followed by progress callbacks that reuse it
 * as the bar maximum. Static fields hold the refactor, the text buffer and the started flag, so an
 * instance the system recreates attaches to the run already in progress instead of starting
 * another.
 */
package de.cyrinor.zustellung;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public class RefactorDialog extends DialogFragment
{
    /**
     * Static like evaluationText, so a dialog the system recreates while the refactor runs
     * registers its listener on the same refactor. After a process restart onCreate makes a new
     * one.
     */
    private static DatabaseRefactor mDatabaseRefactor = null;

    private TextView    txStatus         = null;
    private TextView    txEvaluation     = null;
    private ProgressBar progressBar      = null;
    private Dialog      dialog           = null;
    /**
     * Static, so every instance shares one buffer. Each newInstance replaces it with an empty
     * one. A StringBuffer, since the worker thread appends to it while the UI thread reads it.
     */
    private static      StringBuffer evaluationText = null;
    private int         progressBarSize  = 0;
    /**
     * Set on the UI thread when the worker is started, and cleared by newInstance. Being static,
     * it keeps a recreated view or dialog from running the refactor a second time.
     */
    private static boolean refactorDone  = false;

    /**
     * Creates the dialog for one run. It stores the refactor in the static field and resets the
     * shared buffer and the started flag, so the next view created starts this refactor.
     */
    public static RefactorDialog newInstance (DatabaseRefactor databaseRefactor)
    {
        RefactorDialog dialog = new RefactorDialog();
        dialog.initialize (databaseRefactor);
        evaluationText = new StringBuffer();
        refactorDone = false;

        return dialog;
    }

    private void initialize (DatabaseRefactor databaseRefactor)
    {
        mDatabaseRefactor = databaseRefactor;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The static refactor is null only when newInstance has not run in this process, and a
        // fresh refactor and empty buffer are made here. refactorDone still holds its initial
        // false, so the new refactor starts once the view exists.
        if (mDatabaseRefactor == null)
        {
            initialize (new DatabaseRefactor (getContext()));
            evaluationText = new StringBuffer();
        }
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        // Keeps the dialog so the done button can dismiss it.
        dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_refactor_dialog, container, false);

        txStatus     = view.findViewById (R.id.rfdTxStatus);
        txEvaluation = view.findViewById (R.id.rfdTxEvaluation);
        // A scrolling movement method lets a long result list scroll inside the text view.
        txEvaluation.setMovementMethod (new ScrollingMovementMethod());

        progressBar  = view.findViewById (R.id.rfdProgressBar);

        Button done  = view.findViewById (R.id.rfdButtonDone);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only closes the dialog; nothing here stops the worker thread.
                dialog.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);
        // Called on every view creation, recreation included; refactor itself decides whether the
        // worker starts.
        refactor();
    }

    void refactor()
    {
        // The listener is set before the thread starts, so the first callback already reaches it.
        // A newer view replaces the listener, and later callbacks then update that view's widgets.
        mDatabaseRefactor.setDatabaseRefactorListener (new DatabaseRefactor.DatabaseRefactorListener ()
        {
            @Override
            public void OnCheckTimeTrackingFault (final DatabaseRefactor.RefactorInfo refactorInfo,
                                                  final DatabaseRefactor.RefactorInfo.FaultyRecord.RECORD_TYPE recordType,
                                                  Object record)
            {
                final FragmentActivity mainActivity = getActivity();
                // Without an activity, the entry is neither appended nor shown, so a fault
                // reported while the fragment is detached does not appear in the list.
                if (mainActivity != null)
                {
                    switch (recordType)
                    {
                        // For a TimeTracking record, the date comes from accessDate; the cast
                        // throws if the record has another type.
                        case TimeTracking:
                            TimeTracking tt = (TimeTracking) record;
                            // Each entry is one list item,
                            // "<li>&nbsp;dd.MM.yyyy&nbsp;<b>fehlerhaft</b></li>". The whole text
                            // is re-rendered after every entry.
                            evaluationText.append ("\t\t<li>&nbsp;").append(tt.accessDate().getDateString ("dd.MM.yyyy")).append("&nbsp;<b>fehlerhaft</b>").append("</li>\n");
                            mainActivity.runOnUiThread (new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // On Android N and later, the two-argument fromHtml is used,
                                    // which exists only from that release on; older releases take
                                    // the one-argument form. Both render the whole buffer, not
                                    // only the new entry.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    {
                                        txEvaluation.setText (Html.fromHtml (evaluationText.toString(), 0x0100));
                                    }
                                    else
                                    {
                                        txEvaluation.setText (Html.fromHtml (evaluationText.toString()));
                                    }
                                }
                            });
                            break;
                        case MissingTimeTracking:
                            // For a missing day, the record is the TDate itself, and the item
                            // reads 'fehlt' instead of a bold 'fehlerhaft'.
                            TDate date = (TDate) record;
                            evaluationText.append ("\t\t<li>&nbsp;").append(date.getDateString ("dd.MM.yyyy")).append("&nbsp;fehlt").append("</li>\n");
                            mainActivity.runOnUiThread (new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    {
                                        txEvaluation.setText (Html.fromHtml (evaluationText.toString(), 0x0100));
                                    }
                                    else
                                    {
                                        txEvaluation.setText (Html.fromHtml (evaluationText.toString()));
                                    }
                                }
                            });
                            break;
                        default:
                            // nothing to do
                            break;
                    }
                }
            }

            @Override
            public void OnCheckTimeTrackingBegin()
            {
                // Clears anything left from an earlier check and opens the paragraph and list that
                // the fault entries go into; OnCheckTimeTrackingDone closes them.
                evaluationText.setLength(0);
                evaluationText.append("<p>\n").append("\t<ul>\n");
            }

            @Override
            public void OnCheckTimeTrackingDone (final DatabaseRefactor.RefactorInfo refactorInfo)
            {
                // The closing tags are appended even without an activity; only the status update
                // needs one.
                evaluationText.append("\t</ul>\n").append("</p>\n");
                final FragmentActivity mainActivity = getActivity();
                if (mainActivity != null)
                {
                    mainActivity.runOnUiThread (new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Example: 120 read, 3 corrected time trackings, 1 affected roster
                            // change, 2 missing and 4 faulty records show as 'gelesen: 120, korr.:
                            // 3, DplW: 1' and '2 fehlen, 4 fehlerhaft' on two lines.
                            txStatus.setText (String.format (Locale.GERMANY,
                                    "gelesen: %d, korr.: %d, DplW: %d\n%d fehlen, %d fehlerhaft",
                                    refactorInfo.getReadCountTimeTracking(),
                                    refactorInfo.getAffectedTimeTrackings(),
                                    refactorInfo.getAffectedRosterChanges(),
                                    refactorInfo.getMissingTimeTracking(),
                                    refactorInfo.getFaultyRecords().size()));
                        }
                    });
                }
            }

            @Override
            public void RefactorReadAbsencesCount (final int count)
            {
                // The total is stored before posting, so the posted code and every later
                // RefactorReadAbsences call use it as the bar maximum. The bar also leaves its
                // indeterminate mode here. Example: 250 gives 'lese 0/250'.
                progressBarSize = count;
                final FragmentActivity mainActivity = getActivity();
                if (mainActivity != null)
                {
                    mainActivity.runOnUiThread (new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setIndeterminate (false);
                            progressBar.setMax (progressBarSize);
                            progressBar.setProgress (0);
                            progressBar.setSecondaryProgress (0);
                            txStatus.setText (String.format (Locale.GERMANY,"lese 0/%d\n", progressBarSize));
                        }
                    });
                }
            }

            @Override
            public void RefactorReadAbsences (final int count)
            {
                final FragmentActivity mainActivity = getActivity();
                if (mainActivity != null)
                {
                    mainActivity.runOnUiThread (new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The maximum is set again from progressBarSize on each call. With a
                            // total of 250 and a count of 40, the bar stands at 40 and the text
                            // reads 'lese 40/250'. Primary and secondary progress move together.
                            progressBar.setMax (progressBarSize);
                            progressBar.setProgress (count);
                            progressBar.setSecondaryProgress (count);
                            txStatus.setText (String.format (Locale.GERMANY,"lese %d/%d\n", count, progressBarSize));
                        }
                    });
                }
            }

            @Override
            public void RefactorCount (final int count)
            {
                // Same steps as RefactorReadAbsencesCount, for the processing phase. It replaces
                // the reading total, so RefactorTrace counts against the new total with the
                // 'bearbeite' text.
                progressBarSize = count;
                final FragmentActivity mainActivity = getActivity();
                if (mainActivity != null)
                {
                    mainActivity.runOnUiThread (new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setIndeterminate (false);
                            progressBar.setMax (progressBarSize);
                            progressBar.setProgress (0);
                            progressBar.setSecondaryProgress (0);
                            txStatus.setText (String.format (Locale.GERMANY,"bearbeite 0/%d\n", progressBarSize));
                        }
                    });
                }
            }

            @Override
            public void RefactorTrace (final int count)
            {
                final FragmentActivity mainActivity = getActivity();
                if (mainActivity != null)
                {
                    mainActivity.runOnUiThread (new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // count is shown against the total from the last RefactorCount. If
                            // none came, progressBarSize still holds the reading total or 0.
                            progressBar.setMax (progressBarSize);
                            progressBar.setProgress (count);
                            progressBar.setSecondaryProgress (count);
                            txStatus.setText (String.format (Locale.GERMANY,"bearbeite %d/%d\n", count, progressBarSize));
                        }
                    });
                }
            }
        });

        // Runs off the UI thread. refactorDone is tested and set here on the UI thread before the
        // worker starts, so a view created again while the refactor runs starts no second one.
        Thread doRefactor = new Thread (new Runnable()
        {
            @Override
            public void run()
            {
                mDatabaseRefactor.doRefactor();
            }
        });
        // A Thread object is built on every call but only started when no run has begun since the
        // last newInstance. An unstarted Thread is simply dropped, and the view only receives
        // callbacks from the worker already running.
        if (!refactorDone)
        {
            refactorDone = true;
            doRefactor.start();
        }
    }
}
