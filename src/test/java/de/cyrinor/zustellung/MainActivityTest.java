/*
 * Smoke tests of MainActivity. They check the start screen and the drawer header text, that a
 * MessageDialog closes on its OK button, and that each drawer item leads to both the expected
 * navigation destination and the expected fragment class.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyrinor.zustellung.ui.annual.AnnualFragment;
import de.cyrinor.zustellung.ui.dbimport.ImportFragment;
import de.cyrinor.zustellung.ui.detail.MonthlyFragment;
import de.cyrinor.zustellung.ui.dialogs.MessageDialog;
import de.cyrinor.zustellung.ui.personal.PersonalFragment;
import de.cyrinor.zustellung.ui.resets.ResetAccountFragment;
import de.cyrinor.zustellung.ui.roster.RosterFragment;
import de.cyrinor.zustellung.ui.timecalc.TimeCalcFragment;
import de.cyrinor.zustellung.ui.tracking.TrackingFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app's start, as the launcher would start it; prints what is on screen (README). */
    @Test
    public void start() {
        AppRobot app = new AppRobot();
        NavigationView nav = app.view(R.id.nav_view);
        TextView header = nav.getHeaderView(0).findViewById(R.id.main_Info);
        // Printed for a manual look only; the action bar title is not asserted.
        System.out.println("header: " + header.getText());
        System.out.println("screen: " + app.activity.getSupportActionBar().getTitle());
        // The header must show the build's version name followed by "-13".
        assertEquals(BuildConfig.VERSION_NAME + "-13", header.getText().toString());
        assertEquals(TrackingFragment.class, app.screen().getClass());
    }

    @Test
    public void messageDialogClosesOnOk() {
        AppRobot app = new AppRobot();
        MessageDialog dialog = MessageDialog.newInstance();
        // Shown through the screen's parent fragment manager, which is the same manager
        // AppRobot.dialog searches.
        dialog.show(app.screen().getParentFragmentManager(), null);
        app.settle();
        dialog.requireView().findViewById(R.id.messageOk).performClick();
        app.settle();
        // isAdded() is false once the dialog has been dismissed and removed from its manager.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        AppRobot app = new AppRobot();
        // items and screens are parallel arrays paired by index. nav_tracking comes last, so
        // navigating back to the start screen is also covered.
        int[] items = {R.id.nav_monthly, R.id.nav_roster, R.id.nav_new_personal, R.id.nav_resetaccount,
                R.id.nav_annualaccount, R.id.nav_timecalc, R.id.nav_import, R.id.nav_tracking};
        Class<?>[] screens = {MonthlyFragment.class, RosterFragment.class, PersonalFragment.class,
                ResetAccountFragment.class, AnnualFragment.class, TimeCalcFragment.class,
                ImportFragment.class, TrackingFragment.class};
        for (int i = 0; i < items.length; i++) {
            app.drawer(items[i]);
            // The destination id must equal the menu item id, so menu ids and navigation graph ids
            // have to stay identical.
            assertEquals(items[i], Navigation.findNavController(app.activity, R.id.nav_host_fragment)
                    .getCurrentDestination().getId());
            assertEquals(screens[i], app.screen().getClass());
        }
    }
}
