/*
 * Tests the personal data screen and the employment contract list and editor through the UI. After
 * each change the tests leave the screen and reopen it, so the assertions see stored data rather
 * than the fields' last input. The contract editor writes on a worker thread, so save() waits for
 * that thread before the list is reopened.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.personal.EmploymentContract;
import de.cyrinor.zustellung.time.TTime;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    @Test
    public void personalDataWithBirthDateIsSavedAndShownAgain() {
        AppRobot app = new AppRobot();
        app.drawer(R.id.nav_new_personal);
        input(app, R.id.personalLastnameInput).setText("Muster");
        input(app, R.id.personalFirstnameInput).setText("Erika");
        input(app, R.id.personalConcernIDInput).setText("4711");
        // The birth date is chosen in an inline DatePicker and then confirmed with
        // personalSetBirthDate; the picker alone does not set it.
        app.click(R.id.personalSelectBirthdate);
        DatePicker picker = app.view(R.id.personalBirthDateCalendar);
        picker.updateDate(1980, TDate.MAY, 17);
        app.click(R.id.personalSetBirthDate);
        app.click(R.id.personalWrite);

        // Leaving and reopening the screen forces the fields to be reloaded from storage.
        app.drawer(R.id.nav_tracking);
        app.drawer(R.id.nav_new_personal);
        assertEquals("Muster", app.text(R.id.personalLastnameInput));
        assertEquals("Erika", app.text(R.id.personalFirstnameInput));
        assertEquals("4711", app.text(R.id.personalConcernIDInput));
        assertEquals("17. Mai 1980", app.text(R.id.personalSelectBirthdate));

        // an employee number that is not a number is not taken
        input(app, R.id.personalConcernIDInput).setText("47x1");
        app.click(R.id.personalWrite);
        app.drawer(R.id.nav_tracking);
        app.drawer(R.id.nav_new_personal);
        // The invalid ID comes back empty while the last name stays, so the rest of the record was
        // still written.
        assertEquals("", app.text(R.id.personalConcernIDInput));
        assertEquals("Muster", app.text(R.id.personalLastnameInput));
    }

    @Test
    public void newContractIsListedAndResetsTheAccountAtItsDate() {
        AppRobot app = new AppRobot();
        openContracts(app);
        app.click(R.id.contractNew);
        app.click(R.id.personalSelectContractDate);
        app.answerDate(new TDate(2024, TDate.MARCH, 4));
        // This toggle makes the contract's deployment show as "Vertreter".
        app.click(R.id.personalAsSurrogate);
        // turn() also calls the change listener, so the editor takes up the value. 38 hours and 30
        // minutes are shown as "38,50 Stunden", because 30 minutes is 0.50 hours.
        app.turn(R.id.personalSelectHour, 38);
        app.turn(R.id.personalSelectMinute, 30);
        save(app);

        openContracts(app);
        assertEquals(1, contractList(app).getCount());
        assertEquals("04.03.2024", row(app, 0, R.id.ecliDate));
        assertEquals("38,50 Stunden", row(app, 0, R.id.ecliWeeklyWorkingHours));
        assertEquals("Vertreter", row(app, 0, R.id.ecliDeployment));

        // Saving the new contract also adds a reset at the contract's date, listed as
        // "zurückgesetzt.".
        app.drawer(R.id.nav_resetaccount);
        RecyclerView resets = app.view(R.id.resetAccountList);
        assertEquals(1, resets.getAdapter().getItemCount());
        View reset = resets.getChildAt(0);
        assertEquals("04.03.2024", ((TextView) reset.findViewById(R.id.resetAccountDate)).getText().toString());
        assertEquals("zurückgesetzt.", ((TextView) reset.findViewById(R.id.resetItemType2)).getText().toString());
    }

    @Test
    public void editedContractKeepsItsTimeAndDeletedContractIsGone() {
        AppRobot app = new AppRobot();
        // The contracts are written directly; the list shows the later one first, at position 0.
        app.activity.editContractWrite(contract(new TDate(2024, TDate.JANUARY, 1), 20));
        app.activity.editContractWrite(contract(new TDate(2024, TDate.JANUARY, 8), 30));
        openContracts(app);
        // Editing the later 30-hour contract and turning only the hour to 25 keeps its minutes at
        // 0, which gives "25,00 Stunden".
        contractList(app).getChildAt(0).findViewById(R.id.ecliEdit).performClick();
        app.settle();
        app.turn(R.id.personalSelectHour, 25);
        save(app);

        openContracts(app);
        assertEquals(2, contractList(app).getCount());
        assertEquals("08.01.2024", row(app, 0, R.id.ecliDate));
        assertEquals("25,00 Stunden", row(app, 0, R.id.ecliWeeklyWorkingHours));

        // Position 1 is the earlier contract, so after deleting it only the later one is left.
        contractList(app).getChildAt(1).findViewById(R.id.ecliDelete).performClick();
        app.settle();
        openContracts(app);
        assertEquals(1, contractList(app).getCount());
        assertEquals("08.01.2024", row(app, 0, R.id.ecliDate));
    }

    /**
     * Saves in the editor, which goes back at once and writes on a worker thread: that thread is
     * in MainActivity.editContractWrite, synchronized on the activity, so entering it here waits.
     */
    private void save(AppRobot app) {
        app.click(R.id.personalWriteEmploymentContract);
        synchronized (app.activity) {
            // settle() inside the lock runs what the finished write posted back to the main
            // thread.
            app.settle();
        }
    }

    /** Opens the contract list from the personal screen, after the editor's write thread. */
    private void openContracts(AppRobot app) {
        app.drawer(R.id.nav_new_personal);
        // Callers open the list only after save(), so it shows the contract that was just written.
        app.click(R.id.personalSelectEmploymentContract);
    }

    private ListView contractList(AppRobot app) {
        return app.view(R.id.contractList);
    }

    private String row(AppRobot app, int position, int viewId) {
        return ((TextView) contractList(app).getChildAt(position).findViewById(viewId)).getText().toString();
    }

    private TextView input(AppRobot app, int viewId) {
        return app.view(viewId);
    }

    private EmploymentContract contract(TDate date, int hours) {
        EmploymentContract contract = new EmploymentContract();
        contract.set(date);
        contract.set(new TTime(hours, 0));
        contract.set(true);
        return contract;
    }
}
