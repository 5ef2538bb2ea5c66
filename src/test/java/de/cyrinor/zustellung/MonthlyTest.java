/*
 * Tests the monthly screen. Roster, reset and worked days are written directly through the
 * activity; the shown month is then chosen through the tracking screen's date dialog, the drawer,
 * the paging buttons and the month-year picker. rows() waits until a worker thread has attached
 * the list's adapter. row() scrolls to a position and idles the looper so the requested view
 * holder is bound before it is read.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.tracking.Tracking;
import de.cyrinor.zustellung.ui.dialogs.MonthYearDialog;
import de.cyrinor.zustellung.ui.tracking.TrackingFragment;

@RunWith(RobolectricTestRunner.class)
public class MonthlyTest {

    /** Tracking screen on 3 March 2026, drawer to the month: rows, balances, paging, picker, row button. */
    @Test
    public void monthShowsDaysBalancesAndOpensADay() {
        AppRobot app = new AppRobot();
        // The roster from the start of 2026 gives delivery area 12345-01 a plan, so the worked
        // days below get a target.
        app.activity.onRosterEditWrite(new Roster(new DeliveryArea("12345-01"), new TDate(2026, TDate.JANUARY, 1)), false);
        ResetAccount reset = new ResetAccount();
        reset.setDate(new TDate(2026, TDate.FEBRUARY, 27));
        // The reset sets the account to 10:00 just before March, which is the base of the running
        // balance.
        reset.setAccount(new TTime(10, 0));
        app.activity.resetAccountWrite(reset);
        work(app, new TDate(2026, TDate.MARCH, 2), 6, 0, 15, 0);   // +1:00
        work(app, new TDate(2026, TDate.MARCH, 3), 6, 15, 14, 0);  // -0:15
        work(app, new TDate(2026, TDate.MAY, 4), 6, 0, 14, 30);    // +0:30

        // The date picked on the tracking screen decides which month the monthly screen opens on.
        app.click(R.id.trackDate);
        app.answerDate(new TDate(2026, TDate.MARCH, 3));

        app.drawer(R.id.nav_monthly);
        RecyclerView list = rows(app);
        assertEquals("März 2026", text(app.view(R.id.monthlyDate)));
        // 42 rows is six full Monday-to-Sunday weeks around March.
        assertEquals(42, list.getAdapter().getItemCount()); // Mon 23 Feb .. Sun 5 Apr
        // The grid starts on 23 February, so position 7 is Monday 2 March, 8 is Tuesday 3 March
        // and 13 is Sunday 8 March.
        assertEquals("01:00 Std.", text(row(list, 7).findViewById(R.id.workingAccount)));
        assertEquals("-00:15 Std.", text(row(list, 8).findViewById(R.id.workingAccount)));
        // The month's balance is 1:00 − 0:15 = 0:45, and the running balance is the 10:00 reset +
        // 0:45 = 10:45.
        assertEquals("00:45 Std.", text(app.view(R.id.monthlyAccount)));
        assertEquals("10:45 Std.", text(app.view(R.id.monthlyUntilAccount)));
        // The Sunday shows the weekday name as its absence.
        assertEquals("Sonntag", text(row(list, 13).findViewById(R.id.monthlyItemAbsence))); // no contract

        app.click(R.id.monthlyPrevDay);
        list = rows(app);
        assertEquals("Februar 2026", text(app.view(R.id.monthlyDate)));
        // 35 rows is five weeks. February has no worked days, so its balance is 00:00.
        assertEquals(35, list.getAdapter().getItemCount()); // Mon 26 Jan .. Sun 1 Mar
        assertEquals("00:00 Std.", text(app.view(R.id.monthlyAccount)));
        app.click(R.id.monthlyNextDay);
        assertEquals(42, rows(app).getAdapter().getItemCount());

        app.click(R.id.monthlyDate);
        MonthYearDialog picker = app.dialog(MonthYearDialog.class);
        assertEquals("März 2026", text(picker.getView().findViewById(R.id.mydHead))); // first month with data
        ((NumberPicker) picker.getView().findViewById(R.id.mydMonth)).setValue(TDate.MAY);
        picker.getView().findViewById(R.id.mydButtonOk).performClick();
        list = rows(app);
        assertEquals("Mai 2026", text(app.view(R.id.monthlyDate)));
        // Only 4 May is worked in May, giving +0:30.
        assertEquals("00:30 Std.", text(app.view(R.id.monthlyAccount)));

        // May's grid starts on Monday 27 April, so offset 7 is the worked Monday.
        row(list, 7).findViewById(R.id.monthlyGotoTracking).performClick(); // Mon 4 May
        app.settle();
        assertEquals(TrackingFragment.class, app.screen().getClass());
        assertEquals("04. Mai 2026", text(app.view(R.id.trackDate)));
    }

    /** Opening the picker on a month past the data, and recreating it, must not move the shown month. */
    @Test
    public void pickerLeavesShownMonthOutsideDataAlone() {
        AppRobot app = new AppRobot();
        app.activity.onRosterEditWrite(new Roster(new DeliveryArea("12345-01"), new TDate(2026, TDate.JANUARY, 1)), false);
        work(app, new TDate(2026, TDate.MARCH, 2), 6, 0, 15, 0);   // +1:00, no reset
        app.drawer(R.id.nav_monthly); // today's month, after the data
        app.click(R.id.monthlyDate);
        // Recreating the activity while the picker is open checks that the rebuilt dialog still
        // heads with the first month that holds data.
        app.recreate();
        assertEquals("März 2026", text(app.dialog(MonthYearDialog.class).getView().findViewById(R.id.mydHead)));
        app.dialog(MonthYearDialog.class).getView().findViewById(R.id.mydButtonCancel).performClick();
        // Stepping back from today's month must give the month before today. That shows that
        // neither opening the picker nor recreating it switched the screen to March.
        app.click(R.id.monthlyPrevDay);
        TDate expected = new TDate();
        expected.addMonth(-1);
        assertEquals(expected.getDateString("MMMM yyyy"), text(app.view(R.id.monthlyDate)));
        // The running balance is computed in the background; this waits up to ten settles for its
        // progress indicator to leave the screen.
        for (int i = 0; i < 10 && app.view(R.id.monthlyUntilAccountProgress).getVisibility() == View.VISIBLE; i++) app.settle();
        // With no reset stored, the running balance adds up from the first worked day, so only
        // March 2's +1:00 counts.
        assertEquals("01:00 Std.", text(app.view(R.id.monthlyUntilAccount))); // the first day counts
    }

    /** A complete working day in 12345-01, planned 06:00-14:00, worked from..to with a break. */
    private static void work(AppRobot app, TDate date, int bh, int bm, int eh, int em) {
        // The balances in the callers' comments match taking the 10:00–10:30 break off both the
        // planned and the worked span. For example, 6:00–15:00 gives 8:30 net against 7:30 planned
        // net, which is +1:00.
        Tracking t = new Tracking();
        t.setDate(date);
        t.setDeliveryArea(new DeliveryArea("12345-01"));
        t.setTime(Tracking.TimeFields.TPBegin, new TTimeOfDay(6, 0));
        t.setTime(Tracking.TimeFields.TPEnd, new TTimeOfDay(14, 0));
        t.setTime(Tracking.TimeFields.TDBegin, new TTimeOfDay(bh, bm));
        t.setTime(Tracking.TimeFields.TZBegin, new TTimeOfDay(10, 0));
        t.setTime(Tracking.TimeFields.TZEnd, new TTimeOfDay(10, 30));
        t.setTime(Tracking.TimeFields.TDEnd, new TTimeOfDay(eh, em));
        app.activity.trackingWrite(t);
    }

    /** Waits until the worker thread's list is attached (it is posted 2 s after loading). */
    private static RecyclerView rows(AppRobot app) {
        RecyclerView list = app.view(R.id.monthlyDetail);
        // Each settle idles about four seconds of looper time, so the posted adapter arrives well
        // within ten rounds. The extra settle then lets the rows be bound.
        for (int i = 0; i < 10 && list.getAdapter() == null; i++) app.settle();
        app.settle();
        return list;
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling the main looper after scrolling runs the layout that binds the requested view
        // holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
