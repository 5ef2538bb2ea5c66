/*
 * Drives the roster screens of the app through AppRobot and checks both what the list shows and
 * what the activity stores. Each UI test starts a fresh AppRobot and gets its roster in one of two
 * ways: it enters one through the editor, or it writes one directly with onRosterEditWrite. It
 * then opens the roster screen from the drawer and expands the first group before touching any
 * entry button. Saved data is read back through onRosterEditGet, keyed by area and start date. The
 * last test queries RosterTree directly, without any screen. The helpers time and roster give
 * every test the same predictable twelve times.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.roster.RosterTree;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.ui.roster.RosterFragment;

@RunWith(RobolectricTestRunner.class)
public class RosterTest {
    private static final DeliveryArea AREA = new DeliveryArea("12345-01");
    private static final TDate START = new TDate(2024, TDate.MARCH, 4);
    /**
     * Indexed in step with the editor buttons and with time(i), so the tests rely on the first
     * twelve constants running Monday begin, Monday end, and so on through Saturday end.
     */
    private static final Roster.TimeFields[] FIELDS = Roster.TimeFields.values();

    @Test
    public void newRosterIsSavedAndListedUnderItsArea() {
        AppRobot app = new AppRobot();
        app.drawer(R.id.nav_roster);
        app.click(R.id.rosterAdd);
        EditText name = app.view(R.id.rosterEditName);
        name.setText("12345-01");
        app.click(R.id.rosterEditDate);
        app.answerDate(START);
        // Clicked in this order, each button opens a time dialog that answerTime fills with
        // time(i); for example, i = 3 (Tuesday end) gives 14:01.
        int[] buttons = {R.id.rosterEditMondayBegin, R.id.rosterEditMondayEnd, R.id.rosterEditTuesdayBegin,
                R.id.rosterEditTuesdayEnd, R.id.rosterEditWednesdayBegin, R.id.rosterEditWednesdayEnd,
                R.id.rosterEditThursdayBegin, R.id.rosterEditThursdayEnd, R.id.rosterEditFridayBegin,
                R.id.rosterEditFridayEnd, R.id.rosterEditSaturdayBegin, R.id.rosterEditSaturdayEnd};
        for (int i = 0; i < buttons.length; i++) {
            app.click(buttons[i]);
            TTimeOfDay time = time(i);
            app.answerTime(time.getHour(), time.getMinute());
        }
        app.click(R.id.rosterEditWriteRoster);

        assertEquals(RosterFragment.class, app.screen().getClass());
        assertEquals("12345-01", app.text(R.id.rosterGroupTitle));
        assertEquals("1 Eintrag", app.text(R.id.rosterGroupCount));
        // The entry rows with start date and weekday texts are only looked up after the first
        // group has been expanded.
        expandFirstGroup(app);
        assertEquals("04. März 2024", app.text(R.id.mrliStartDate));
        assertEquals("06:00 - 14:00 Uhr", app.text(R.id.mrliMondayText));
        // Saturday is indexes 10 and 11, so the minute is 10 / 2 = 5, giving 06:05 and 14:05.
        assertEquals("06:05 - 14:05 Uhr", app.text(R.id.mrliSaturdayText));
        Roster saved = app.activity.onRosterEditGet(AREA, START);
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(FIELDS[i].name(), time(i).getValue(), saved.getTime(FIELDS[i]).getValue());
        }
    }

    @Test
    public void editedRosterSavesItsTimes() {
        AppRobot app = new AppRobot();
        app.activity.onRosterEditWrite(roster(), false);
        app.drawer(R.id.nav_roster);
        expandFirstGroup(app);
        app.click(R.id.mrliEditEntry);
        // When an existing entry is edited, name and date stay disabled, so the saved roster is
        // still found under the same area and START.
        assertFalse(app.view(R.id.rosterEditName).isEnabled());
        assertFalse(app.view(R.id.rosterEditDate).isEnabled());
        app.click(R.id.rosterEditMondayBegin);
        app.answerTime(5, 45);
        app.click(R.id.rosterEditWriteRoster);

        assertEquals("1 Eintrag", app.text(R.id.rosterGroupCount));
        Roster saved = app.activity.onRosterEditGet(AREA, START);
        assertEquals("05:45", saved.getTime(Roster.TimeFields.RTMondayBegin).getTimeString());
        // Only Monday begin was changed; Monday end keeps the 14:00 that roster() wrote.
        assertEquals("14:00", saved.getTime(Roster.TimeFields.RTMondayEnd).getTimeString());
    }

    @Test
    public void copiedRosterIsSavedAsSecondRosterOfItsArea() {
        AppRobot app = new AppRobot();
        app.activity.onRosterEditWrite(roster(), false);
        app.drawer(R.id.nav_roster);
        expandFirstGroup(app);
        // Adding from an existing entry copies its times into the editor with today's date as
        // start, so saving gives the area a second roster whose times match the first.
        app.click(R.id.mrliAddEntry);
        app.click(R.id.rosterEditWriteRoster);

        assertEquals("2 Einträge", app.text(R.id.rosterGroupCount));
        Roster copy = app.activity.onRosterEditGet(AREA, new TDate());
        assertEquals(new TDate().getValue(), copy.getStartDate().getValue());
        assertEquals("06:05", copy.getTime(Roster.TimeFields.RTSaturdayBegin).getTimeString());
    }

    @Test
    public void removedRosterIsGoneFromTheList() {
        AppRobot app = new AppRobot();
        app.activity.onRosterEditWrite(roster(), false);
        app.drawer(R.id.nav_roster);
        expandFirstGroup(app);
        app.click(R.id.mrliRemoveEntry);

        ExpandableListView list = app.view(R.id.rosterList);
        // Removing the area's only roster also removes its group, and the stored roster is gone as
        // well.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertNull(app.activity.onRosterEditGet(AREA, START));
    }

    @Test
    public void trackingAreaTakesPlannedTimesFromTheRoster() {
        AppRobot app = new AppRobot();
        app.activity.onRosterEditWrite(roster(), false);
        app.drawer(R.id.nav_roster);
        app.drawer(R.id.nav_tracking);
        app.click(R.id.trackDate);
        app.answerDate(new TDate(2024, TDate.MARCH, 6));   // a Wednesday
        Spinner areas = app.view(R.id.trackDeliveryArea);
        // The written area appears at position 1 of the spinner, not 0.
        assertEquals("12345-01", areas.getItemAtPosition(1).toString());

        long now = SystemClock.uptimeMillis();
        // A down event reaches the spinner before setSelection, so the spinner has seen a touch
        // when its selection changes.
        areas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        areas.setSelection(1);
        app.settle();

        // Wednesday is fields 4 and 5, where time gives minute 4 / 2 = 2: planned 06:02 to 14:02.
        assertEquals("06:02", app.text(R.id.trackPBegin));
        assertEquals("14:02", app.text(R.id.trackPEnd));
    }

    @Test
    public void editedStartDateSurvivesRecreation() {
        AppRobot app = new AppRobot();
        app.drawer(R.id.nav_roster);
        app.click(R.id.rosterAdd);
        app.click(R.id.rosterEditDate);
        app.answerDate(START);
        // The start date picked in the unsaved editor must still be shown after the activity is
        // recreated.
        app.recreate();
        assertEquals("04. März 2024", app.text(R.id.rosterEditDate));
    }

    @Test
    public void treeFindsNoRosterForAnAreaItDoesNotHold() {
        RosterTree tree = new RosterTree();
        tree.add(roster());
        DeliveryArea other = new DeliveryArea("12345-02");
        assertEquals(START.getValue(), tree.get(AREA, START).getStartDate().getValue());
        assertNull(tree.get(other, START));
        // For an area the tree does not hold, both the two-argument and three-argument lookups
        // return null.
        assertNull(tree.get(other, START, true));
    }

    /** Monday to Saturday begin 06:0d and end 14:0d, d = 0 for Monday ... 5 for Saturday. */
    private static TTimeOfDay time(int field) {
        // Even indexes are begins at hour 6 and odd indexes are ends at hour 14, with minute index
        // / 2; for example, index 7 (Thursday end) gives 14:03.
        return new TTimeOfDay(field % 2 == 0 ? 6 : 14, field / 2);
    }

    private static Roster roster() {
        // The roster that tests write directly: area AREA, start START, and time(i) in each of the
        // first twelve fields.
        Roster roster = new Roster(AREA, START);
        for (int i = 0; i < 12; i++) roster.setTime(FIELDS[i], time(i));
        return roster;
    }

    private static void expandFirstGroup(AppRobot app) {
        ExpandableListView list = app.view(R.id.rosterList);
        // settle runs after the expansion, before any child row view is looked up.
        list.expandGroup(0);
        app.settle();
    }

}
