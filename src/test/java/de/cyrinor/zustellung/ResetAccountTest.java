/*
 * Tests the reset-account list and editor. Entries come either from the editor, with the date
 * picked in the date dialog and the amount turned in number pickers, or directly from
 * resetAccountWrite. rows() reads each list row as "date type amount", and total() reads the
 * tracking screen's balance once its worker has posted it. Together they check sorting, reopening
 * an entry, editing and deleting, and the balance recomputed after each change.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.tracking.ResetAccount;

@RunWith(RobolectricTestRunner.class)
public class ResetAccountTest {

    /** New Reset and new negative Update through the editor; the Update keeps sign and type when reopened. */
    @Test
    public void newEntriesAreSavedListedAndReopenedAsEntered() {
        AppRobot app = new AppRobot();
        app.drawer(R.id.nav_resetaccount);
        // A new entry starts as a Reset, which the list shows with "auf" (set to).
        app.click(R.id.resetAccountNew);
        pickDate(app, new TDate(2026, TDate.NOVEMBER, 2));
        app.turn(R.id.resetAccountEditHour, 5);
        app.turn(R.id.resetAccountEditMinute, 30);
        app.click(R.id.resetAccountWrite2);
        assertEquals(Arrays.asList("02.11.2026 auf 05:30"), rows(app));

        app.click(R.id.resetAccountNew);
        pickDate(app, new TDate(2026, TDate.NOVEMBER, 16));
        // resetType1 switches the entry to an Update, listed with "um", and the sign toggle makes
        // its amount negative.
        app.click(R.id.resetType1);
        app.click(R.id.resetAccountEditSign);
        app.turn(R.id.resetAccountEditHour, 2);
        app.turn(R.id.resetAccountEditMinute, 15);
        app.click(R.id.resetAccountWrite2);
        // The list is sorted newest date first.
        assertEquals(Arrays.asList("16.11.2026 um -02:15", "02.11.2026 auf 05:30"), rows(app));

        row(app, 0).findViewById(R.id.resetAccountEdit2).performClick();
        app.settle();
        // Reopening the Update must restore both the sign and the type toggles.
        assertTrue(app.<ToggleButton>view(R.id.resetAccountEditSign).isChecked());
        assertTrue(app.<ToggleButton>view(R.id.resetType1).isChecked());
        assertTrue(app.<ToggleButton>view(R.id.resetType2).isChecked());
        app.click(R.id.resetAccountWrite2);
        assertEquals("16.11.2026 um -02:15", rows(app).get(0));
    }

    /** An edited amount and a removed Update change the tracking screen's total account. */
    @Test
    public void editAndRemoveRecomputeTheBalance() {
        AppRobot app = new AppRobot();
        write(app, new TDate(2026, TDate.NOVEMBER, 2), ResetAccount.TYPE.Reset, 5, 30);
        // A negative hour carries the sign for the whole amount: −2 and 15 are shown as −02:15.
        // The total is 5:30 − 2:15 = 3:15.
        write(app, new TDate(2026, TDate.NOVEMBER, 16), ResetAccount.TYPE.Update, -2, 15);
        assertEquals("03:15 Std.", total(app));

        app.drawer(R.id.nav_resetaccount);
        // Position 1 is the older Reset. Turning only its hour to 7 keeps the 30 minutes, so the
        // total becomes 7:30 − 2:15 = 5:15.
        row(app, 1).findViewById(R.id.resetAccountEdit2).performClick();
        app.settle();
        app.turn(R.id.resetAccountEditHour, 7);
        app.click(R.id.resetAccountWrite2);
        assertEquals(Arrays.asList("16.11.2026 um -02:15", "02.11.2026 auf 07:30"), rows(app));
        assertEquals("05:15 Std.", total(app));

        app.drawer(R.id.nav_resetaccount);
        row(app, 0).findViewById(R.id.resetAccountDelete2).performClick();
        // The busy overlay appears as soon as the delete is clicked and is hidden only after the
        // worker has finished and settle() has run.
        assertEquals(View.VISIBLE, app.view(R.id.busyLayout).getVisibility());
        app.settle();
        assertEquals(View.GONE, app.view(R.id.busyLayout).getVisibility());
        assertEquals(Arrays.asList("02.11.2026 auf 07:30"), rows(app));
        assertEquals("07:30 Std.", total(app));
    }

    private static void write(AppRobot app, TDate date, ResetAccount.TYPE type, int hour, int minute) {
        ResetAccount entry = new ResetAccount();
        entry.setDate(date);
        entry.setType(type);
        entry.setAccount(new TTime(hour, minute));
        app.activity.resetAccountWrite(entry);
    }

    /** The tracking screen's total account once its worker has posted it. */
    private static String total(AppRobot app) {
        app.drawer(R.id.nav_tracking);
        TextView account = app.view(R.id.trackAccount);
        // The text ends with "Std." only once the worker has posted the balance; this waits up to
        // 20 settles for it.
        for (int i = 0; i < 20 && !account.getText().toString().endsWith("Std."); i++) app.settle();
        return account.getText().toString();
    }

    private static void pickDate(AppRobot app, TDate date) {
        app.click(R.id.resetAccountEditDate);
        app.answerDate(date);
    }

    private static View row(AppRobot app, int position) {
        RecyclerView list = app.view(R.id.resetAccountList);
        // The holder is null for a row that is not laid out, so this expects the short list to fit
        // on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The listed rows as "date type amount". */
    private static List<String> rows(AppRobot app) {
        RecyclerView list = app.view(R.id.resetAccountList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(app, i);
            rows.add(((TextView) row.findViewById(R.id.resetAccountDate)).getText() + " "
                    + ((TextView) row.findViewById(R.id.resetItemType1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.resetAccountAmount)).getText());
        }
        return rows;
    }
}
