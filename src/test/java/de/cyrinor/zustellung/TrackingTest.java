/*
 * Exercises the tracking screen and its storage through AppRobot. Helpers build the data a test
 * needs by writing a roster, a reset account or a finished day straight through the activity,
 * without the screen. roster() ends on the tracking screen after passing through the roster
 * screen. UI input goes through pickDate, pickTime and touchSelect. Results are read from the
 * shown views, from the latest AlertDialog, or from DbAccess and trackingRead. All helpers share
 * the one AppRobot held in the field.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.db.DbAccess;
import de.cyrinor.zustellung.personal.EmploymentContract;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.AccountEntry;
import de.cyrinor.zustellung.tracking.Absences;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.tracking.Tracking;
import de.cyrinor.zustellung.ui.dialogs.DateDialog;
import de.cyrinor.zustellung.ui.tracking.TrackingInfoFragment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final TDate MONDAY = new TDate(2024, TDate.MARCH, 4);
    private static final TDate TUESDAY = new TDate(2024, TDate.MARCH, 5);
    private static final String AREA = "12345-01";

    /**
     * JUnit creates a new instance for each test, so each test gets its own robot and activity.
     */
    private final AppRobot app = new AppRobot();

    /** A roster 06:00-14:00 on every weekday, from the start of 2024. */
    private void roster() {
        Roster roster = new Roster(new DeliveryArea(AREA), new TDate(2024, TDate.JANUARY, 1));
        for (Roster.TimeFields field : Roster.TimeFields.values()) {
            // Each constant whose name ends in Begin gets 06:00 and every other one gets 14:00, so
            // each day of the roster plans 06:00 to 14:00.
            roster.setTime(field, field.name().endsWith("Begin") ? new TTimeOfDay(6, 0) : new TTimeOfDay(14, 0));
        }
        app.activity.onRosterEditWrite(roster, false);
        app.drawer(R.id.nav_roster);   // the tracking screen reads the areas when it is built
        app.drawer(R.id.nav_tracking);
    }

    private void resetBefore(TDate date) {
        ResetAccount reset = new ResetAccount();
        // The reset falls on the day before date, so a total counted from it starts with date
        // itself.
        TDate before = new TDate(date);
        before.subDay();
        reset.setDate(before);
        // The reset carries a default-constructed TTime as its balance.
        reset.setAccount(new TTime());
        app.activity.resetAccountWrite(reset);
    }

    /**
     * Writes a finished day for AREA with the planned 06:00 to 14:00 and the four given times;
     * each int is turned back into a TTimeOfDay.
     */
    private void day(TDate date, int dBegin, int zBegin, int zEnd, int dEnd) {
        Tracking day = new Tracking();
        day.setDate(date);
        day.setDeliveryArea(new DeliveryArea(AREA));
        day.setTime(Tracking.TimeFields.TPBegin, new TTimeOfDay(6, 0));
        day.setTime(Tracking.TimeFields.TPEnd, new TTimeOfDay(14, 0));
        day.setTime(Tracking.TimeFields.TDBegin, new TTimeOfDay(dBegin));
        day.setTime(Tracking.TimeFields.TZBegin, new TTimeOfDay(zBegin));
        day.setTime(Tracking.TimeFields.TZEnd, new TTimeOfDay(zEnd));
        day.setTime(Tracking.TimeFields.TDEnd, new TTimeOfDay(dEnd));
        app.activity.trackingWrite(day);
    }

    private static int at(int hour, int minute) {
        // Returns the int form of the time so that day() can take plain ints and rebuild each time
        // through TTimeOfDay(int).
        return new TTimeOfDay(hour, minute).getValue();
    }

    private void pickDate(TDate date) {
        app.click(R.id.trackDate);
        app.answerDate(date);
    }

    private void pickTime(int button, int hour, int minute) {
        app.click(button);
        app.answerTime(hour, minute);
    }

    private void touchSelect(int spinnerId, int position) {
        Spinner spinner = app.view(spinnerId);
        // The down event before setSelection means the spinner has been touched when its selection
        // changes; settle then lets the screen react to it.
        spinner.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        app.settle();
    }

    private AlertDialog latestDialog() {
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps the last AlertDialog among all dialogs shown so far, so earlier dialogs in the
            // same test are passed over; it fails if none was shown.
            if (dialog instanceof AlertDialog) latest = (AlertDialog) dialog;
        }
        assertNotNull(latest);
        return latest;
    }

    private String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void fling(int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        android.view.View view = app.view(R.id.trackingScrollView);
        // A horizontal swipe across the scroll view at y = 300: down at fromX, a move halfway, up
        // at toX, 40 ms in all.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        app.settle();
    }

    @Test
    public void aWorkingDayIsRecordedAndReadBackWithItsBalance() {
        roster();
        pickDate(TUESDAY);
        assertEquals("05. März 2024", app.text(R.id.trackDate));
        assertEquals("Dienstag", app.text(R.id.trackWeekDay));
        // Position 1 holds the area written by roster().
        touchSelect(R.id.trackDeliveryArea, 1);
        pickTime(R.id.trackDBegin, 6, 0);
        pickTime(R.id.trackZBegin, 6, 45);
        pickTime(R.id.trackZEnd, 13, 30);
        pickTime(R.id.trackDEnd, 15, 0);
        app.view(R.id.trackWriteTracking).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the snackbar goes after 2.75 s
        assertEquals("Daten vom 05. 03. 2024 gespeichert.",
                app.text(com.google.android.material.R.id.snackbar_text));
        app.settle();

        app.click(R.id.trackNextDay);
        // The next day has no record, so its end is empty; going back reloads the stored Tuesday
        // with area, plan and times.
        assertEquals("--:--", app.text(R.id.trackDEnd));
        app.click(R.id.trackPrevDay);
        assertEquals("12345-01", ((Spinner) app.view(R.id.trackDeliveryArea)).getSelectedItem().toString());
        assertEquals("06:00", app.text(R.id.trackPBegin));
        assertEquals("14:00", app.text(R.id.trackPEnd));
        assertEquals("06:45", app.text(R.id.trackZBegin));
        assertEquals("15:00", app.text(R.id.trackDEnd));
        // The end of 15:00 lies one hour past the planned 14:00, and the day's balance reads
        // 01:00.
        assertEquals("01:00 Std.", app.text(R.id.trackDayAccount));
    }

    @Test
    public void arrowsSwipesAndLongPressMoveBetweenDays() {
        pickDate(TUESDAY);
        app.click(R.id.trackNextDay);
        assertEquals("06. März 2024", app.text(R.id.trackDate));
        app.click(R.id.trackPrevDay);
        app.click(R.id.trackPrevDay);
        assertEquals("04. März 2024", app.text(R.id.trackDate));
        // Swiping from x = 600 to x = 100 moves forward one day, and the opposite swipe moves back
        // one day.
        fling(600, 100);
        assertEquals("05. März 2024", app.text(R.id.trackDate));
        fling(100, 600);
        assertEquals("04. März 2024", app.text(R.id.trackDate));
        // A long press on the date jumps to today.
        app.view(R.id.trackDate).performLongClick();
        app.settle();
        assertEquals(new TDate().getDateString("dd. MMMM yyyy"), app.text(R.id.trackDate));
    }

    @Test
    public void dateDialogKeepsItsDateWhenRecreated() {
        pickDate(TUESDAY);
        app.click(R.id.trackDate);
        // The date dialog is open while the activity is recreated; OK on the recreated dialog must
        // still apply Tuesday.
        app.recreate();
        app.dialog(DateDialog.class).getDialog().findViewById(R.id.dateDlgButtonOk).performClick();
        app.settle();
        assertEquals("05. März 2024", app.text(R.id.trackDate));
    }

    @Test
    public void anIncompleteDayGivesTheFailureDialogAndStoresNothing() {
        pickDate(TUESDAY);
        pickTime(R.id.trackDBegin, 6, 0);
        app.click(R.id.trackWriteTracking);
        // Only one of the four times is set, so saving brings up the failure dialog and the
        // database holds no tracking for Tuesday.
        assertTrue(dialogMessage().startsWith("Die eingegeben Zeiten für den Arbeitstag sind unvollständig."));
        assertFalse(new DbAccess(app.activity).read(new Tracking(), TUESDAY));
    }

    @Test
    public void timesOutOfOrderAreRefusedAndALongPressClearsTheDrivingEnd() {
        pickDate(TUESDAY);
        pickTime(R.id.trackZBegin, 7, 0);
        pickTime(R.id.trackDEnd, 14, 0);
        // The 08:00 entered for trackDBegin comes after the 07:00 already in trackZBegin, so the
        // entry is refused and the field stays empty.
        pickTime(R.id.trackDBegin, 8, 0);
        assertTrue(dialogMessage().startsWith("Diese Zeiteingaben passen nicht zusammen."));
        assertEquals("--:--", app.text(R.id.trackDBegin));
        // The long press clears trackDEnd alone and leaves trackZBegin as it was.
        app.view(R.id.trackDEnd).performLongClick();
        app.settle();
        assertEquals("--:--", app.text(R.id.trackDEnd));
        assertEquals("07:00", app.text(R.id.trackZBegin));
    }

    @Test
    public void theAbsenceKindEnablesItsFieldsAndTheRefreshButtonTakesThePlan() {
        roster();
        day(TUESDAY, at(6, 0), at(6, 30), at(13, 30), at(14, 0));
        pickDate(TUESDAY);
        // touchSelect takes the spinner position to which Absences maps the absence kind.
        touchSelect(R.id.trackAbsences, new Absences().get(Absences.ABSENCES.TTAbsenceVacation));
        // Vacation disables trackDBegin and keeps trackPBegin enabled; choosing no absence enables
        // trackDBegin again.
        assertFalse(app.view(R.id.trackDBegin).isEnabled());
        assertTrue(app.view(R.id.trackPBegin).isEnabled());
        touchSelect(R.id.trackAbsences, new Absences().get(Absences.ABSENCES.TTAbsenceNone));
        assertTrue(app.view(R.id.trackDBegin).isEnabled());
        pickTime(R.id.trackPBegin, 5, 0);
        // The planned begin was changed by hand to 05:00; confirming the replace dialog reloads
        // 06:00 from the roster of 12345-01.
        app.click(R.id.trackRefreshDeliveryArea);
        assertTrue(dialogMessage().endsWith("Zustellbezirk 12345-01 ersetzt werden?"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals("06:00", app.text(R.id.trackPBegin));

        // "korrigieren" on a relief-time day without area takes the area of the day before
        app.click(R.id.trackNextDay);
        touchSelect(R.id.trackAbsences, new Absences().get(Absences.ABSENCES.TTAbsenceReliefTime));
        app.click(R.id.trackWriteTracking);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(AREA, ((Spinner) app.view(R.id.trackDeliveryArea)).getSelectedItem().toString());
    }

    @Test
    public void aCommentIsStoredWithTheNextSave() {
        roster();
        day(TUESDAY, at(6, 0), at(6, 30), at(13, 30), at(14, 0));
        pickDate(TUESDAY);
        app.click(R.id.trackEditComment);
        ((TextView) app.view(R.id.trackCommentEdit)).setText("Umleitung");
        // After editing, the comment shows on trackEditComment and is stored by the following
        // save.
        app.click(R.id.trackCommentDone);
        assertEquals("Umleitung", app.text(R.id.trackEditComment));
        app.click(R.id.trackWriteTracking);
        assertEquals("Umleitung", app.activity.trackingRead(TUESDAY).getComment());
    }

    @Test
    public void theInfoScreenBalancesADayInProgressUpToNow() {
        roster();
        pickDate(TUESDAY);
        touchSelect(R.id.trackDeliveryArea, 1);
        pickTime(R.id.trackDBegin, 6, 0);
        // The screen counts up to its own now, which lies between these two readings of the clock.
        TTimeOfDay before = new TTimeOfDay();
        before.setNow();
        app.click(R.id.trackShowInfo);
        assertEquals(TrackingInfoFragment.class, app.screen().getClass());
        Tracking shown = app.activity.trackingRead(TUESDAY);
        // The expected balance is computed on Tuesday's tracking with the same area, plan and
        // begin as entered, against the roster for that day.
        shown.setDeliveryArea(new DeliveryArea(AREA));
        shown.setTime(Tracking.TimeFields.TPBegin, new TTimeOfDay(6, 0));
        shown.setTime(Tracking.TimeFields.TPEnd, new TTimeOfDay(14, 0));
        shown.setTime(Tracking.TimeFields.TDBegin, new TTimeOfDay(6, 0));
        TTimeOfDay now = new TTimeOfDay();
        now.setNow();
        Roster roster = app.activity.getRoster(new DeliveryArea(AREA), TUESDAY);
        String text = app.text(R.id.trackinfoWork);
        // Either clock reading may match the one the screen used, so both balances are accepted;
        // the full text serves as the failure message.
        assertTrue(text, text.contains("würde sich um " + shown.account(roster, now).getTimeString() + " Stunden")
                || text.contains("würde sich um " + shown.account(roster, before).getTimeString() + " Stunden"));
    }

    @Test
    public void theResetButtonOpensTheResetEditorForTheDay() {
        pickDate(TUESDAY);
        app.click(R.id.trackResetAccount);
        // The shown date may start with the weekday and a comma, which is removed before
        // comparing.
        assertEquals("05. März 2024", app.text(R.id.resetAccountEditDate).replace("Dienstag, ", ""));
    }

    @Test
    public void theTotalAccountCountsEachDayWithItsOwnTimes() {
        roster();
        resetBefore(MONDAY);
        day(MONDAY, at(6, 0), at(6, 30), at(13, 30), at(14, 0));
        day(TUESDAY, at(7, 15), at(7, 45), at(14, 45), at(15, 15));
        pickDate(TUESDAY);
        // The total may not end in "Std." right after the screen opens, so up to 20 settle rounds
        // run until it does.
        for (int i = 0; i < 20 && !app.text(R.id.trackAccount).endsWith("Std."); i++) app.settle();
        // Monday, 06:00 to 14:00, and Tuesday, 07:15 to 15:15, each span eight hours, like the
        // planned 06:00 to 14:00; the expected total from the reset is 00:00.
        assertEquals("00:00 Std.", app.text(R.id.trackAccount));
    }

    @Test
    public void theWeeklyEntryIsKeyedByTheWeeksSundayAndCountsTheDay() {
        roster();
        EmploymentContract contract = new EmploymentContract();
        contract.set(new TDate(2024, TDate.JANUARY, 1));
        contract.set(new TTime(5, 0));
        contract.set(1);
        app.activity.editContractWrite(contract);
        day(TUESDAY, at(6, 0), at(6, 30), at(13, 30), at(14, 0));
        AccountEntry weekly = new AccountEntry();
        // The weekly entry for the week containing TUESDAY is found under the Sunday six days
        // after it, not under TUESDAY.
        assertTrue(new DbAccess(app.activity).read(weekly, new TDate(2024, TDate.MARCH, 10)));
        assertEquals("02:30", weekly.getWeekly().getTimeString());
    }

    @Test
    public void correctingTheFirstRecordOnAnEmptyDatabaseEnds() {
        // No roster has been written, so the database is empty when a time-account day is saved.
        touchSelect(R.id.trackAbsences, new Absences().get(Absences.ABSENCES.TTAbsenceTimeAccount));
        app.click(R.id.trackWriteTracking);
        AlertDialog dialog = latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // Confirming the dialog on an empty database must finish and close it.
        assertFalse(dialog.isShowing());
    }
}
