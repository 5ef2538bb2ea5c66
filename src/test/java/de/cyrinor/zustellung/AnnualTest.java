/*
 * Robolectric tests for the annual account screen. annualScreen writes vacation and relief-time
 * trackings directly through the activity, then opens the screen from the drawer so it loads with
 * all the data. rows() flattens each list row into one string by collecting the texts of
 * identified TextViews depth-first. The tests then compare those strings while stepping through
 * years and after editing the yearly entitlement.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.time.TTimeOfDay;
import de.cyrinor.zustellung.tracking.Absences;
import de.cyrinor.zustellung.tracking.Tracking;

@RunWith(RobolectricTestRunner.class)
public class AnnualTest {

    /** The latest year's stretches and footer totals; previous and next stay within the years with data. */
    @Test
    public void yearShowsStretchesAndTotalsAndStepsWithinData() {
        AppRobot app = annualScreen();
        // The screen opens on 2025, the latest year that holds data.
        assertEquals("2025", app.<Button>view(R.id.annualYear).getText().toString());
        // The footer reads used / entitlement for days, then for hours. Four vacation days are
        // used (three in March, one in June), 11:30 is the two relief days added together, and
        // both entitlements are still 0.
        assertEquals(Arrays.asList("Urlaub", "03. 03. 2025 - 05. 03. 2025 3 Tage", "10. 06. 2025 1 Tag",
                "Entlastungszeit", "01. 09. 2025 - 02. 09. 2025 11:30 Std.", "4 / 0 Tage 11:30 / 00:00 Std."), rows(app));

        // Only 2024 and 2025 hold data, so the second click must stay on 2024 instead of going to
        // 2023.
        app.click(R.id.annualPrevYear);
        app.click(R.id.annualPrevYear);
        assertEquals("2024", app.<Button>view(R.id.annualYear).getText().toString());
        // The relief-time heading is still listed for a year without relief entries, and the
        // footer shows the single May day.
        assertEquals(Arrays.asList("Urlaub", "06. 05. 2024 1 Tag", "Entlastungszeit",
                "1 / 0 Tage 00:00 / 00:00 Std."), rows(app));
        // Likewise, two clicks forward stop at 2025.
        app.click(R.id.annualNextYear);
        app.click(R.id.annualNextYear);
        assertEquals("2025", app.<Button>view(R.id.annualYear).getText().toString());
    }

    /** The year button's editor saves relief time and vacation days, which the footer then shows. */
    @Test
    public void editedEntitlementIsShownInTheFooter() {
        AppRobot app = annualScreen();
        app.click(R.id.annualYear);
        // settle() lets the spinner's selection listener run before the next field is filled in.
        // Position 2 is whatever entitlement the footer then shows as 60:16.
        app.<Spinner>view(R.id.annualEditReliefTime).setSelection(2);
        app.settle();
        app.<EditText>view(R.id.annualEditVacationDays).setText("30");
        app.click(R.id.annualEditWrite);
        List<String> rows = rows(app);
        // Only the footer, the last row, changes; the used amounts stay at 4 days and 11:30.
        assertEquals("4 / 30 Tage 11:30 / 60:16 Std.", rows.get(rows.size() - 1));
    }

    /** Vacation on 3-5 March and 10 June 2025, relief time 4:00 and 7:30 on 1 and 2 September 2025, vacation on 6 May 2024. */
    private static AppRobot annualScreen() {
        AppRobot app = new AppRobot();
        // Each vacation day is its own Tracking that carries only a date and the absence kind.
        for (int[] day : new int[][]{{2025, TDate.MARCH, 3}, {2025, TDate.MARCH, 4}, {2025, TDate.MARCH, 5},
                {2025, TDate.JUNE, 10}, {2024, TDate.MAY, 6}}) {
            Tracking vacation = new Tracking();
            vacation.setDate(new TDate(day[0], day[1], day[2]));
            vacation.setAbsence(Absences.ABSENCES.TTAbsenceVacation);
            app.activity.trackingWrite(vacation);
        }
        relief(app, 1, new TTimeOfDay(10, 0));
        relief(app, 2, new TTimeOfDay(14, 0));
        // The drawer is opened only after all writes, so the screen's first load already sees
        // every entry.
        app.drawer(R.id.nav_annualaccount);
        return app;
    }

    /** Relief time on a September 2025 day from 6:00 to end (working time after the break). */
    private static void relief(AppRobot app, int day, TTimeOfDay end) {
        Tracking relief = new Tracking();
        relief.setDate(new TDate(2025, TDate.SEPTEMBER, day));
        relief.setAbsence(Absences.ABSENCES.TTAbsenceReliefTime);
        // Unlike the vacation days, relief entries get a delivery area and planned begin and end,
        // from which the relief time is taken.
        relief.setDeliveryArea(new DeliveryArea("12345-01"));
        relief.setTime(Tracking.TimeFields.TPBegin, new TTimeOfDay(6, 0));
        relief.setTime(Tracking.TimeFields.TPEnd, end);
        app.activity.trackingWrite(relief);
    }

    /** Each row's texts joined by blanks. */
    private static List<String> rows(AppRobot app) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // helper relies on every row fitting on the test screen.
        RecyclerView list = app.view(R.id.annualList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.findViewHolderForAdapterPosition(i).itemView, texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        // Views without an id, such as fixed labels, are skipped. A Button also counts, because it
        // is a TextView. For example, the date range and "3 Tage" are joined into one string.
        if (view instanceof TextView && view.getId() != View.NO_ID) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), texts);
        }
    }
}
