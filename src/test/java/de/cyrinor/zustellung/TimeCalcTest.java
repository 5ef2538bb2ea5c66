/*
 * Runs the time calculator screen through AppRobot. Each time is entered by clicking a button that
 * opens TimeSelectFragment, setting its TimePicker and taking the value back. The calculator then
 * shows attendance, break and working time for the pair. ticaAdd moves the pair into a list with a
 * running sum and clears both inputs.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyrinor.zustellung.ui.timecalc.TimeCalcFragment;
import de.cyrinor.zustellung.ui.timeselect.TimeSelectFragment;

@RunWith(RobolectricTestRunner.class)
public class TimeCalcTest {

    @Test
    public void pickedBeginAndEndShowAttendanceBreakAndWorkingTime() {
        AppRobot app = new AppRobot();
        app.drawer(R.id.nav_timecalc);
        pick(app, R.id.ticaBegin, 6, 0);
        pick(app, R.id.ticaEnd, 14, 30);

        assertEquals(TimeCalcFragment.class, app.screen().getClass());
        assertEquals("06:00", app.text(R.id.ticaBegin));
        assertEquals("14:30", app.text(R.id.ticaEnd));
        // 06:00 to 14:30 gives 08:30 attendance; a 00:30 break leaves 08:00 of working time.
        assertEquals("08:30", app.text(R.id.ticaDiff));
        assertEquals("00:30", app.text(R.id.ticaBreak));
        assertEquals("08:00", app.text(R.id.ticaWork));
    }

    @Test
    public void addedIntervalsAreListedAndSummed() {
        AppRobot app = new AppRobot();
        app.drawer(R.id.nav_timecalc);
        pick(app, R.id.ticaBegin, 6, 0);
        pick(app, R.id.ticaEnd, 14, 30);
        app.click(R.id.ticaAdd);
        pick(app, R.id.ticaBegin, 15, 0);
        pick(app, R.id.ticaEnd, 16, 15);
        app.click(R.id.ticaAdd);

        RecyclerView list = app.view(R.id.ticaList);
        assertEquals(2, list.getAdapter().getItemCount());
        // The sum adds 08:00 from the first pair and 01:15 from 15:00 to 16:15, giving 09:15.
        assertEquals("09:15", app.text(R.id.ticaTimeSum));
        assertEquals("--:--", app.text(R.id.ticaBegin));
        assertEquals("--:--", app.text(R.id.ticaEnd));
        TextView secondWork = list.getChildAt(1).findViewById(R.id.ticeWorkTime);
        assertEquals("01:15", secondWork.getText().toString());
    }

    private static void pick(AppRobot app, int button, int hour, int minute) {
        app.click(button);
        // Each pick must first land on the time picker screen; only then are hour and minute set
        // and taken.
        assertEquals(TimeSelectFragment.class, app.screen().getClass());
        TimePicker picker = app.view(R.id.tisePick);
        picker.setHour(hour);
        picker.setMinute(minute);
        app.click(R.id.tiseTake);
    }

}
