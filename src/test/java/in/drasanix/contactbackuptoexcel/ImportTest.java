/*
 * Opens ImportActivity from MainActivity's import control, feeding it the intent that the control
 * started. Each test writes a two-sheet xlsx into the cache folder and answers the picker request
 * with its uri. It then picks the sheet and the column for each field in the spinners, runs the
 * queued task, and counts rows in the provider's Data table. Other tests cover a picker closed
 * with no file, a missing name mapping, Back while an import runs, and FileDialogClass stepping
 * through folders.
 */
package in.drasanix.contactbackuptoexcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The import from MainActivity's import control to contacts in the provider. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest extends ContactsTaskTest {

    /**
     * Set anew before each test from the intent that the import control started.
     */
    private ImportActivity activity;

    @Before
    public void startImport() {
        main.findViewById(R.id.imageViewImport).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the captured intent gives it whatever extras MainActivity
        // attached.
        activity = Robolectric.buildActivity(ImportActivity.class, started).setup().get();
        idle();
    }

    /**
     * The empty "Notes" sheet comes first, so "People" is spinner position 2, after "---Select---"
     * and "Notes". A null entry creates no row and leaves a gap at that index.
     */
    private File writeSheet(String... rows) throws Exception {
        File file = new File(app.getCacheDir(), "contacts-to-import.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            workbook.createSheet("Notes");
            XSSFSheet sheet = workbook.createSheet("People");
            for (int r = 0; r < rows.length; r++) {
                if (rows[r] == null) {
                    continue;
                }
                Row row = sheet.createRow(r);
                // The -1 limit keeps trailing empty fields, so "a|b||" gives four cells, with the
                // last two empty.
                String[] cells = rows[r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            workbook.write(out);
        }
        return file;
    }

    /** Browse, then the picker's answer for request 400. */
    private ShadowActivity.IntentForResult browse(Uri picked) {
        activity.findViewById(R.id.imageViewBrowse).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A null uri sends RESULT_OK with no intent at all. runTasks then lets any queued sheet
        // reading finish.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        runTasks();
        return request;
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add((String) spinner.getAdapter().getItem(i));
        }
        return items;
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Idling delivers the spinner's selection callback, which fills the next step.
        idle();
    }

    private int count(String selection) {
        // A null selection counts every data row in the provider.
        try (Cursor cursor = app.getContentResolver().query(Data.CONTENT_URI, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void importInsertsOneContactPerRowWithMappedColumns() throws Exception {
        // The empty row between the two contacts is passed over.
        File file = writeSheet("Phone|Full Name|Town|Mail|Other Phone",
                "555-0301|Maya Rao|Pune|maya@example.com|555-0302",
                null,
                "555-0401|Liam Ortiz|Lima||");

        ShadowActivity.IntentForResult request = browse(Uri.fromFile(file));
        assertEquals(400, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", request.intent.getType());

        Spinner sheets = activity.findViewById(R.id.spinnerSheetNames);
        assertEquals(List.of("---Select---", "Notes", "People"), items(sheets));
        select(R.id.spinnerSheetNames, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llmapping).getVisibility());
        // The header cells become the choices, so position n is column n-1. For example, position
        // 2 is "Full Name" in column 1.
        assertEquals(List.of("---Select---", "Phone", "Full Name", "Town", "Mail", "Other Phone"), items(activity.findViewById(R.id.spinnerName)));

        // Name is set to "Full Name", Email to "Mail", Address to "Town", Mobile 1 to "Phone" and
        // Mobile 2 to "Other Phone".
        select(R.id.spinnerName, 2);
        select(R.id.spinnerEmail, 4);
        select(R.id.spinnerAddress, 3);
        select(R.id.spinnerMobile1, 1);
        select(R.id.spinnerMobile2, 5);
        activity.findViewById(R.id.btnImportNow).performClick();
        // The task is still queued, so the progress control is the one on screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnImportingProgress).getVisibility());
        runTasks();

        assertEquals("2 Contacts Imported Successfully.", message(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnImportNow).getVisibility());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("channel-01321"));

        ContentResolver cr = app.getContentResolver();
        try (Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name")) {
            assertEquals(2, contacts.getCount());
        }
        assertEquals(1, count("display_name = 'Maya Rao' AND mimetype = 'vnd.android.cursor.item/email_v2' AND data1 = 'maya@example.com'"));
        // data7 is StructuredPostal.CITY, so the mapped Address column lands in the city field.
        assertEquals(1, count("display_name = 'Maya Rao' AND mimetype = 'vnd.android.cursor.item/postal-address_v2' AND data7 = 'Pune'"));
        assertEquals(2, count("display_name = 'Maya Rao' AND mimetype = 'vnd.android.cursor.item/phone_v2' AND data1 IN ('555-0301', '555-0302')"));
        // The empty mail cell gives no email row, because empty values are left out of the batch.
        assertEquals(0, count("display_name = 'Liam Ortiz' AND mimetype = 'vnd.android.cursor.item/email_v2'"));
        assertEquals(1, count("display_name = 'Liam Ortiz' AND mimetype = 'vnd.android.cursor.item/phone_v2' AND data1 = '555-0401'"));
    }

    @Test
    public void pickerClosedWithNoFileSaysSo() {
        browse(null);

        assertEquals("No File Selected", ShadowToast.getTextOfLatestToast());
        // Without a file, the sheet-name step stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.llsheetnames).getVisibility());
    }

    @Test
    public void nameNotMappedAlertsAndImportsNothing() throws Exception {
        browse(Uri.fromFile(writeSheet("Full Name|Mail", "Ann|ann@example.com")));
        select(R.id.spinnerSheetNames, 2);

        activity.findViewById(R.id.btnImportNow).performClick();
        runTasks();

        assertEquals("Map the Name Coloumns for importing contacts fields in step 3.", message(ShadowDialog.getLatestDialog()));
        // No mapping for the name means not a single data row is inserted.
        assertEquals(0, count(null));
    }

    @Test
    public void backWhileImportRunsOffersBackgroundOrCancel() throws Exception {
        browse(Uri.fromFile(writeSheet("Full Name", "Ann", "Ben")));
        select(R.id.spinnerSheetNames, 2);
        select(R.id.spinnerName, 1);
        activity.findViewById(R.id.btnImportNow).performClick();

        activity.onBackPressed();
        assertEquals("Enter Your Choice.", message(ShadowDialog.getLatestDialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Cancelled while it inserts Ann, the import stops there: Ben is not inserted.
        activity.onBackPressed();
        // The worker is held at Ann's raw contact insert and then cancelled. Ann's batch still
        // ends, and Ben's row is never started.
        cancelWhileRunning(ContactsContract.RawContacts.CONTENT_URI, () -> click(DialogInterface.BUTTON_NEGATIVE));
        // Ann has only a name mapped, so her name row is the only data row.
        assertEquals(1, count(null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnImportNow).getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileDialogStepsIntoFoldersAndHandsOnTheChosenFile() throws Exception {
        File root = new File(app.getCacheDir(), "browse");
        File chosen = new File(new File(root, "sub"), "contacts.xlsx");
        // This builds root/sub/contacts.xlsx. Both calls must return true, showing that the folder
        // and file are new.
        assertTrue(chosen.getParentFile().mkdirs() && chosen.createNewFile());
        List<File> selected = new ArrayList<>();
        FileDialogClass dialog = new FileDialogClass(activity, root);
        dialog.addFileListener(selected::add);

        dialog.showDialog();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The cache folder has a parent, so ".." leads the list, and "sub" is its only other
        // entry.
        assertEquals("..", list.getAdapter().getItem(0));
        assertEquals("sub", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        // The tap on "sub" reloads the list and opens a new dialog, so the list view is fetched
        // again from the latest dialog.
        idle();

        list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(List.of("..", "contacts.xlsx"), List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        list.performItemClick(null, 1, 1);
        // The listener receives root/sub/contacts.xlsx, and File equality compares the paths.
        assertEquals(List.of(chosen), selected);
    }
}
