/*
 * Tests the export menu action and the import screen together. Export copies the database into
 * DbAccess.folderName(), naming the file from the run date and the person's concern ID, and
 * reports the result in a dialog. The import screen lists those files, and after confirmation
 * restores the chosen one. Storage permissions are granted before each test, because both paths
 * work with that folder.
 */
package de.cyrinor.zustellung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.db.DbAccess;
import de.cyrinor.zustellung.personal.Person;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.tracking.Tracking;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    private static final TDate DAY = new TDate(2024, TDate.MARCH, 5);

    @Before
    public void grantStorage() {
        // This runs before AppRobot starts the activity, so its permission checks already pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void exportedDatabaseIsListedAndImportBringsItsDayBack() {
        AppRobot app = new AppRobot();
        Person person = new Person();
        person.setLastName("Muster");
        person.setFirstName("Erika");
        person.setConcernID("4711");
        // Export needs stored personal data; the second test shows what happens without it.
        app.activity.onPersonalWrite(person);
        app.activity.trackingWrite(day("exportiert"));

        export(app);
        // The expected file name uses the date of the test run, not DAY, followed by the concern
        // ID, for example "<yyyy-MM-dd>-4711".
        String name = new TDate().getDateString("yyyy-MM-dd-") + "4711";
        assertTrue(new File(DbAccess.folderName(), name).exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Datenbank exportieren", text(dialog, androidx.appcompat.R.id.alertTitle));
        // The message quotes the file name.
        assertTrue(text(dialog, android.R.id.message).contains("\"" + name + "\""));

        app.drawer(R.id.nav_import);
        ListView list = app.view(R.id.importDatabases);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(name, ((TextView) row.findViewById(R.id.importItemDbName)).getText().toString());
        assertEquals("Muster, Erika (4711)", ((TextView) row.findViewById(R.id.importDbOwner)).getText().toString());
        // The import row shows the tracked day held in the exported database, not the export day.
        assertEquals("05. 03. 2024", ((TextView) row.findViewById(R.id.importDate)).getText().toString());

        // The day is overwritten after export, so "exportiert" can only come back through the
        // import.
        app.activity.trackingWrite(day("geändert"));
        list.performItemClick(row, 0, 0);
        app.settle();
        // The positive button of the confirmation dialog starts the import; settle() waits for its
        // worker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals("exportiert", app.activity.trackingRead(DAY).getComment());
    }

    @Test
    public void exportWithoutPersonalDataSavesNothing() {
        AppRobot app = new AppRobot();
        app.activity.trackingWrite(day("ohne Person"));

        export(app);
        assertEquals("Datenbank unvollständig", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
        File[] files = new File(DbAccess.folderName()).listFiles();
        // listFiles returns null when the folder does not exist, so both null and an empty array
        // mean no file was saved.
        assertTrue(files == null || files.length == 0);
    }

    private void export(AppRobot app) {
        shadowOf(app.activity).clickMenuItem(R.id.action_export);
        app.settle();
    }

    /**
     * Every call uses the same DAY, so a later write replaces the earlier comment on that date,
     * which is what trackingRead(DAY) reads back.
     */
    private Tracking day(String comment) {
        Tracking tracking = new Tracking();
        tracking.setDate(DAY);
        tracking.setDeliveryArea(new DeliveryArea("12345-01"));
        tracking.setComment(comment);
        return tracking;
    }

    private String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }
}
