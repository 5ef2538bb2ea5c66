package de.cyrinor.zustellung;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CalendarView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.ui.dialogs.DateDialog;
import de.cyrinor.zustellung.ui.dialogs.TimeDialog;

import java.time.Duration;

/** Drives the app under Robolectric as a user would: start, drawer, clicks, waiting for workers. */
final class AppRobot {
    private final ActivityController<MainActivity> controller;
    MainActivity activity;

    AppRobot() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Recreates the activity as a rotation does; the system rebuilds its fragments. */
    void recreate() {
        activity = controller.recreate().get();
        settle();
    }

    /** Runs the main looper and gives the screens' worker threads time to post back. */
    void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Picks a drawer item. */
    void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    <T extends View> T view(int viewId) {
        return activity.findViewById(viewId);
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** A dialog fragment the current screen shows. */
    <T extends Fragment> T dialog(Class<T> kind) {
        for (Fragment fragment : screen().getParentFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) return kind.cast(fragment);
        }
        throw new AssertionError(kind.getSimpleName() + " not shown");
    }

    /** Picks the date in the shown DateDialog and confirms it. */
    void answerDate(TDate date) {
        android.app.Dialog dialog = dialog(DateDialog.class).getDialog();
        ((CalendarView) dialog.findViewById(R.id.dateDlgCalendar)).setDate(date.getTimeInMillis());
        dialog.findViewById(R.id.dateDlgButtonOk).performClick();
        settle();
    }

    /** Picks the time in the shown TimeDialog and confirms it. */
    void answerTime(int hour, int minute) {
        View view = dialog(TimeDialog.class).requireView();
        TimePicker picker = view.findViewById(R.id.timedlgTimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        view.findViewById(R.id.timedlgButtonOk).performClick();
        settle();
    }

    /** Turns a number picker as a user's scroll does, change listener included. */
    void turn(int pickerId, int value) {
        NumberPicker picker = activity.findViewById(pickerId);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        settle();
    }

    /** The screen the navigation host shows. */
    Fragment screen() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
