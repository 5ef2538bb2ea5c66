/*
 * Lets the user view and edit the free-text comment of the tracking held in the activity-scoped
 * TrackingViewModel. The TextView always shows the stored comment and is refreshed each time the
 * shared tracking LiveData changes. Focusing the edit field copies the stored comment into it. The
 * done button writes the edited text back through setTracking, hides the keyboard and navigates
 * up. mShared is assigned in onViewCreated, after the listeners are attached in onCreateView, so
 * the listeners assume the view has been created before any focus change or click reaches them.
 */
package de.cyrinor.zustellung.ui.tracking;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import de.cyrinor.zustellung.R;
import de.cyrinor.zustellung.tracking.Tracking;

public class TrackingCommentFragment extends Fragment {
    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance
     * TrackingInfoFragment reads.
     */
    private TrackingViewModel mShared;

    private EditText editComment;
    private ImageButton editDone;
    private TextView textComment;

    public static TrackingCommentFragment newInstance() {
        return new TrackingCommentFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracking_comment_fragment, container, false);

        textComment = view.findViewById(R.id.trackCommentText);
        editComment = view.findViewById(R.id.trackCommentEdit);
        editComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus fills the field with the saved comment, so editing starts from the
                // stored text rather than from the empty field that refresh leaves.
                if (hasFocus) {
                    editComment.setText(mShared.getTracking().getComment());
                } else {
                    // Losing focus only hides the soft keyboard; the text is not saved, which
                    // happens only through the done button.
                    try {
                        Context context = getContext();
                        if (context != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        editDone = view.findViewById(R.id.trackCommentDone);
        editDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("zu_Tracking", "comment input: " + editComment.getText().toString());
                // getTracking never returns null because it creates and stores an empty Tracking
                // when none is set. setTracking then fires the LiveData observer, so refresh
                // clears the edit field and shows the new comment before navigating away.
                Tracking tracking = mShared.getTracking();
                tracking.setComment(editComment.getText().toString());
                Log.d("zu_Tracking", "comment set: " + tracking.getComment());
                mShared.setTracking(tracking);

                try {
                    Context context = getContext();
                    if (context != null) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The comment view is left only after the value has been stored and the keyboard
                // hidden.
                Navigation.findNavController(v).navigateUp();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mShared = new ViewModelProvider(requireActivity()).get(TrackingViewModel.class);
        // Observed with the view lifecycle owner, so updates stop when the view is destroyed even
        // if the fragment instance survives.
        mShared.tracking().observe(getViewLifecycleOwner(), new Observer<Tracking>() {
            @Override
            public void onChanged(Tracking valueTracking) {
                refresh();
            }
        });
    }

    /**
     * Runs on every tracking change, including the one caused by the done button, so the edit
     * field is emptied after each save.
     */
    private void refresh() {
        editComment.setText("");
        textComment.setText(mShared.getTracking().getComment());
    }
}
